// Stand-in for the Facebook Login SDK's Profile (a sign-in service; not rebuilt): holds the
// signed-in account's name on this device and tells every tracking ProfileTracker when the
// current profile changes.
package com.facebook;

public class Profile {
    private static Profile currentProfile;

    private final String name;

    public Profile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void setCurrentProfile(Profile profile) {
        Profile old = currentProfile;
        currentProfile = profile;
        ProfileTracker.dispatch(old, profile);
    }
}
