/*
 * Sorts the active network reported by ConnectivityManager into small integer codes and answers
 * whether a network is available or connected. Every method goes through one ConnectivityManager
 * that is cached statically the first time it is looked up from whatever Context is passed.
 * isWifiAvailable combines the simple type code with a connection check.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;

public class NetworkUtils {

    /**
     * Turns on type and subtype logging in getNetworkType.
     */
    private static final boolean DEBUG = BuildFlags.debugEnabled;
    /**
     * Once it is set, later calls reuse this instance and ignore the Context they pass.
     */
    private static ConnectivityManager connectivityManager;

    /**
     * If getSystemService returns null, nothing is cached and the lookup is tried again on the
     * next call.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager;
    }

    /**
     * -1: unknown or no active network
     *  1: wifi / wimax / ethernet
     *  2: 2G or other
     *  3: 3G
     *  5: LTE
     */
    public static int getNetworkType(Context context) {
        int type;
        // Stays -1 when there is no manager or no active network.
        int networkType = -1;
        ConnectivityManager cm = getConnectivityManager(context);
        if(cm!=null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if(info!=null) {
                type = info.getType();
                int subType = info.getSubtype();
                if(DEBUG){
                    Logger.info("NetworkUtils", "network type = "+type + " : " + subType);
                }
                // Wi-Fi, WiMAX and Ethernet map to 1 whatever their subtype.
                if(type == ConnectivityManager.TYPE_WIFI
                        || type == ConnectivityManager.TYPE_WIMAX
                        || type == ConnectivityManager.TYPE_ETHERNET
                        ) {
                    networkType = 1;
                } else if(type == ConnectivityManager.TYPE_MOBILE
                        || (type == ConnectivityManager.TYPE_BLUETOOTH && subType > 0)
                        ) {
                    // classify by subtype
                    networkType = 2;
                    // A subtype of 0, or one not listed below, keeps the default 2. Example:
                    // TYPE_MOBILE with NETWORK_TYPE_HSPA gives 3, and with NETWORK_TYPE_LTE gives
                    // 5.
                    if(subType > 0) {
                        switch (subType) {
                            //2G (GPRS, EDGE, CDMA, 1xRTT, IDEN)
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                networkType = 2;
                                break;
                            //3G (UMTS, EVDO_0, EVDO_A, HSDPA, HSUPA, HSPA, EVDO_B, EHRPD, HSPAP)
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                networkType = 3;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                networkType = 5;
                                break;
                        }
                    }
                } else if(type != ConnectivityManager.TYPE_MOBILE_MMS
                        && type != ConnectivityManager.TYPE_BLUETOOTH) {
                    // This branch covers any other type except MMS and Bluetooth with subtype 0;
                    // those two keep -1.
                    networkType = 2;
                }
            }
        }
        return networkType;
    }

    /**
     * -1: unknown or no active network
     *  1: wifi / wimax / ethernet
     *  4: mobile or other
     */
    public static int getSimpleNetworkType(Context context) {
        int type;
        int networkType = -1;
        ConnectivityManager cm = getConnectivityManager(context);
        if(cm!=null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if(info!=null) {
                type = info.getType();
                // The grouping matches getNetworkType, except that mobile and other types all
                // become 4 rather than a generation code, and MMS and Bluetooth give -1.
                if(type == ConnectivityManager.TYPE_WIFI
                        || type == ConnectivityManager.TYPE_WIMAX
                            || type == ConnectivityManager.TYPE_ETHERNET) {
                    networkType = 1;
                } else if(type == ConnectivityManager.TYPE_MOBILE) {
                    networkType = 4;
                } else if(type != ConnectivityManager.TYPE_MOBILE_MMS
                        && type != ConnectivityManager.TYPE_BLUETOOTH) {
                    networkType = 4;
                }
            }
        }
        return networkType;
    }

    public static boolean isWifiAvailable(Context context) {
        // The type code alone does not look at connection state, so a Wi-Fi-like network must also
        // pass isNetworkConnected.
        return getSimpleNetworkType(context) == 1 && isNetworkConnected(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context, true);
    }

    /**
     * With withConnected false, a network that is available but not yet connected counts; no
     * manager or no active network gives false.
     */
    public static boolean isNetworkAvailable(Context context, boolean withConnected) {
        boolean available = true;
        ConnectivityManager cm = getConnectivityManager(context);
        if(cm==null) {
            available = false;
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (withConnected)
                available = (info != null && info.isConnected() && info.isAvailable());
            else
                available = (info != null && info.isAvailable());
        }
        return available;
    }

}
