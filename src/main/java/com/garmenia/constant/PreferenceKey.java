package com.garmenia.constant;

/**
 * 各種共有UDキーリ
 */
public class PreferenceKey {

	// UUID
	public static final String KEY_UUID = "key_sdk_uuid";

	// 登録済みUUID
	public static final String KEY_REGISTERED_UUID = "key_sdk_registered_uuid";

	/** サウンドビーコン用 */
	// corpCode
	public static final String KEY_AUTH_SOUND_CORP_CODE = "key_sdk_auth_corp_code";
	// serviceCode
	public static final String KEY_AUTH_SOUND_SERVICE_CODE = "key_sdk_auth_service_code";
	// useType
	public static final String KEY_AUTH_SOUND_USE_TYPE = "key_sdk_auth_use_type";
	// reqEnc
	public static final String KEY_AUTH_SOUND_REQ_ENC = "key_sdk_auth_req_enc";
	// 暗号鍵
	public static final String KEY_AUTH_SOUND_KEY = "key_sdk_auth_key";
	// IV
	public static final String KEY_AUTH_SOUND_IV = "key_sdk_auth_iv";

	/** BLEビーコン用 */
	// corpCode
	public static final String KEY_AUTH_BLE_CORP_CODE = "key_sdk_auth_ble_corp_code";
	// serviceCode
	public static final String KEY_AUTH_BLE_SERVICE_CODE = "key_sdk_auth_ble_service_code";
	// useType
	public static final String KEY_AUTH_BLE_USE_TYPE = "key_sdk_auth_ble_use_type";
	// reqEnc
	public static final String KEY_AUTH_BLE_REQ_ENC = "key_sdk_auth_ble_req_enc";
	// 暗号鍵
	public static final String KEY_AUTH_BLE_KEY = "key_sdk_auth_ble_key";
	// IV
	public static final String KEY_AUTH_BLE_IV = "key_sdk_auth_ble_iv";

	/** 共通 */
	// 認証チェックフラグ
	public static final String KEY_AUTH_CHK_FLG = "key_sdk_auth_chk_flg";
	
	/** DC用 */
	// 認証チェックフラグ
	public static final String KEY_DC_CHK_FLG = "";
	// corpCode
	public static final String KEY_DC_CORP_CODE = "key_dc_corp_code";
	// serviceCode
	public static final String KEY_DC_SERVICE_CODE = "key_dc_service_code";
	// useType
	public static final String KEY_DC_USE_TYPE = "key_dc_use_type";
	// locationId
	public static final String KEY_DC_LOCATION_ID = "key_dc_location_id";
	// 暗号鍵
	public static final String KEY_DC_AUTH_KEY = "key_dc_auth_key";
	// IV
	public static final String KEY_DC_AUTH_IV = "key_dc_auth_iv";
	// レジ待ちON/OFF
	public static final String KEY_DC_CHECKOUT_MODE = "key_dc_checkout_mode";
	// DBS起動ON/OFF
	public static final String KEY_DC_DBS_MODE = "";
	// BLE使用フラグ
	public static final String KEY_DC_USE_BLE = "";
	
	// サウンドビーコン検索間隔
	public static final String KEY_SOUND_INTERVAL = "key_sound_interval";
	// BLEビーコン検索間隔
	public static final String KEY_BLE_INTERVAL = "key_ble_interval";
	
	/** DCApp用 */
	// サウンド使用フラグ
	public static final String KEY_DC_USE_SOUND = "key_dc_use_sound";
	// サウンドビーコン検索間隔
	public static final String KEY_DC_SOUND_INTERVAL = "key_dc_sound_interval";
	// BLEビーコン検索間隔
	public static final String KEY_DC_BLE_INTERVAL = "key_dc_ble_interval";
	// アプリのフォアグランドフラグ
	public static final String KEY_DC_APP_FG = "key_dc_app_fg";
	
	// ログの最終送信日
	public static final String KEY_LOG_SEND_LAST_TIME = "key_log_send_last_time";

}
