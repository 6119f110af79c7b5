/*
 * Builds a JSON body from the Location's provider, coordinates, accuracy, speed and fix time, and
 * adds the stored Wi-Fi scan when one is kept. It posts this to the location path through
 * PopinfoServer.post, which adds the device id. After a successful reply it records the current
 * time as the last location time and returns the reply's ttl; any network or JSON error propagates
 * and leaves that time unchanged.
 */
package jp.quavalor.popinfo.sdk.api;

import android.content.Context;
import android.location.Location;

import java.io.IOException;

import jp.quavalor.popinfo.sdk.common.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a location fix (with the last Wi-Fi scan) to the popinfo server; execute() gives the
 * time in seconds the server wants before the next fix.
 */
public class LocationSendRequest {

    private final Context context;
    private final Location location;

    public LocationSendRequest(Context context, Location location) {
        this.context = context;
        this.location = location;
    }

    public Long execute() throws IOException, JSONException {
        JSONObject body = new JSONObject()
                .put("provider", location.getProvider())
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("accuracy", location.getAccuracy())
                .put("speed", location.getSpeed())
                .put("time", location.getTime());
        String wifi = PrefsStore.getString(context, "popinfo_wifi_scan");
        if (wifi != null) {
            body.put("wifi", new JSONArray(wifi));
        }
        long ttl = PopinfoServer.post(context, "location", body).getLong("ttl");
        PrefsStore.setLastLocationTime(context, System.currentTimeMillis());
        return ttl;
    }
}
