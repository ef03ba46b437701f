/*
 * Holds boxed Boolean constants shared across the app.
 */
package com.tordefen.screenrecorder.screen.recorder;

public final class Flags {

    public static final Boolean TRUE_FLAG = Boolean.TRUE;
    public static final Boolean FALSE_FLAG = Boolean.FALSE;
}
