package com.calrevel.channel.fan;

@SuppressWarnings("all")
public final class R {

    public static final class string {
        public static final int app_name = 0x7f0b001d;
    }
}
