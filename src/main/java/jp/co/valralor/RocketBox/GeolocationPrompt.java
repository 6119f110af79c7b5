package jp.co.valralor.RocketBox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;

/**
 * Asks the user whether a page's origin may use the location, for the WebViews that load other
 * sites. The answer is not retained, and backing out of the dialog refuses.
 */
public class GeolocationPrompt {

	public static void show(Context context, final String origin, final GeolocationPermissions.Callback callback) {
		new AlertDialog.Builder(context)
			.setTitle(origin)
			.setMessage(R.string.geolocation_prompt)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, true, false);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, false, false);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					callback.invoke(origin, false, false);
				}
			})
			.show();
	}
}
