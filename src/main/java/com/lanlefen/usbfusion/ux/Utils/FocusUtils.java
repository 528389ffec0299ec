/*
 * Moves focus away from a view by first making a container focusable and giving it focus, and
 * makes a view focusable, including in touch mode, before requesting focus for it.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.view.View;

public class FocusUtils {

    public static void clearFocus(View view) {
        if (view == null) {
            return;
        }
        // A detached view has no parent, so getParent returns null and the two-argument call
        // returns without doing anything.
        clearFocus(view, (View) view.getParent());
    }

    public static void clearFocus(View view, View layout) {
        if (view == null || layout == null) {
            return;
        }
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        // The container takes focus before the view clears its own, so focus lands on the
        // container rather than on another view the framework picks.
        layout.requestFocus();
        view.clearFocus();
    }

    public static void requestFocus(View view) {
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
        }
    }
}
