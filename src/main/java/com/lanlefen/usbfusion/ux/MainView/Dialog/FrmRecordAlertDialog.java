/*
 * Shows a modal confirmation dialog about a scheduled recording and keeps it in step with live
 * record-status updates. setState fills the title, description and right-hand button from a
 * RecordStatus: state 2 gives the end-time wording with the redStyle background, state 3 the
 * start-time wording with the blueStyle background, and any other state dismisses. show()
 * registers the frame as a record-status observer before opening. dismiss() unregisters it and
 * resets mState to -1, so setState must be called before show() for later updates to be accepted.
 * The right button runs the runnable from onRight and then dismisses.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.DeviceStatusObserver;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class FrmRecordAlertDialog extends FrameHelper.AbsFrame implements View.OnClickListener,
        DeviceStatusObserver.IRecordStatusObserver {

    private TextView mTvCancel;
    protected TextView mTvDelete;
    protected TextView mTvTitle;
    protected TextView mTvSubscribe;
    protected BaseDialog mDialog;
    private String mSubscribe;
    /**
     * Action for the right button, run before the dialog closes; may be null, in which case the
     * button only closes the dialog.
     */
    private Runnable mRunnable;
    /**
     * Record state last applied by setState, or -1 after onPause; onRecordStatusUpdate refreshes
     * the dialog only while incoming updates carry this same state.
     */
    private int mState;

    public FrmRecordAlertDialog(Activity activity) {
        super(activity);
    }


    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_record_alert, null);
    }


    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiHandlers() {
        mTvCancel = mView.findViewById(R.id.tvCancel);
        mTvDelete = mView.findViewById(R.id.tvDelete);
        mTvTitle = mView.findViewById(R.id.tvTitle);
        mTvSubscribe = mView.findViewById(R.id.tvSubscribe);
        mTvCancel.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);
        mDialog = new BaseDialog(mActivity);
        // Width is fixed at 409 dp converted to pixels and the height wraps the content; outside
        // touches do not close the dialog unless canceledOnTouchOutside(true) is called later.
        mDialog.canceledOnTouchOutside(false)
                .dimAmount(0.7f)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(SizeUtils.dp2px(359f + 50), ViewGroup.LayoutParams.WRAP_CONTENT))
                .setDispatchBack(true);
        // Back presses go through dismiss() rather than closing the dialog directly, so the
        // record-status observer is unregistered just as it is for the buttons.
        mDialog.setOnBackPressedListener(() -> {
            dismiss();
            return true;
        });
    }

    @Override
    protected void setupUiEvents() {
    }

    @Override
    public void onResume() {
        MainManager.getInstance().getSceneManager().registerRecordStatusObserver(this);
    }

    @Override
    public void onPause() {
        MainManager.getInstance().getSceneManager().unregisterRecordStatusObserver(this);
        mState = -1;
    }

    /**
     * The given listener is wrapped and called without a null check, so it must not be null.
     */
    public FrmRecordAlertDialog onDismiss(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onDismiss(dialog);
            }
        });
        return this;
    }

    public FrmRecordAlertDialog onRight(Runnable r) {
        mRunnable = r;
        return this;
    }

    public FrmRecordAlertDialog redStyle() {
        mTvDelete.setBackgroundResource(R.drawable.selector_btn_2);
        return this;
    }

    public FrmRecordAlertDialog blueStyle() {
        mTvDelete.setBackgroundResource(R.drawable.bg_round_5_blue4);
        return this;
    }

    public FrmRecordAlertDialog canceledOnTouchOutside(boolean cancel) {
        mDialog.canceledOnTouchOutside(cancel);
        return this;
    }

    public FrmRecordAlertDialog title(String title) {
        mTvTitle.setText(title);
        return this;
    }


    /**
     * Also keeps the plain text in mSubscribe; the CharSequence overload below sets only the view
     * and keeps spans such as the ones built in setState.
     */
    public FrmRecordAlertDialog subscribe(String subscribe) {
        mSubscribe = subscribe;
        mTvSubscribe.setText(subscribe);
        return this;
    }


    public FrmRecordAlertDialog subscribe(CharSequence subscribe) {
        mTvSubscribe.setText(subscribe);
        return this;
    }


    public FrmRecordAlertDialog right(String right) {
        mTvDelete.setText(right);
        return this;
    }


    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void show() {
        onResume();
        mDialog.show();
    }

    public void dismiss() {
        onPause();
        mDialog.dismiss();
    }


    /**
     * Cancel just closes; the right button runs the onRight action first, while the dialog is
     * still open and still registered.
     */
    @Override
    public void onClick(View v) {
        if (v == mTvCancel) {
            dismiss();
        } else if (v == mTvDelete) {
            if (mRunnable != null) {
                mRunnable.run();
            }
            dismiss();
        }
    }

    public FrmRecordAlertDialog setState(SceneProtocol.RecordStatus recordStatus) {
        // State 2 describes the end time. If the dialog was last set for state 3 it is closed
        // first, which also unregisters the observer; the text is still rebuilt and mState ends as
        // 2.
        if (recordStatus.recordState == 2) {
            if (mState == 3) {
                dismiss();
            }
            // The pattern gives a 12-hour time with an am/pm marker, upper-cased, so a lower-case
            // marker such as pm becomes PM, giving text like 3:05:09 PM.
            String endTime = TimeUtils.millis2String(recordStatus.endstartTimestamp, "h:mm:ss a").toUpperCase();

            String endTip = String.format(mActivity.getString(R.string.scheduled_record_end_desc), endTime);

            // indexOf finds the first occurrence of the formatted time inside the sentence, and
            // both spans cover exactly its length; for a sentence such as Recording ends at
            // 3:05:09 PM, start is 18 and the spans end at 28.
            int start = endTip.indexOf(endTime);

            SpannableStringBuilder s = new SpannableStringBuilder(endTip);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#0072fe"));
            // The colour span is EXCLUSIVE_INCLUSIVE, so text inserted right after the time would
            // take the colour, while the EXCLUSIVE_EXCLUSIVE bold span would not grow.
            s.setSpan(span, start, start + endTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            s.setSpan(styleSpan, start, start + endTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            redStyle()
                    .right(mActivity.getString(R.string.scheduled_record_stop))
                    .title(mActivity.getString(R.string.scheduled_record_end_title))
                    .subscribe(s);
        } else if (recordStatus.recordState == 3) {
            // State 3 builds the same highlighted sentence from startTimestamp with the start-time
            // strings and the blueStyle background; unlike state 2 it never closes the dialog
            // first.
            String mStartRecordTime = TimeUtils.millis2String(recordStatus.startTimestamp, "h:mm:ss a").toUpperCase();

            String startTip = String.format(mActivity.getString(R.string.scheduled_record_start_desc), mStartRecordTime);
            int start = startTip.indexOf(mStartRecordTime);
            SpannableStringBuilder s = new SpannableStringBuilder(startTip);
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#0072fe"));
            s.setSpan(span, start, start + mStartRecordTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            s.setSpan(styleSpan, start, start + mStartRecordTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            blueStyle()
                    .right(mActivity.getString(R.string.scheduled_record_continue))
                    .title(mActivity.getString(R.string.scheduled_record_start_title))
                    .subscribe(s);

        } else {
            // Any other state closes the dialog, which sets mState to -1 before it is overwritten
            // with that state below.
            dismiss();

        }

        mState = recordStatus.recordState;
        return this;
    }

    @Override
    public void onRecordStatusUpdate(SceneProtocol.RecordStatus recordStatus) {
        // A state change, for example from 3 to 2 while showing, closes the dialog instead of
        // restyling it; only updates with the same state rebuild the text, such as one carrying a
        // new timestamp.
        if (mState != recordStatus.recordState) {

            if (isShowing()) {
                dismiss();
            }
            return;
        }
        setState(recordStatus);
    }
}
