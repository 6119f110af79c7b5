package jp.co.valralor.RocketBox;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Tells whether the device is on a public Wi-Fi that still waits for its sign-in page (a captive
 * portal). Downloads over it would only get that page, so the callers treat it as offline.
 */
public class PublicWifi {
	public static boolean isPublicWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = cm.getActiveNetwork();
		NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
		return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
				&& caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
	}
}
