// Stand-in for the Facebook SDK's ProfileTracker: told when the current profile changes, which never happens as the stand-in keeps no profile.
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
    }
}
