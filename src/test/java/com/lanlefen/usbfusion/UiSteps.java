package com.lanlefen.usbfusion;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

/** Steps the job tests share: find views in every window, press a text as a finger does. */
final class UiSteps {
    private UiSteps() {
    }

    /** The view with this id in the topmost window that has one. */
    static <T extends View> T view(Activity activity, int id) {
        T found = null;
        for (View root : AppDriver.roots(activity)) {
            if (root.findViewById(id) != null) found = root.findViewById(id);
        }
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), found);
        return found;
    }

    static boolean shown(Activity activity, int id) {
        for (View root : AppDriver.roots(activity)) {
            View v = root.findViewById(id);
            if (v != null && v.isShown()) return true;
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        return AppDriver.find(activity, text) != null;
    }

    /** Presses the (clickable view around the) text and lets half a second pass. */
    static void press(Activity activity, String text) throws InterruptedException {
        View v = AppDriver.find(activity, text);
        if (v == null) throw new AssertionError("not on screen: " + text + " in " + AppDriver.texts(activity));
        press(v);
    }

    static void press(View v) throws InterruptedException {
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        AppDriver.touch(v);
        AppDriver.run(500);
    }
}
