// Stand-in for Firebase's app (Firebase is on Google's Maven only, not reachable here): keeps the
// context and options it is initialised with.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        return initializeApp(context, new FirebaseOptions());
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (instance == null) {
            instance = new FirebaseApp(context, options);
        }
        return instance;
    }
}
