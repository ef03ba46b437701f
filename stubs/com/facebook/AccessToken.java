// Stand-in for the Facebook Login SDK's AccessToken (a sign-in service; not rebuilt): the token of
// the account signed in on this device, kept until the process ends.
package com.facebook;

public class AccessToken {
    private static AccessToken currentAccessToken;

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }
}
