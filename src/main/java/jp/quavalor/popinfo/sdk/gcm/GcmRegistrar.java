/*
 * Stand-in where the SDK talks to Google Cloud Messaging, which is not to be had here:
 * checkAvailability answers false and register does nothing, so the SDK uses its own fallback (a
 * random token and polling). handleMessage is the SDK's own delivery of a message.
 */
package jp.quavalor.popinfo.sdk.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.api.PopinfoServer;
import jp.quavalor.popinfo.sdk.common.ActivityUtils;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;
import jp.quavalor.popinfo.sdk.core.MessageStore;
import jp.quavalor.popinfo.sdk.core.NotificationController;

public final class GcmRegistrar {

    private GcmRegistrar() {
    }

    public static boolean checkAvailability(Context context) {
        PrefsStore.putBoolean(context, "popinfo_c2dm_available", false);
        return false;
    }

    public static void register(Context context) {
        PLog.w("GCM is not available");
    }

    /**
     * A message (extras id, icon, and message as Base64): fetched if not stored yet, its icon
     * downloaded, then shown as the notification and on the widget, and passed to the app's
     * callback.
     */
    public static void handleMessage(Context context, Intent intent) {
        String id = intent.getStringExtra("id");
        String icon = intent.getStringExtra("icon");
        if (MessageStore.getMessage(context, Long.parseLong(id)) == null) {
            MessageStore.fetchMessages(context);
        }
        if (icon != null && !icon.isEmpty() && !ResourceHelper.hasIconFile(context, icon)) {
            try (FileOutputStream out = context.openFileOutput(ResourceHelper.getIconFileName(icon), Context.MODE_PRIVATE)) {
                out.write(PopinfoServer.get(context, "icons/" + icon));
            } catch (IOException e) {
                PLog.e(e);
                context.deleteFile(ResourceHelper.getIconFileName(icon));
            }
        }
        NotificationController.show(context, id, ResourceHelper.decodeMessage(intent.getStringExtra("message")));
        context.startService(new Intent(context, PopinfoService.class).setAction(PopinfoService.UPDATE_WIDGET).putExtras(intent));
        ActivityUtils.getCallback(context).onReceivedPushMessage(context, intent);
    }
}
