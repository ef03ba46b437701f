// Stand-in for Firebase's app options (Firebase is on Google's Maven only, not reachable here).
package com.google.firebase;

public final class FirebaseOptions {
}
