// Stand-in for the Facebook SDK's com.facebook.ProfileTracker (facebook-core), which is not served
// here. No profile is ever fetched, so no tracker is ever notified.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
    }
}
