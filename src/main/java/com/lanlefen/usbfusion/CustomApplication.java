/*
 * Sets up process-wide services for the app: crash capture during attachBaseContext, then toasts,
 * a cached debug flag and a process lifecycle observer in onCreate. Android calls
 * attachBaseContext before onCreate, so crash handling is active before the rest of startup runs.
 * The static getters let other code reach the application context and package version data. A
 * single xCrash callback serves Java, native and ANR crashes and writes each parsed crash to
 * debug.json. A background thread passes tombstone files already on disk to
 * sendThenDeleteCrashLog.
 */
package com.lanlefen.usbfusion;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.hjq.toast.ToastUtils;
import com.lanlefen.usbfusion.ux.obsrever.MyApplicationLifeObserver;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.json.JSONObject;

import xcrash.ICrashCallback;
import xcrash.TombstoneManager;
import xcrash.TombstoneParser;
import xcrash.XCrash;

public class CustomApplication extends Application {

    private static final String TAG = "CustomApplication";

    /**
     * Null until onCreate runs, so getContext() called earlier, including during
     * attachBaseContext, returns null.
     */
    private static Context mContext;
    /**
     * Stays false until onCreate copies the result of AppUtils.isAppDebug() into it.
     */
    private static boolean isSupportDebug;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        ToastUtils.init(this);
        isSupportDebug = AppUtils.isAppDebug();

        ProcessLifecycleOwner.get().getLifecycle().addObserver(new MyApplicationLifeObserver());
    }

    public static Context getContext() {
        return mContext;
    }

    @Override
    protected void attachBaseContext(final Context base) {
        super.attachBaseContext(base);

        // init xCrash SDK as early as possible
        final String appVersion = "USB Fusion-" + CustomApplication.getVersionName(base);
        configureXCrash(appVersion);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.d("VidiMoApplication onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogUtils.d("VidiMoApplication onTrimMemory level:%d", level);
    }

    public static String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }


    /**
     * Any lookup failure is caught, its stack trace is printed, and null is returned in place of a
     * PackageInfo.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }


    public static boolean isSupportDebug() {
        return isSupportDebug;
    }

    private void configureXCrash(final String appVersion) {
        // emergency is non-null on one path and null on the other, and that choice decides which
        // handling a crash gets.
        final ICrashCallback callback = new ICrashCallback() {
            @Override
            public void onCrash(String logPath, String emergency) {
                Log.d(TAG, "log path: " + (logPath != null ? logPath : "(null)") + ", emergency: " + (emergency != null ? emergency : "(null)"));

                if (emergency != null) {
                    debug(logPath, emergency);
                    sendThenDeleteCrashLog(logPath, emergency);
                } else {
                    // These sections are appended before debug() parses the file, so they appear
                    // in the JSON it writes.
                    TombstoneManager.appendSection(logPath, "expanded_key_1", "expanded_content");
                    TombstoneManager.appendSection(logPath, "expanded_key_2", "expanded_content_row_1\nexpanded_content_row_2");

                    debug(logPath, null);
                }
            }
        };

        Log.d(TAG, "xCrash SDK init: start " + getExternalFilesDir("xcrash").toString());
        // Every crash kind is rethrown after logging and keeps at most 10 logs. Three 512 KB
        // placeholder files are held in reserve, and the regex lists pick which threads get
        // dumped, up to 10 each.
        XCrash.init(this, new XCrash.InitParameters()
                .setAppVersion(appVersion) // set your app version
                .setJavaRethrow(true) // let X-Crash rethrow the Java exception

                .setJavaLogCountMax(10)
                // Number of JAVA crash logs retained.

                .setJavaDumpAllThreadsWhiteList(new String[]{"^main$", "^Binder:.*", ".*Finalizer.*"})
                // JAVA crash dump white list for all threads.

                .setJavaDumpAllThreadsCountMax(10)
                // Maximum number of threads dumped for JAVA crash.

                .setJavaCallback(callback)

                .setNativeRethrow(true) // let X-Crash rethrow the Native signal

                .setNativeLogCountMax(10)
                // Number of NATIVE crash logs retained.

                .setNativeDumpAllThreadsWhiteList(new String[]{"^xcrash\\.sample$", "^Signal Catcher$", "^Jit thread pool$", ".*(R|r)ender.*", ".*Chrome.*"})
                // NATIVE crash dump white list for all threads.

                .setNativeDumpAllThreadsCountMax(10)
                // Maximum number of threads dumped for NATIVE crash.

                .setNativeCallback(callback)

                .setAnrRethrow(true)
                // let X-Crash rethrow the ANR signal

                .setAnrLogCountMax(10)
                // Number of ANR crash logs retained.

                .setAnrCallback(callback)

                .setPlaceholderCountMax(3)
                // Number of placeholder files maintained for emergency reserve.

                .setPlaceholderSizeKb(512)
                // Size of each placeholder file.

                .setLogDir(getExternalFilesDir("xcrash").toString())

                .setLogFileMaintainDelayMs(1000)
                // 1 second
        );
        Log.d(TAG, "xCrash SDK init: end");

        // Runs after XCrash.init so the tombstone list is available, and on its own thread so
        // walking the files does not delay startup. Each file is passed with a null emergency.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Handle leftover tombstone files off the main thread
                File[] tombstones = TombstoneManager.getAllTombstones();
                for (File tombstone : tombstones) {
                    sendThenDeleteCrashLog(tombstone.getAbsolutePath(), null);
                }
            }
        }).start();
    }

    private void debug(String logPath, String emergency) {
        FileWriter writer = null;

        try {
            // The name is fixed and the writer does not append, so each crash overwrites the
            // previous debug.json and only the latest parse is kept.
            File dst = new File(XCrash.getLogDir() + "/debug.json");
            // Has no effect if the file already exists, and the writer then truncates it.
            dst.createNewFile();
            writer = new FileWriter(dst, false);

            // Any failure in parsing or writing is caught below and only logged, so crash handling
            // continues.
            JSONObject log = new JSONObject(TombstoneParser.parse(logPath, emergency));
            writer.write(log.toString());

        } catch (Exception e) {
            Log.d(TAG, "debug failed", e);
        } finally {
            // The writer is closed on every path, and an error while closing is ignored.
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void sendThenDeleteCrashLog(String logPath, String emergency) {
    }
}
