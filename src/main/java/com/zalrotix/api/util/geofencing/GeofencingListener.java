package com.zalrotix.api.util.geofencing;

import android.support.annotation.MainThread;

import com.zalrotix.api.monitoring.EventInfo;

/**
* The listener for the geofencing.
* <p>You need to implement callbacks to receive the depending on region transitions.
* <p>The callback methods are called in the main thread.
*/
public interface GeofencingListener<T extends EventInfo> {

    /**
     * Called when the user enters the registered location.
     *
     * @param event region event information
     */
    @MainThread
    void onEnter(T event);

    /**
     * Called when the user exits the registered location.
     *
     * @param event region event information
     */
    @MainThread
    void onExit(T event);

    /**
     * Called when an error occurs.
     *
     * @param error an error code. See {@link Error}
     */
    @MainThread
    void onError(Error error);
}
