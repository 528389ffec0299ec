package com.lanlefen.usbfusion.utils;

import android.text.TextUtils;
import android.widget.TextView;

/**
 * Fits a long text into a laid-out TextView by cutting out its middle, so both the start and the
 * end (e.g. a file extension) stay readable.
 */
public final class EllipsizeUtils {

    private EllipsizeUtils() {
    }

    /**
     * Uses the view's current width and max lines; before the first layout (width 0) the text is
     * set unchanged.
     */
    public static void ellipsize(TextView textView, String text) {
        if (textView == null) {
            return;
        }
        if (text == null) {
            text = "";
        }
        int width = textView.getWidth() - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight();
        if (width <= 0) {
            textView.setText(text);
            return;
        }
        int lines = textView.getMaxLines();
        if (lines <= 0 || lines == Integer.MAX_VALUE) {
            lines = 1;
        }
        CharSequence fitted = TextUtils.ellipsize(text, textView.getPaint(), (float) width * lines,
                TextUtils.TruncateAt.MIDDLE);
        textView.setText(fitted);
    }
}
