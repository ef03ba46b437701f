// Stand-in for the Facebook Login SDK's LoginManager (a sign-in service; not rebuilt). It signs in a
// local test account: the account named in the system property "facebook.test.account" (default
// "Local Tester"); an empty name is a login the user cancelled. The token handed out is derived from
// the account name, and the account becomes the current AccessToken and Profile.
// Nothing is sent to Facebook.
package com.facebook.login;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logIn(Activity activity, FacebookCallback<? super AccessToken> callback) {
        String name = System.getProperty("facebook.test.account", "Local Tester");
        if (TextUtils.isEmpty(name)) {
            callback.onCancel();
            return;
        }
        AccessToken token = new AccessToken(tokenFor(name));
        AccessToken.setCurrentAccessToken(token);
        Profile.setCurrentProfile(new Profile(name));
        callback.onSuccess(token);
    }

    /** The access token of the named account, which the Graph API stand-in accepts too. */
    public static String tokenFor(String accountName) {
        return "local-" + UUID.nameUUIDFromBytes(accountName.getBytes(StandardCharsets.UTF_8));
    }
}
