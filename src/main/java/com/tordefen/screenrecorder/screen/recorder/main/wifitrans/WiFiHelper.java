/*
 * Reads the device's current Wi-Fi IPv4 address and network name from the system WifiManager,
 * turning the DHCP address integer into dotted text for display and for binding the transfer
 * server.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiHelper {

    public static String getIpAddress(Context context) {
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        int ip = wm.getDhcpInfo().ipAddress;
        return formatIp(ip);
    }

    /**
     * Emits the lowest byte first: for 0x0100A8C0 the masks give 0xC0, 0xA8, 0x00 and 0x01, so the
     * text is 192.168.0.1. Masking each byte keeps the int's sign extension out of the result.
     */
    private static String formatIp(long ip) {
        return (new StringBuffer()).append(String.valueOf((int) (0xffL & ip)))
                .append('.').append(String.valueOf((int) ((0xff00L & ip) >> 8)))
                .append('.').append(String.valueOf((int) ((0xff0000L & ip) >> 16)))
                .append('.').append(String.valueOf((int) ((0xff000000L & ip) >> 24)))
                .toString();
    }

    public static String getSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            return wifiInfo.getSSID();
        } else {
            return "";
        }
    }
}
