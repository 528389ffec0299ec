/*
 * Drives a trim bar for one video layer: the range seek bar picks start and end points, a play
 * button toggles playback, and a text shows either the selected length or the elapsed time inside
 * the range. Drag callbacks turn bar percentages into durations and into positions in millionths
 * of the full length. They write these into the temporary play range cache and send seek and range
 * requests through MainManager. While playing, a timer task advances a local progress estimate,
 * and player progress notifications adjust its step or snap it to the remote position.
 * setupUiEvents registers both the timer and the listener; cancelTimer and removeFromParent
 * unregister them.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.VideoStateManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.VideoPolicyMemoryCache;
import com.lanlefen.usbfusion.ux.widget.rangeseelbar.RangeSeekBar;

import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

public class VideoRangeSeekBarView extends FrameHelper.AbsFrame implements Receiver {
    private static final String TAG = "VideoRangeSeekBarView";
    private RangeSeekBar mRangeSeekBar;
    private FrameLayout mParent;
    private ImageView mPlayStateIv;
    private TextView mDurationTv;
    private boolean mIsPlayState;
    /**
     * Registered with the shared timer manager in setupUiEvents; only cancelTimer unregisters it.
     */
    private TimerTask mTimerTask;
    /**
     * Full length of the source video, in the unit that is divided by 1000 to give displayed
     * seconds; every bar percentage is taken relative to it.
     */
    private long mRealDuration;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Player position derived from the last progress notification, on the same scale as
     * mRealDuration.
     */
    private float remoteProgress;
    /**
     * Time of the last range-config request sent during a drag, used to send at most one per 100
     * ms of elapsedRealtime.
     */
    private long lastTimeMillis;
    private long currentTimeMillis;
    /**
     * Local playback estimate on the mRealDuration scale; the timer adds advance to it and
     * setPlayTime clamps it into the temporary range.
     */
    private float currentProgress;
    /**
     * Amount added per timer tick: 100 normally, 130 or 70 when the player is somewhat ahead of or
     * behind the estimate.
     */
    private float advance = 100;
    /**
     * True while a handle is being dragged; it stops the timer from advancing and blocks snapping
     * to the remote position.
     */
    private boolean isRangeVideo;
    /**
     * Last lower and upper positions sent, in millionths of the full length (bar percent times
     * 10000), used to drop tiny drags.
     */
    private int mSetProgressLower;
    private int mSetProgressUpper;
    private VideoStateManager.VideoProgressChangeListener mVideoProgressChangeListener;

    public VideoRangeSeekBarView(Activity activity) {
        super(activity);
    }

    public VideoRangeSeekBarView(Activity activity, ViewGroup parent) {
        super(activity, parent);
        initView();
    }

    public void initView() {
    }

    @Override
    protected void setupUiHandlers() {
        // Inflated without a parent; addToParent attaches it later.
        mView = (ViewGroup) mFlater.inflate(R.layout.layout_video_seekbar_layout, null);
        mPlayStateIv = mView.findViewById(R.id.play_state);
        mDurationTv = mView.findViewById(R.id.video_duration);
        mRangeSeekBar = mView.findViewById(R.id.range_seekbar);
    }

    @Override
    protected void setupStrings() {
    }

    /**
     * Shows the estimated playhead: clamps currentProgress into the temporary range, moves the
     * bar's seek marker to its fraction of the full length, and prints the time elapsed since the
     * range start. Does nothing while paused, so the text keeps whatever the last drag or pause
     * put there.
     */
    private void setPlayTime() {
        if (!mIsPlayState) {
            return;
        }
        SceneProtocol.RequestSetVideoPlayRange rangeCache = VideoPolicyMemoryCache.getTempPlayRange();
        if (currentProgress > rangeCache.getVideoRangeEnd()) {
            currentProgress = rangeCache.getVideoRangeEnd();
        } else if (currentProgress < rangeCache.getVideoRangeStart()) {
            currentProgress = rangeCache.getVideoRangeStart();
        }

        // Example: range start 10000, currentProgress 12350 and full length 60000 give a percent
        // of about 0.206, rangeProgress 2350 and a display of round(2.35) = 2 seconds.
        float percent = currentProgress / mRealDuration;
        mRangeSeekBar.setSeekPos(percent);

        long realProgress = (long) (percent * mRealDuration);
        long rangeProgress = realProgress - rangeCache.getVideoRangeStart();
        Logger.d("range_seek_timer", TAG, "VideoRangeSeekBarView setPlayTime getVideoRangeStart " + rangeCache.getVideoRangeStart());
        Logger.d("range_seek_timer", TAG, "VideoRangeSeekBarView setPlayTime currentProgress " + currentProgress);
        Logger.d("range_seek_timer", TAG, "VideoRangeSeekBarView setPlayTime rangeProgress " + rangeProgress);
        Logger.d("range_seek_timer", TAG, "VideoRangeSeekBarView setPlayTime getRealDuration " + mRealDuration);
        Logger.d("range_seek_timer", TAG, "VideoRangeSeekBarView setPlayTime rangeCache.getVideoRangeStart() " + rangeCache.getVideoRangeStart());
        int displayTime = Math.round(rangeProgress / 1000f);
        String strCurrentProgress = UIHelper.formatTime(displayTime);
        mDurationTv.setText(strCurrentProgress);
    }

    @Override
    protected void setupUiEvents() {
        //初始化播放时长为原视频的完整时长
        mRealDuration = VideoPolicyMemoryCache.getRealDuration();
        //设置播放状态监听变化时间
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The task only posts work; the progress change and the view update run on the
                // main looper through mMainHandler.
                if (mIsPlayState) {
                    if (isRangeVideo) {
                        Logger.d(TAG, "in drag ignore this event.");
                        return;
                    }
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            currentProgress += advance;
                            setPlayTime();
                        }
                    });
                }
            }
        };
        // Registered with no delay and a period of 100; ticks are ignored unless playing and not
        // dragging.
        MainManager.getInstance().getTimerManager().registerTimerTask(mTimerTask, 0, 100);

        //设置拖动条监听事件
        mRangeSeekBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(float lowerRange, float upperRange, boolean isLowerDragged, boolean isUserDrag) {
                // Marks a drag in progress until onRangeEnd clears it.
                isRangeVideo = true;
                currentTimeMillis = SystemClock.elapsedRealtime();
                Logger.d("range_seek_debug", TAG, "VideoRangeSeekBarView setupUiEvents .lowerRange：" + lowerRange + " upperRange:" + upperRange);
                // The length shown during a drag is end minus start, each rounded to seconds
                // first: with a full length of 60000, lower 25 and upper 75 give 15 and 45, so 30
                // seconds is shown.
                long startTimeSecond = Math.round(mRealDuration * lowerRange / 100f / 1000);
                long endTimeSecond = Math.round(mRealDuration * upperRange / 100f / 1000);
                Logger.d("range_seek_debug", "startSecond " + startTimeSecond + " endSecond:" + endTimeSecond);
                long timeReplaySecond = endTimeSecond - startTimeSecond;
                Logger.d("range_seek_debug", "calcAfterSecond " + timeReplaySecond);
                String strDuration = UIHelper.formatTime(timeReplaySecond);
                Logger.d("range_seek_debug", "strDuration " + strDuration);
                mDurationTv.setText(strDuration);
                long rangeStart;
                long rangeEnd;
                long realDuration = mRealDuration;
                float rangeStartPercent = lowerRange / 100;
                float rangeEndPercent = upperRange / 100;
                Logger.d("range_seek_debug", "Range percent rangeStartPercent " + rangeStartPercent + " rangeEndPercent:" + rangeEndPercent);
                rangeStart = (long) (realDuration * rangeStartPercent);
                rangeEnd = (long) (realDuration * rangeEndPercent);
                // Seek positions are in millionths of the full length, the same scale the progress
                // listener divides by 1000000: lower 25 becomes 250000.
                int newBeginPosition = (int) (lowerRange * 10000);
                int newEndPosition = (int) (upperRange * 10000);
                // Drops the event when both ends moved less than 10 millionths since the last
                // accepted one; the duration text above has already been updated.
                if (Math.abs(mSetProgressLower - newBeginPosition) < 10 && Math.abs(mSetProgressUpper - newEndPosition) < 10) {
                    Logger.d("range_seek_debug", TAG, "change is too small.");
                    return;
                }
                mSetProgressLower = newBeginPosition;
                mSetProgressUpper = newEndPosition;
                SceneProtocol.RequestSetVideoPlayRange tempRequestSetVideoPlayRange = VideoPolicyMemoryCache.getTempPlayRange();
                // Seeks the player to whichever handle is moving.
                if (isLowerDragged) {
                    //seek左 播放头
                    MainManager.getInstance().requestSeekVideo(tempRequestSetVideoPlayRange.layerId, tempRequestSetVideoPlayRange.sourceId, newBeginPosition, VideoRangeSeekBarView.this);
                } else {
                    //seek右 播放头
                    MainManager.getInstance().requestSeekVideo(tempRequestSetVideoPlayRange.layerId, tempRequestSetVideoPlayRange.sourceId, newEndPosition, VideoRangeSeekBarView.this);
                }
                // Reset before the throttle check, so the estimate follows the range start even
                // when the range request is skipped.
                currentProgress = rangeStart;
                // Sends a range update at most once per 100 ms; onRangeEnd always sends the final
                // range, which covers any skipped updates.
                if (currentTimeMillis - lastTimeMillis < 100) {
                    return;
                }
                lastTimeMillis = currentTimeMillis;
                //设置拖动条的播放范围
                tempRequestSetVideoPlayRange.setVideoRangeStart(rangeStart);
                tempRequestSetVideoPlayRange.setVideoRangeEnd(rangeEnd);
                MainManager.getInstance().requestSetVideoPlayRangeConfig(tempRequestSetVideoPlayRange.layerId, tempRequestSetVideoPlayRange.sourceId
                        , tempRequestSetVideoPlayRange.sceneId, rangeStart, rangeEnd, VideoRangeSeekBarView.this);

            }

            @Override
            public void onRangeEnd(float lowerRange, float upperRange) {
                // Re-enables timer advancement and remote snapping now that the drag is over.
                isRangeVideo = false;
                //设置只播放 轨道的截取过的部分
                long rangeStart;
                long rangeEnd;
                long realDuration = mRealDuration;
                float rangeStartPercent = lowerRange / 100;
                float rangeEndPercent = upperRange / 100;
                Logger.d("range_seek_debug", "Range percent rangeStartPercent " + rangeStartPercent + " rangeEndPercent:" + rangeEndPercent);
                rangeStart = (long) (realDuration * rangeStartPercent);
                rangeEnd = (long) (realDuration * rangeEndPercent);
                Logger.d("range_seek_debug", "Range percent rangeStart " + rangeStart + " rangeEnd:" + rangeEnd);
                // Writes the final bounds into the temporary range, which setPlayTime clamps
                // against and doPlay and doPause take layer and source from.
                SceneProtocol.RequestSetVideoPlayRange requestSetVideoPlayRange = VideoPolicyMemoryCache.getTempPlayRange();
                requestSetVideoPlayRange.setVideoRangeStart(rangeStart);
                requestSetVideoPlayRange.setVideoRangeEnd(rangeEnd);
                MainManager.getInstance().requestSetVideoPlayRangeConfig(requestSetVideoPlayRange.layerId, requestSetVideoPlayRange.sourceId
                        , requestSetVideoPlayRange.sceneId, rangeStart, rangeEnd, VideoRangeSeekBarView.this);
                currentProgress = rangeStart;
                // Notifies subscribers on the default EventBus that the play range changed.
                EventBus.getDefault().post(new EditorMessage.VideoPolicyChangedEvent());
                int newBeginPosition = (int) (lowerRange * 10000);
                // After a drag the player is sought to the range start, whichever handle moved,
                // and the seek marker follows.
                MainManager.getInstance().requestSeekVideo(requestSetVideoPlayRange.layerId, requestSetVideoPlayRange.sourceId, newBeginPosition, VideoRangeSeekBarView.this);
                mRangeSeekBar.setSeekPosWithRangeStart();
            }
        });
        Logger.d("range_seek_debug", TAG, "VideoRangeSeekBarView setupUiEvents .");
        //刷新播放按钮图标
        refreshPlayIv();
        // Toggles on the local flag, which doPlay and doPause set right after sending their
        // request.
        mPlayStateIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPlayState) {
                    doPause();
                } else {
                    doPlay();
                }
            }
        });
        //读取原始轨道的播放时长
        long realDuration = VideoPolicyMemoryCache.getRealDuration();
        Logger.d("range_seek_debug", TAG, "realDuration is:" + realDuration);
        // The initial bar comes from the current play range, while drags and playback work on the
        // temporary range.
        SceneProtocol.RequestSetVideoPlayRange requestSetVideoPlayRange =
                VideoPolicyMemoryCache.getCurrentPlayRange();
        //获取端点的大小，并展示端点处（以秒为单位的）时长
        long rangeStart = requestSetVideoPlayRange.getVideoRangeStart();
        long rangeEnd = requestSetVideoPlayRange.getVideoRangeEnd();

        Logger.d("range_seek_debug", TAG, "range rangeStart:" + rangeStart + " rangeEnd:" + rangeEnd);
        String initStr = UIHelper.roundFormatDuration(rangeStart, rangeEnd);
        mDurationTv.setText(initStr);
        //读取端点在拖动条上的位移比例
        float rangeStartPercent = rangeStart / (float) realDuration;
        float rangeEndPercent = rangeEnd / (float) realDuration;
        Logger.d("range_seek_debug", TAG, "rangeStartPercent is:" + rangeStartPercent + "  rangeEndPercent is:" + rangeEndPercent);
        mRangeSeekBar.setRangePos(rangeStartPercent, rangeEndPercent);
        mRangeSeekBar.setSeekPosWithRangeStart();
        //设置时间
        mRangeSeekBar.setDuration(realDuration, rangeStartPercent, rangeEndPercent);
        //设置拖动条最小拖动左移位
        mRangeSeekBar.setRsbMin(1, realDuration);

        // The estimate starts at the range start, so the first timer tick counts from there.
        currentProgress = requestSetVideoPlayRange.getVideoRangeStart();
        //设置播放状态
        mVideoProgressChangeListener = new VideoStateManager.VideoProgressChangeListener() {
            @Override
            public void onChange() {
                // While paused, notifications neither correct the estimate nor change the play
                // state.
                if (!mIsPlayState) {
                    return;
                }
                Logger.d("range_seek_debug", TAG, "onChange start.");
                VideoStateManager videoStateManager = MainManager.getInstance().getVideoStateManager();
                int progress = videoStateManager.getProgress();
                // The player reports progress in millionths of the full length: 500000 on a length
                // of 60000 means 30000.
                remoteProgress = (progress / 1000000f) * mRealDuration;
                // Gaps over 1000 snap the estimate to the player unless dragging; gaps of 200 to
                // 1000 only change the tick step so the estimate catches up or waits. Example:
                // estimate 5000 and player 5300 set advance to 130.
                if (remoteProgress > currentProgress + 1000) {
                    if (!isRangeVideo) {
                        Logger.d(TAG, "calibration occurs remoteProgress > currentProgress + 1000" +
                                " remoteProgress: " + remoteProgress + " currentProgress:" + currentProgress);
                        currentProgress = remoteProgress;
                        advance = 100;
                    }
                } else if (remoteProgress > currentProgress + 200) {
                    advance = 130f;
                } else if (remoteProgress < currentProgress - 1000) {
                    if (!isRangeVideo) {
                        Logger.d(TAG, "calibration occurs remoteProgress < currentProgress - 1000" +
                                " remoteProgress: " + remoteProgress + " currentProgress:" + currentProgress);
                        currentProgress = remoteProgress;
                        advance = 100;
                    }
                } else if (remoteProgress < currentProgress - 200) {
                    advance = 70f;
                } else {
                    advance = 100f;
                }
                // Caps the estimate at the full length; setPlayTime later clamps it into the
                // range.
                if (currentProgress >= mRealDuration) {
                    currentProgress = mRealDuration;
                }
                boolean isPlay = videoStateManager.isVideoPlay();
                Logger.d("range_seek_debug", TAG, "onChange notifyVideoStatus isVideoPlay " + isPlay);
                // When the player has stopped, the text and marker jump to the current range end
                // and the view switches to paused.
                if (!isPlay) {
                    currentProgress = VideoPolicyMemoryCache.getCurrentPlayRange().getVideoRangeEnd();
                    setPlayTime();
                    doPause();
                    Logger.d("range_seek_debug", TAG, "onChange doPause isPlay=" + mIsPlayState);
                } else {
                    // While the player keeps playing, every notification resends the play request
                    // and keeps the icon in sync.
                    doPlay();
                    Logger.d("range_seek_debug", TAG, "onChange doPlay isPlay=" + mIsPlayState);
                }
            }
        };
        MainManager.getInstance().getVideoStateManager().addVideoProgressChangeListener(mVideoProgressChangeListener);
    }

    //播放
    private void doPlay() {
        // Layer and source come from the temporary range, the same ones drag seeks and range
        // requests use.
        SceneProtocol.RequestSetVideoPlayRange tempRequestSetVideoPlayRange = VideoPolicyMemoryCache.getTempPlayRange();
        MainManager.getInstance().requestSetVideoState(tempRequestSetVideoPlayRange.getLayerId(), tempRequestSetVideoPlayRange.getSourceId()
                , VideoEvent.VIDEO_PLAY_EVENT, VideoRangeSeekBarView.this);
        mIsPlayState = true;
        refreshPlayIv();
    }

    //暂停
    private void doPause() {
        SceneProtocol.RequestSetVideoPlayRange requestSetVideoPlayRange = VideoPolicyMemoryCache.getTempPlayRange();
        MainManager.getInstance().requestSetVideoState(requestSetVideoPlayRange.getLayerId(), requestSetVideoPlayRange.getSourceId()
                , VideoEvent.VIDEO_PAUSE_EVENT, VideoRangeSeekBarView.this);
        mIsPlayState = false;
        refreshPlayIv();
    }

    private void refreshPlayIv() {
        if (mIsPlayState) {
            mPlayStateIv.setImageResource(R.drawable.video_pause_state);
        } else {
            mPlayStateIv.setImageResource(R.drawable.video_play_state);
        }
    }

    /**
     * removeFromParent does not unregister the timer, so this must be called separately to stop
     * its ticks.
     */
    public void cancelTimer() {
        MainManager.getInstance().getTimerManager().unregisterTimerTask(mTimerTask);
    }


    public void show() {
        mView.setVisibility(View.VISIBLE);
    }

    public void hidden() {
        mView.setVisibility(View.GONE);
    }

    /**
     * Values passed as the state argument of requestSetVideoState.
     */
    public interface VideoEvent {
        int VIDEO_PAUSE_EVENT = 0;
        int VIDEO_PLAY_EVENT = 1;
    }

    @Override
    public void handleReceive(int commandID, String response, Command command) {
        if (commandID == SceneProtocol.CMD_AVPLAYER_REQUEST_CONTROL) {
            Logger.d("range_seek_debug", TAG, "handleReceive CMD_AVPLAYER_REQUEST_CONTROL response :" + response);
        } else if (commandID == SceneProtocol.CMD_SCENE_REQUEST_SET_VIDEO_PLAY_RANGE) {
            Logger.d("range_seek_debug", TAG, "handleReceive CMD_SCENE_REQUEST_SET_VIDEO_PLAY_RANGE response :" + response);
        } else if (commandID == SceneProtocol.CMD_AVPLAYER_REQUEST_SEEK) {
            Logger.d("range_seek_debug", TAG, "handleReceive CMD_AVPLAYER_REQUEST_SEEK response :" + response);
            // After a seek acknowledgment while paused, pause is sent again so the player stays in
            // the state the button shows.
            if (!mIsPlayState) {
                doPause();
            }
        } else if (commandID == SceneProtocol.CMD_AVPLAYER_NOTIFY_STATUS) {
            Logger.d("range_seek_debug", TAG, "handleReceive CMD_AVPLAYER_NOTIFY_STATUS response :" + response);
        }
    }

    public void addToParent(FrameLayout parent) {
        Logger.d("range_seek_debug", TAG, "addToParent start.");
        // Attaches only once; the parent is kept so removeFromParent can detach from it later.
        if (mView.getParent() == null) {
            mParent = parent;
            parent.addView(mView);
            onResume();
        }
    }

    public void removeFromParent() {
        Logger.d("range_seek_debug", TAG, "removeFromParent start.");
        // Detaches only if attached, but the progress listener is unregistered either way.
        if (mView.getParent() != null) {
            onPause();
            mParent.removeView(mView);
        }
        MainManager.getInstance().getVideoStateManager().removeVideoProgressChangeListener(mVideoProgressChangeListener);
    }
}
