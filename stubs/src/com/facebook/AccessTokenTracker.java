// Stand-in for the Facebook SDK's AccessTokenTracker: while tracking, it is told each time the current access token changes.
package com.facebook;

public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public boolean isTracking() {
        return AccessToken.TRACKERS.contains(this);
    }

    public void startTracking() {
        if (!isTracking()) {
            AccessToken.TRACKERS.add(this);
        }
    }

    public void stopTracking() {
        AccessToken.TRACKERS.remove(this);
    }
}
