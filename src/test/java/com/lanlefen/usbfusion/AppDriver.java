package com.lanlefen.usbfusion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlefen.usbfusion.standin.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app under Robolectric as the system and a user would: launches the manifest's
 * launcher activity on the stand-in host, lets time pass, reads and taps what the window shows.
 */
final class AppDriver {
    private AppDriver() {
    }

    private static ActivityController<? extends Activity> sController;

    /** Launches the app on a landscape screen (the app's layout is made for one); -Dstart.qualifiers overrides it. */
    static Activity launch() throws ClassNotFoundException {
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w1280dp-h720dp-land-mdpi"));
        Host.prepare();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        sController = Robolectric.buildActivity(cls, launch).setup();
        return sController.get();
    }

    /** Closes the launched activity (as when the system destroys it), which shuts the app's managers down. */
    static void close() {
        if (sController != null) sController.pause().stop().destroy();
        sController = null;
    }

    /** Launches, waits for the discovery list, taps Connect on the device and waits for the main view. */
    static Activity connected() throws Exception {
        Activity activity = launch();
        run(2500);
        tap(activity, R.id.tvConnect);
        run(3000);
        return activity;
    }

    /** Lets ms of time pass: the main looper's clock and the real one (for the app's threads). */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
    }

    /** The roots of what is on screen: the activity's window, then the dialogs shown on it. */
    static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    /** The texts of the visible text views, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View root : roots(activity)) collect(root, out, null);
        return out;
    }

    /** The visible text view showing text (the last one found: dialogs lie on top), or null. */
    static TextView find(Activity activity, String text) {
        List<TextView> found = new ArrayList<>();
        for (View root : roots(activity)) collect(root, null, found);
        TextView hit = null;
        for (TextView v : found) {
            if (text.contentEquals(v.getText())) hit = v;
        }
        return hit;
    }

    private static void collect(View v, List<String> texts, List<TextView> views) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            if (texts != null) texts.add(((TextView) v).getText().toString());
            if (views != null) views.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts, views);
        }
    }

    /** Taps the visible view with this id, in the topmost window that has one. */
    static void tap(Activity activity, int id) {
        List<View> roots = roots(activity);
        for (int n = roots.size() - 1; n >= 0; n--) {
            View v = roots.get(n).findViewById(id);
            if (v != null && v.isShown()) {
                touch(v);
                return;
            }
        }
        throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id) + " in " + texts(activity));
    }

    /** A finger down and up on the middle of v, delivered through its window. */
    static void touch(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        touch(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /**
     * A finger down and up on the middle of v, delivered to v itself: for a view under the main
     * view's "Connecting" cover, which stays up because the stand-in device sends no video.
     */
    static void touchUnderCover(View v) {
        touch(v, v.getWidth() / 2f, v.getHeight() / 2f);
    }

    private static void touch(View target, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x, y, 0);
            target.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view showing text. */
    static void tap(Activity activity, String text) {
        View v = find(activity, text);
        if (v == null) throw new AssertionError("not on screen: " + text + " in " + texts(activity));
        touch(v);
    }
}
