/*
 * Drives a video control overlay that keeps a local playhead in seconds, draws it against the
 * current play range, and exchanges play, pause and seek requests with a remote player. A 100 ms
 * timer advances the playhead by a small step while playing. Each status notification from the
 * remote side either snaps the playhead to the reported position or speeds up or slows that step
 * so the two converge. The seek bar and horizontal drag gestures move the playhead and send seek
 * targets in millionths of the source, at most one per 100 ms while moving, plus an unthrottled
 * one on release. setPlayTime clamps the playhead and redraws both bars and both time labels, and
 * it and every seek target depend on the source length that updateData stores.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.EditorGestureHelper;
import com.lanlefen.usbfusion.ux.Controller.FrmMainController;
import com.lanlefen.usbfusion.ux.Controller.GestureHelper;
import com.lanlefen.usbfusion.ux.MainView.FrmMainView;

import java.util.TimerTask;

/**
 * Implements Receiver to get player status commands and Handler.Callback for its own delayed
 * toolbar-hide and seek-wait messages on mHandler.
 */
public class FrmVideoControlView extends FrameHelper.AbsFrame implements Receiver, Handler.Callback {
    private static final String TAG = "FrmVideoControlView";

    /**
     * Event codes passed as the first argument of OnEventListener.onVideoControl. Pause and play
     * carry the layer id as the second argument; seek carries the target in millionths of the
     * source.
     */
    public final static int VIDEO_EVENT_PAUSE_VIDEO = 0;
    public final static int VIDEO_EVENT_PLAY_VIDEO = 1;
    public final static int VIDEO_EVENT_SEEK_VIDEO = 2;

    public final static int PLAY_MODE_SINGLE_CYCLE = 0;
    public final static int PLAY_MODE_LOOPBACK = 1;
    public final static int PLAY_MODE_NEXT_SCENE = 2;

    /**
     * what codes for mHandler messages handled in handleMessage: the first hides the toolbar, the
     * second clears mWaitSeekDone.
     */
    public final static int MSG_AUTO_HIDDEN_TOOLBAR = 0x01;
    private static final int MSG_WAIT_SERVER_SEEK_DONE = 2;
    //进度条最大刻度
    private final static int unit = 100000;
    /**
     * Caps the seconds a full-width drag can cover, since handleTouchDown spreads min(duration,
     * 100) seconds over the view width.
     */
    private final static int maxDragSecond = 100;//拖动小于100秒的视频时使用以下值
    /**
     * Play range bounds in milliseconds of the source, taken from the latest status notification
     * for mSourceId; setPlayTime measures played time and bar progress relative to them.
     */
    private long mVideoRangeStart;
    private long mVideoRangEnd;
    private long mRangeDuration;
    private TextView mTvPlayTime;
    private LinearLayout mLayoutVideoToolBar;
    private ImageView mIvPlayState;
    private TextView mTvForward;
    //视频总时长
    private long duration = 100;
    //视频总时长的秒数表示 单位秒
    private float durationSecond;
    //当前播放进度时间 单位秒(浮点型数据，取整无法实现真实移动进度条效果)
    private float current = 60.0f;
    //单次进度提前时间 建议：0.07s~0.13s
    private float advance = 0.10f;
    //远端通知的播放位置 单位秒
    private float remote;
    private LinearLayout mLayoutForward;
    private ImageView mIvForward;
    private OnHeightChangedListener mHeightChangedListener;
    /**
     * Bound to the looper of the thread that builds this frame, with this class as its callback.
     */
    private Handler mHandler = new Handler(this);
    /**
     * True while the local side believes the video plays; the timer only advances the playhead
     * while it is set.
     */
    private boolean mIsPlay = false;
    private OnEventListener mListener;
    /**
     * Set when a seek request is sent and cleared in handleReceive only once the remote position
     * comes within 0.2 s of the playhead, so a large drift is not snapped back while a seek is
     * still travelling.
     */
    private boolean mSeeking = false;
    private int mLayerId = 0;
    private int mSourceId = 0;
    private boolean beforeTouchPlay;
    /**
     * Seconds of video per pixel of horizontal drag, set in handleTouchDown.
     */
    private float mStep = 0.0f;
    private ProgressBar mFullScreenVideoBar;
    private SeekBar mSeekBar;
    /**
     * True for 100 ms after a drag seek is sent on release; while set, handleReceive ignores the
     * remote play or pause state.
     */
    private boolean mWaitSeekDone = false;
    /**
     * Wall-clock millis of the last sent seek, used for the 100 ms throttle; zeroing it lets the
     * next seek go out at once.
     */
    private long seekPts;
    /**
     * Cleared when a scroll is mostly vertical before the drag overlay appears, which makes
     * handleScroll ignore the rest of that gesture until touch up or abort sets it again.
     */
    private boolean showForward = true;
    private boolean mInTouching = false;
    private boolean mInDragging = false;
    private RelativeLayout mLayoutProgress;
    /**
     * Raw X offset from the down event at the previous scroll, so each scroll adds only the
     * movement since then; 0 marks the first scroll of a gesture.
     */
    private float lastScrollX = 0;
    /**
     * True from the first horizontal scroll of a gesture until release; it blocks remote play
     * state in handleReceive.
     */
    private boolean mScrollStart = false;
    /**
     * Elapsed realtime of the last setProgressToLayer call, limiting it to one call per 200 ms.
     */
    private long lastProgressRealtime;

    private long mSeekEndPts;

    public FrmVideoControlView(Activity activity) {
        super(activity);
        // initView dereferences views looked up in setupUiHandlers, so those must already be set
        // when super returns.
        initView();
    }

    public FrmVideoControlView(Activity activity, ViewGroup parent) {
        super(activity, parent);
        initView();
    }


    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.item_video_control, null);

    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiEvents() {
    }

    @Override
    protected void setupUiHandlers() {
        mLayoutForward = mView.findViewById(R.id.layoutForward);
        mIvPlayState = mView.findViewById(R.id.ivPlayControl);
        mLayoutProgress = mView.findViewById(R.id.layoutProgress);
        findView(R.id.ivPlayState).setVisibility(View.GONE);
        mIvForward = mLayoutForward.findViewById(R.id.ivForward);
        // tvPlayTime exists in both the drag overlay and the toolbar, so each is looked up inside
        // its own parent to get the right instance.
        mTvForward = mLayoutForward.findViewById(R.id.tvPlayTime);

        mLayoutVideoToolBar = mView.findViewById(R.id.bottomPlayToolbar);
        mTvPlayTime = mLayoutVideoToolBar.findViewById(R.id.tvPlayTime);

        mSeekBar = mLayoutVideoToolBar.findViewById(R.id.seekbar);
        mFullScreenVideoBar = mView.findViewById(R.id.progressFullscreen);
    }

    /**
     * Scales the play icon and time label margins from fixed dp values; for example, scale 0.5
     * gives the icon a 19 dp start margin. requestLayout is needed because the params are changed
     * in place.
     */
    public void setScale(float scale) {
        ((LinearLayout.LayoutParams) mIvPlayState.getLayoutParams()).setMarginStart(Math.round(SizeUtils.dp2px(38) * scale));
        ((LinearLayout.LayoutParams) mIvPlayState.getLayoutParams()).setMarginEnd(Math.round(SizeUtils.dp2px(14) * scale));
        mIvPlayState.requestLayout();
        ((LinearLayout.LayoutParams) mTvPlayTime.getLayoutParams()).setMarginStart(Math.round(SizeUtils.dp2px(14) * scale));
        ((LinearLayout.LayoutParams) mTvPlayTime.getLayoutParams()).setMarginEnd(Math.round(SizeUtils.dp2px(38) * scale));

        mTvPlayTime.requestLayout();
    }

    private void initView() {
        // The black shadow keeps the drag overlay time readable over video.
        mTvForward.setShadowLayer(1f, 0f, 0f, ContextCompat.getColor(mActivity, R.color.black));

        // Each tap restarts the 5 s auto-hide and toggles the play state, sending the command to
        // the listener.
        mIvPlayState.setOnClickListener(v -> {
            autoHiddenToolbar();
            if (mIsPlay) {
                doPause(false);
            } else {
                doPlay(false);
            }
        });

        // Both bars use the range 0..100000, so one computed progress value fits either bar.
        mFullScreenVideoBar.setMax(unit);
        mSeekBar.setMax(unit);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    autoHiddenToolbar();

                    // Maps the bar position into the current play range, not the whole source:
                    // with range 10000..40000 ms and progress 50000, percent is 0.5, seekMs is
                    // 15000 and current is 25 s.
                    float percent = progress * 1f / seekBar.getMax();
                    long seekMs = (long) (mRangeDuration * percent);
                    current = (mVideoRangeStart + seekMs) / 1000f;

                    Logger.d(TAG, "video_control_debug_seek", "percent :" + percent + " mRangeDuration:" + mRangeDuration
                            + " seekMs:" + seekMs + " current:" + current + " duration:" + duration);

                    if (mListener != null) {
                        // The playhead still moves on every change, but a request goes out at most
                        // once per 100 ms; onStopTrackingTouch sends the final position.
                        if (TimeUtils.getNowMills() - seekPts < 100) {
                            return;
                        }
                        //每100毫秒最多发送一次seek请求
                        mSeeking = true;
                        // Seek targets are in millionths of the source, matching the notified
                        // progress. durationSecond is the exact length, e.g. current 30 s of a 120 s
                        // source gives 250000.
                        int targetProgress = Math.round(current * 1000000f / durationSecond);
                        mListener.onVideoControl(VIDEO_EVENT_SEEK_VIDEO, targetProgress);
                        setPlayTime();
                        seekPts = TimeUtils.getNowMills();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                beforeTouchPlay = mIsPlay;
                // Zeroed so the first change of this drag is not throttled.
                seekPts = 0L;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mListener != null) {
                    // Sent without the throttle so the remote ends exactly where the thumb
                    // stopped.
                    int targetProgress = Math.round(current * 1000000f / durationSecond);
                    mListener.onVideoControl(VIDEO_EVENT_SEEK_VIDEO, targetProgress);
                    seekPts = TimeUtils.getNowMills();
                    setPlayTime();
                }
                mSeekEndPts = TimeUtils.getNowMills();
            }
        });

        // Runs every 100 ms on the timer's thread. The playhead is changed only inside mView.post,
        // so it is updated on the UI thread in order with the other writers. At the default
        // advance of 0.1 this moves the playhead 1 s per second of playback.
        MainManager.getInstance().getTimerManager().registerTimerTask(new TimerTask() {
            @Override
            public void run() {
                if (mIsPlay && UIHelper.isVisible(mLayoutProgress)) {
                    mView.post(() -> {
                        current += advance;
                        setPlayTime();
                    });
                }
            }
        }, 0, 100);
    }

    /**
     * Returning false lets the Handler's own handleMessage run too, which does nothing for this
     * plain Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUTO_HIDDEN_TOOLBAR:
                Logger.d("FrmVideoControlView", "debug_gesture handle msg mLayoutVideoToolBar gone");
                if (UIHelper.isVisible(mLayoutVideoToolBar)) {
                    // Reports the shrink only when the toolbar was actually visible, so the
                    // listener gets the exact opposite of the offset it got when the toolbar was
                    // shown.
                    if (mHeightChangedListener != null) {
                        mHeightChangedListener.onHeightChanged(SizeUtils.dp2px(2) - 75);
                    }
                }
                mLayoutVideoToolBar.setVisibility(View.GONE);
                mFullScreenVideoBar.setVisibility(View.VISIBLE);
                break;
            case MSG_WAIT_SERVER_SEEK_DONE:
                mWaitSeekDone = false;
                break;
        }
        return false;
    }

    /**
     * fromServer marks a state taken from a remote notification. In that case only the local state
     * and icon change and nothing is sent back, so the remote's own status is not echoed to it.
     */
    private void doPlay(boolean fromServer) {
        mIvPlayState.setImageResource(R.drawable.album_pause);
        if (!mIsPlay) {
            mIsPlay = true;
            if (mListener != null && !fromServer) {
                mListener.onVideoControl(VIDEO_EVENT_PLAY_VIDEO, mLayerId);
            }
        }
    }

    private void doPause(boolean fromServer) {

        // While a scene or note is being edited, the play icon is left as it was, but the state
        // still changes.
        if (!MainManager.getInstance().getSceneManager().isNoteEditing() &&
                !MainManager.getInstance().getSceneManager().isEditing()) {
            mIvPlayState.setImageResource(R.drawable.album_play);
        }

        if (mIsPlay) {
            mIsPlay = false;
            if (mListener != null && !fromServer) {
                mListener.onVideoControl(VIDEO_EVENT_PAUSE_VIDEO, mLayerId);
            }
        }
    }

    public int getLayerId() {
        return mLayerId;
    }

    public int getSourceId() {
        return mSourceId;
    }

    public void onEvent(OnEventListener listener) {
        this.mListener = listener;
    }

    public void onHeightChanged(OnHeightChangedListener listener) {
        this.mHeightChangedListener = listener;
    }

    /**
     * 设置播放进度并刷新本地UI
     */
    private void setPlayTime() {
        Logger.d(TAG, "video_control_debug", "setPlayTime.");

        // Checked before clamping, because after the clamp current can no longer exceed the source
        // length.
        boolean isOverProgressDuration = current > durationSecond;

        current = Math.min(current, durationSecond);
        current = Math.max(current, 0f);

        // Played time in ms inside the play range. Past the source end it is the whole range;
        // otherwise the playhead is capped at the range end. For example, range 10000..40000 ms
        // and current 25 s give 15000.
        float rangeProgressDur = 0;
        if (isOverProgressDuration) {
            rangeProgressDur = mVideoRangEnd - mVideoRangeStart;
        } else {
            rangeProgressDur = Math.min(current * 1000, mVideoRangEnd) - mVideoRangeStart;
            // A playhead more than 1 s before the range start falls back to the position held by
            // the video state manager, converted from millionths the same way as in handleReceive.
            if (rangeProgressDur < -1000){
                rangeProgressDur = MainManager.getInstance().getVideoStateManager().getProgress() / 1000000f
                        * MainManager.getInstance().getVideoStateManager().getSourceDuration() - mVideoRangeStart;
            }
        }

        long rangeDur = mVideoRangEnd - mVideoRangeStart;
        Logger.d(TAG, "video_control_debug", "current :" + current + " mVideoRangeStart:" + mVideoRangeStart + " mVideoRangEnd:" + mVideoRangEnd
                + " mIsPlay:" + mIsPlay + " duration:" + duration
                + " durationSecond:" + durationSecond);

        // Before the range start the label shows 0. Under 300 ms into the range while paused also
        // shows 0, so a paused video near its start reads as at its start.
        if (rangeProgressDur < 0) {
            Logger.d(TAG, "video_control_debug", "negative correct playTimeMs:" + rangeProgressDur + " mIsPlay:" + mIsPlay);
            rangeProgressDur = 0; //播放范围外
        } else if (rangeProgressDur > 0 && rangeProgressDur < 300 && !mIsPlay) {
            Logger.d(TAG, "video_control_debug", "positive number correct playTimeMs:" + rangeProgressDur);
            rangeProgressDur = 0;
        }
        float playTime = rangeProgressDur;

        float thisPlayTimeSecond = rangeProgressDur / 1000f;
        Logger.d(TAG, "video_control_debug", "already play second playTime :" + thisPlayTimeSecond);

        // The label shows whole seconds. The played part is colored by its first occurrence, which
        // is the prefix because it comes first in the format.
        String thisPlayTimeStr = UIHelper.formatTime(Math.round(thisPlayTimeSecond));
        final long rangDurSecond = Math.round(rangeDur / 1000f);
        Logger.d(TAG, "video_control_debug", "rangeDurSecond :" + rangDurSecond);

        String rangDurSecondStr = UIHelper.formatTime(rangDurSecond);
        String tempStr = String.format("%s / %s", thisPlayTimeStr, rangDurSecondStr);

        int thisPlayTimeStrPos = tempStr.indexOf(thisPlayTimeStr);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tempStr);
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.white1)),
                thisPlayTimeStrPos, thisPlayTimeStrPos + thisPlayTimeStr.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Logger.d(TAG, "video_control_debug", "mTvForward style :" + spannableStringBuilder);
        mTvForward.setText(spannableStringBuilder);


        Logger.d(TAG, "video_control_debug", "playTimeMs :" + playTime + " rangeDurationMs: " + rangeDur);
        // Range-relative fraction scaled to the bar: 15000 of 30000 ms gives 50000.
        int curProgress = Math.round(playTime / ((float) rangeDur) * unit);
        // The state manager progress is in millionths. Above 950000 (95 %), on a source of at most
        // 10 rounded seconds and while paused, the bar is drawn full.
        if (MainManager.getInstance().getVideoStateManager().getProgress() - 95 * 10000 > 0
                && duration <= 10 && !mIsPlay) {
            curProgress = unit; //短视频暂停在末尾时进度条置满
        }

        // The visible bar is updated first; both are always set, so switching between them shows
        // the same value.
        if (UIHelper.isVisible(mFullScreenVideoBar)) {
            Logger.d(TAG, "video_control_debug", "isVisible mFullScreenVideoBar curProgress :" + curProgress);
            mFullScreenVideoBar.setProgress(curProgress);
            mSeekBar.setProgress(curProgress);
        } else {
            Logger.d(TAG, "video_control_debug", "curProgress :" + curProgress);
            mSeekBar.setProgress(curProgress);
            mFullScreenVideoBar.setProgress(curProgress);
        }

        long nowTime = SystemClock.elapsedRealtime();
        // Unlike the bars, this value is relative to the whole source: 30 s of 120 s gives 250000.
        if (nowTime - lastProgressRealtime > 200) { //每秒5次刷新本地实时进度即可
            int setProgress = Math.round(current / durationSecond * 1000000);
            setProgressToLayer(setProgress);
            lastProgressRealtime = nowTime;
        }

        // The toolbar label uses a bar separator and no coloring, unlike the drag overlay.
        mTvPlayTime.setText(String.format("%s | %s", thisPlayTimeStr, rangDurSecondStr));
    }

    private void setProgressToLayer(int progress) {
    }

    /**
     * Toggles between the toolbar and the thin full-screen bar. Showing the toolbar arms the 5 s
     * auto-hide and reports a positive height offset. Hiding it cancels the pending auto-hide and
     * reports the exact negative, so a show followed by a hide nets zero.
     */
    public void toggleVideoControl() {
        LogUtils.d("toggleVideoControl mLayoutVideoToolBar isVisible=" + UIHelper.isVisible(mLayoutVideoToolBar)
                + " mLayoutProgress isVisible=" + UIHelper.isVisible(mLayoutProgress));
        if (!UIHelper.isVisible(mLayoutVideoToolBar)) {
            autoHiddenToolbar();
            Logger.d("FrmVideoControlView", "debug_gesture", "toggleVideoControl mLayoutVideoToolBar VISIBLE");
            mLayoutVideoToolBar.setVisibility(View.VISIBLE);
            mFullScreenVideoBar.setVisibility(View.GONE);
            if (mHeightChangedListener != null) {
                int offsetDp = 75 - SizeUtils.dp2px(2);
                mHeightChangedListener.onHeightChanged(offsetDp);
            }
        } else {
            Logger.d("FrmVideoControlView", "debug_gesture", "toggleVideoControl mLayoutVideoToolBar GONE");
            mHandler.removeMessages(MSG_AUTO_HIDDEN_TOOLBAR);
            mLayoutVideoToolBar.setVisibility(View.GONE);
            mFullScreenVideoBar.setVisibility(View.VISIBLE);
            if (mHeightChangedListener != null) {
                int offsetDp = SizeUtils.dp2px(2) - 75;
                mHeightChangedListener.onHeightChanged(offsetDp);
            }
        }
        // When paused, the play icon is made visible in either branch.
        if (!mIsPlay) {
            mIvPlayState.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removing first keeps a single pending hide, so the 5 s always counts from the latest
     * interaction.
     */
    private void autoHiddenToolbar() {
        mHandler.removeMessages(MSG_AUTO_HIDDEN_TOOLBAR);
        mHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDDEN_TOOLBAR, 5000);
    }

    public interface OnHeightChangedListener {
        void onHeightChanged(int offset);
    }

    /**
     * A source duration of 0 returns before any state changes, leaving the previous layer's ids
     * and lengths in place. Otherwise duration keeps rounded seconds and durationSecond the exact
     * value; for example, 9600 ms gives 10 and 9.6.
     */
    public void updateData(SceneProtocol.LayerInfo videoLayer, int layerIdx) {
        Logger.d(TAG, "video_control_debug", "updateData videoLayer :" + videoLayer);

        if (videoLayer.getSourceDuration() == 0) {
            Logger.e(TAG, "video_control_debug", "updateData videoLayer duration 0");
            return;
        }

        mLayerId = layerIdx;
        mSourceId = videoLayer.getSourceId();
        duration = Math.round(videoLayer.getSourceDuration() / 1000f);
        durationSecond = videoLayer.getSourceDuration() / 1000f;
        // The template and the touched layer decide below whether the playhead survives this
        // update.
        int template = MainManager.getInstance().getSceneManager().getCurrentScene().getTemplate();
        int touchIndex = getGestureHelper().getTouchLayerIndex();
        Log.d("debug_gesture", "onScroll template " + template + " touchIndex: " + touchIndex);

        // Read only for the log line below.
        int progress = MainManager.getInstance().getVideoStateManager().getProgress();
        //模板0中触摸非首层或模板1时保留当前进度，其余情况重置
        if ((template != 0 || touchIndex == 0) && template != 1) {
            current = 0f;
        }
        Logger.d(TAG, "video_control_debug",
                "updateData current :" + current + " progress:" + progress + " mSourceId:" + mSourceId);

        // Resets the timer step to normal speed after any catch-up adjustment left from the
        // previous source.
        advance = 0.1f;
        setPlayTime();
    }

    public FrmMainView getMainView() {
        return ((MainActivity) mActivity).getMainView();
    }

    public FrmMainController getMainController() {
        return ((MainActivity) mActivity).getMainController();
    }

    public GestureHelper getGestureHelper() {
        return getMainController().getGestureHelper();
    }

    public void setOffset(int translationX, int translationY) {
    }

    /**
     * Turns a horizontal scroll into playhead movement and throttled seeks. A mostly vertical
     * scroll returns, and if the drag overlay is not yet showing it also disables the rest of the
     * gesture. The playhead moves by the pixels since the previous event times mStep; for example,
     * mStep 0.1 and a 40 px move add 4 s.
     */
    public void handleScroll(final SceneProtocol.LayerInfo currentLayer,
                             MotionEvent downMotionEvent,
                             MotionEvent currentMotionEvent,
                             float distanceX, float distanceY) {
        if (!showForward || Math.abs(distanceX) <= Math.abs(distanceY)) {
            if (!isLayoutForwardVisible()) {
                showForward = false;
            }
            return;
        }

        autoHiddenToolbar();
        // The first horizontal scroll cancels any pending seek-wait clear, because the coming
        // release starts its own.
        if (!mScrollStart) { //开始滑动
            mHandler.removeMessages(MSG_WAIT_SERVER_SEEK_DONE);
            beforeTouchPlay = mIsPlay;
            mScrollStart = true;
        }

        // The sign of distanceX only picks the retreat or fast-forward icon. The amount comes from
        // raw X offsets and follows the finger's direction in either branch.
        if (distanceX < 0) {
            current += lastScrollX == 0 ? (currentMotionEvent.getRawX() - downMotionEvent.getRawX()) * mStep : (currentMotionEvent.getRawX() - downMotionEvent.getRawX() - lastScrollX) * mStep;  //更新回退计数
            mIvForward.setImageResource(R.drawable.retreatquickly);
        } else {
            current += lastScrollX == 0 ? (currentMotionEvent.getRawX() - downMotionEvent.getRawX()) * mStep : (currentMotionEvent.getRawX() - downMotionEvent.getRawX() - lastScrollX) * mStep;  //更新快进计数
            mIvForward.setImageResource(R.drawable.fastforward);
        }
        // Only the lower bound is applied here; setPlayTime clamps to the source length when it
        // runs.
        current = Math.max(current, 0f);

        Logger.d(TAG, "video_control_debug", "handleScroll current :" + current);

        LogUtils.d("downMotionEvent.x=" + downMotionEvent.getRawX()
                + " currentMotionEvent.x=" + currentMotionEvent.getRawX()
                + " distanceX=" + distanceX
                + " distanceY=" + distanceY
                + " mStep=" + mStep
                + " current=" + current);

        lastScrollX = currentMotionEvent.getRawX() - downMotionEvent.getRawX();

        //每100毫秒最多发送一次seek请求
        if (mListener != null && TimeUtils.getNowMills() - seekPts >= 100) {
            // Same 100 ms throttle as the seek bar; the release handlers send the last position
            // unthrottled.
            mSeeking = true;
            int targetProgress = Math.round(current * 1000000f / durationSecond);
            mListener.onVideoControl(VIDEO_EVENT_SEEK_VIDEO, targetProgress);
            seekPts = TimeUtils.getNowMills();
            setPlayTime();
        }
        mLayoutForward.setVisibility(View.VISIBLE);
    }

    public boolean isLayoutForwardVisible() {
        return UIHelper.isVisible(mLayoutForward);
    }


    /**
     * mStep spreads at most 100 s over the parent's width: a 300 s video on a 1000 px rect gives
     * 0.1 s per pixel, and a 60 s one gives 0.06. seekPts is zeroed so the first scroll sends a
     * seek immediately.
     */
    public void handleTouchDown(Rect parentRect, SceneProtocol.LayerInfo videoLayer) {
        Logger.d("debug_gesture", "FrmVideoControlView", "handleTouchDown start.");
        mInTouching = true;
        mStep = (float) Math.min(duration, maxDragSecond) / parentRect.width();

        setPlayTime();
        seekPts = 0;
    }

    /**
     * Ends a gesture. If a horizontal scroll happened, the final position is sent unthrottled
     * unless the scene type is 3, and then remote play state is ignored for 100 ms through
     * mWaitSeekDone. The overlay and per-gesture state are reset either way.
     */
    public void handleTouchUp() {
        Logger.d("debug_gesture", "FrmVideoControlView", "handleTouchUp.");
        SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();
        mLayoutForward.setVisibility(View.GONE);
        lastScrollX = 0;

        if (mScrollStart) {
            if (mListener != null && currentScene.getType() != 3) {
                int targetProgress = Math.round(current * 1000000f / durationSecond);
                mListener.onVideoControl(VIDEO_EVENT_SEEK_VIDEO, targetProgress);
                seekPts = TimeUtils.getNowMills();
                setPlayTime();
            }
            mSeekEndPts = TimeUtils.getNowMills();
            mScrollStart = false;
            mWaitSeekDone = true;
            mHandler.sendEmptyMessageDelayed(MSG_WAIT_SERVER_SEEK_DONE, 100);
        }

        if (!mIsPlay) {
            mIvPlayState.setVisibility(View.VISIBLE);
        }
        showForward = true;
        mInTouching = false;
    }

    /**
     * Same as handleTouchUp, except that a scroll's final seek and seek-wait are skipped while
     * setDragging(true) is in force, and mScrollStart then stays set.
     */
    public void handleDragAbort() {
        SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();
        mLayoutForward.setVisibility(View.GONE);
        lastScrollX = 0;
        Log.d("debug_gesture",
                "handleTouchUp isPlay=" + mIsPlay
                        + " beforeTouchPlay=" + beforeTouchPlay
                        + " mScrollStart=" + mScrollStart
                        + " mInDragging=" + mInDragging);

        if (mScrollStart && !mInDragging) {
            if (mListener != null && currentScene.getType() != 3) {
                int targetProgress = Math.round(current * 1000000f / durationSecond);
                mListener.onVideoControl(VIDEO_EVENT_SEEK_VIDEO, targetProgress);
                seekPts = TimeUtils.getNowMills();
                setPlayTime();
            }
            mSeekEndPts = TimeUtils.getNowMills();
            mScrollStart = false;
            mWaitSeekDone = true;
            mHandler.sendEmptyMessageDelayed(MSG_WAIT_SERVER_SEEK_DONE, 100);
        }

        if (!mIsPlay) {
            mIvPlayState.setVisibility(View.VISIBLE);
        }
        showForward = true;
        mInTouching = false;
    }

    @Override
    public void handleReceive(final int cmdCode, final String strParas,
                              final Command obj) {
        // Only player status notifications are handled, and nothing is parsed while the frame is
        // hidden.
        if (cmdCode == SceneProtocol.CMD_AVPLAYER_NOTIFY_STATUS) {
            Logger.d("video_control_debug", "FrmVideoControlView", "FrmVideoControlView handleReceive commandId="
                    + cmdCode + " response=" + strParas);
            if (!UIHelper.isVisible(mView)) {
                return;
            }

            // Parsed on the calling thread; every field update happens in the posted block on the
            // UI thread, in order with the timer's updates.
            SceneProtocol.NotifyVideoStatus[] notifyVideoStatuses = GsonUtils.fromJson(strParas, GsonUtils.getArrayType(SceneProtocol.NotifyVideoStatus.class));
            mView.post(() -> {
                for (SceneProtocol.NotifyVideoStatus notifyVideoStatus : notifyVideoStatuses) {
                    // Only the entry for the source set in updateData is applied; other entries in
                    // the same array are skipped.
                    if (notifyVideoStatus.sourceId != mSourceId) {
                        continue;
                    }
                    mVideoRangeStart = notifyVideoStatus.videoRangeStart;
                    mVideoRangEnd = notifyVideoStatus.videoRangeEnd;
                    mRangeDuration = mVideoRangEnd - mVideoRangeStart;


                    // Remote position in seconds, from millionths and a source length in ms:
                    // progress 250000 of 120000 ms gives 30 s.
                    remote = (notifyVideoStatus.progress / 1000000f)
                            * (notifyVideoStatus.sourceDuration / 1000f);

                    Logger.d(TAG, "video_control_debug","-----------------------------------------------------------------start-----------------------------------------------------------");
                    Logger.d(TAG, "video_control_debug","handleReceive mVideoRangeStart:" + mVideoRangeStart + " mVideoRangEnd:" + mVideoRangEnd + " mRangeDuration:" + mRangeDuration);
                    Logger.d(TAG, "video_control_debug","handleReceive sourceId:" + notifyVideoStatus.sourceId);
                    Logger.d(TAG, "video_control_debug", "handleReceive remote:" + remote);
                    Logger.d(TAG, "video_control_debug", "handleReceive  calc before current:" + current + " mSeeking:" + mSeeking);
                    Logger.d(TAG, "video_control_debug","handleReceive duration:" + duration + " notifyVideoStatus.sourceDuration:" + notifyVideoStatus.sourceDuration);
                    Logger.d(TAG, "video_control_debug", "handleReceive notifyVideoStatus.progress:" + notifyVideoStatus.progress);


                    // Resync rules. More than 1 s off snaps the playhead to remote unless a seek
                    // is pending. Between 0.2 and 1 s ahead or behind sets the timer step to 0.13
                    // or 0.07, that is 1.3 or 0.7 s per second, so the gap closes gradually.
                    // Within 0.2 s the step returns to 0.1 and the pending seek counts as done.
                    if (remote > current + 1f) {
                        if (!mSeeking) {
                            current = remote;
                            advance = 0.1f;
                        }
                        // A playhead still at 0, as after resetAll, is snapped even while a seek
                        // is pending.
                        if (current < 0.01f) {
                            current = remote;
                        }
                    } else if (remote > current + 0.2) {
                        advance = 0.13f;
                    } else if (remote < current - 1) {
                        if (!mSeeking) {
                            current = remote;
                            advance = 0.1f;
                        }
                    } else if (remote < current - 0.2) {
                        advance = 0.07f;
                    } else {
                        advance = 0.1f;
                        mSeeking = false;
                    }
                    if (current >= durationSecond) {
                        current = durationSecond;
                    }

                    Logger.d(TAG, "video_control_debug", "handleReceive calc after current :" + current);
                    setPlayTime();

                    Logger.d(TAG, "video_control_debug", "handleReceive mScrollStart :" + mScrollStart + " mWaitSeekDone:" + mWaitSeekDone);

                    if (!mScrollStart && !mWaitSeekDone) { //在seek操作的时候不接受服务器返回的播放暂停状态
                        if (notifyVideoStatus.playStatus == 0) { //pause
                            Logger.d(TAG, "video_control_debug","handleReceive doPause isPlay=" + mIsPlay + " mLayerId=" + mLayerId);
                            doPause(true);

                            current = remote; //远端暂停后，自动校正current为remote位置

                            Logger.d(TAG, "video_control_debug", "handleReceive doPause sync remote current :" + current);

                            //距当前段结束不足0.5s且分段短于10s时，将current前移2s
                            float leftPlayTime = mVideoRangEnd - (current * 1000);
                            // Example with range 0..8000 ms and remote 7.7 s: 300 ms are left, so
                            // current becomes 9.7 s, and setPlayTime caps it at the range end,
                            // drawing the range as fully played.
                            Logger.d(TAG, "video_control_debug", "handleReceive leftPlayMs :" + leftPlayTime);
                            if (leftPlayTime > 0 && leftPlayTime < 500
                                    && mRangeDuration < 10 * 1000
                            ) {
                                Logger.w(TAG, "video_control_debug", "doPause, but progress is not end.");
                                current += 2f;
                            }

                            setPlayTime();
                        } else if (notifyVideoStatus.playStatus == 1) { //play
                            Logger.d(TAG, "video_control_debug", "handleReceive doPlay isPlay=" + mIsPlay + " mLayerId=" + mLayerId);
                            // fromServer is true here, so the state mirrors the remote without
                            // sending a play command back.
                            doPlay(true);
                        }
                    }
                    Logger.d(TAG, "video_control_debug","-----------------------------------------------------------------end-----------------------------------------------------------");

                }
            });
        }
    }

    /**
     * 当前图层是否为画中画浮窗
     */
    private boolean isPipFloat() {
        SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getSceneManager().getCurrentScene();
        return EditorGestureHelper.isPipFloatLayer(currentScene, mLayerId);
    }

    /**
     * Pauses without notifying the listener, then zeroes both positions before redrawing.
     */
    private void resetAll() {
        doPause(true);
        current = 0f;
        remote = 0f;
        setPlayTime();
    }

    /**
     * Hides every part of the frame after resetting; the height listener hears the shrink only if
     * the toolbar was up.
     */
    public void hidden() {
        Logger.d("FrmVideoControlView", "debug_gesture", "hidden mLayoutVideoToolBar GONE");

        resetAll();
        if (UIHelper.isVisible(mLayoutVideoToolBar)) {
            if (mHeightChangedListener != null) {
                int offsetDp = SizeUtils.dp2px(2) - 75;
                mHeightChangedListener.onHeightChanged(offsetDp);
            }
        }
        mLayoutVideoToolBar.setVisibility(View.GONE);
        mFullScreenVideoBar.setVisibility(View.GONE);
        mLayoutProgress.setVisibility(View.GONE);
        mLayoutForward.setVisibility(View.GONE);

        mView.setVisibility(View.GONE);
    }


    /**
     * Shows the compact state: the progress area and thin full-screen bar are visible, and the
     * toolbar and drag overlay are hidden.
     */
    public void show() {
        Logger.d("FrmVideoControlView", "debug_gesture", "show mLayoutVideoToolBar GONE");
        mLayoutProgress.setVisibility(View.VISIBLE);

        mLayoutForward.setVisibility(View.GONE);

        if (UIHelper.isVisible(mLayoutVideoToolBar)) {
            if (mHeightChangedListener != null) {
                int offsetDp = SizeUtils.dp2px(2) - 75;
                mHeightChangedListener.onHeightChanged(offsetDp);
            }
        }
        mLayoutVideoToolBar.setVisibility(View.GONE);
        mFullScreenVideoBar.setVisibility(View.VISIBLE);

        mView.setVisibility(View.VISIBLE);
    }


    /**
     * Produces the same visible state as show().
     */
    public void show(boolean appear) {
        mLayoutProgress.setVisibility(View.VISIBLE);

        mLayoutForward.setVisibility(View.GONE);

        if (UIHelper.isVisible(mLayoutVideoToolBar)) {
            if (mHeightChangedListener != null) {
                int offsetDp = SizeUtils.dp2px(2) - 75;
                mHeightChangedListener.onHeightChanged(offsetDp);
            }
        }
        Logger.d("FrmVideoControlView", "debug_gesture", "show 2 mLayoutVideoToolBar GONE");
        mLayoutVideoToolBar.setVisibility(View.GONE);
        mFullScreenVideoBar.setVisibility(View.VISIBLE);

        mView.setVisibility(View.VISIBLE);
    }

    /**
     * While true, handleDragAbort leaves a scroll's final seek unsent.
     */
    public void setDragging(boolean dragging) {
        mInDragging = dragging;
    }
}
