/*
 * Answers whether locating is allowed by combining the user's stored switch, the manifest and the
 * selected sources. It also rebuilds the last stored fix from its JSON form.
 */
package jp.quavalor.popinfo.sdk.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import jp.quavalor.popinfo.sdk.common.ManifestConfig;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether the SDK may locate the device: the user allowed it, the app asks for the permission,
 * and the source is among the chosen ones (popinfo_location_mode "all" or e.g. "|gps|wifi|").
 */
public class LocationAvailability {

    protected LocationAvailability() {
    }

    public static boolean isLocationEnabled(Context context) {
        return PrefsStore.getBoolean(context, "popinfo_location_enabled") && ManifestConfig.canUseLocation(context);
    }

    public static boolean isProviderAvailable(Context context, String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The source selection is checked before the system. With mode "|gps|wifi|", provider
        // "network" gives false without asking LocationManager.
        return isSourceSelected(context, provider) && manager != null && manager.isProviderEnabled(provider);
    }

    static boolean isSourceSelected(Context context, String source) {
        String mode = PrefsStore.getString(context, "popinfo_location_mode");
        // A mode that was never set counts as every source. The bars around the name make "gps"
        // match only the whole entry "|gps|", not a longer name that contains it.
        return mode == null || "all".equals(mode) || mode.contains("|" + source + "|");
    }

    /**
     * The last fix the SDK took (popinfo_latest_location), or null.
     */
    public static Location getLatestLocation(Context context) {
        String latest = PrefsStore.getString(context, "popinfo_latest_location");
        if (latest == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(latest);
            Location location = new Location(json.getString("provider"));
            // Only time is optional and defaults to 0; any other missing or non-numeric field
            // makes the whole fix null.
            location.setTime(json.optLong("time"));
            location.setLatitude(json.getDouble("latitude"));
            location.setLongitude(json.getDouble("longitude"));
            location.setAltitude(json.getDouble("altitude"));
            location.setSpeed((float) json.getDouble("speed"));
            location.setBearing((float) json.getDouble("bearing"));
            location.setAccuracy((float) json.getDouble("accuracy"));
            return location;
        } catch (JSONException e) {
            PLog.e(e);
            return null;
        }
    }
}
