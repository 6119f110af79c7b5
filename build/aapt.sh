#!/bin/bash
# Makes R and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
target="$1"
mkdir -p "$target/generated-sources/r" "$target/res" "$target/test-classes/com/android/tools" src/main/assets
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/res/resources.ap_" --extra-packages jp.co.valralor.RocketBox:jp.quavalor.popinfo.sdk:jp.quavalor.profile:com.zalrotix
# The manifest's <permission> makes aapt write Manifest.java; the app keeps its own (src/main/java).
find "$target/generated-sources/r" -name Manifest.java -delete
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/res/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.co.brimeria.sapporoinfo
PROPS
