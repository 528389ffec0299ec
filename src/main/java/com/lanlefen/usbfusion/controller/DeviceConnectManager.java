/*
 * Drives a device session through the native binder and relays its results to registered
 * listeners. One of three login calls stores the connection parameters and a mode: 0 for no
 * password, 1 for a SHA-256 hashed password, 2 for the password passed unchanged. Login results,
 * responses and request errors arrive later as EventBus events on the main thread. loginSuccess
 * tracks whether a session is up, so a success is announced only once, and a failure becomes a
 * disconnect when a session existed or a login error when none did. reconnect and tryConnectLast
 * replay stored or persisted parameters through the same mode switch.
 */
package com.lanlefen.usbfusion.controller;

import android.app.Activity;
import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.MainworkJNIBinder;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.utils.FileLogUtils;
import com.lanlefen.usbfusion.utils.SHA256;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceConnectManager {
    private static final String TAG = "DeviceConnectManager";

    /**
     * Only handleDeviceLogin sets this to true, after the native result arrives; the login methods
     * leave it as it was.
     */
    private boolean loginSuccess = false;

    /**
     * Set by whichever login method ran last, or by resetLoginMode; reconnect and saveConnection
     * read it to choose how to log in again.
     */
    private int mLoginMode;
    private boolean mUsePassword = false;
    private String mPassword;
    private String mIp;
    private int mPort;
    private String mSN;
    private String mDevUUID;

    /**
     * Copy-on-write, so a listener can add or remove itself while a handler is looping over the
     * list; it is null until init runs.
     */
    private CopyOnWriteArrayList<OnDeviceControlEvent> mListeners;

    /**
     * Must run before any listener is added or any event is expected, because it creates the
     * listener list and subscribes this object to EventBus.
     */
    public void init() {
        mListeners = new CopyOnWriteArrayList<>();

        EventBus.getDefault().register(this);
    }

    public void unInit() {
        EventBus.getDefault().unregister(this);
    }

    public void login(String ip, int port, String devUUID, String sn) {
        mUsePassword = false;
        mLoginMode = 0;

        mIp = ip;
        mPort = port;
        mDevUUID = devUUID;
        mSN = sn;

        LogUtils.d("debug_login ip=" + ip + " sn=" + sn);

        MainworkJNIBinder binder = MainManager.getInstance().getMainworkJNIBinder();
        // A null serial number is sent as an empty string, and Common.getUniqueId() identifies
        // this client to the device.
        binder.JNIJTCLoginWithNoPW(mIp, mPort, mSN == null ? "" : mSN, Common.getUniqueId());
    }

    public void loginWithPW(String ip, String password, int port, String devUUID, String sn) {
        mUsePassword = true;
        mLoginMode = 1;

        mIp = ip;
        mPassword = password;
        mPort = port;
        mDevUUID = devUUID;
        mSN = sn;

        // Only the digest goes to the native login; the plain password stays in mPassword so
        // reconnect can hash it again.
        String sha256 = SHA256.getSHA256(password);
        LogUtils.d("debug_login ip=" + ip);

        MainworkJNIBinder binder = MainManager.getInstance().getMainworkJNIBinder();
        binder.JNIJTCLoginWithPW(mIp, sha256, mPort, mSN == null ? "" : mSN, Common.getUniqueId());
    }

    public void loginWithPairing(String ip, String password, int port, String devUUID, String sn) {
        mLoginMode = 2;

        mIp = ip;
        mPassword = password;
        mPort = port;
        mDevUUID = devUUID;
        mSN = sn;

        LogUtils.d("debug_login ip=" + ip + " uniqueId=" + Common.getUniqueId());

        MainworkJNIBinder binder = MainManager.getInstance().getMainworkJNIBinder();
        // Uses the same native call as loginWithPW but passes the password unhashed, and leaves
        // mUsePassword as it was.
        binder.JNIJTCLoginWithPW(mIp, mPassword, mPort, mSN == null ? "" : mSN, Common.getUniqueId());
    }

    /**
     * Clears loginSuccess directly, so listeners get no onDisconnect for an explicit logout.
     */
    public void logout() {
        MainManager.getInstance().getMainworkJNIBinder().JNIJTCLogout();
        loginSuccess = false;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    /**
     * Logging out first resets loginSuccess, so the next success event fires onLoginSuccess again;
     * mode 1 replays loginWithPW with the stored plain password, mode 2 replays pairing, and any
     * other value uses the no-password login.
     */
    public void reconnect() {
        logout();

        if (mLoginMode == 1) {
            loginWithPW(mIp, mPassword, mPort, mDevUUID, mSN);
        } else if (mLoginMode == 2) {
            loginWithPairing(mIp, mPassword, mPort, mDevUUID, mSN);
        } else {
            login(mIp, mPort, mDevUUID, mSN);
        }
    }

    public boolean isLogin() {
        return loginSuccess;
    }

    /**
     * Duplicates are ignored, so each listener gets one callback per event.
     */
    public void addDeviceControlEventListener(OnDeviceControlEvent listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeDeviceControlEventListener(OnDeviceControlEvent listener) {
        mListeners.remove(listener);
    }

    /**
     * Changes only which login method reconnect and saveConnection use; the stored address and
     * password are kept.
     */
    public void resetLoginMode(int mode) {
        mLoginMode = mode;
    }

    public void disusePassword() {
        mUsePassword = false;
    }

    /**
     * Persists the plain password and the mode with the address, so tryConnectLast can replay the
     * same kind of login.
     */
    public void saveConnection(Activity context) {
        SharedPreferencesUtils.setLastConnection(mIp, mPassword, mPort, mLoginMode, mSN, context);
    }

    /**
     * An empty or missing saved IP means nothing was stored, so it returns without logging in.
     */
    public void tryConnectLast(Activity context) {
        String ip = SharedPreferencesUtils.getLastConnectionIp(context);
        if (TextUtils.isEmpty(ip)) {
            return;
        }

        int port = SharedPreferencesUtils.getLastConnectionPort(context);
        String password = SharedPreferencesUtils.getLastConnectionPassword(context);
        int loginMode = SharedPreferencesUtils.getLastConnectionLoginMode(context);
        String uuid = SharedPreferencesUtils.getLastConnectionUUID(context);
        String sn = SharedPreferencesUtils.getLastConnectionSn(context);
        if (loginMode == 1) {
            loginWithPW(ip, password, port, uuid, sn);
        } else if (loginMode == 2) {
            loginWithPairing(ip, password, port, uuid, sn);
        } else {
            login(ip, port, uuid, sn);
        }
    }

    public int getLoginMode() {
        return mLoginMode;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceLogin(JNIMessage.DeviceLoginStatus loginStatus) {
        LogUtils.d("handleDeviceLogin status" + loginStatus.success);
        FileLogUtils.getInstance().logMessage("debug_connect", "handleDeviceLogin success=" + loginStatus.success + " result=" + loginStatus.result);

        // Example: two success events in a row give one onLoginSuccess; a later failure gives one
        // onDisconnect; a failure with no session is parsed as a LoginError.
        if (loginStatus.success) {
            if (!loginSuccess) {
                for (OnDeviceControlEvent l : mListeners) {
                    l.onLoginSuccess(mIp, mDevUUID);
                }
            }
            loginSuccess = true;
        } else {
            if (loginSuccess) {
                for (OnDeviceControlEvent l : mListeners) {
                    l.onDisconnect();
                }
                // Cleared after the listeners: FrmMainController.onDisconnect reads isLogin().
                loginSuccess = false;
            } else {
                LogUtils.d("handleDeviceLogin status" + loginStatus.success + " result=" + loginStatus.result);
                // The failure result is parsed as JSON whose errno and errmsg keys fill
                // LoginError.
                LoginError error = GsonUtils.fromJson(loginStatus.result, LoginError.class);
                for (OnDeviceControlEvent l : mListeners) {
                    l.onLoginError(error);
                }
            }
        }
    }

    /**
     * Every response is forwarded unfiltered; each listener picks out the commands it cares about.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRequestResponse(JNIMessage.Response response) {
        for (OnDeviceControlEvent l : mListeners) {
            l.onRequestResponse(response);
        }
    }

    /**
     * Request errors are only logged here, and no listener's onRequestError is called.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleRequestRequestError(JNIMessage.RequestError error) {
        FileLogUtils.getInstance().logMessage("debug_connect", "handleRequestRequestError cmd=" + (int) error.cmd + " code=" + error.code);
    }

    public interface OnDeviceControlEvent {
        void onLoginSuccess(String ip, String devUUID);

        void onLoginError(LoginError loginError);

        void onRequestResponse(JNIMessage.Response response);

        void onRequestError();

        void onDisconnect();
    }

    /**
     * Field names match the JSON keys in a failed login's result string.
     */
    public static class LoginError {
        public int errno;
        public String errmsg;
    }
}
