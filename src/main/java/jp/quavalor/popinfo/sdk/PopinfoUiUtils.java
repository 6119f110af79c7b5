/*
 * Static helpers that open the SDK's screens by building explicit intents. Each screen's target is
 * either the caller's Class or a class name looked up by resource key through
 * ResourceHelper.getClassName. Opening a message from a popup context also logs an open event and
 * clears the activities above the target. Clearing notifications and opening URLs are delegated to
 * NotificationController and SegmentManager.
 */
package jp.quavalor.popinfo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.baseui.PopinfoBasePopup;
import jp.quavalor.popinfo.sdk.common.ManifestConfig;
import jp.quavalor.popinfo.sdk.common.ResourceHelper;
import jp.quavalor.popinfo.sdk.core.NotificationController;
import jp.quavalor.popinfo.sdk.core.SegmentManager;
import jp.quavalor.popinfo.sdk.core.SegmentStatus;
import jp.quavalor.popinfo.sdk.data.PopinfoEventItem;
import jp.quavalor.popinfo.sdk.data.PopinfoMessage;
import jp.quavalor.popinfo.sdk.event.EventLogger;
import jp.quavalor.popinfo.sdk.exception.InvalidArgumentException;

/**
 * pop@info SDKの標準画面を表示するためのユーティリティクラスです。<br>
 * メッセージの詳細画面や一覧画面、設定画面、セグメント設定画面の表示、通知のクリアなどを利用できます。
 * 
 */
public final class PopinfoUiUtils {

	private PopinfoUiUtils() {}

	/**
	 * 通知を消去します。
	 * 
	 * @param context {@link Context}
	 */
	public static void clearNotification(Context context) {
		NotificationController.clearNotification(context);
	}

	/**
	 * メインアクティビティへ遷移します。
	 * 
	 * @param baseActivity {@link Activity}
	 */
	public static void goToMainActivity(Activity baseActivity) {

		// The manifest value is either "auto" or a name that ResourceHelper.resolveClassName turns
		// into a full class name.
		String className = ManifestConfig.getString(baseActivity, "POPINFO_MAIN_ACTIVITY_CLASS");
		
		if("auto".equals(className)) {
			// タスクのルートの場合はランチャー用のIntentで起動
			if (baseActivity.isTaskRoot()) {
				// A launcher intent is started only when this activity is the task root. Otherwise
				// finishing alone reveals the activity beneath it in the task.
				Intent intent = baseActivity.getPackageManager()
						.getLaunchIntentForPackage(baseActivity.getPackageName());
				// getLaunchIntentForPackage returns null when the package has no launcher entry,
				// and then the activity is only finished.
				if (intent != null) {
					baseActivity.startActivity(intent);
				}
			}

			baseActivity.finish();
		} else {
			className = ResourceHelper.resolveClassName(baseActivity, className);
			// When resolution yields null nothing is started and the calling activity stays open.
			if(className != null) {
				Intent intent = new Intent();
				intent.setClassName(baseActivity, className);
				// 遷移先より上のActivityを終了させる
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// With CLEAR_TOP, if the main activity is already in the task, the activities
				// above it are closed and it comes to the front.
				baseActivity.startActivity(intent);
				baseActivity.finish();
			}
		}

	}

	/**
	 * URLをオープンします。
	 * 
	 * @param context {@link Context}
	 * @param url openするURL
	 * @param messageId メッセージID
	 * @throws InvalidArgumentException 引数が不正な場合に発生します
	 */
	public static void openUrl(Context context, String url, long messageId) throws InvalidArgumentException {
		SegmentManager.openUrl(context, url, messageId);
	}

	/**
	 * メッセージの詳細画面を表示します。
	 * 
	 * @param context {@link Context}
	 * @param id メッセージID
	 */
	public static void showMessageView(Context context, long id) {
		// The id travels as a String extra, so 42 becomes "42". The PopinfoMessage overloads below
		// put message.id under the same "id" key as a long.
		Intent intent = new Intent();
		// リソースからクラス名を取得
		intent.setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_messageview"));
		// ポップアップからの場合
		if (context instanceof PopinfoBasePopup) {
			// イベント送信処理
			List<PopinfoEventItem> eventItems = new ArrayList<PopinfoEventItem>();
			// The open event is sent only for popup contexts, with params id and src=popup, before
			// the activity switch.
			eventItems.add(new PopinfoEventItem("id", String.valueOf(id)));
			eventItems.add(new PopinfoEventItem("src", "popup"));
			EventLogger.logEvent(context, "_S.push.open", EventLogger.toParams(eventItems));
			// Activityの切り替え
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The "_popup" source extra tells the detail screen it was opened from a popup.
			intent.putExtra("src", "_popup");
		}
		intent.putExtra("id", String.valueOf(id));
		context.startActivity(intent);
	}

	/**
	 * メッセージの詳細画面を表示します。
	 * 
	 * @param context {@link Context}
	 * @param id メッセージID
	 * @param clazz targetActivity
	 */
	public static void showMessageView(Context context, long id, Class<?> clazz) {
		Intent intent;
		// A null clazz falls back to the resource-named detail class, just as the single-argument
		// overload does.
		if (clazz == null) {
			intent = new Intent();
			// リソースからクラス名を取得
			intent.setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_messageview"));
		} else {
			intent = new Intent(context, clazz);
		}
		// ポップアップからの場合
		if (context instanceof PopinfoBasePopup) {
			// イベント送信処理
			List<PopinfoEventItem> eventItems = new ArrayList<PopinfoEventItem>();
			eventItems.add(new PopinfoEventItem("id", String.valueOf(id)));
			eventItems.add(new PopinfoEventItem("src", "popup"));
			EventLogger.logEvent(context, "_S.push.open", EventLogger.toParams(eventItems));
			// Activityの切り替え
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("src", "_popup");
		}
		intent.putExtra("id", String.valueOf(id));
		context.startActivity(intent);
	}

	/**
	 * メッセージの詳細画面を表示します。
	 * 
	 * @param context {@link Context}
	 * @param message 表示先のPopinfoMessageオブジェクト
	 */
	public static void showMessageView(Context context, PopinfoMessage message) {
		Intent intent = new Intent();
		// リソースからクラス名を取得
		intent.setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_messageview"));
		// message is dereferenced without a check, so it must be non-null.
		intent.putExtra("id", message.id);
		context.startActivity(intent);
	}

	/**
	 * メッセージの詳細画面を表示します。
	 * 
	 * @param context {@link Context}
	 * @param message 表示先のPopinfoMessageオブジェクト
	 * @param clazz targetActivity
	 */
	public static void showMessageView(Context context, PopinfoMessage message, Class<?> clazz) {
		Intent intent;
		if (clazz == null) {
			intent = new Intent();
			// リソースからクラス名を取得
			intent.setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_messageview"));
		} else {
			intent = new Intent(context, clazz);
		}
		intent.putExtra("id", message.id);
		context.startActivity(intent);
	}

	/**
	 * メッセージの一覧画面を表示します。
	 * 
	 * @param context {@link Context}
	 */
	public static void showPopinfoList(Context context) {
		Intent intent = new Intent();
		// リソースからクラス名を取得
		intent.setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_list"));
		// CLEAR_TOP reuses a list already in the task and closes the screens above it, for example
		// the detail screen's back button.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * メッセージの一覧画面を表示します。
	 * 
	 * @param context {@link Context}
	 * @param clazz targetActivity
	 */
	public static void showPopinfoList(Context context, Class<?> clazz) {
		Intent intent;
		if (clazz == null) {
			intent = new Intent();
			// リソースからクラス名を取得
			intent.setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_list"));
		} else {
			intent = new Intent(context, clazz);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * SDKの設定画面を表示します。
	 * 
	 * @param context {@link Context}
	 */
	public static void showPopinfoSettings(Context context) {
		Intent intent = new Intent();
		// リソースからクラス名を取得
		intent.setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_settings"));
		context.startActivity(intent);
	}

	/**
	 * SDKの設定画面を表示します。
	 * 
	 * @param context {@link Context}
	 * @param clazz targetActivity
	 */
	public static void showPopinfoSettings(Context context, Class<?> clazz) {
		Intent intent;
		if (clazz == null) {
			intent = new Intent();
			// リソースからクラス名を取得
			intent.setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_settings"));
		} else {
			intent = new Intent(context, clazz);
		}
		context.startActivity(intent);
	}

	/**
	 * セグメント設定画面を開きます。<br>
	 * 表示できない場合はfalseを、正常に呼び出せたらtrueを返します。
	 * 
	 * @param context {@link Context}
	 * @return 表示できない場合はfalse, 正常に呼び出せたらtrue
	 */
	public static boolean showSegmentSettings(Context context) {
		// false means nothing was started because segments are unavailable. true only means
		// startActivity was called.
		boolean result = false;
		if (SegmentStatus.isAvailable(context)) {
			Intent intent = new Intent();
			// リソースからクラス名を取得
			intent.setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_segment"));
			context.startActivity(intent);
			result = true;
		}
		return result;
	}

	/**
	 * セグメント設定画面を開きます。<br>
	 * 表示できない場合はfalseを、正常に呼び出せたらtrueを返します。
	 * 
	 * @param context {@link Context}
	 * @param clazz targetActivity
	 * @return 表示できない場合はfalse, 正常に呼び出せたらtrue
	 */
	public static boolean showSegmentSettings(Context context, Class<?> clazz) {
		boolean result = false;
		if (SegmentStatus.isAvailable(context)) {
			Intent intent;
			if (clazz == null) {
				intent = new Intent();
				// リソースからクラス名を取得
				intent.setClassName(context, ResourceHelper.getClassName(context, "popinfo_class_segment"));
			} else {
				intent = new Intent(context, clazz);
			}
			context.startActivity(intent);
			result = true;
		}
		return result;
	}
}
