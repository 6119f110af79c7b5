package jp.quavalor.popinfo.sdk.bluetooth;

/**
 * The name under which part of the SDK imports {@link jp.quavalor.popinfo.sdk.core.BluetoothStateHandler}.
 */
public final class BluetoothStateHandler extends jp.quavalor.popinfo.sdk.core.BluetoothStateHandler {

    private BluetoothStateHandler() {
    }
}
