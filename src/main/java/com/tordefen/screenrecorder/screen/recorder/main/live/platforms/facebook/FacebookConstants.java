/*
 * Holds no members; the private constructor stops instantiation.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

final class FacebookConstants {
    private FacebookConstants() {
    }

}
