/*
 * Turns Wi-Fi scanning on or off as a location source and stores what a scan saw. A scan runs only
 * when location is on, the manifest allows Wi-Fi and "wifi" is a selected source;
 * handleScanResults then turns the manager's latest results into a JSON array of bssid, ssid and
 * level and saves it in popinfo_wifi_scan.
 */
package jp.quavalor.popinfo.sdk.core;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import jp.quavalor.popinfo.sdk.common.ManifestConfig;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wi-Fi scans as a location source: the access points seen last (popinfo_wifi_scan) go with the
 * next location fix.
 */
public final class WifiScanner {

    private WifiScanner() {
    }

    public static boolean isScanEnabled(Context context) {
        return LocationAvailability.isLocationEnabled(context) && ManifestConfig.canUseWifi(context)
                && LocationAvailability.isSourceSelected(context, "wifi");
    }

    public static void startScan(Context context) {
        if (isScanEnabled(context)) {
            wifi(context).startScan();
        }
    }

    public static void handleScanResults(Context context) {
        if (!isScanEnabled(context)) {
            return;
        }
        JSONArray seen = new JSONArray();
        try {
            for (ScanResult result : wifi(context).getScanResults()) {
                seen.put(new JSONObject().put("bssid", result.BSSID).put("ssid", result.SSID).put("level", result.level));
            }
        } catch (JSONException e) {
            PLog.e(e);
        }
        // The array replaces the stored one whole, so an empty result list stores "[]", while a
        // failed enable check above leaves the earlier scan in place.
        PrefsStore.putString(context, "popinfo_wifi_scan", seen.toString());
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
