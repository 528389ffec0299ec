/*
 * Shows a scheduled-recording status line driven by server record-state updates. In state 2 it
 * counts down the time until recording ends. In state 3 it shows either a countdown until
 * recording starts or the fixed start clock time. Any other state stops the countdown and hides
 * the line. Between updates, a local timer ticks once per second to decrement a local count and
 * redraw the text, and each server value adjusts or resets that count; the start countdown is also
 * published through the process-wide StartCountDownHelper.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Logger;

import java.util.TimerTask;

public class FrmAutoRecordStatus extends FrameHelper.AbsFrame {
    private TextView mTvAutoRecordStatus;

    // 剩余录制时间
    private float mLocalEndCount;
    // 减数，快进
    private float mLocalAdvance = 1f;
    private TimerTask mSelfIncTask;

    /**
     * Last recordState passed to setState; the timer task reads it to choose which message to
     * draw.
     */
    private int mState;
    /**
     * True while a local timer task is registered with the timer manager.
     */
    private boolean mTimerStart = false;
    /**
     * Whether the frame should be visible in operator mode, kept even while watcher mode hides it.
     */
    private boolean mOperatorVisible;

    /**
     * Singleton holding the latest start countdown. Its one callback runs only when a set changes
     * the value, so repeating the same value notifies no one. Registering another callback
     * replaces the previous one.
     */
    public static class StartCountDownHelper {
        private int mStartCountDown;
        private Runnable mOnChange;

        private StartCountDownHelper() {
        }

        private static final class StartCountDownHelperHolder {
            private static final StartCountDownHelper INSTANCE = new StartCountDownHelper();
        }

        public static StartCountDownHelper getInstance() {
            return StartCountDownHelperHolder.INSTANCE;
        }

        public void setStartCountDown(int count) {
            if (mStartCountDown != count) {
                mStartCountDown = count;
                if (mOnChange != null) {
                    mOnChange.run();
                }
            }
        }

        public int getStartCountDown() {
            return mStartCountDown;
        }

        public void onChange(Runnable runnable) {
            mOnChange = runnable;
        }
    }

    public FrmAutoRecordStatus(Activity activity, ViewGroup vgGroup) {
        super(activity, vgGroup);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        mTvAutoRecordStatus = (TextView) findView(R.id.tvRecordStatus);
    }

    @Override
    protected void setupUiEvents() {

    }

    public void setState(SceneProtocol.RecordStatus status) {
        switch (status.recordState) {
            case 2:
                show();
                // mState still holds the previous state here because it is updated after the
                // switch. Moving from state 3 to state 2 restarts the timer, so the count switches
                // from the start countdown to the end countdown.
                if (mState == 3) {
                    startLocalTimer(status.endCountDown);
                } else {
                    checkLocalTime(status.endCountDown);
                }
                break;
            case 3:
                show();
                TimeUtils.getNowMills();
                // A value of -1 means no countdown was supplied, and the else branch shows the
                // absolute start time instead.
                if (status.startCountDown != -1) {
                    // While the local timer runs, each tick publishes the count itself, so the
                    // server value is published here only before the timer starts.
                    if (!mTimerStart) {
                        StartCountDownHelper.getInstance().setStartCountDown(status.startCountDown);
                    }
                    checkLocalTime(status.startCountDown);
                } else {
                    stopLocalTimer();
                    // Formats the time on a 12-hour clock with an upper-cased AM/PM marker.
                    // indexOf finds it inside the localized sentence so that only the time is
                    // colored and bold.
                    String startTime = TimeUtils.millis2String(status.startTimestamp, "h:mm:ss a").toUpperCase();
                    String str = String.format(mActivity.getString(R.string.scheduled_record_start_at), startTime);
                    int pos = str.indexOf(startTime);
                    SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                    ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.white1)), pos, pos + startTime.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + startTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    mTvAutoRecordStatus.setText(ssb);
                }
                break;
            default:
                stopLocalTimer();
                dismiss();
        }
        mState = status.recordState;
    }

    public void onDestroy() {
        stopLocalTimer();
    }

    private void stopLocalTimer() {
        MainManager.getInstance().getTimerManager().unregisterTimerTask(mSelfIncTask);
        mTimerStart = false;
    }

    /**
     * Starts the timer on the first value, then compares the server count with the local one. A
     * gap over 5 seconds snaps the local count to the server value. A gap over 1 second sets the
     * per-tick step to 1.3 when the server is higher, or 0.7 when it is lower. Within 1 second the
     * step is 1. Example: with local 100, a server value of 103 gives step 1.3, and 107 resets the
     * local count to 107.
     */
    private void checkLocalTime(int count) {
        if (!mTimerStart) {
            startLocalTimer(count);
        }
        if (count > mLocalEndCount + 5) {
            mLocalEndCount = count;
            mLocalAdvance = 1f;
        } else if (count > mLocalEndCount + 1) {
            mLocalAdvance = 1.3f;
        } else if (count < mLocalEndCount - 5) {
            mLocalEndCount = count;
            mLocalAdvance = 1f;
        } else if (count < mLocalEndCount - 1) {
            mLocalAdvance = 0.7f;
        } else {
            mLocalAdvance = 1f;
        }
    }

    /**
     * Unregisters any running task first, so only one task ticks at a time. The count and step are
     * then reset, and ticks start immediately and repeat every 1000 ms.
     */
    private void startLocalTimer(int count) {
        if (mTimerStart) {
            stopLocalTimer();
        }
        mLocalEndCount = count;
        mLocalAdvance = 1f;

        MainManager.getInstance().getTimerManager().registerTimerTask(getTask(), 0, 1000);
        mTimerStart = true;
    }

    public TimerTask getTask() {
        // Creates a new task on each call and stores it, so stopLocalTimer unregisters the one
        // currently registered.
        mSelfIncTask = new TimerTask() {
            @Override
            public void run() {
                // Hands the work to the view's message queue so the text updates run on the UI
                // thread.
                mView.post(() -> {
                    if (mState == 2) {
                        // Truncates fractional seconds: 3725.4 seconds becomes 3725400 ms and
                        // prints as 01:02:05.
                        long countMix = (long) (mLocalEndCount * 1000);
                        String time = String.format("%02d:%02d:%02d", (countMix / 1000 / 60) / 60, (countMix / 1000 / 60) % 60, (countMix / 1000) % 60);
                        String str = String.format(mActivity.getString(R.string.scheduled_record_end_after), time);
                        int pos = str.indexOf(time);
                        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5544")), pos, pos + time.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mTvAutoRecordStatus.setText(ssb);
                        // Decrements after drawing, so the first tick shows the count exactly as
                        // received.
                        mLocalEndCount -= mLocalAdvance;
                    } else if (mState == 3) {
                        long countMix = (long) (mLocalEndCount * 1000);
                        String time = String.format("%02d:%02d:%02d", (countMix / 1000 / 60) / 60, (countMix / 1000 / 60) % 60, (countMix / 1000) % 60);
                        String str = String.format(mActivity.getString(R.string.scheduled_record_start_after), time);
                        int pos = str.indexOf(time);
                        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
                        ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#eeee44")), pos, pos + time.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        ssb.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mTvAutoRecordStatus.setText(ssb);
                        // Publishes the whole seconds, which triggers the helper's callback only
                        // when that number changes.
                        StartCountDownHelper.getInstance().setStartCountDown((int) mLocalEndCount);
                        mLocalEndCount -= mLocalAdvance;
                    }
                });
            }
        };
        return mSelfIncTask;
    }

    public void show() {
        // Set before the watcher check, so changeToOperator can show the frame later even if it
        // stays hidden now.
        mOperatorVisible = true;
        if (ObserverManager.getInstance().isWatcher()) {
            Logger.d("FrmAutoRecordStatus", "cant show, cur is watcher.");
            return;
        }
        mView.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        mOperatorVisible = false;
        mView.setVisibility(View.GONE);
    }

    public void changeToOperator() {
        if (mOperatorVisible) {
            mView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the frame without clearing mOperatorVisible, so switching back to operator restores
     * the previous visibility.
     */
    public void changeToWatcher() {
        mView.setVisibility(View.GONE);
    }
}
