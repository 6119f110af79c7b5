/*
 * Receives GCM push messages and turns each one into a single system notification. On
 * registration, the id is handed to a server-registration service. On a message, onMessage holds a
 * wake lock and reads the message, template and url extras. It then replaces the previous
 * notification under a fixed tag and id, with a tap intent for MainActivity whose extras depend on
 * whether template or url is present. When an activity whose class name contains the camera
 * activity name is on top of a task, nothing is posted. The wakelock field is shared by the
 * acquire and release helpers, which are called in pairs on every exit of onMessage.
 */
package jp.co.brimeria.sapporoinfo;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.valralor.RocketBox.AddPushNotification.APNIntentKey;
import jp.co.valralor.RocketBox.AddPushNotification.APNMessageKey;
import jp.co.valralor.RocketBox.AddPushNotification.APNServerRegisterService;
import jp.co.valralor.RocketBox.MainActivity;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = GCMIntentService.class.getSimpleName();
	
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	//通知タグ設定用
	public static final String NOTIFICATION_TAG = TAG;
	/**
	 * Tag and id together name one notification slot: every message cancels and reposts under this
	 * pair, so only the latest of these notifications is shown.
	 */
	public static final int ID_NOTIFICATION = 0;
	
    // Wake Lockの設定
    PowerManager.WakeLock wakelock;
    
	public GCMIntentService() {
		super(SENDER_ID);
		
        Log.i("LOG_TAG", "GCMIntentService constructor called");
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(TAG, "Device registered: regId = " + registrationId);
		
        // サーバエンドにregistrationIdを送信する 
    	Intent intent = new Intent(this,APNServerRegisterService.class);
    	// The registration id is stored under the enum constant's name() as the extra key.
    	intent.putExtra(APNIntentKey.REGISTRATION_ID.name(), registrationId);
    	startService(intent);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "Device unregistered: regId = " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {

	    // システムの Wake Lockを取得
		wakelockAcquire();

	    Log.d(TAG, "Received:" + intent.getExtras().toString());
	    
	    Bundle bundle = intent.getExtras();
    	// Each extra is looked up by its APNMessageKey key, and any of the three may be null. The
    	// branches below prefer template, then url, then neither.
    	String message = bundle.getString( APNMessageKey.MESSAGE.getKey() );
		Log.d(TAG, "message:" + message);
		String template = bundle.getString( APNMessageKey.TEMPLATE.getKey() );
		Log.d(TAG, "template:" + template);
		String url = bundle.getString( APNMessageKey.URL.getKey());
		Log.d(TAG, "url:" + url);

	    //既存のnotificationを削除
		NotificationManager nm =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling here, before the camera check, removes the previous notification even when
		// this message ends up posting nothing.
		nm.cancel(NOTIFICATION_TAG, ID_NOTIFICATION);
	    
		//アプリが起動中かどうかチェック開始
		boolean isLaunchApp = false;
		boolean isCameraActivity = false;
		String strCameraActivityName = "jp.co.valralor.RocketBox.CameraActivity";
		
	    ActivityManager mActivityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 100 running tasks. A task counts as the app's when its top activity's class
        // name contains the app package string. The camera case is a stricter match on that same
        // name.
        List<ActivityManager.RunningTaskInfo> me = mActivityManager.getRunningTasks(100);  
        Iterator localIterator = me.iterator();  
        while(localIterator.hasNext())  
        {  
        	ActivityManager.RunningTaskInfo ere = (ActivityManager.RunningTaskInfo) localIterator.next();  
	        if (ere.topActivity.getClassName().contains("jp.co.valralor.RocketBox")) {
	            Log.d(TAG, ere.topActivity.getClassName());
	        	Log.d(TAG, "isLaunchApp true");
	        	isLaunchApp = true;
	        	
	        	//Cameraが起動中かチェック
	        	if (ere.topActivity.getClassName().contains(strCameraActivityName)){
	        		Log.d(TAG, "isCameraActivity true");
	        		isCameraActivity = true;
	        	}
	        }  
        }
        //アプリが起動中かどうかチェック終了
        
        //カメラ起動中は何もしないでおわる
        if (isCameraActivity) {
        	// The wake lock taken on entry must also be released on this early exit, or it stays
        	// held.
        	wakelockRelease();
        	return;
        }
		
		//保存ディレクトリのパス
		String dirName;
		// External cache is used when external storage is mounted, otherwise the internal files
		// directory. getFilePath applies the same rule.
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			dirName = getExternalCacheDir().toString() + "/";
		}
		else {
			dirName = getFilesDir().toString() + "/";
		}
		Log.d(TAG, "dirName : " + dirName);
		
		Intent hookIntent = new Intent(getApplicationContext(), MainActivity.class);
		hookIntent.putExtra(APNIntentKey.REFERER.name(), "push");
		// CLEAR_TOP removes activities above an existing MainActivity so that it receives this
		// intent instead of a new copy being stacked.
		hookIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		if (template != null) {
			String fileName = getFilePath(template);
			Log.d(TAG, "fileName : " + fileName);
			
			if (fileName != null) {
				// ファイルが存在する場合はTEMPLATE処理に飛ばす
				fileName = "file://" + fileName;
				hookIntent.putExtra(APNIntentKey.TEMPLATE.name(), fileName);
			}
			else {
				// ファイルがない場合はファイルチェックなしのtemplate処理に飛ばす
				hookIntent.putExtra(APNIntentKey.TEMPLATE.name(), template);
			}
		}
		else if (url != null) {
			hookIntent.putExtra(APNIntentKey.URL.name(), url);
		}
		else {
			hookIntent.putExtra(APNIntentKey.REFERER.name(), "push");
            // setFlags replaces the flags set above, so this branch has no NEW_TASK. It chooses
            // the task-reset flag by whether an app activity was found on top of a task.
            if (isLaunchApp == true) {
            	hookIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }
            else {
    			hookIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
		}
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
		// extras with this message's, matching the single notification slot.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, hookIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		Notification.Builder builder = new Notification.Builder(context);
		// The vibration pattern starts at once, then gives three 200 ms pulses separated by 100 ms
		// pauses. Auto-cancel removes the notification when tapped, and BigTextStyle lets a long
		// message expand.
		builder.setSmallIcon(R.drawable.icon)
		.setTicker(message)
		.setContentTitle(context.getString(R.string.app_name))
		.setStyle(new Notification.BigTextStyle().bigText(message))
		.setContentText(message)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
		.setVibrate(new long[] { 0, 200, 100, 200, 100 ,200})
		.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))	
		.setContentIntent(contentIntent);	

        Notification notification;
		notification = builder.getNotification();

		// Cancelling before notifying under the same tag and id makes the system treat this as a
		// new post rather than an update of an existing one.
		nm.cancel(NOTIFICATION_TAG, ID_NOTIFICATION);
		nm.notify(NOTIFICATION_TAG, ID_NOTIFICATION, notification);

	    // Wake Lockの無効化
		wakelockRelease();
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "Received deleted messages");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// log message
		Log.i(TAG, "Received recoverable error: " + errorId);
		// The result tells the GCM base class whether to retry. Only SERVICE_NOT_AVAILABLE is
		// retried; any other error id ends the attempt.
		return errorId.equals("SERVICE_NOT_AVAILABLE");
	}
	
	/**
	 * ファイルの存在チェックを行い、存在する場合はパスを返す
	 * @param fileName ファイル名
	 * @return ファイルのパス（存在しない場合はnull）
	 */
	private String getFilePath(String fileName) {
		
		if (fileName == null) {
			return null;
		}
		
		// The leading slash joins the name to the folder as a path, so "a.html" and "/a.html" give
		// the same result.
		if (! fileName.startsWith("/")) {
			fileName = "/" + fileName;
		}
		
		Locale locale  = Locale.getDefault();
		// The folder is "template-" plus the language code, with the region appended for Chinese.
		// For example, ja gives template-ja and zh_TW gives template-zh-rTW.
		String language = "template-" + locale.getLanguage();
		if (locale.getLanguage().equalsIgnoreCase("zh")) {
			language += "-r" + locale.getCountry();
		}
		
		String filePath = "";
		if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			filePath = getExternalCacheDir().toString() + "/" + language + fileName;
		}
		else {
			filePath = getFilesDir().toString() + "/" + language + fileName;
		}
		
		File file = new File(filePath);
		if (!file.exists()) {
			// Null means no localized copy exists, and onMessage then passes the raw template
			// value instead.
			filePath = null;
		}
		
		return filePath;
	}
	
	/**
	 * ウェイクロック取得
	 */
	private void wakelockAcquire(){
		// Wake Lockの取得
		// 電源を確保
		if(wakelock == null){
			// The lock object is created once, kept in the field and reused by later messages.
			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when a message
			// arrives, and ON_AFTER_RELEASE keeps it on briefly after release.
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			wakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK 
	                   | PowerManager.ACQUIRE_CAUSES_WAKEUP
	                   | PowerManager.ON_AFTER_RELEASE, TAG);
		}
		// Wake locks are reference-counted by default, so each acquire here needs a matching
		// wakelockRelease.
		wakelock.acquire();
	}
	
	/**
	 * ウェイクロック解除
	 */
	private void wakelockRelease(){
		// Wake Lockの無効化
		if(wakelock != null) wakelock.release();
	}

}
