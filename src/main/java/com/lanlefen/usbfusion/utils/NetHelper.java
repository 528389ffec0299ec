/*
 * Answers whether the active network uses Wi-Fi or Ethernet by reading the transports of that one
 * network.
 */
package com.lanlefen.usbfusion.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Network state queries on the active network.
 */
public final class NetHelper {

    private NetHelper() {
    }

    public static boolean isEthernetConnected(Context context) {
        return hasTransport(context, NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    public static boolean isWifiOrEthernetConnected(Context context) {
        // Each hasTransport call looks up the active network again, so two lookups happen here.
        return hasTransport(context, NetworkCapabilities.TRANSPORT_WIFI)
                || hasTransport(context, NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    private static boolean hasTransport(Context context, int transport) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network or no capabilities all answer false.
        if (cm == null) {
            return false;
        }
        // Only the default network is checked; another connected network with the transport still
        // counts as not connected.
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasTransport(transport);
    }
}
