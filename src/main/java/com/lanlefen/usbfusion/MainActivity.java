/*
 * Hosts the app's only activity and swaps its content between a startup layout, a discovery view
 * of found servers and a main view shown once connected. Startup is a chain: the storage
 * permission request, then a GPU renderer probe that is cached and passed to the video decoder
 * helper, then the startup layout with an optional privacy dialog, and one second later the
 * discovery setup. While the discovery view is shown, a timer task drives SSDP searches through
 * the JNI binder. Entering the main view, pausing outside it or losing the network stops that
 * task. The flag mInMainView is read by lifecycle, key, network and connection callbacks to decide
 * which view gets each event.
 */
package com.lanlefen.usbfusion;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.ThreadUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.LruCacheManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.NetworkChangedMonitor;
import com.lanlefen.usbfusion.controller.NetworkInfoManger;
import com.lanlefen.usbfusion.core.HackDecoder.MediaCodecHelper;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SSDPServiceInfo;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.BaseActivity;
import com.lanlefen.usbfusion.utils.GlPreferences;
import com.lanlefen.usbfusion.utils.NetHelper;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Discovery.Component.FrmPrivacyDialog;
import com.lanlefen.usbfusion.ux.Discovery.FrmDiscoveryView;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.FrmToastText;
import com.lanlefen.usbfusion.ux.MainView.FrmMainView;

import java.util.ArrayList;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends BaseActivity implements FrmDiscoveryView.OnServiceConnect {

    /**
     * mInMainView is true only while the main view is the content view. mLoginBeforePause records
     * that the last pause happened in the main view, so onConnect still runs its device-info
     * request even though mInMainView is true.
     */
    private boolean mInMainView = false, mLoginBeforePause = false;
    private FrmMainView mFrmMainView;
    private FrmDiscoveryView mFrmDiscoveryView;
    private FrmPrivacyDialog mFrmPrivacyDialog;
    private FrmMainController mFrmMainController;
    /**
     * A non-null task means the search timer is registered; start checks it to avoid registering
     * twice, and stop clears it.
     */
    private TimerTask mSearchTask;
    private NetworkInfoManger.OnConnectivityListener mConnectivityListener;
    /**
     * mCreateAlready is set by the discovery setup, so later permission results skip the GPU
     * probe. mGotoWeb stays true from launching WebActivity until it returns result 1, and while
     * it is true onResume relaunches the page.
     */
    private boolean mCreateAlready = false, mGotoWeb = false;
    /**
     * The page type sent to WebActivity, kept so onResume can relaunch the same page.
     */
    private int mWebType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(">>>>>>>>>>>>>>>>>>>>>>>>>MainActivity onCreate>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        // Whether the permission is granted or denied, the callback goes on to initGlPreferences,
        // so the rest of startup happens there and not here.
        requestAllPermission();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        LruCacheManager.getInstance().init(this, Common.CACHE_PATH + "/LruCache");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d(">>>>>>>>>>>>>>>>>>>>>>>>>MainActivity onPause>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        // Paused in the main view: forward the pause and remember it. Paused anywhere else: stop
        // the SSDP search so it does not keep running in the background.
        if (mFrmMainView != null && mInMainView) {
            mFrmMainView.onPause();
            mLoginBeforePause = true;
        } else {
            mLoginBeforePause = false;
            stopSearchServerTimer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(">>>>>>>>>>>>>>>>>>>>>>>>>MainActivity onResume>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        // While mGotoWeb is set, resuming reopens the web page instead of either view, so the user
        // returns to it until it reports result 1.
        if (mGotoWeb) {
            go2WebActivity(mWebType);
        } else {
            if (mFrmMainView != null && mInMainView) {
                mFrmMainView.onResume();
            } else {
                startSearchServerTimer();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1010) {
            // Only result 1 for request 1010 clears the flag. Any other result, including a
            // cancelled return, leaves it set, and the next onResume opens WebActivity again.
            if (resultCode == 1) {
                mGotoWeb = false;
            }
        }
    }

    private boolean hasAllPermission() {
        // Only the STORAGE group is checked, so "all" here means just that group.
        return PermissionUtils.isGranted("STORAGE");
    }

    private void requestAllPermission() {
        if (!hasAllPermission()) {
            LogUtils.d("hasAllPermission is false");
            PermissionUtils.permission("STORAGE")
                    .callback(new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            initGlPreferences();
                        }

                        @Override
                        public void onDenied() {
                            initGlPreferences();
                        }
                    })
                    .request();
        } else {
            LogUtils.d("hasAllPermission is true, initGlPreferences");
            initGlPreferences();
        }
    }

    private void initGlPreferences() {
        // Once discovery setup has run, a later call goes straight to completeOnCreate and skips
        // the renderer probe.
        if (mCreateAlready) {
            completeOnCreate();
            return;
        }
        final GlPreferences glPrefs = GlPreferences.readPreferences(this);
        // The probe runs when the build fingerprint saved with the cached renderer differs from
        // the current one, or when no renderer is cached. Saving both makes the next launch take
        // the cached branch.
        if (!glPrefs.savedFingerprint.equals(Build.FINGERPRINT) || glPrefs.glRenderer.isEmpty()) {
            // Create a temporary GLSurfaceView to enumerate the GPU
            GLSurfaceView surfaceView = new GLSurfaceView(this);
            LogUtils.v("initGlPreferences setRenderer");
            // onSurfaceCreated runs on the GL thread, so completeOnCreate is posted back to the UI
            // thread after the decoder helper is initialised.
            surfaceView.setRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
                    LogUtils.v("initGlPreferences onSurfaceCreated");
                    glPrefs.glRenderer = gl.glGetString(GL10.GL_RENDERER);
                    glPrefs.savedFingerprint = Build.FINGERPRINT;
                    glPrefs.writePreferences();

                    LogUtils.v("Fetched GL Renderer: " + glPrefs.glRenderer);
                    MediaCodecHelper.initialize(MainActivity.this, glPrefs.glRenderer);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            completeOnCreate();
                        }
                    });
                }

                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                }
            });

            // Showing the view is what creates its surface and fires the callback.
            // completeOnCreate later replaces it with the startup layout.
            setContentView(surfaceView);
        } else {
            LogUtils.v("Cached GL Renderer: " + glPrefs.glRenderer);

            MediaCodecHelper.initialize(this, glPrefs.glRenderer);
            completeOnCreate();
        }
    }

    public FrmMainController getMainController() {
        return mFrmMainController;
    }


    public FrmMainView getMainView() {
        return mFrmMainView;
    }

    /**
     * The delayed discovery setup does not wait for the privacy dialog. Disagreeing finishes the
     * activity, and agreeing records the launch so the dialog does not appear on later runs.
     */
    public void completeOnCreate() {
        setContentView(R.layout.presenter_startup);
        if (SharedPreferencesUtils.isFirstLaunch(this)) {
            // The dialog is built once per activity, so a repeated completeOnCreate shows the same
            // instance.
            if (mFrmPrivacyDialog == null) {
                mFrmPrivacyDialog = new FrmPrivacyDialog(this);
                mFrmPrivacyDialog.onDisagree(() -> {
                            finish();
                        })
                        .onAgree(() -> {
                            SharedPreferencesUtils.recordFirstLaunch(this);
                        });
            }
            mFrmPrivacyDialog.show();
        }
        ThreadUtils.runOnUiThreadDelayed(() -> {
            completeOnCreate(false);
        }, 1000);
    }

    private void completeOnCreate(boolean restored) {
        mCreateAlready = true;
        MainManager.getInstance().initManager(this);
        // The binder used by startSearchServerTimer comes from MainManager, so initManager must
        // run first. If the binder is still null, no timer is registered.
        startSearchServerTimer();
        // The discovery view is built once and reused by startDiscoveryView.
        if (null == mFrmDiscoveryView) {
            mFrmDiscoveryView = new FrmDiscoveryView(this);
            mFrmDiscoveryView.onResume();
            mFrmDiscoveryView.setOnServiceConnect(this);
        }
        setContentView(mFrmDiscoveryView.getViewGroup());
        mInMainView = false;
        // The listener waits for the discovery view's first layout before showing the reconnect
        // loading dialog. It removes itself at the end, so the auto-reconnect check runs once per
        // registration.
        mFrmDiscoveryView.getViewGroup().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        String loginName = SharedPreferencesUtils.getLastConnectService(MainActivity.this);
                        // Auto-reconnect only happens when a last connected service name was
                        // saved.
                        if (!TextUtils.isEmpty(loginName)) {
                            mFrmDiscoveryView.showLoadingDialog(loginName);
                            // Posting runs the reconnect after the current layout pass, once the
                            // loading dialog is up.
                            mFrmDiscoveryView.getViewGroup().post(() -> {
                                MainManager.getInstance().getDeviceControlManager().tryConnectLast(MainActivity.this);
                                // Login mode 2 means the last connection used pairing
                                boolean pairingMode = (SharedPreferencesUtils.getLastConnectionLoginMode(MainActivity.this) == 2);
                                mFrmDiscoveryView.getInputDialog().pairingMode(pairingMode);
                            });
                        }
                        mFrmDiscoveryView.getViewGroup().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );

        // On disconnect the search stops at once. On reconnect it starts again, but only while the
        // discovery view is shown and startSearchServerTimer's network check passes.
        MainManager.getInstance().addNetworkChangedListener(new NetworkChangedMonitor.OnConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
                if (!connected) {
                    LogUtils.d("debug_ssdp releaseSSDPClient");
                    stopSearchServerTimer();
                } else if (!mInMainView) {
                    startSearchServerTimer();
                }
            }
        });

        // This second source restarts the search on every change, connected or not. The restart
        // stops first and only starts again outside the main view.
        mConnectivityListener = new NetworkInfoManger.OnConnectivityListener() {
            @Override
            public void onConnectivityChanged(boolean connected) {
                restartSearchServerTimer();
            }
        };
        NetworkInfoManger.getInstance().addOnConnectivityListener(mConnectivityListener);
    }

    /**
     * Request code 1010 ties the result to the check in onActivityResult.
     */
    public void go2WebActivity(int type) {
        mGotoWeb = true;
        mWebType = type;
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("type", mWebType);
        startActivityForResult(intent, 1010);
    }

    /**
     * Controller and main view are created lazily once and kept across later switches. The call
     * does nothing while already in the main view, and it stops the search because discovery is no
     * longer visible.
     */
    public void startMainView() {
        if (!mInMainView) {
            if (null == mFrmMainController) {
                mFrmMainController = new FrmMainController(this);
            }
            if (null == mFrmMainView) {
                mFrmMainView = new FrmMainView(this);
                mFrmMainView.onCreate();
            }
            if (null != mFrmDiscoveryView) {
                mFrmDiscoveryView.dismissLoadingDialog();
            }
            setContentView(mFrmMainView.getViewGroup());
            mInMainView = true;
            stopSearchServerTimer();
        }
    }

    /**
     * Reuses the discovery view built in completeOnCreate; it does nothing unless the main view is
     * showing.
     */
    public void startDiscoveryView() {
        if (mInMainView) {
            setContentView(mFrmDiscoveryView.getViewGroup());
            mInMainView = false;
            startSearchServerTimer();
        }
    }

    public void startSearchServerTimer() {
        if (mSearchTask == null && MainManager.getInstance().getMainworkJNIBinder() != null
                && (!"0.0.0.0".equals(NetworkUtils.getIpAddressByWifi())
                || NetHelper.isEthernetConnected(MainActivity.this))) {// Means that the network is connected

            // Releasing before creating means each new timer starts with a fresh SSDP client
            // instead of one left from an earlier run.
            MainManager.getInstance().getMainworkJNIBinder().releaseSSDPClient();
            MainManager.getInstance().getMainworkJNIBinder().createSSDPClient();
            LogUtils.d("debug_ssdp createSSDPClient");
            mSearchTask = new TimerTask() {
                @Override
                public void run() {
                    // The timer callback moves to the UI thread. Each tick starts the service-list
                    // alive check and then sends one SSDP search.
                    ThreadUtils.runOnUiThread(() -> {
                        LogUtils.d("startCheckAlive and doSSDPSearch");
                        MainManager.getInstance().getServiceListManager().startCheckAlive();
                        MainManager.getInstance().getMainworkJNIBinder().doSSDPSearch();
                    });
                }
            };
            // The timing values 0 and 4800 ms go to the timer manager, which owns the scheduling.
            // stopSearchServerTimer cancels the task by unregistering the same object.
            MainManager.getInstance().getTimerManager().registerTimerTask(
                    mSearchTask,
                    0,
                    4800);
            LogUtils.d("debug_ssdp startSearchServerTimer" + NetworkUtils.getIpAddressByWifi());
        }
    }

    /**
     * The 1000 ms delay comes before restarting, and mInMainView is checked when the delay ends,
     * not when it is scheduled.
     */
    public void restartSearchServerTimer() {
        Log.i("MainActivity", "debug_ssdp restartSearchServerTimer");
        stopSearchServerTimer();
        ThreadUtils.runOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mInMainView) {
                    startSearchServerTimer();
                }
            }
        }, 1000);
    }

    public void stopSearchServerTimer() {
        // Safe to call repeatedly. Clearing the field is what lets startSearchServerTimer register
        // again.
        if (mSearchTask != null) {
            MainManager.getInstance().getTimerManager().unregisterTimerTask(mSearchTask);
            mSearchTask = null;
            LogUtils.d("debug_ssdp stopSearchServerTimer");
        }
    }

    public boolean isInMainView() {
        return mInMainView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d(">>>>>>>>>>>>>>>>>>>>>>>>>MainActivity onDestroy>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        if (null != mFrmMainController) {
            mFrmMainController.onDestroy();
        }
        if (null != mFrmMainView) {
            mFrmMainView.onDestroy();
        }
        // Managers and the connectivity listener are released before the cache. When the activity
        // is finishing, System.exit then ends the whole process, so singletons and native state
        // are not reused by a later launch.
        MainManager.getInstance().unInitManager(this);
        NetworkInfoManger.getInstance().removeOnConnectivityListener(mConnectivityListener);
        LruCacheManager.getInstance().deInit();
        if (isFinishing()) {
            System.exit(0);
        }
    }

    private ArrayList<SSDPServiceInfo> getServiceList() {
        return MainManager.getInstance().getServiceListManager().getServiceList();
    }

    private ArrayList<SSDPServiceInfo> getRecordList() {
        return MainManager.getInstance().getServiceListManager().getRecordList();
    }

    @Override
    public void onConnect(int loginMode, String ip, String displayName) {
        // Runs on a fresh connect from discovery, or after a pause in the main view. In the second
        // case startMainView does nothing, but the device-info request is still sent.
        if (!mInMainView || mLoginBeforePause) {
            mLoginBeforePause = false;
            startMainView();
            MainManager.getInstance().getCommandManager().requestDeviceInfo(new Receiver() {
                        @Override
                        public void handleReceive(int cmd, String json, Command command) {
                            // A null parse result leaves deviceInfo null, and the label below then
                            // falls back to displayName.
                            SceneProtocol.ResponseDeviceInfo response = GsonUtils.fromJson(json, SceneProtocol.ResponseDeviceInfo.class);
                            SceneProtocol.DeviceInfo deviceInfo = null;
                            if (null != response) {
                                deviceInfo = response.getDeviceInfo();
                            }
                            // If the device name is inconsistent
                            if (displayName != null && deviceInfo != null && deviceInfo.deviceName != null
                                    && !displayName.equals(deviceInfo.deviceName)) {
                                SSDPServiceInfo currentService = null;
                                for (SSDPServiceInfo serviceInfo : getRecordList()) {
                                    // Match the record itself by ip and name
                                    if (ip.equals(serviceInfo.getIp()) && deviceInfo.deviceName.equals(serviceInfo.getExtra().getName())) {
                                        currentService = serviceInfo;
                                        continue;
                                    }
                                    // Otherwise match one of the record's device services
                                    for (SSDPServiceInfo deviceService : serviceInfo.getDeviceServices()) {
                                        if (ip.equals(deviceService.getIp())  && deviceInfo.deviceName.equals(serviceInfo.getExtra().getName())) {
                                            currentService = deviceService;
                                        }
                                    }
                                }

                                if (null != currentService) {
                                    MainManager.getInstance().getServiceListManager().setCurrentService(currentService);
                                }
                            }
                            // The main view gets the name reported by the device when it is known,
                            // and otherwise the name from discovery.
                            mFrmMainView.onConnectDevice(ip,null!=deviceInfo?deviceInfo.deviceName:displayName);
                        }
                    },
                    MainManager.getInstance().getDeviceInfoManager());
        }
    }

    @Override
    protected boolean isShouldHideKeyboard(View v, MotionEvent event,boolean eventInSpecial) {
        // Whether to hide the keyboard is left to the main view; without one it is never hidden.
        if (mFrmMainView != null) {
            return mFrmMainView.isShouldHideKeyboard(v, event);
        }
        return false;
    }

    /**
     * double click the BACK button to exit
     */
    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LogUtils.d("onBackKeyDown");
            // In the main view, back goes to the main view first. If it handles the key, or there
            // is no main view, the exit check is skipped.
            if (mInMainView) {
                if (mFrmMainView == null || mFrmMainView.onBackKeyDown()) {
                    return false;
                }
            }
            verifyTwiceBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * back press twice to exit
     */
    public void verifyTwiceBack() {
        // Example: a press at 10000 ms against exitTime 0 is more than 2000 apart, so it toasts
        // and stores 10000. A press at 11500 is 1500 apart and finishes the activity; a press at
        // 12500 would toast again instead.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER, 0, 0);
            toast.show(new FrmToastText(this).tip(R.string.press_again_to_exit).getViewGroup());
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

}
