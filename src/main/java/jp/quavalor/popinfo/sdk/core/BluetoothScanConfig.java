/*
 * Runs one short Bluetooth LE scan per startScan call and passes each beacon that matches the
 * stored trigger list to the app's callback. The interval is stored in seconds and read back in
 * milliseconds. startScan scans only when the manifest allows Bluetooth, the location mode selects
 * bluetooth and the adapter is on. It then builds a set of uuid:major:minor keys, starts the scan
 * and schedules the stop 5 s later.
 */
package jp.quavalor.popinfo.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.quavalor.popinfo.sdk.common.ActivityUtils;
import jp.quavalor.popinfo.sdk.common.ManifestConfig;
import jp.quavalor.popinfo.sdk.common.PLog;
import jp.quavalor.popinfo.sdk.common.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Beacon scans: every interval (popinfo_bluetooth_scan_interval, s) a 5 s scan for the iBeacons of
 * the trigger list; each one found goes to the app's callback (onFindIBeaconDeviceIn).
 */
public class BluetoothScanConfig {

    /**
     * Manufacturer id whose data the scan callback reads; advertisements without data for it are
     * dropped.
     */
    private static final int APPLE = 0x004C;

    protected BluetoothScanConfig() {
    }

    public static long getScanInterval(Context context) {
        int seconds = PrefsStore.getInt(context, "popinfo_bluetooth_scan_interval");
        // Unset or non-positive values fall back to 300 s: 0 gives 300000 ms and 120 gives 120000
        // ms. The long literal keeps the product from overflowing int.
        return (seconds > 0 ? seconds : 300) * 1000L;
    }

    /**
     * Intervals under a minute are refused.
     */
    public static boolean setScanInterval(Context context, int seconds) {
        if (seconds < 60) {
            return false;
        }
        PrefsStore.putInt(context, "popinfo_bluetooth_scan_interval", seconds);
        return true;
    }

    public static void startScan(final Context context) {
        BluetoothAdapter adapter = ManifestConfig.canUseBluetooth(context) && LocationAvailability.isSourceSelected(context, "bluetooth")
                ? BluetoothAdapter.getDefaultAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        final Set<String> triggers = new HashSet<String>();
        try {
            // With no stored list, String.valueOf gives "null", which is not a JSON array, so this
            // throws and the method returns without scanning. A trigger missing uuid, major or
            // minor ends the method the same way.
            JSONArray list = new JSONArray(String.valueOf(PrefsStore.getString(context, "popinfo_trigger_list")));
            for (int i = 0; i < list.length(); i++) {
                JSONObject trigger = list.getJSONObject(i);
                // UUIDs are lowercased with Locale.US so they equal the lowercase hex the callback
                // builds; duplicate triggers collapse into one key.
                triggers.add(trigger.getString("uuid").toLowerCase(Locale.US) + ":" + trigger.getInt("major") + ":" + trigger.getInt("minor"));
            }
        } catch (JSONException e) {
            PLog.e(e);
            return;
        }
        final BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A new callback per call, so the delayed stopScan stops exactly this scan.
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                byte[] data = result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData(APPLE);
                // At least 22 bytes are needed because bytes 2 to 17 are read as the UUID and
                // bytes 18 to 21 as major and minor.
                if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
                    return;
                }
                StringBuilder uuid = new StringBuilder();
                for (int i = 2; i < 18; i++) {
                    // %02x on a byte prints its unsigned value, e.g. (byte) 0xAB gives ab, so the
                    // UUID becomes 32 lowercase hex digits without dashes.
                    uuid.append(String.format("%02x", data[i]));
                }
                // Big-endian, masked so the bytes are not sign-extended: bytes 0x01 and 0xF4 give
                // 500.
                int major = (data[18] & 0xff) << 8 | (data[19] & 0xff);
                int minor = (data[20] & 0xff) << 8 | (data[21] & 0xff);
                if (triggers.contains(uuid + ":" + major + ":" + minor)) {
                    ActivityUtils.getCallback(context).onFindIBeaconDeviceIn(context, uuid.toString(), major, minor, result.getRssi());
                }
            }
        };
        scanner.startScan(callback);
        // The stop is posted to the main looper, so it runs 5000 ms later even when startScan is
        // called from a thread without a looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                scanner.stopScan(callback);
            }
        }, 5000);
    }
}
