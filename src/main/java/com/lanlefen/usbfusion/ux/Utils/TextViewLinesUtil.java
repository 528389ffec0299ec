package com.lanlefen.usbfusion.ux.Utils;

import android.text.Layout;
import android.text.StaticLayout;
import android.widget.TextView;

/**
 * Line counts of a TextView's text laid out at a given width, before the view itself is laid out.
 */
public final class TextViewLinesUtil {

    private TextViewLinesUtil() {
    }

    /**
     * Lines the current text takes at textViewWidth pixels, the view's horizontal padding
     * excluded, with the view's paint and line spacing; an empty text gives 1.
     */
    public static int getTextViewLines(TextView textView, int textViewWidth) {
        int width = Math.max(0, textViewWidth - textView.getCompoundPaddingLeft() - textView.getCompoundPaddingRight());
        CharSequence text = textView.getText();
        StaticLayout layout = new StaticLayout(text, textView.getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                textView.getLineSpacingMultiplier(), textView.getLineSpacingExtra(), textView.getIncludeFontPadding());
        return layout.getLineCount();
    }
}
