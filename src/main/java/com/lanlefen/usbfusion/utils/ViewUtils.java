package com.lanlefen.usbfusion.utils;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * Null-safe view setters: a null view is skipped.
 */
public class ViewUtils {

    protected ViewUtils() {
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setEnable(View view, boolean enable) {
        if (view != null) {
            view.setEnabled(enable);
        }
    }

    /**
     * Sets the text only when it is not empty, so a null or empty text keeps the layout's text.
     */
    public static void setTextNoBlack(TextView textView, CharSequence text) {
        if (textView != null && !TextUtils.isEmpty(text)) {
            textView.setText(text);
        }
    }
}
