/*
 * Shows a centred countdown number on screen in the last seconds before a scheduled recording
 * starts, and fires the caller's start and stop callbacks when the recording state changes. The
 * scene manager pushes record states to onRecordStatusUpdate between onCreate and onDestroy. While
 * the state is "waiting" (3), this object hands itself as a Runnable to the shared start-countdown
 * helper. Its run then reads the helper's count and attaches the view whenever that count is
 * between 0 and 10. Any other state detaches the view. Comparing the stored previous state mState
 * with the new one detects the waiting-to-recording and recording-to-stopping transitions.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.DeviceStatusObserver;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;

import java.util.TimerTask;

public class FrmRecordCountDownView extends FrameHelper.AbsFrame  implements DeviceStatusObserver.IRecordStatusObserver, Runnable {
    private static final String TAG = "FrmRecordCountDownView";

    private RelativeLayout mParent;
    private TextView mTvCountDown;
    private TimerTask mSelfIncTask;
    /**
     * Amount subtracted from mLocalStartCount on each tick of the task from getTask.
     */
    private float mLocalAdvance=1.0f;             //倒计时自增步进
    private float mLocalStartCount;                  //启动计时时总数
    /**
     * Record state seen on the previous update, used to detect transitions; it starts at 0, so the
     * first update never fires a callback.
     */
    private int mState;
    private Runnable startScheduledRecord;
    private Runnable stopScheduledRecord;
    private boolean mTimerStart=false;

    /**
     * The parent given here is the one run later attaches to; addToParent replaces it with
     * whatever parent it is passed.
     */
    public FrmRecordCountDownView(Activity activity, RelativeLayout mParent) {
        super(activity);
        this.mParent=mParent;

    }

    @Override
    public void onCreate() {
        MainManager.getInstance().getSceneManager().registerRecordStatusObserver(this);
    }

    @Override
    public void onDestroy() {
        MainManager.getInstance().getSceneManager().unregisterRecordStatusObserver(this);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.view_count_down, null);


    }

    @Override
    protected void setupUiHandlers() {
         mTvCountDown=(TextView) findView(R.id.tvCountDown);


    }
    /**
     * Adds the view only when it has no parent yet, centred and sized to its content, so repeated
     * calls from each run are harmless.
     */
    public void addToParent(RelativeLayout parent){
        if(mView.getParent()==null){
            this.mParent=parent;
            RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

            mParent.addView(mView, layoutParams);
        }
    }
    public void removeFromParent(){
        if(mView.getParent()!=null){
            mParent.removeView(mView);
        }
    }

    @Override
    protected void setupUiEvents() {

    }

    /**
     * Watchers never see the countdown; only the operator's view is made visible.
     */
    public void changeToWatcher() {
        getViewGroup().setVisibility(View.GONE);

    }

    public void changeToOperator() {
        getViewGroup().setVisibility(View.VISIBLE);
    }

    @Override
    public void onRecordStatusUpdate(SceneProtocol.RecordStatus recordStatus) {
        LogUtils.d("onRecordStatusUpdate recordState=" + recordStatus.recordState+" startCountDown="+recordStatus.startCountDown+" endCountDown="+recordStatus.endCountDown);
        // 3: waiting for a scheduled record, 2: recording, 4: stopping
        if(recordStatus.recordState==3){
            int startCount=FrmAutoRecordStatus.StartCountDownHelper.getInstance().getStartCountDown();
            startLocalTimer(startCount);
            if(startCount>10||startCount<=0){
                removeFromParent();
                stopLocalTimer();
            }
        }else {
            // Any state other than waiting hides the countdown, even when no transition callback
            // fires.
            removeFromParent();
            stopLocalTimer();
            // Waiting then recording means the scheduled recording has just begun; recording then
            // stopping (2 to 4) means it is ending.
            if (mState == 3 && recordStatus.recordState == 2) {
                throwStartScheduledRecord();
            }
            if (mState == 2 && recordStatus.recordState == 4) {
                throwStopScheduledRecord();
            }
        }

        // Stored last, so the transition checks above compare against the previous update.
        mState=recordStatus.recordState;
    }
    private void throwStopScheduledRecord() {
        LogUtils.d("throwStopScheduledRecord");
        if(stopScheduledRecord!=null){
            stopScheduledRecord.run();
        }
    }

    private void throwStartScheduledRecord() {
        LogUtils.d("throwStartScheduledRecord");
        if(startScheduledRecord!=null){
            startScheduledRecord.run();
        }
    }

    private void stopLocalTimer() {

    }

    /**
     * The count argument is unused here; the helper receives this object as the Runnable whose run
     * refreshes the display.
     */
    private void startLocalTimer(int startCount) {
        FrmAutoRecordStatus.StartCountDownHelper.getInstance().onChange(this);

    }

    /**
     * Each call replaces mSelfIncTask with a new task; the task's body runs on the UI thread
     * through mView.post.
     */
    public TimerTask getTask(){
        mSelfIncTask=new TimerTask() {
            @Override
            public void run() {
                mView.post(()->{
                    // The remaining seconds become hours, minutes and seconds; for example 3725
                    // gives 3725000 ms and "01:02:05".
                    long allMs=(long) (mLocalStartCount *1000f);
                    String remainingTime=String.format("%02d:%02d:%02d",allMs/1000/60/60,allMs/1000/60%60,allMs/1000%60);
                    String timeStr=String.format(mActivity.getString(R.string.scheduled_record_end_after),remainingTime);
                    final String colorStr="#ff5544";
                    int startIndex=timeStr.indexOf(remainingTime);
                    int endIndex=startIndex+remainingTime.length();
                    SpannableStringBuilder sp=new SpannableStringBuilder(timeStr);
                    sp.setSpan(new ForegroundColorSpan(Color.parseColor(colorStr)),startIndex,endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    sp.setSpan(new StyleSpan(Typeface.BOLD),startIndex,endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // The label shows the helper's current count, not the formatted time.
                    mTvCountDown.setText(String.valueOf(FrmAutoRecordStatus.StartCountDownHelper.getInstance().getStartCountDown()));
                    // One step is counted down per tick, after the text has been set.
                    mLocalStartCount -= mLocalAdvance;
                });


            }
        };
        return mSelfIncTask;
    }


    /**
     * Stored callbacks are run only on the matching state transitions in onRecordStatusUpdate; a
     * null callback is skipped.
     */
    public void onStopScheduleRecord(Runnable runnable){
        this.stopScheduledRecord=runnable;
    }
    public void onStartScheduledRecord(Runnable runnable ){
        this.startScheduledRecord=runnable;
    }


    @Override
    public void run() {
        // Called by the helper when the count changes; the inclusive range 0..10 shows the view
        // with the plain number, for example "3".
        int restCount=FrmAutoRecordStatus.StartCountDownHelper.getInstance().getStartCountDown();
        if(restCount<=10&& restCount>=0){
            addToParent(mParent);
            mTvCountDown.setText(String.valueOf(restCount));
        }
    }
}
