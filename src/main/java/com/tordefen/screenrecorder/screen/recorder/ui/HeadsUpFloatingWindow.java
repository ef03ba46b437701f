package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.Context;

/** The heads-up floating window of BaseFloatingWindow, under the name scene guides extend. */
public abstract class HeadsUpFloatingWindow extends BaseFloatingWindow {

    public HeadsUpFloatingWindow(Context context) {
        super(context);
    }
}
