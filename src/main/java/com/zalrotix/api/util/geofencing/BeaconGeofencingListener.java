package com.zalrotix.api.util.geofencing;

import com.zalrotix.api.monitoring.ble.BeaconEventInfo;

import java.util.List;

/**
 * The listener for the Type-I geofencing.
 * <p>You need to implement callbacks to receive the depending on type-I region transitions.
 */
public interface BeaconGeofencingListener extends GeofencingListener<BeaconEventInfo> {

    /**
     * Called when all beacons were detected in certain timing.
     * <p>If you can receive the signals from multiple beacons, this callback is called.
     * @param detectedInfo the list of beacon's information
     */
    void onRange(List<BeaconEventInfo> detectedInfo);

}
