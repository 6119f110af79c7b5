package jp.quavalor.popinfo.sdk;

import android.content.Context;

import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.ManifestConfig;
import jp.quavalor.popinfo.sdk.common.PrefsStore;
import jp.quavalor.popinfo.sdk.core.MessageLimits;
import jp.quavalor.popinfo.sdk.sensor.BluetoothScanConfig;

/**
 * SDKが保持する設定値に対する操作をサポートするユーティリティクラスです。
 */
public final class PopinfoSettingUtils {

    /**
     * Static utility; not meant to be instantiated.
     */
    private PopinfoSettingUtils() {
    }

    // //////////////////////////////////////////////////////////////////////////
    // 設定取得系メソッド
    // //////////////////////////////////////////////////////////////////////////
    /**
     * ビーコンのスキャンインターバルを取得します
     * 
     * @param context {@link Context}
     * 
     * @return インターバル（秒）
     */
    public static int getBluetoothScanInterval(Context context) {
        // The stored interval is divided by 1000 to give seconds, and any remainder is dropped,
        // e.g. 90500 becomes 90.
        return (int) (BluetoothScanConfig.getScanInterval(context) / 1000l);
    }

    /**
     * 最新情報の取得インターバルを取得します。
     * 
     * @param context {@link Context}
     * 
     * @return インターバル
     */
    public static int getGetInfoInterval(Context context) {
        return MessageLimits.getGetInfoInterval(context);
    }

    /**
     * 位置情報の取得設定値を取得します。
     * 
     * @param context {@link Context}
     * 
     * @return 位置情報の取得設定値
     */
    public static String getLocationMode(Context context) {
        return PrefsStore.getString(context, "popinfo_location_mode");
    }

    /**
     * イベントトラッキングが有効かどうかを取得します。
     * 
     * @param context {@link Context}
     * 
     * @return true：有効 / false：無効
     */
    public static boolean isEventTrackingEnabled(Context context) {
        // When the manifest flag is off, tracking is always reported as enabled and the stored
        // flag is not read.
        if (ManifestConfig.getBoolean(context, "POPINFO_USES_EVENT_TRACKING_METHOD")) {
            return PrefsStore.getFlag(context, "popinfo_event_tracking_enabled");
        } else {
            return true;
        }
    }

    /**
     * 位置情報の取得を許可しているかどうかを取得します。
     * 
     * @param context {@link Context}
     * 
     * @return true：有効 / false：無効
     */
    public static boolean isLocationEnabled(Context context) {
        // This reads the preference directly, while setLocationEnabled goes through MessageLimits
        // and reports back through a callback.
        return PrefsStore.getBoolean(context, "popinfo_location_enabled");
    }

    /**
     * ポップアップ表示が有効かどうかを取得します。
     * 
     * @param context {@link Context}
     * 
     * @return true：有効 / false：無効
     */
    public static boolean isPopupEnabled(Context context) {
        return PrefsStore.getBoolean(context, "popinfo_popup_enabled");
    }

    /**
     * プッシュの受信設定を取得します。
     * 
     * @param context {@link Context}
     * 
     * @return true：プッシュを受信 / false：プッシュを受信しない
     */
    public static boolean isPushEnabled(Context context) {
        // This reads the "popinfo_enabled" preference, the same key updateMessages checks before
        // fetching.
        return PrefsStore.getBoolean(context, "popinfo_enabled");
    }

    /**
     * ロック画面での通知表示設定を取得します
     * 
     * @param context {@link Context}
     * 
     * @return true：有効 / false：無効
     */
    public static boolean isShowOnLockScreenEnabled(Context context) {
        return PrefsStore.getBoolean(context, "popinfo_show_on_lockscreen_enabled");
    }

    /**
     * プッシュ受信時のサウンドの状態を取得します。
     * 
     * @param context {@link Context}
     * 
     * @return true：有効 / false：無効
     */
    public static boolean isSoundEnabled(Context context) {
        return PrefsStore.getBoolean(context, "popinfo_sound_enabled");
    }

    /**
     * プッシュ受信時のバイブレーションの状態を取得します。
     * 
     * @param context {@link Context}
     * 
     * @return true：有効 / false：無効
     */
    public static boolean isVibrationEnabled(Context context) {
        return PrefsStore.getBoolean(context, "popinfo_vibration_enabled");
    }

    // //////////////////////////////////////////////////////////////////////////
    // 設定保存系メソッド
    // //////////////////////////////////////////////////////////////////////////
    /**
     * ビーコンのスキャンインターバルを設定します
     * 
     * @param context {@link Context}
     * @param interval インターバル（秒）
     * 
     * @return true：正常に設定された false：設定に失敗した
     */
    public static boolean setBluetoothScanInterval(Context context, int interval) {
        // The value is passed on unchanged, and the boolean result comes from BluetoothScanConfig.
        return BluetoothScanConfig.setScanInterval(context, interval);
    }

    /**
     * イベントトラッキングの有効・無効を設定します。
     * 
     * @param context {@link Context}
     * @param enabled true：有効 / false：無効
     */
    public static void setEventTrackingEnabled(Context context, boolean enabled) {
        // Without the manifest flag the call is silently ignored, and isEventTrackingEnabled keeps
        // returning true.
        if (ManifestConfig.getBoolean(context, "POPINFO_USES_EVENT_TRACKING_METHOD")) {
            MessageLimits.setEventTrackingEnabled(context, enabled);
        }
    }

    /**
     * 最新情報取得のインターバルを設定します。
     * 
     * @param context {@link Context}
     * @param interval インターバル（1ないしそれ以上の数値）
     * 
     * @return true：正常に設定された false：設定に失敗した
     */
    public static boolean setGetInfoInterval(Context context, int interval) {
        // Only positive values are stored; 0 or a negative value returns false and leaves the
        // saved interval untouched.
        if (interval > 0) {
            // The interval is saved as a decimal string, e.g. 30 is stored as "30".
            PrefsStore.putString(context, "popinfo_getinfo_interval",
                    String.valueOf(interval));
            return true;
        } else {
            return false;
        }
    }

    /**
     * 位置情報の取得を許可するかどうかを設定します。
     * 
     * @param context {@link Context}
     * @param enabled true：有効 / false：無効
     * @param callback 処理が終了したときに呼ばれる
     */
    public static void setLocationEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        // The result is delivered through the callback, not a return value.
        MessageLimits.setLocationEnabled(context, enabled, callback);
    }

    /**
     * 位置情報の取得設定を設定します。
     * 
     * @param context {@link Context}
     * @param mode 位置情報の取得設定値
     * @param callback 処理が終了したときに呼ばれる
     */
    public static void setLocationSource(Context context, String mode, PopinfoAsyncCallback<Boolean> callback) {
        // This takes a mode string; the overload below takes separate source flags and calls a
        // different MessageLimits method.
        MessageLimits.setLocationSourceMode(context, mode, callback);
    }

    /**
     * 利用する位置情報ソースを設定します。
     * 
     * @param context {@link Context}
     * @param useGps GPSの利用設定
     * @param useNetwork ネットワークによる測位の利用設定
     * @param locationTypeFlag 位置情報ソースの設定フラグ
     * @param isNewDeviceFlag 位置情報ソースの設定フラグ
     * @param callback 処理が終了したときに呼ばれる
     */
    public static void setLocationSource(Context context, boolean useGps, boolean useNetwork, boolean locationTypeFlag,
            boolean isNewDeviceFlag, PopinfoAsyncCallback<Boolean> callback) {
        MessageLimits.setLocationSources(context, useGps, useNetwork, locationTypeFlag, isNewDeviceFlag, callback);
    }

    /**
     * ポップアップ表示の有無を設定します。
     * 
     * @param context {@link Context}
     * @param enabled true：有効 / false：無効
     */
    public static void setPopupEnabled(Context context, boolean enabled) {
        // The popup, lock screen, sound and vibration settings are written straight to preferences
        // with no callback.
        PrefsStore.putBoolean(context, "popinfo_popup_enabled", enabled);
    }

    /**
     * プッシュの受信設定を設定します。
     * 
     * @param context {@link Context}
     * @param enabled true：プッシュを受信 / false：プッシュを受信しない
     * @param callback 処理が終了したときに呼ばれる
     */
    public static void setPushEnabled(Context context, boolean enabled, PopinfoAsyncCallback<Boolean> callback) {
        // Unlike the popup, lock screen, sound and vibration setters, this goes through
        // MessageLimits and reports back through the callback.
        MessageLimits.setPushEnabled(context, enabled, callback);
    }

    /**
     * ロック画面での通知表示設定を設定します
     * 
     * @param context {@link Context}
     * @param enabled true：有効 / false：無効
     */
    public static void setShowOnLockScreenEnabled(Context context, boolean enabled) {
        PrefsStore.putBoolean(context, "popinfo_show_on_lockscreen_enabled", enabled);
    }

    /**
     * プッシュ受信時のサウンドの状態を設定します。
     * 
     * @param context {@link Context}
     * @param enabled true：有効 / false：無効
     */
    public static void setSoundEnabled(Context context, boolean enabled) {
        PrefsStore.putBoolean(context, "popinfo_sound_enabled", enabled);
    }

    /**
     * プッシュ受信時のバイブレーションの状態を設定します。
     * 
     * @param context {@link Context}
     * @param enabled true：有効 / false：無効
     */
    public static void setVibrationEnabled(Context context, boolean enabled) {
        PrefsStore.putBoolean(context, "popinfo_vibration_enabled", enabled);
    }
}
