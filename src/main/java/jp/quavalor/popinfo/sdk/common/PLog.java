package jp.quavalor.popinfo.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.quavalor.popinfo.sdk.PopinfoService;

/**
 * Log output of the SDK under the tag "popinfo". With meta-data POPINFO_DEBUG set, toast also shows
 * the text on screen.
 */
public final class PLog {

    private static final String TAG = "popinfo";

    private PLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static boolean isDebugSdk(Context context) {
        return ManifestConfig.getBoolean(context, "POPINFO_DEBUG");
    }

    /**
     * Shows the text through PopinfoService's TOAST action, only in a debug build of the SDK.
     */
    public static void toast(Context context, String msg) {
        if (isDebugSdk(context)) {
            context.startService(new Intent(context, PopinfoService.class).setAction(PopinfoService.TOAST).putExtra("msg", msg));
        }
    }
}
