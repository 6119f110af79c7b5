/*
 * Each alarm is a PendingIntent that starts PopinfoService, and only its action tells it apart
 * because the request code and component are the same for all. Setting an action again replaces
 * its earlier alarm, and a FLAG_NO_CREATE lookup both tests for an alarm and finds the one to
 * cancel.
 */
package jp.quavalor.popinfo.sdk.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.quavalor.popinfo.sdk.PopinfoService;

/**
 * Alarms that start PopinfoService with an action, one per action, at an elapsedRealtime time.
 */
public final class AlarmHelper {

    private AlarmHelper() {
    }

    public static void setAlarm(Context context, long elapsedTime, String action) {
        // The time is on the elapsedRealtime clock, and the alarm wakes the device.
        alarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime,
                pendingIntent(context, action, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void cancelAlarm(Context context, String action) {
        // Null when none exists, so cancelling an unset action does nothing.
        PendingIntent pendingIntent = pendingIntent(context, action, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            alarmManager(context).cancel(pendingIntent);
            // Cancelling the PendingIntent as well makes isAlarmSet return false afterwards.
            pendingIntent.cancel();
        }
    }

    public static boolean isAlarmSet(Context context, String action) {
        return pendingIntent(context, action, PendingIntent.FLAG_NO_CREATE) != null;
    }

    private static PendingIntent pendingIntent(Context context, String action, int flags) {
        Intent intent = new Intent(context, PopinfoService.class).setAction(action);
        return PendingIntent.getService(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
