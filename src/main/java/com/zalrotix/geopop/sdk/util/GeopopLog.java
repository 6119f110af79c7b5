/*
 * Builds timestamped text lines for geopop's debug log, formatting the time in the device's
 * default time zone.
 */
package com.zalrotix.geopop.sdk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The texts of geopop's debug log.
 */
public final class GeopopLog {

    private GeopopLog() {
    }

    public static String getPrefix() {
        return "[" + formatTime(System.currentTimeMillis()) + "]";
    }

    public static String formatTime(long time) {
        // A new SimpleDateFormat is made on each call, so no formatter instance is shared between
        // threads.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    public static String formatProfileResponse(String popinfoId, int statusCode, String response) {
        // With Locale.US, %d prints ASCII digits whatever the device language, for example
        // status=200.
        return String.format(Locale.US, "%s [geopop] profile popinfoId=%s status=%d response=%s", getPrefix(), popinfoId, statusCode, response);
    }
}
