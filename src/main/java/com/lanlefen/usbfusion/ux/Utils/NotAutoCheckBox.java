package com.lanlefen.usbfusion.ux.Utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * CheckBox that does not toggle itself when clicked: the click still reaches its listener, and
 * only setChecked changes the state, so the owner decides what is checked.
 */
public class NotAutoCheckBox extends AppCompatCheckBox {

    public NotAutoCheckBox(Context context) {
        super(context);
    }

    public NotAutoCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotAutoCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void toggle() {
    }
}
