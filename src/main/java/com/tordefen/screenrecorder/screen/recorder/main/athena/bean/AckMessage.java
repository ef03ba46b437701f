package com.tordefen.screenrecorder.screen.recorder.main.athena.bean;

/**
 * The server's answer to a connect: the user's access state in this quiz ("access",
 * "not_access", ...) and the extra lives left.
 */
public class AckMessage {
    private String state;
    private int reviveCount;

    public String getState() {
        return state;
    }

    public int getReviveCount() {
        return reviveCount;
    }

    @Override
    public String toString() {
        return "AckBean{" +
                "state='" + state + '\'' +
                ", reviveCount=" + reviveCount +
                '}';
    }
}
