package jp.co.valralor.RocketBox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * Picks the better of two location fixes, and the best last known fix of the enabled providers;
 * tells whether the app may locate at all.
 */
public class BestLocationManager {
	private static final long TWO_MINUTES = 2 * 60 * 1000;
	private static final float SIGNIFICANTLY_LESS_ACCURATE = 200;

	/**
	 * Whether the user allowed the fine or the coarse location; without either, asking a provider
	 * for updates throws.
	 */
	public static boolean hasLocationPermission(Context context) {
		return context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
				|| context.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns the best last known fix of the enabled providers, or null when there is none.
	 */
	public static Location getLastKnownLocation(LocationManager locationManager) {
		Location best = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && isUpdateLocation(best, location)) {
				best = location;
			}
		}
		return best;
	}

	/**
	 * Whether newLocation should replace oldLocation: a much newer fix always does, a much older one
	 * never; otherwise a more accurate fix does, and a newer one that is not much less accurate.
	 */
	public static boolean isUpdateLocation(Location oldLocation, Location newLocation) {
		if (oldLocation == null) {
			return true;
		}
		long timeDelta = newLocation.getTime() - oldLocation.getTime();
		if (timeDelta > TWO_MINUTES) {
			return true;
		} else if (timeDelta < -TWO_MINUTES) {
			return false;
		}
		float accuracyDelta = newLocation.getAccuracy() - oldLocation.getAccuracy();
		boolean isNewer = timeDelta > 0;
		if (accuracyDelta < 0) {
			return true;
		} else if (isNewer && accuracyDelta == 0) {
			return true;
		}
		boolean sameProvider = newLocation.getProvider() == null ? oldLocation.getProvider() == null
				: newLocation.getProvider().equals(oldLocation.getProvider());
		return isNewer && accuracyDelta <= SIGNIFICANTLY_LESS_ACCURATE && sameProvider;
	}
}
