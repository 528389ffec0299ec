/*
 * Plays one gallery video streamed over HTTP from the connected device's IP, showing its small
 * thumbnail and a loading overlay until the player reports it is prepared. onViewCreated wires
 * three toolbars and passes the file URI to playVideo(Uri), whose player listener records
 * mPrepare, starts playback only if mNeedPlay was requested earlier, and returns the status to
 * preview on completion. One Handler drives two jobs: a one-second progress loop that mirrors the
 * player position into the control bar and a thin fullscreen progress bar, and a three-second
 * auto-hide of the control bar while playing. mCurrentStatus and hideToolbar are the shared state
 * that decides which bar shows, and mListener is told of each show or hide. onStop and onStart
 * save and restore the position and playing state.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.utils.FrameAnimationHelper;
import com.lanlefen.usbfusion.utils.GlideEngine;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.ux.Gallery.HeaderBarFragment;
import com.lanlefen.usbfusion.ux.Gallery.model.MediaItem;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.FrmToastText;
import com.lanlefen.usbfusion.ux.Gallery.ux.preview.PreviewItemFragment;
import com.lanlefen.usbfusion.ux.Note.Component.FrmWaitDownloadView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class VideoPlayFragment extends HeaderBarFragment implements View.OnClickListener {

    private static final String TAG = "VideoPlayFragment";
    private static final String ARGS_ITEM = "args_item";
    /**
     * Milliseconds without a touch on the bars before the control bar slides away during playback;
     * the seek bar and bar touch listeners re-arm the countdown with this delay.
     */
    private static final int AUTO_HIDE_TIME = 3000 ;
    private static final int MSG_UPDATE_PLAY_PROGRESS = 0;
    private static final int MSG_AUTO_HIDE_TOOLBAR = 1;
    private static final int MSG_CHECK_CACHE = 2;
    /**
     * Values of mCurrentStatus: preview covers paused, not yet started and finished; playing is
     * set only by playVideo() and the play branch of onPlayClicked.
     */
    private static final int STATUS_VIDEO_PREVIEW = 0;
    private static final int STATUS_VIDEO_PLAYING = 1;
    private Activity mActivity;
    private FullScreenVideoView mVideoView;
    private PlayerHeaderToolbar mPlayerHeaderToolbar;
    private PlayerControlToolbar mPlayerControlToolbar;
    private int mCurrentStatus = STATUS_VIDEO_PREVIEW;
    /**
     * Logical state of the bars, kept apart from their real visibility: it starts true so the
     * first showToolbar call, after prepare, slides them in, and showOrHide toggles on this flag
     * alone.
     */
    private boolean hideToolbar = true;
    private ProgressBar mFullscreenProgress;
    private ImageView mIvFirstFrame;
    private View mBtnPreviewPlay;
    private View mView;
    private PlayerShareAndDeleteToolbar mPlayerShareAndDeleteToolbar;
    /**
     * Set in onPrepared and cleared by cleanUp; playVideo() starts at once only when it is true
     * and otherwise defers through mNeedPlay.
     */
    private boolean mPrepare;
    private FrmWaitDownloadView mFrmWaitDownloadView;


    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_TOOLBAR, AUTO_HIDE_TIME);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Dragging holds the bars open; releasing restarts the full AUTO_HIDE_TIME countdown.
            mHandler.removeMessages(MSG_AUTO_HIDE_TOOLBAR);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                // The seek bar runs 0..100 as a percent of duration: with a 90000 ms video,
                // progress 25 gives 900F * 25 = 22500 ms. Only user drags seek, so setProgress
                // calls from the progress loop never feed back into seekTo.
                int seekPos = Math.round(mVideoView.getDuration() / 100F * progress);
                mVideoView.seekTo(seekPos);
            }
        }
    };

    public void resetView() {
    }

    /**
     * Created without a Looper, so it runs on the looper of the thread that builds the fragment,
     * and every toolbar update it makes happens there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE_PLAY_PROGRESS) {
                // A position of 0 or a destroyed view takes the else branch, which only zeroes the
                // bars and is skipped when they are gone too.
                if (mVideoView != null && mVideoView.getCurrentPosition() > 0) {
                    mPlayerControlToolbar.setPlayTime(formatTime(mVideoView.getCurrentPosition()));
                    // Percent of duration, rounded: 45000 of 90000 ms gives 50.
                    int progress = Math.round(mVideoView.getCurrentPosition() / (float) mVideoView.getDuration() * 100F);
                    mPlayerControlToolbar.setProgress(progress);
                    setFullscreenProgress(progress);

                    if (mVideoView.getCurrentPosition() >= mVideoView.getDuration()) {
                        //play complete
                        mPlayerControlToolbar.setPlayTime("00:00");
                        mPlayerControlToolbar.setProgress(0);
                        setFullscreenProgress(0);
                    }
                    mVideoView.dumpInfo();
                } else {
                    if (mPlayerControlToolbar != null) {
                        mPlayerControlToolbar.setPlayTime("00:00");
                        mPlayerControlToolbar.setProgress(0);
                        setFullscreenProgress(0);
                    }
                }
                // Re-arms itself in every case, so the loop runs until pauseVideo, onPlayClicked,
                // onCompletion or cleanUp removes the message.
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAY_PROGRESS, 1000);
            } else if (msg.what == MSG_AUTO_HIDE_TOOLBAR && mCurrentStatus == STATUS_VIDEO_PLAYING) {
                // Only while it plays, as pausing drops the message: at the end the bars stay.
                hideToobar();
            }
        }
    };
    /**
     * A play request made before prepare; onPrepared starts playback when it is set and also picks
     * the play or pause icon from it. pauseVideo() and resetVideo() clear it.
     */
    private boolean mNeedPlay = false;
    private MediaItem mItem;
    private FrmVideoPlayLoadingDlg mFrmVideoPlayLoadingDlg;

    /**
     * For the system, which recreates a restored fragment through this. It has no item then,
     * and onViewCreated leaves its view empty.
     */
    public VideoPlayFragment() {
    }

    /**
     * The item supplies the id, name, duration and size and the thumbnail and file paths used to
     * build the stream URLs.
     */
    public VideoPlayFragment(MediaItem item) {
        mItem = item;
    }

    @Override
    public int getItemId() {
        // Casts the item's id to int; it reads mItem, so it needs an item given through the
        // constructor.
        return (int) mItem.id;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_gallery_video_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // With no item, nothing is inflated into fields, and onStop then does nothing. Other
        // later calls that use mVideoView assume this method ran past here.
        if (mItem == null) {
            return;
        }

        mActivity = getActivity();
        // mView is the parent for the loading overlay and the download view, and its being
        // non-null tells onSeekComplete the view still exists.
        mView = view;
        LogUtils.d(TAG, "onViewCreated item:" + mItem.getName());

        //标题栏
        mPlayerHeaderToolbar = new PlayerHeaderToolbar(mActivity, view.findViewById(R.id.headerToolbar));
        // The header bar starts hidden, and nothing in this class makes it visible again; only its
        // title, touch listener and delete/share state are set.
        mPlayerHeaderToolbar.getViewGroup().setVisibility(View.GONE);
        mPlayerHeaderToolbar.setOnActionListener(new PlayerHeaderToolbar.OnActionListener() {
            @Override
            public void onAction(int action) {
                onHeaderToolbarAction(action);
            }
        });
        // 分享 删除 工具栏
        mPlayerShareAndDeleteToolbar = new PlayerShareAndDeleteToolbar(mActivity, view.findViewById(R.id.layoutShareAndDelete));
        mPlayerShareAndDeleteToolbar.setOnActionListener(new PlayerShareAndDeleteToolbar.OnActionListener() {

            @Override
            public void onAction(int action) {
                onShareAndDeleteAction(action);
            }
        });

        // 视频控制工具栏
        mPlayerControlToolbar = new PlayerControlToolbar(mActivity, view.findViewById(R.id.bottomPlayToolbar));
        mPlayerControlToolbar.setOnActionListener(new PlayerControlToolbar.OnActionListener() {
            @Override
            public void onAction(int action) {
                onPlayerControlAction(action);
            }
        });
        mPlayerControlToolbar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        //设置视频总时间
        mPlayerControlToolbar.setTotalTime(formatTime(mItem.getDuration()));
        mPlayerControlToolbar.setPlayTime("00:00");
        //全屏进度条
        mFullscreenProgress = view.findViewById(R.id.progressFullscreen);
        //播放预览按钮
        mBtnPreviewPlay = view.findViewById(R.id.btnPreviewPlay);
        // The preview play button starts hidden; clicks on it and on rootLayout both reach
        // onClick.
        mBtnPreviewPlay.setVisibility(View.GONE);
        mBtnPreviewPlay.setOnClickListener(this);

        mVideoView = view.findViewById(R.id.videoview);
        setVideoViewTouchEvent();

        mIvFirstFrame = view.findViewById(R.id.ivFirstFrame);
        view.findViewById(R.id.rootLayout).setOnClickListener(this);
        // Touches that reach either bar itself are consumed by returning true, so they don't fall
        // through to rootLayout's show/hide toggle, and each one restarts the auto-hide countdown.
        mPlayerHeaderToolbar.getViewGroup().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHandler.removeMessages(MSG_AUTO_HIDE_TOOLBAR);
                mHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_TOOLBAR, AUTO_HIDE_TIME);
                return true;
            }
        });

        mPlayerControlToolbar.getViewGroup().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHandler.removeMessages(MSG_AUTO_HIDE_TOOLBAR);
                mHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_TOOLBAR, AUTO_HIDE_TIME);
                return true;
            }
        });

        Uri cachePath = Uri.parse(String.format("http://%s/%s", ConnectionHelper.getInstance().getConnectionIp(), mItem.getThumbnailSmallPath()));
        GlideEngine.getInstance().loadImage(mActivity, mItem.getWidth(), mItem.getHeight(), mIvFirstFrame, cachePath);

        mFrmVideoPlayLoadingDlg = new FrmVideoPlayLoadingDlg(mActivity);
        // The loading overlay covers the root until onPrepared's posted Runnable, or
        // onDestroyView, removes it.
        mFrmVideoPlayLoadingDlg.addToParent((ViewGroup) mView);

        Uri videoPath = Uri.parse(String.format("http://%s/%s", ConnectionHelper.getInstance().getConnectionIp(), mItem.getFilePath()));
        // Sets the URI and installs the player listener; playback itself waits for onPrepared and
        // mNeedPlay.
        playVideo(videoPath);
        mPlayerHeaderToolbar.setTitle(UIHelper.getFileName(mItem.getOriginalPath()));
        // Status is still preview at this point, so this passes true.
        mPlayerHeaderToolbar.showDeleteAndShare(mCurrentStatus == STATUS_VIDEO_PREVIEW);

        // The separate share/delete bar is hidden here, and every other place in this class that
        // touches it also hides it.
        mPlayerShareAndDeleteToolbar.getViewGroup().setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Player callbacks, handler messages and the download callback test these fields for null,
        // which keeps them away from released views after this point; pending handler messages are
        // removed only later, in onDestroy.
        if (mView != null) {
            mView = null;
        }
        LogUtils.d("onDestroyView mVideoView=" + String.valueOf(mVideoView));
        mPlayerShareAndDeleteToolbar = null;
        mPlayerHeaderToolbar = null;
        mActivity = null;
        if (mVideoView != null) {
            // The player is stopped and released with the view, so its lifetime ends here rather
            // than in onDestroy.
            mVideoView.stop();
            mVideoView.release();
            mVideoView = null;
        }
        mIvFirstFrame = null;
        mPlayerControlToolbar = null;
        mFullscreenProgress = null;
        mFrmWaitDownloadView = null;
        if (mFrmVideoPlayLoadingDlg != null) {
            mFrmVideoPlayLoadingDlg.removeFromParent();
            mFrmVideoPlayLoadingDlg = null;
        }

        mBtnPreviewPlay = null;
        mListener = null;
        super.onDestroyView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PreviewItemFragment.PreviewCallback) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    private void setVideoViewTouchEvent() {
    }

    private void onHeaderToolbarAction(int action) {
        // Action 0 stops all handler work through cleanUp; action 1 is passed on to mListener;
        // other values are ignored.
        switch (action) {
            case 0:
                cleanUp();
                break;

            case 1:
                if (mListener != null)
                    mListener.onAction(action);
                break;
        }
    }

    private void onShareAndDeleteAction(int action) {
        // Action 0 opens the download view; other values are ignored.
        if (action == 0) {
            showDownloadDlg();
        }
    }

    private void onPlayerControlAction(int action) {
        // Action 0 toggles play and pause; other values are ignored.
        if (action == 0) {
            onPlayClicked();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.v("onConfigurationChanged newConfig " + newConfig.orientation);
        // Only in preview: the header again offers delete and share, and the separate bar stays
        // hidden. This reads fields set in onViewCreated.
        if (mCurrentStatus == STATUS_VIDEO_PREVIEW) {
            mPlayerHeaderToolbar.showDeleteAndShare(true);
            mPlayerShareAndDeleteToolbar.getViewGroup().setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts a HidUpdateMessage built with 100 on the default EventBus on every resume; its
        // subscribers decide what it does.
        EventBus.getDefault().post(new EventMessage.HidUpdateMessage(100));
    }

    private boolean mPlayStateFg;
    private boolean mActivelyPause;
    private long mLastSaveCurrent;

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop.");
        if (mVideoView == null) {
            return;
        }
        // Saved before pausing, since isPlaying turns false once onPlayClicked has run.
        mPlayStateFg = mVideoView.isPlaying();
        mLastSaveCurrent = mVideoView.getCurrentPosition();
        if (mPlayStateFg) {
            // onPlayClicked toggles, so it is called only when playing, to pause with the matching
            // icon and stop the handler messages.
            onPlayClicked();
        }
        mActivelyPause = true;
        mVideoView.setNoNeedLoad(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart.");
        // mActivelyPause is set only after onStop found a player. The seek comes before the
        // restart: stopped while playing at 42000 ms, the player seeks to 42000 and onPlayClicked
        // starts it again.
        if (mActivelyPause) {
            mActivelyPause = false;
            mVideoView.seekTo(mLastSaveCurrent);
            if (mPlayStateFg) {
                onPlayClicked();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        cleanUp();
        super.onDestroy();
    }

    private void cleanUp() {
        // Clearing mPrepare makes a later playVideo() defer to mNeedPlay instead of starting at
        // once.
        mPrepare = false;
        mHandler.removeMessages(MSG_UPDATE_PLAY_PROGRESS);
        // Passing null drops every pending message and posted Runnable, including the delayed
        // first-frame hide and auto-hide, so none of them fires afterwards.
        mHandler.removeCallbacksAndMessages(null);
    }

    public void setFullscreenProgress(int scale) {
        // Null-checked because the progress loop and posted Runnables can run after onDestroyView
        // cleared the bar.
        if (mFullscreenProgress != null)
            mFullscreenProgress.setProgress(scale);
    }


    /**
     * Returns the controls to 00:00 and shows the full control bar in place of the thin fullscreen
     * progress.
     */
    public void resetPlayControlBar() {
        if (mPlayerControlToolbar != null) {
            mPlayerControlToolbar.setPlayTime("00:00");
            mPlayerControlToolbar.setProgress(0);
            mFullscreenProgress.setVisibility(View.GONE);
            mPlayerControlToolbar.getViewGroup().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pauses in place and drops any pending play request, so a later onPrepared leaves the player
     * paused.
     */
    public void pauseVideo() {
        pauseVideo(false);
        mNeedPlay = false;
    }

    /**
     * Same as pauseVideo() but also rewinds to 0.
     */
    public void resetVideo() {
        mNeedPlay = false;
        pauseVideo(true);
    }

    /**
     * rewind = true also seeks back to 0. Either way the progress loop and the auto-hide message are
     * stopped and the view returns to preview.
     */
    private void pauseVideo(boolean rewind) {
        if (mVideoView != null) {
            if (rewind) {
                mVideoView.seekTo(0);
            }
            mVideoView.pause();

            mPlayerControlToolbar.setPlayStatus(R.drawable.album_play);
            mHandler.removeMessages(MSG_UPDATE_PLAY_PROGRESS);
            mHandler.removeMessages(MSG_AUTO_HIDE_TOOLBAR);
            mCurrentStatus = STATUS_VIDEO_PREVIEW;
            // With status now preview, updateView only tells mListener to show its toolbar; its
            // bar-visibility branch applies to playing only.
            updateView(true);
        }
    }

    public void playVideo() {
        boolean prepared = mPrepare;
        // Status becomes playing even when prepare is still pending, so onPrepared starts in the
        // playing state.
        mCurrentStatus = STATUS_VIDEO_PLAYING;
        if (prepared) {
            // A prepared player always restarts from 0 here rather than resuming.
            mVideoView.seekTo(0);
            mVideoView.start();
            mHandler.sendEmptyMessage(MSG_UPDATE_PLAY_PROGRESS);
            mPlayerControlToolbar.setPlayStatus(R.drawable.album_pause);
            mPlayerControlToolbar.getViewGroup().setVisibility(View.VISIBLE);
            showToolbar();
        } else {
            mNeedPlay = true;
        }
    }

    private void playVideo(Uri videoPath) {
        mVideoView.setVideoURI(videoPath);
        mVideoView.requestFocus();
        mVideoView.seekTo(0);
        LogUtils.d("playVideo mVideoView=" + mVideoView);
        mVideoView.setListener(new VideoPlayerListener() {
            @Override
            public void onPrepared(IMediaPlayer mediaPlayer) {
                // The view may have been destroyed before prepare finished; then nothing is
                // touched.
                if (mVideoView == null)
                    return;
                mPrepare = true;
                LogUtils.d("onPrepared mVideoView=" + String.valueOf(mVideoView));
                mVideoView.setVideoWidth(mediaPlayer.getVideoWidth());
                mVideoView.setVideoHeight(mediaPlayer.getVideoHeight());
                // A duration of -1 from the view falls back to the item's own duration for the
                // total-time label.
                long duration = mVideoView.getDuration() == -1 ? mItem.duration : mVideoView.getDuration();
                mPlayerControlToolbar.setTotalTime(formatTime(duration));
                LogUtils.d("onPrepared mNeedPlay=" + mNeedPlay);

                if (mNeedPlay) {
                    mVideoView.seekTo(0);
                    mVideoView.start();
                    mHandler.sendEmptyMessage(MSG_UPDATE_PLAY_PROGRESS);
                    mHandler.sendEmptyMessage(MSG_CHECK_CACHE);
                } else {
                    // Without a pending request the prepared player is held paused at the start
                    // and the counters are zeroed.
                    mVideoView.pause();
                    mHandler.post(() -> {
                        mPlayerControlToolbar.setPlayTime("00:00");
                        mPlayerControlToolbar.setProgress(0);
                        setFullscreenProgress(0);
                    });
                }
                // Posted through mHandler so these view changes run on its thread after the
                // callback returns; the null checks cover the view being destroyed meanwhile.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIvFirstFrame != null)
                            mIvFirstFrame.setVisibility(View.GONE);
                        if (mFrmVideoPlayLoadingDlg != null) {
                            mFrmVideoPlayLoadingDlg.removeFromParent();
                        }
                        if (mPlayerControlToolbar != null) {
                            mPlayerControlToolbar.setPlayStatus(mNeedPlay ? R.drawable.album_pause : R.drawable.album_play);
                        }
                        showToolbar();
                    }
                });
            }

            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                // Sends an immediate progress update so the bar shows the new position without
                // waiting up to a second.
                if (mView != null) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_PLAY_PROGRESS);
                }
            }

            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Pins the display at the full duration and 100, stops the loop and returns to
                // preview with the bars shown.
                if (mPlayerControlToolbar != null) {
                    mPlayerControlToolbar.setPlayStatus(R.drawable.album_play);
                    mPlayerControlToolbar.setPlayTime(formatTime(mVideoView.getDuration()));
                    mPlayerControlToolbar.setProgress(100);
                    setFullscreenProgress(100);
                    mHandler.removeMessages(MSG_UPDATE_PLAY_PROGRESS);
                    mCurrentStatus = STATUS_VIDEO_PREVIEW;
                    updateView(true);
                    showToolbar();
                }
            }
        });
        // Taps on the video toggle the bars, the same as taps on rootLayout.
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOrHide();
            }
        });
    }

    private String formatTime(long time) {
        // Milliseconds are rounded to whole seconds before formatting: 1500 ms gives 2, 90400 ms
        // gives 90.
        return UIHelper.formatTime(Math.round(time / 1000F));
    }

    private void onPlayClicked() {
        // Toggles on the player's real state, not on mCurrentStatus.
        if (mVideoView.isPlaying()) {
            //pause video
            mVideoView.pause();
            mPlayerControlToolbar.setPlayStatus(R.drawable.album_play);
            mHandler.removeMessages(MSG_UPDATE_PLAY_PROGRESS);
            mHandler.removeMessages(MSG_AUTO_HIDE_TOOLBAR);
            mCurrentStatus = STATUS_VIDEO_PREVIEW;
        } else {
            //play video
            mVideoView.start();
            mPlayerControlToolbar.setPlayStatus(R.drawable.album_pause);
            mHandler.removeMessages(MSG_AUTO_HIDE_TOOLBAR);
            // The 100 ms auto-hide retracts the bars almost at once; it fires after status is set
            // to playing below, so the handler acts on it.
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_TOOLBAR, 100);
            mHandler.removeMessages(MSG_UPDATE_PLAY_PROGRESS);
            mHandler.sendEmptyMessage(MSG_UPDATE_PLAY_PROGRESS);
            mCurrentStatus = STATUS_VIDEO_PLAYING;
            // The first frame is hidden 200 ms after start, leaving the player time to draw its
            // own frame.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIvFirstFrame.setVisibility(View.GONE);
                }
            }, 200);
            // With status already playing, this hides mListener's toolbar, sets the control bar
            // GONE and shows the thin progress; the later auto-hide then only flips hideToolbar
            // and notifies mListener, since the bar is already gone.
            updateView(false);

        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnPreviewPlay) {
            onPlayClicked();
        } else if (id == R.id.rootLayout) {
            showOrHide();
        }
    }


    private void showOrHide() {
        // Decides from the hideToolbar flag, not from what is on screen.
        if (hideToolbar) {
            showToolbar();
        } else {
            hideToobar();
        }
    }

    /**
     * isStatic true means paused or stopped: mListener shows its toolbar. The bar swaps below
     * apply only while playing, so callers must set mCurrentStatus first.
     */
    private void updateView(boolean isStatic) {
        if (mListener != null) {
            if (isStatic) {
                mListener.showToolbar();
            } else {
                mListener.hideToolbar();
            }
        }

        if (mCurrentStatus == STATUS_VIDEO_PLAYING) {
            mPlayerControlToolbar.getViewGroup().setVisibility(isStatic ? View.VISIBLE : View.GONE);        //隐藏底部工具栏
            mFullscreenProgress.setVisibility(isStatic ? View.GONE : View.VISIBLE);
            mPlayerShareAndDeleteToolbar.getViewGroup().setVisibility(View.GONE);
        }
    }

    private void hideToobar() {
        // Returns at once if already hidden, so repeated auto-hide messages do nothing.
        if (hideToolbar) {
            return;
        }

        hideToolbar = true;
        //通知hide toolbar
        if (mListener != null) {
            mListener.hideToolbar();
        }

        //已隐藏时不再执行动画
        if (mPlayerControlToolbar.getViewGroup().getVisibility() == View.GONE) {
            return;
        }

        // Cancels a running entry animation before the exit one starts.
        mPlayerControlToolbar.getViewGroup().clearAnimation();
        //动画
        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.option_leave_from_bottom);
        animation.setAnimationListener(new FrameAnimationHelper.AnimationImp() {
            @Override
            public void onAnimationEnd(Animation animation) {
                super.onAnimationEnd(animation);

                // The thin fullscreen progress takes the bar's place only once the slide-out ends.
                mPlayerControlToolbar.getViewGroup().setVisibility(View.GONE);
                mFullscreenProgress.setVisibility(View.VISIBLE);
            }
        });
        mPlayerControlToolbar.getViewGroup().startAnimation(animation);
    }

    private void showToolbar() {
        // Acts only when hidden; the thin progress is hidden even if the bar turns out to be
        // visible already.
        if (hideToolbar) {
            hideToolbar = false;

            //通知show toolbar
            if (mListener != null) {
                mListener.showToolbar();
            }

            if (mFullscreenProgress != null) {
                mFullscreenProgress.setVisibility(View.GONE);
            }

            // An already visible bar returns here without re-arming the auto-hide countdown.
            if (mPlayerControlToolbar == null || mPlayerControlToolbar.getViewGroup().getVisibility() == View.VISIBLE) {
                return;
            }
            mPlayerControlToolbar.getViewGroup().setVisibility(View.VISIBLE);
            mPlayerControlToolbar.getViewGroup().clearAnimation();
            //动画
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.option_entry_from_bottom);
            mPlayerControlToolbar.getViewGroup().startAnimation(animation);
            mHandler.removeMessages(MSG_AUTO_HIDE_TOOLBAR);
            // Every shown bar gets a fresh AUTO_HIDE_TIME countdown; the handler hides it only
            // while playing.
            mHandler.sendEmptyMessageDelayed(MSG_AUTO_HIDE_TOOLBAR, AUTO_HIDE_TIME);
        }
    }

    private void showDownloadDlg() {
        // Created once on the root view and reused; onDestroyView drops it, which the callback
        // below checks.
        if (mFrmWaitDownloadView == null) {
            mFrmWaitDownloadView = new FrmWaitDownloadView(mActivity, (ViewGroup) mView);
        }
        mFrmWaitDownloadView.addToParent(true);
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(mItem);
        // Downloads a one-item list holding this fragment's item; the callback reports a single
        // result value.
        mFrmWaitDownloadView.startDownload(mediaItems, value -> {
            if (mFrmWaitDownloadView == null) {
                return;
            }
            ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, 0, 0);
            // 0 shows the saved toast layout, 3 the no_space_download text, 2 the import_failed
            // text; any other value shows nothing.
            if (value == 0) {
                toast.show(com.blankj.utilcode.util.ViewUtils.layoutId2View(R.layout.toast_album_save));
            } else if (value == 3) {
                toast.show(new FrmToastText(mActivity).tip(mActivity.getString(R.string.no_space_download)).getViewGroup());
            } else if (value == 2) {
                toast.show(new FrmToastText(mActivity).tip(mActivity.getString(R.string.import_failed)).getViewGroup());
            }
        });
    }

}
