package com.zalrotix.api.util.geofencing;

/**
 * Definitions for error codes.
 */
public enum Error {
    /**
     * Error code indicating that there is no enough storage left to save some data.
     */
    DISKFULL,

    /**
     * Error code indicating that some necessary permissions are not granted.
     */
    PERMISSION_DENIED,

    /**
     * Error code indicating that your device does not designed by this app.
     */
    NOT_SUPPORTED,

    /**
     * Error code indicating that the other job is already running.
     */
    ALREADY_STARTED,

    /**
     * Error code indicating that you are calling the API in an invalid way.
     */
    ILLEGAL_STATE,

    /**
     * Error code indicating that the sensor such as BLE or Wi-Fi may be turned off.
     */
    SENSOR_DISABLED,

    /**
     * Error code indicating that some transient network error occurred.
     */
    NETWORK_ERROR,

    /**
     * Error code indicating that there was an error inside this API.
     */
    INTERNAL_ERROR,

    /**
     * Error code indicating that there are no registered genres.
     */
    NO_REGISTERED_GENRE
}
