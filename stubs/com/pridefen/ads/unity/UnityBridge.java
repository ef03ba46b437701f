// Stand-in for the YeahMobi CloudTech SDK's bridge to a Unity game engine (a host program that is
// not here): events meant for the Unity object are written to the log.
package com.pridefen.ads.unity;

import android.util.Log;

public enum UnityBridge {
    INSTANCE;

    public String delegateObjName;

    public void sendEvent(String event, String message) {
        Log.i("UnityBridge", delegateObjName + " <- " + event + " " + message);
    }
}
