// Stand-in for Google Play services sign-in (com.google.android.gms.auth.GoogleAuthUtil), which no
// registry here serves. It signs in a local test account: the account named in the system
// property "youtube.test.account" (default "tester@localhost") is the signed-in account, and the
// OAuth token handed out is derived from the account name and scope. Nothing is sent to Google.
package com.google.android.gms.auth;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /** The account this stand-in signs in. */
    public static String getSignedInAccountName(Context context) {
        return System.getProperty("youtube.test.account", "tester@localhost");
    }

    /** Returns an access token for accountName and scope; fails for an empty account or scope. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException {
        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(scope)) {
            throw new IOException("no account or scope");
        }
        return "local-" + UUID.nameUUIDFromBytes((accountName + "|" + scope).getBytes("UTF-8"));
    }

    /** Stable id of the account, as Google reports it for the account name. */
    public static String getAccountId(Context context, String accountName) throws IOException {
        if (TextUtils.isEmpty(accountName)) {
            throw new IOException("no account");
        }
        return Long.toString(UUID.nameUUIDFromBytes(accountName.getBytes("UTF-8"))
                .getMostSignificantBits() & Long.MAX_VALUE);
    }
}
