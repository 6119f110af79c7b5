// Stand-in for the Facebook SDK's AccessToken: the current token (null when logged out), kept in memory and announced to running trackers.
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccessToken {

    static final List<AccessTokenTracker> TRACKERS = new CopyOnWriteArrayList<AccessTokenTracker>();

    private static AccessToken current;

    final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old;
        synchronized (AccessToken.class) {
            old = current;
            current = accessToken;
        }
        for (AccessTokenTracker tracker : TRACKERS) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }
}
