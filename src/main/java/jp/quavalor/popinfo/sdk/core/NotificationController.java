/*
 * Shows or clears a single notification for the newest message. The sound and vibration switches
 * pick one of four channels. Tapping the notification goes to PopinfoService's START_ACTIVITY with
 * the message screen's intent as an extra, so the service starts the screen.
 */
package jp.quavalor.popinfo.sdk.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;

/**
 * The SDK's one notification: the newest message, opening it in the message screen through
 * PopinfoService's START_ACTIVITY (which tracks the open).
 */
public final class NotificationController {

    private static final String TAG = "popinfo";
    /**
     * A fixed tag and id, so each show replaces the previous notification and clearNotification
     * removes it.
     */
    private static final int ID = 1;

    private NotificationController() {
    }

    public static void clearNotification(Context context) {
        manager(context).cancel(TAG, ID);
    }

    public static void show(Context context, String id, String text) {
        NotificationManager manager = manager(context);
        boolean sound = PrefsStore.getBoolean(context, "popinfo_sound_enabled");
        boolean vibrate = PrefsStore.getBoolean(context, "popinfo_vibration_enabled");
        // The app cannot change a channel's sound or vibration once it exists, so each combination
        // gets its own id. For example, sound off and vibration on gives "popinfo_nosound", and
        // both off give "popinfo_nosound_novibrate".
        String channelId = TAG + (sound ? "" : "_nosound") + (vibrate ? "" : "_novibrate");
        NotificationChannel channel = new NotificationChannel(channelId, context.getApplicationInfo().loadLabel(context.getPackageManager()),
                NotificationManager.IMPORTANCE_DEFAULT);
        if (!sound) {
            channel.setSound(null, null);
        }
        channel.enableVibration(vibrate);
        manager.createNotificationChannel(channel);
        // The message screen class comes from the resource popinfo_class_messageview; the id stays
        // a string.
        Intent view = new Intent().setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_messageview"))
                .putExtra("id", id).putExtra("src", "notification");
        Intent open = new Intent(context, PopinfoService.class).setAction(PopinfoService.START_ACTIVITY).putExtra(PopinfoService.EXTRA_ACTIVITY, view);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // with this message's, which matches having one notification.
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getService(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        builder.setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0));
        // Public visibility shows the full text on the lock screen; without the setting the system
        // default applies.
        if (PrefsStore.getBoolean(context, "popinfo_show_on_lockscreen_enabled")) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        manager.notify(TAG, ID, builder.build());
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
