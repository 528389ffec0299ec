package com.lanlefen.usbfusion.ux.screen;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialog that covers the whole window with the layout from getLayoutId. Like FrameHelper's frames,
 * the constructor sets the content and then runs setupUiHandlers, setupUiEvents and setupStrings,
 * so the hooks run before the subclass's own field initializers and constructor body.
 */
public abstract class BaseFullScreenDialog extends Dialog {

    protected BaseFullScreenDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutId());
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setupUiHandlers();
        setupUiEvents();
        setupStrings();
    }

    protected abstract int getLayoutId();

    protected abstract void setupUiHandlers();

    protected abstract void setupUiEvents();

    protected abstract void setupStrings();
}
