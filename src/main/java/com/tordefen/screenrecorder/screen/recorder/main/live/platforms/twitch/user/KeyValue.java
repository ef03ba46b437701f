/*
 * Mutable pair of strings, built empty or with both fields set at once.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user;

public class KeyValue {
    public String key;
    public String value;

    public KeyValue() {

    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
