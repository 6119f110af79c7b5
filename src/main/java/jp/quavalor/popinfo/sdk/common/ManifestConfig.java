package jp.quavalor.popinfo.sdk.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Arrays;

/**
 * The SDK's configuration from the application's manifest: its meta-data and the permissions it
 * asks for.
 */
public final class ManifestConfig {

    private ManifestConfig() {
    }

    /**
     * The application's meta-data (an empty bundle when there is none).
     */
    public static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    /**
     * The meta-data value as text (numbers included), or null when absent.
     */
    public static String getString(Context context, String name) {
        Object value = getMetaData(context).get(name);
        return value == null ? null : String.valueOf(value);
    }

    public static boolean getBoolean(Context context, String name) {
        return "true".equals(getString(context, name));
    }

    /**
     * The push sender id; null means the app receives no push.
     */
    public static String getSenderId(Context context) {
        return getString(context, "POPINFO_SENDER_ID");
    }

    /**
     * Whether messages are polled (GET_INFO_ALARM) while push is not available.
     */
    public static boolean isGetInfoEnabled(Context context) {
        return getBoolean(context, "POPINFO_USES_GET_INFO");
    }

    public static boolean canUseLocation(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean canUseWifi(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    public static boolean canUseBluetooth(Context context) {
        return hasPermission(context, Manifest.permission.BLUETOOTH);
    }

    private static boolean hasPermission(Context context, String permission) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
