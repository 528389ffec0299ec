package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment without a title or window frame. Subclasses inflate their view in onCreateView
 * and find their views in initView, which runs once the view exists. The window takes the size
 * given by setDialogWidth/setDialogHeight, wrap content by default.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * The close control; subclasses set it in initView.
     */
    protected View mCancelImg;

    private int mDialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mDialogHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * In pixels; takes effect when the dialog starts.
     */
    public void setDialogWidth(int width) {
        mDialogWidth = width;
    }

    public void setDialogHeight(int height) {
        mDialogHeight = height;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    protected void initView(View rootView) {
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(mDialogWidth, mDialogHeight);
        }
    }
}
