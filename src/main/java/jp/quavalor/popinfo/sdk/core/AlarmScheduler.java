/*
 * Arms each of the SDK's alarms through AlarmHelper at elapsedRealtime now plus an interval, one
 * alarm per PopinfoService action. checkAlarms runs every schedule method whose action has no
 * PendingIntent yet, so calling it again leaves alarms that are already set at their times instead
 * of pushing them later. The polling, location, Wi-Fi, Bluetooth scan and trigger-list alarms are
 * set only when the manifest or preferences allow them. The location alarm stores its time in
 * preferences, and the app-alive check reads its time from there.
 */
package jp.quavalor.popinfo.sdk.core;

import android.content.Context;
import android.os.SystemClock;

import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.quavalor.popinfo.sdk.common.AlarmHelper;
import jp.quavalor.popinfo.sdk.common.ManifestConfig;
import jp.quavalor.popinfo.sdk.common.PrefsStore;

/**
 * The SDK's periodic alarms, each re-armed by its action in PopinfoService. Alarms for parts the
 * app cannot use (polling, location, Wi-Fi, Bluetooth) are not set.
 */
public class AlarmScheduler {

    /**
     * HOUR is 3,600,000 ms and DAY is 86,400,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * HOUR;

    protected AlarmScheduler() {
    }

    public static void scheduleDailyAlarm(Context context) {
        set(context, PopinfoService.ACTION_DAILY_ALARM, DAY);
    }

    public static void scheduleGetInfoAlarm(Context context) {
        // The interval is taken in minutes, so a value of 30 gives an alarm 1,800,000 ms from now.
        if (ManifestConfig.isGetInfoEnabled(context)) {
            set(context, PopinfoService.GET_INFO_ALARM, MessageLimits.getGetInfoInterval(context) * 60000L);
        }
    }

    public static void scheduleLocationAlarm(Context context) {
        if (LocationAvailability.isLocationEnabled(context)) {
            // PrefsStore gives milliseconds; with the default setting of 300 s, the alarm fires
            // 300,000 ms from now.
            setLocationAlarm(context, SystemClock.elapsedRealtime() + PrefsStore.getLocationInterval(context));
        }
    }

    /**
     * Sets the location alarm and keeps its time (popinfo_location_alarm_time).
     */
    public static void setLocationAlarm(Context context, long time) {
        AlarmHelper.setAlarm(context, time, PopinfoService.LOCATION_ALARM);
        // The stored time is on the elapsedRealtime clock, like the alarm's.
        PrefsStore.putLong(context, "popinfo_location_alarm_time", time);
    }

    public static void scheduleWifiScanAlarm(Context context) {
        // Wi-Fi scans are re-armed 30 s ahead, far sooner than the other fixed intervals.
        if (WifiScanner.isScanEnabled(context)) {
            set(context, PopinfoService.ACTION_WIFI_SCAN, 30000L);
        }
    }

    public static void scheduleBluetoothScanAlarm(Context context) {
        // Both the BLUETOOTH permission and the popinfo_bluetooth_on setting are needed, and the
        // interval from BluetoothScanConfig is used as milliseconds.
        if (ManifestConfig.canUseBluetooth(context) && PrefsStore.getBoolean(context, "popinfo_bluetooth_on")) {
            set(context, PopinfoService.ACTION_BLUETOOTH_SCAN, BluetoothScanConfig.getScanInterval(context));
        }
    }

    public static void scheduleTriggerListAlarm(Context context) {
        if (ManifestConfig.canUseBluetooth(context)) {
            set(context, PopinfoService.ACTION_TRIGGER_LIST, DAY);
        }
    }

    public static void scheduleWhitelistAlarm(Context context) {
        set(context, PopinfoService.ACTION_WHITELIST, DAY);
    }

    public static void scheduleEventSendAlarm(Context context) {
        set(context, PopinfoService.ACTION_EVENT_SEND, HOUR);
    }

    public static void scheduleCheckUserStatusAlarm(Context context) {
        set(context, PopinfoService.ACTION_CHECK_USER_STATUS, DAY);
    }

    public static void scheduleCheckAlarmStatusAlarm(Context context) {
        set(context, PopinfoService.ACTION_CHECK_ALARM_STATAUS, 6 * HOUR);
    }

    public static void scheduleCheckUpdateStatusAlarm(Context context) {
        set(context, PopinfoService.ACTION_CHECK_UPDATE_STATUS, DAY);
    }

    /**
     * At the time CHECK_APP_ALIVE last chose (popinfo_next_app_alive), or 207 hours from now once
     * that has passed.
     */
    public static void scheduleAppAliveCheck(Context context) {
        long next = PrefsStore.getLong(context, "popinfo_next_app_alive");
        // An unset value reads as 0, which is never later than now, so the first call sets the
        // alarm 745,200,000 ms (207 hours) ahead.
        if (next <= SystemClock.elapsedRealtime()) {
            next = SystemClock.elapsedRealtime() + 207 * HOUR;
        }
        AlarmHelper.setAlarm(context, next, PopinfoService.ACTION_CHECK_APP_ALIVE);
    }

    /**
     * Sets each alarm that is not set.
     */
    public static void checkAlarms(Context context) {
        // Each check asks AlarmHelper for an existing PendingIntent. A scheduler that declines,
        // for example when polling is off, leaves its action missing, so the next checkAlarms
        // tries it again.
        if (missing(context, PopinfoService.ACTION_DAILY_ALARM)) scheduleDailyAlarm(context);
        if (missing(context, PopinfoService.GET_INFO_ALARM)) scheduleGetInfoAlarm(context);
        if (missing(context, PopinfoService.LOCATION_ALARM)) scheduleLocationAlarm(context);
        if (missing(context, PopinfoService.ACTION_WIFI_SCAN)) scheduleWifiScanAlarm(context);
        if (missing(context, PopinfoService.ACTION_BLUETOOTH_SCAN)) scheduleBluetoothScanAlarm(context);
        if (missing(context, PopinfoService.ACTION_TRIGGER_LIST)) scheduleTriggerListAlarm(context);
        if (missing(context, PopinfoService.ACTION_WHITELIST)) scheduleWhitelistAlarm(context);
        if (missing(context, PopinfoService.ACTION_EVENT_SEND)) scheduleEventSendAlarm(context);
        if (missing(context, PopinfoService.ACTION_CHECK_USER_STATUS)) scheduleCheckUserStatusAlarm(context);
        if (missing(context, PopinfoService.ACTION_CHECK_ALARM_STATAUS)) scheduleCheckAlarmStatusAlarm(context);
        if (missing(context, PopinfoService.ACTION_CHECK_UPDATE_STATUS)) scheduleCheckUpdateStatusAlarm(context);
        if (missing(context, PopinfoService.ACTION_CHECK_APP_ALIVE)) scheduleAppAliveCheck(context);
    }

    private static boolean missing(Context context, String action) {
        return !AlarmHelper.isAlarmSet(context, action);
    }

    private static void set(Context context, String action, long interval) {
        // Turns the relative interval into the absolute elapsedRealtime time that AlarmHelper
        // expects.
        AlarmHelper.setAlarm(context, SystemClock.elapsedRealtime() + interval, action);
    }
}
