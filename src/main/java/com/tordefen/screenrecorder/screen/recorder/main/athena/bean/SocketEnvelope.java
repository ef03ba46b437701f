/*
 * Pairs a string type with a string message, and both can be read and replaced through setters,
 * unlike the other beans here.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.bean;

/**
 * 框架的实体类
 */
public class SocketEnvelope {
    private String type;
    private String message;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


    @Override
    public String toString() {
        // The label printed is BaseBean, which differs from the class name.
        return "BaseBean{" +
                "type='" + type + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
