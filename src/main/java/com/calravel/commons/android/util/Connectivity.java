/*
 * Reports on the active network using the platform's deprecated NetworkInfo API. isConnected only
 * asks whether that network is connected. isConnectedFast also classes it by type and mobile
 * subtype in isConnectionFast. A missing connectivity service or a missing active network makes
 * both checks return false.
 */
package com.calravel.commons.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state checks.
 */
@SuppressWarnings("deprecation")
public final class Connectivity {

    private Connectivity() {
    }

    public static boolean isConnected(Context context) {
        final NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * Connected over Wi-Fi/Ethernet, or over a 3G-or-better mobile network.
     */
    public static boolean isConnectedFast(Context context) {
        final NetworkInfo info = getNetworkInfo(context);
        return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
    }

    private static NetworkInfo getNetworkInfo(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is unavailable or no network is active; both callers then report
        // not connected.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    private static boolean isConnectionFast(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            // Wi-Fi and Ethernet count as fast whatever their subtype.
            return true;
        }
        if (type != ConnectivityManager.TYPE_MOBILE) {
            // Any other type, such as Bluetooth or VPN, counts as slow.
            return false;
        }
        // Only the listed 3G, 4G and 5G mobile subtypes count as fast; for example EDGE falls to
        // the default and returns false, while LTE returns true, and an unknown subtype code is
        // also slow.
        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return true;
            default:
                return false;
        }
    }
}
