/*
 * IntentService that posts this device's registration id and the app's package name as a UTF-8
 * form to the server URL held in resources. Intents are handled one at a time on the service's
 * worker thread. The outcome is only logged, so a failed registration is not tried again.
 */
package jp.co.valralor.RocketBox.AddPushNotification;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.valralor.RocketBox.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends the registration id of this device (extra REGISTRATION_ID) to the app's push server
 * (R.string.apn_register_url).
 */
public class APNServerRegisterService extends IntentService {
	private static final String TAG = "APNServerRegister";

	public APNServerRegisterService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String registrationId = intent.getStringExtra(APNIntentKey.REGISTRATION_ID.name());
		// An intent without the extra is dropped with no log.
		if (registrationId == null) {
			return;
		}
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(getString(R.string.apn_register_url));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("registration_id", registrationId));
			params.add(new BasicNameValuePair("package", getPackageName()));
			// The body is form-encoded as registration_id=...&package=..., with UTF-8
			// percent-encoding.
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// Any HTTP status, including an error status, ends up only in the debug log; only
			// exceptions take the failure branch.
			int status = client.execute(post).getStatusLine().getStatusCode();
			Log.d(TAG, "register: " + status);
		} catch (Exception e) {
			Log.w(TAG, "register failed", e);
		} finally {
			// Releases the client's connections whether the post succeeded or threw.
			client.getConnectionManager().shutdown();
		}
	}
}
