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
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.lanlefen.usbfusion.standin.Host;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the app under Robolectric as the system and a user would: launches the manifest's
 * launcher activity on the stand-in host, lets time pass, reads and taps what the window shows.
 */
final class AppDriver {
    private AppDriver() {
    }

    private static ActivityController<? extends Activity> sController;

    /**
     * Launches the app as on a fresh install (it asks for storage), on a landscape screen (the
     * app's layout is made for one); -Dstart.qualifiers overrides the screen.
     */
    static Activity launch() throws ClassNotFoundException {
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", "w1280dp-h720dp-land-mdpi"));
        Host.prepare();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        sController = Robolectric.buildActivity(cls, launch).setup();
        return sController.get();
    }

    /** Launches the app for a user who allowed storage at an earlier start. */
    static Activity launchAllowed() throws ClassNotFoundException {
        Host.allowStorage();
        return launch();
    }

    /** Closes the launched activity (as when the system destroys it), which shuts the app's managers down. */
    static void close() {
        if (sController != null) sController.pause().stop().destroy();
        sController = null;
    }

    /**
     * Launches (storage allowed), waits for the device in the discovery list, taps Connect and waits
     * for the main view and its first picture, which takes the "Connecting" cover away (5 s at most).
     */
    static Activity connected() throws Exception {
        Activity activity = launchAllowed();
        waitFor(() -> shown(activity, R.id.tvConnect), 12000);
        agreePrivacy(activity);
        tap(activity, R.id.tvConnect);
        waitFor(() -> shown(activity, R.id.tvSceneName), 12000);
        waitFor(() -> !shown(activity, R.id.tvConnecting), 5000);
        run(1500);
        return activity;
    }

    /** On a first launch: Agree in the privacy dialog. */
    static void agreePrivacy(Activity activity) {
        if (shown(activity, R.id.tvAgree)) tap(activity, R.id.tvAgree);
    }

    /**
     * Runs until condition holds, at most ms (an app launched again in the same JVM finds the
     * device only at its next search, up to 4.8 s later).
     */
    static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) run(100);
    }

    static boolean shown(Activity activity, int id) {
        for (View root : roots(activity)) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return true;
        }
        return false;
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

    /** Taps the view showing text. */
    static void tap(Activity activity, String text) {
        View v = find(activity, text);
        if (v == null) throw new AssertionError("not on screen: " + text + " in " + texts(activity));
        touch(v);
    }

    /**
     * A finger down and up on the middle of v (or of the clickable view around it), as the system
     * delivers it: to the topmost window that takes a touch at that place on screen, dispatched
     * from that window's root; a cover or a dialog over v receives it.
     */
    static void touch(View v) {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        View root = windowAt(x, y);
        root.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(now, SystemClock.uptimeMillis(), action, x - at[0], y - at[1], 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The root of the topmost window taking a touch at x, y on screen: a touchable window shown
     * there, or a modal one (without FLAG_NOT_TOUCH_MODAL), which takes touches outside it too.
     * Windows lie in the order they were added, an activity's own window below the other
     * application windows (dialogs, popups) and these below system windows.
     */
    private static View windowAt(float x, float y) {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        List<View> views = ReflectionHelpers.getField(wm, "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(wm, "mParams");
        List<Integer> order = new ArrayList<>();
        for (int n = 0; n < views.size(); n++) order.add(n);
        order.sort(Comparator.comparingInt(n -> layer(params.get(n).type)));
        int[] at = new int[2];
        for (int i = order.size() - 1; i >= 0; i--) {
            View root = views.get(order.get(i));
            int flags = params.get(order.get(i)).flags;
            if (!root.isShown() || (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
            root.getLocationOnScreen(at);
            boolean inside = x >= at[0] && x < at[0] + root.getWidth() && y >= at[1] && y < at[1] + root.getHeight();
            if (inside || (flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) return root;
        }
        throw new AssertionError("no window at " + x + "," + y);
    }

    private static int layer(int type) {
        if (type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) return 0;
        return type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW ? 1 : 2;
    }
}
