package com.zalrotix.geopop.sdk.util;

import java.util.UUID;

/**
 * This install's zalrotix UID, sent with geopop's events: made once, and kept with the popinfo ID
 * (GeopopHelper.registerPopinfoId), which brings the kept one back in a new process.
 */
public final class ZalrotixUid {

    private static String uid;

    private ZalrotixUid() {
    }

    public static synchronized String get() {
        if (uid == null) {
            uid = UUID.randomUUID().toString();
        }
        return uid;
    }

    public static String getUid() {
        return get();
    }

    static synchronized void set(String value) {
        uid = value;
    }
}
