package com.zalrotix.api.monitoring;

/**
 * イベントの情報を扱います。
 * <p>ビーコンのイベントでは {@link com.zalrotix.api.monitoring.ble.BeaconEventInfo} が実装します。
 */
public interface EventInfo {
}
