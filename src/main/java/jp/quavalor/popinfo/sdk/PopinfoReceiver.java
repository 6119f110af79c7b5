/*
 * Receiver that dispatches system and SDK broadcasts by action string, and does nothing but log
 * while the "popinfo_active" flag is off. Sync requests and Bluetooth state changes are redirected
 * into PopinfoService by retargeting the received intent. After boot it zeroes the stored sync,
 * location and check times, then sends the daily and app-alive actions. It then registers every
 * alarm again, plus a completion-check alarm 60000 ms (one minute) after the current elapsed
 * realtime. Wi-Fi scan results are relayed as an internal action, and the install referrer string
 * is logged as an event.
 */
package jp.quavalor.popinfo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import jp.quavalor.popinfo.sdk.common.AlarmHelper;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;
import jp.quavalor.popinfo.sdk.core.AlarmScheduler;
import jp.quavalor.popinfo.sdk.event.EventLogger;

/**
 * SDKのライフサイクルに関わるブロードキャストを処理するBroadcast Receiverです。
 */
public final class PopinfoReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Logging happens before the active check, so even ignored broadcasts appear in the log.
        PLog.i("Broadcast: " + intent.getAction());
        // SDKが無効な場合は早期リターン
        if (!PrefsStore.getFlag(context, "popinfo_active"))
            return;

        // 同期処理
        if (intent.getAction().equals("jp.quavalor.popinfo.sdk.intent.SYNCHRONIZE")) {
            // サービスの起動
            intent.setClass(context, PopinfoService.class);
            // The service receives the original intent, keeping its sync action and any extras.
            context.startService(intent);
            // ブートレシーバ
        } else if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            // 保存済みの時刻をリセット
            PrefsStore.setLastSyncTime(context, 0);
            // All three timestamps are reset before the actions and alarms below run, so those
            // steps see the cleared values.
            PrefsStore.setLastLocationTime(context, 0);
            PrefsStore.setLastCheckTime(context, 0);
            
            // デイリーアラームのアクションを送信
            ResourceHelper.sendAction(context, "jp.quavalor.popinfo.sdk.action.DAILY_ALARM");
            // アプリ生存確認のアクションを送信
            ResourceHelper.sendAction(context, "jp.quavalor.popinfo.sdk.action.ACTION_CHECK_APP_ALIVE");

            // アラームの登録処理
            AlarmScheduler.scheduleDailyAlarm(context);
            AlarmScheduler.scheduleGetInfoAlarm(context);
            AlarmScheduler.scheduleLocationAlarm(context);
            AlarmScheduler.scheduleWifiScanAlarm(context);
            AlarmScheduler.scheduleBluetoothScanAlarm(context);
            // 処理完了チェックのアラーム設定
            AlarmHelper.setAlarm(context, SystemClock.elapsedRealtime() + 60000, "jp.quavalor.popinfo.sdk.intent.COMPLETE_CHECK");
            // アプリ生存確認アラームの設定
            AlarmScheduler.scheduleAppAliveCheck(context);
        }
        // Wifi更新処理
        else if (intent.getAction().equals("android.net.wifi.SCAN_RESULTS")) {
            ResourceHelper.sendAction(context, "jp.quavalor.popinfo.sdk.action.WIFI_SCAN_RESULTS");
        }
        // Bluetoothステータス更新処理
        else if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            PLog.i("Device Bluetooth State Changed");
            intent.setClass(context, PopinfoService.class);
            // The system action is replaced with the SDK's own action, while the adapter's extras
            // travel on the same intent.
            intent.setAction("jp.quavalor.popinfo.sdk.action.ACTION_BLUETOOTH_STATE_CHANGED");
            context.startService(intent);
        }
        // InstallReferrer対応
        else if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            // リファラ情報をイベントとして送信
            EventLogger.logEvent(context, "_install.referrer",
                    EventLogger.createParams("referrer", intent.getStringExtra("referrer")));
        }
    }
}
