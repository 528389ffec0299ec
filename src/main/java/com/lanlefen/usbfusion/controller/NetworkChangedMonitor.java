/*
 * Watches network changes through a broadcast receiver registered on an activity and reports
 * connect or disconnect to listeners. register builds a new receiver for connectivity, Wi-Fi
 * state, Wi-Fi network state and signal strength broadcasts. Of these, only the connectivity
 * broadcast reaches listeners: true when the active network is connected, false when it is not or
 * when there is none. unregister detaches the receiver and the phone state listener and clears the
 * field, so a second call does nothing until the next register. A separate helper maps the current
 * Wi-Fi RSSI onto a given number of signal levels.
 */
package com.lanlefen.usbfusion.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

/**
 * 一通过熟悉的侦听器检查连接性变化
 **/

public class NetworkChangedMonitor {

    /**
     * Non-null only between register and unregister. unregister uses it to decide whether there is
     * anything to detach.
     */
    private NetworkChangedReceiver mNetworkChangedReceiver;
    private ArrayList<OnConnectivityListener> onConnectivityListeners
            = new ArrayList<>();


    /**
     * The hook is empty. unregister stops phone state updates for it by passing LISTEN_NONE.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {

        }
    };


    /**
     * 注册以监测连接变化的广播接收机。
     * 活动中的上下文。
     *
     * @param activity the current activity
     */
    public void register(final Activity activity) {
        // A new receiver is created on each call and kept, so that unregister can detach the same
        // instance.
        mNetworkChangedReceiver = new NetworkChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Registered against this activity's context, so it has to be undone by calling unregister
        // with the same activity.
        activity.registerReceiver(mNetworkChangedReceiver, intentFilter);
    }

    /**
     * 一注销接收机来监控连接的变化。
     * 活动中的上下文。
     *
     * @param activity the current activity
     */
    public void unregister(final Activity activity) {
        // A null activity is ignored.
        if (activity == null) return;
        if (mNetworkChangedReceiver != null) {
            activity.unregisterReceiver(mNetworkChangedReceiver);

            TelephonyManager mTelephonyManager = (TelephonyManager) activity.getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (mTelephonyManager != null)
                mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

            mNetworkChangedReceiver = null;
        }
    }

    /**
     * 将一侦听器添加到连接变为的通知中
     *
     * @param listener the listener for getting notifications on network connectivity state
     */
    public void addOnConnectivityListener(OnConnectivityListener listener) {
        // Duplicates are skipped by equals, so each listener gets one callback per event.
        if (onConnectivityListeners.contains(listener))
            return;
        onConnectivityListeners.add(listener);
    }

    /**
     * 删除连接已变为的通知的侦听器
     *
     * @param listener the listener for getting notifications on network connectivity state
     */
    public void removeOnConnectivityListener(OnConnectivityListener listener) {
        onConnectivityListeners.remove(listener);
    }


    public class NetworkChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifi_state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);

            }

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    boolean isConnected = (state == NetworkInfo.State.CONNECTED);

                }
            }

            // Only this broadcast notifies listeners. It asks the connectivity service for the
            // current active network instead of reading the intent.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);

                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

                if (networkInfo != null) {
                    if (networkInfo.isConnected()) {

                        // The transport type does not change the outcome: any connected network,
                        // whatever its type, is reported as true.
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                                || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                        } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {

                        } else {
                        }

                        for (OnConnectivityListener onConnectivityListener : onConnectivityListeners)
                            onConnectivityListener.onConnectivityChanged(true);
                    } else {

                        for (OnConnectivityListener onConnectivityListener : onConnectivityListeners)
                            onConnectivityListener.onConnectivityChanged(false);

                    }
                } else {
                    // Having no active network at all is reported the same way as a disconnected
                    // one.
                    for (OnConnectivityListener onConnectivityListener : onConnectivityListeners)
                        onConnectivityListener.onConnectivityChanged(false);
                }
            }
        }
    }


    public interface OnConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }

    /**
     * 返回当前连接wifi的信号等级，范围为0到wifiLevel-1
     *
     * @param context   the current context
     * @param wifiLevel the number of signal levels
     * @return the wifi signal level, -1 without context or wifi service, 0 without connection info
     */
    public int getWifiSignalStrength(Context context, int wifiLevel) {
        if (context == null) return -1;
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            // For example, with wifiLevel 5 the result falls in 0 to 4. A null WifiInfo gives 0,
            // while a missing context or missing Wi-Fi service gives -1, so callers can tell the
            // two cases apart.
            return wifiInfo != null ? WifiManager.calculateSignalLevel(wifiInfo.getRssi(), wifiLevel) : 0;
        }
        return -1;
    }
}
