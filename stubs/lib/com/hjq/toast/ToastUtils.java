/*
 * Stands in for ToastUtils of Toaster (com.hjq.toast, old class names), which no registry reachable
 * here serves. Written from this app's call sites: only the members it calls.
 */
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.hjq.toast.config.IToastStyle;

/**
 * Shows one Android Toast at a time, from any thread, with the view of the current style and the
 * gravity last set. A new toast replaces the one still showing.
 */
public final class ToastUtils {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static Application sApplication;
    private static IToastStyle<?> sStyle;
    private static boolean sGravitySet;
    private static int sGravity;
    private static int sXOffset;
    private static int sYOffset;
    private static Toast sToast;

    private ToastUtils() {
    }

    public static void init(Application application) {
        sApplication = application;
    }

    public static void setStyle(IToastStyle<?> style) {
        sStyle = style;
    }

    public static void setGravity(int gravity, int xOffset, int yOffset) {
        sGravitySet = true;
        sGravity = gravity;
        sXOffset = xOffset;
        sYOffset = yOffset;
    }

    public static void show(int stringId) {
        checkInit();
        // An id that names no string resource makes getText throw Resources.NotFoundException
        // here. The library's ToastUtils shows the number itself as text instead.
        show(sApplication.getText(stringId));
    }

    public static void show(final CharSequence text) {
        checkInit();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (sToast != null) {
                    sToast.cancel();
                }
                Toast toast;
                if (sStyle == null) {
                    // Both branches use LENGTH_SHORT whatever the text length, while the library's
                    // ToastUtils switches to the long duration for longer text.
                    toast = Toast.makeText(sApplication, text, Toast.LENGTH_SHORT);
                } else {
                    View view = sStyle.createView(sApplication);
                    TextView message = view.findViewById(android.R.id.message);
                    if (message == null) {
                        throw new IllegalArgumentException("toast style view has no TextView android.R.id.message");
                    }
                    message.setText(text);
                    toast = new Toast(sApplication);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(view);
                }
                if (sGravitySet) {
                    toast.setGravity(sGravity, sXOffset, sYOffset);
                }
                toast.show();
                sToast = toast;
            }
        });
    }

    public static void cancel() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (sToast != null) {
                    sToast.cancel();
                    sToast = null;
                }
            }
        });
    }

    private static void checkInit() {
        if (sApplication == null) {
            throw new IllegalStateException("ToastUtils.init(Application) has not been called");
        }
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            sMainHandler.post(runnable);
        }
    }
}
