/*
 * A process-wide singleton that watches Ethernet networks with internet capability through a
 * ConnectivityManager callback and tells listeners about them. A capabilities change on a network
 * with Ethernet transport reports true. Losing a matching network reports false. The other
 * callback events only log or defer to the base class. registerNetworkCallback must run before
 * unRegisterNetworkCallback, which removes the callback stored by the most recent register call.
 */
package com.lanlefen.usbfusion.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

import com.blankj.utilcode.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkInfoManger {
    /**
     * Declared volatile so the double-checked lock in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile NetworkInfoManger INSTANCE;

    private static final String TAG = "NetworkInfoManger";
    /**
     * A copy-on-write list lets listeners be added or removed while a callback on another thread
     * is iterating over it.
     */
    private final List<OnConnectivityListener> mOnConnectivityListeners = new CopyOnWriteArrayList<>();
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    private NetworkInfoManger() {
    }

    public static NetworkInfoManger getInstance() {
        if (INSTANCE == null) {
            synchronized (NetworkInfoManger.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NetworkInfoManger();
                }
            }
        }
        return INSTANCE;
    }

    public  void registerNetworkCallback() {
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                Log.d(TAG, "onAvailable netId:" + getNetId(network));
            }

            @Override
            public void onLosing(Network network, int maxMsToLive) {
                super.onLosing(network,maxMsToLive);
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                Log.d(TAG, "onLost: "+ getNetId(network));
                for (OnConnectivityListener listener : mOnConnectivityListeners) {
                    if (listener == null) continue;
                    listener.onConnectivityChanged(false);
                }
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
            }

            @Override
            public void onCapabilitiesChanged(Network network,
                                              NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                Log.d(TAG, "onCapabilitiesChanged: ,netId:" + getNetId(network) + ",networkCapabilities:"+networkCapabilities);
                // onCapabilitiesChanged can fire repeatedly for the same network, so listeners may
                // hear true several times with no loss in between.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    Log.d(TAG, "onCapabilitiesChanged: TRANSPORT_ETHERNET");
                    for (OnConnectivityListener listener : mOnConnectivityListeners) {
                        if (listener == null) continue;
                        listener.onConnectivityChanged(true);
                    }
                }
            }

            @Override
            public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network,linkProperties);
            }

            @Override
            public void onBlockedStatusChanged(Network network, boolean blocked) {
                super.onBlockedStatusChanged(network,blocked);
            }

            // Parses Network.toString() as an integer and falls back to -1 when it is not a plain
            // number. The result is used only in log lines.
            private int getNetId(Network network) {
                int netId = -1;
                String netStr = network.toString();
                try {
                    netId = Integer.parseInt(netStr);
                } catch (NumberFormatException e) {
                }
                return netId;
            }
        };
        // The request matches only networks that have internet capability and an Ethernet
        // transport, so Wi-Fi or mobile changes never reach this callback.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        ConnectivityManager connectivityManager =(ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.registerNetworkCallback(builder.build(),mNetworkCallback);
        }
    }

    /**
     * Expects registerNetworkCallback to have run first, because it unregisters the callback
     * object that call stored.
     */
    public void unRegisterNetworkCallback() {
        ConnectivityManager connectivityManager =(ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(mNetworkCallback);
        }
    }

    public void addOnConnectivityListener(OnConnectivityListener listener) {
        // Listeners already present, by equals, are skipped, so each one hears an event once.
        if (mOnConnectivityListeners.contains(listener)) return;
        mOnConnectivityListeners.add(listener);
    }

    public void removeOnConnectivityListener(OnConnectivityListener listener) {
        mOnConnectivityListeners.remove(listener);
    }

    public interface OnConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }
}
