/*
 * Declares an empty class with no fields and no methods of its own.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data;

public class FbMarker {
}
