package jp.quavalor.popinfo.sdk.sensor;

/**
 * The name under which part of the SDK imports {@link jp.quavalor.popinfo.sdk.core.BluetoothScanConfig}.
 */
public final class BluetoothScanConfig extends jp.quavalor.popinfo.sdk.core.BluetoothScanConfig {

    private BluetoothScanConfig() {
    }
}
