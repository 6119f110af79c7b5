/*
 * Base activity that keeps a push-notification popup view and the root view holding it, and reacts
 * to the popup's close button by taking the popup out of the root view, hiding it, and showing the
 * action bar again on Honeycomb or later. Neither view is assigned here, so both must be set
 * before the close callback can run.
 */
package jp.co.valralor.RocketBox.AddPushNotification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("NewApi")
public class APNBaseActivity extends Activity {

	private static final String TAG = APNBaseActivity.class.getSimpleName();

	protected APNPopupView apnPopupView;
	protected ViewGroup rootView;

	//push notificationポップアップビューのコールバックを受け取る
	private APNPopupView.APNPopupViewCallbacks apnPopupViewCallbacks = new APNPopupView.APNPopupViewCallbacks() {
		@Override
		public void onTappedAPNPopupCloseButton() {
			// Acts only while the popup is visible, so a second close tap does not remove the view
			// twice.
			if( apnPopupView.getVisibility() == View.VISIBLE ){
				//push notificationのポップアップを閉じたあとの処理
				rootView.removeView(apnPopupView);
				// Marking the popup GONE after removing it makes the visibility check above fail
				// on later taps.
				apnPopupView.setVisibility(View.GONE);

				// getActionBar exists only from Honeycomb on, which is why the class suppresses
				// the NewApi lint check.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
					getActionBar().show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutId) {
		super.setContentView(layoutId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Log.d( TAG, "onNewIntent");
	}
}
