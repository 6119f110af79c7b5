package jp.quavalor.popinfo.sdk.core;

import android.content.Context;

import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;

/**
 * Segments can be set once the device is registered and the app names a segment screen
 * (string popinfo_class_segment).
 */
public final class SegmentStatus {

    private SegmentStatus() {
    }

    public static boolean isAvailable(Context context) {
        return PrefsStore.getString(context, "popinfo_id") != null && ResourceHelper.getClassName(context, "popinfo_class_segment") != null;
    }
}
