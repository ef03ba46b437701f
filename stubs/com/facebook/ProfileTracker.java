// Stand-in for the Facebook Login SDK's ProfileTracker (a sign-in service; not rebuilt): a tracker
// starts tracking when it is created, as the SDK's does, and hears of every Profile change until
// stopTracking.
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public abstract class ProfileTracker {
    private static final List<ProfileTracker> trackers = new ArrayList<>();

    public ProfileTracker() {
        startTracking();
    }

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void startTracking() {
        synchronized (trackers) {
            if (!trackers.contains(this)) {
                trackers.add(this);
            }
        }
    }

    public void stopTracking() {
        synchronized (trackers) {
            trackers.remove(this);
        }
    }

    static void dispatch(Profile oldProfile, Profile currentProfile) {
        List<ProfileTracker> copy;
        synchronized (trackers) {
            copy = new ArrayList<>(trackers);
        }
        for (ProfileTracker tracker : copy) {
            tracker.onCurrentProfileChanged(oldProfile, currentProfile);
        }
    }
}
