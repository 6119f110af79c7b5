/*
 * Keeps the stored Bluetooth-on flag current, and when Bluetooth comes on it scans at once.
 */
package jp.quavalor.popinfo.sdk.core;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import jp.quavalor.popinfo.sdk.common.ManifestConfig;
import jp.quavalor.popinfo.sdk.common.PrefsStore;

/**
 * Follows whether Bluetooth is on (popinfo_bluetooth_on), which the beacon scans need.
 */
public class BluetoothStateHandler {

    protected BluetoothStateHandler() {
    }

    public static void init(Context context) {
        BluetoothAdapter adapter = ManifestConfig.canUseBluetooth(context) ? BluetoothAdapter.getDefaultAdapter() : null;
        // Stored false when the manifest disallows Bluetooth or there is no adapter; init only
        // records the state and does not scan.
        PrefsStore.putBoolean(context, "popinfo_bluetooth_on", adapter != null && adapter.isEnabled());
    }

    public static void onBluetoothOn(Context context) {
        PrefsStore.putBoolean(context, "popinfo_bluetooth_on", true);
        // startScan checks the adapter and location mode again, so this may still do nothing.
        BluetoothScanConfig.startScan(context);
    }
}
