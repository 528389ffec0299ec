/*
 * Shows a two-button confirmation dialog as a DialogFragment whose texts and listeners are stored
 * on the instance before it is shown. initView copies the stored title, message, button texts and
 * positive-button flag into the views, so setters called after the view is built do not change it.
 * While shown, it is registered with the Dispatcher for event code 5, and any event delivered to
 * it closes the dialog. onDismiss unregisters it and then notifies the optional DismissListener.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.ViewUtils;

public class SampleDialog extends BaseDialogFragment implements Dispatcher.Observer {
    private NegativeClickListener negativeClickListener;
    private PositiveClickListener positiveClickListener;

    private CharSequence mMessage;
    private CharSequence mNegativeText;
    private CharSequence mPositiveText;

    private TextView tvTitle;
    private TextView tvSubscribe;
    private TextView tvCancel;
    private TextView tvDelete;

    private CharSequence mTitle;
    private DismissListener dismissListener;
    /**
     * Read only in initView; true unless setPositiveEnable(false) is called before the view is
     * created.
     */
    private boolean mPositiveEnable;

    public SampleDialog() {
        this.mPositiveEnable = true;
    }

    /**
     * The event code and data are ignored, so any delivered event closes the dialog. The
     * state-loss-tolerant dismiss lets this work even after the host has saved its state.
     */
    @Override
    public void handleEvent(int eventCode, Object eventData) {
        this.dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_delete_item, container, false);
    }

    @Override
    protected void initView(View rootView) {

        tvTitle = rootView.findViewById(R.id.tvTitle);
        ViewUtils.setTextNoBlack(tvTitle, mTitle);

        tvSubscribe = rootView.findViewById(R.id.tvSubscribe);
        ViewUtils.setTextNoBlack(tvSubscribe, mMessage);

        tvCancel = rootView.findViewById(R.id.tvCancel);
        ViewUtils.setTextNoBlack(tvCancel, mNegativeText);

        // Each button calls its optional listener first and then dismisses, so onDismiss and the
        // DismissListener run after the click callback.
        ViewUtils.setOnClickListener(tvCancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeClickListener != null) {
                    negativeClickListener.negativeOnClick();
                }
                dismissAllowingStateLoss();
            }
        });

        tvDelete = rootView.findViewById(R.id.tvDelete);
        ViewUtils.setTextNoBlack(tvDelete, mPositiveText);
        if (tvDelete != null) {
            tvDelete.setEnabled(mPositiveEnable);
        }
        ViewUtils.setOnClickListener(tvDelete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (positiveClickListener != null) {
                    positiveClickListener.positiveOnClick();
                }
                dismissAllowingStateLoss();
            }
        });
    }

    public SampleDialog setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public SampleDialog setMessage(String message) {
        this.mMessage = message;
        return this;
    }

    public SampleDialog setNegativeButtonText(String negativeButtonText) {
        this.mNegativeText = negativeButtonText;
        return this;
    }

    public SampleDialog setPositiveButtonText(String positiveButtonText) {
        this.mPositiveText = positiveButtonText;
        return this;
    }

    public void setNegativeClickListener(NegativeClickListener listener) {
        this.negativeClickListener = listener;
    }


    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setPositiveClickListener(PositiveClickListener listener) {
        this.positiveClickListener = listener;
    }

    public void setPositiveEnable(boolean enable){
        this.mPositiveEnable = enable;
    }

    /**
     * Runs for each way of closing, including button clicks and Dispatcher events, so the
     * registration made in show() is released here before the DismissListener is told.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Dispatcher.getInstance().unregister(SampleDialog.this, 5);
        if (dismissListener != null) {
            dismissListener.dismiss();
        }
    }

    /**
     * Registers for event code 5 right after requesting the fragment transaction; it stays
     * registered until onDismiss.
     */
    @Override
    public void show(FragmentManager fm, String tag) {
        super.show(fm, tag);
        Dispatcher.getInstance().register(SampleDialog.this, 5);
    }

    public interface NegativeClickListener {
        void negativeOnClick();
    }

    public interface PositiveClickListener {
        void positiveOnClick();
    }

    public interface DismissListener {
        void dismiss();
    }
}
