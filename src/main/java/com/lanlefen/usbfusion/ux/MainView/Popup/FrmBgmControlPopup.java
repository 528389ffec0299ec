/*
 * Shows a floating background-music panel that mirrors a remote player's state and sends user
 * actions as commands through MainManager's command manager. initData seeds the play flag,
 * progress, policy, track id and duration from the MusicStateManager, registers for state
 * notifications, then fetches the music list into the adapter. A 100 ms timer moves a local
 * seconds counter forward while playing and visible, and onNotify reconciles that counter with the
 * reported progress. Buttons, the seek bar, list taps, drag reordering, swipe deletion and
 * addMusic update the local list and adapter, send a command, and also pass an event code to any
 * registered IOnEventListener. Progress is held in three scales: protocol units from 0 to
 * 1,000,000, seek bar units from 0 to 100,000, and seconds.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.MusicStateManager;
import com.lanlefen.usbfusion.interfaces.IOnEventListener;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.ResourceProtocol.MusicInfo;
import com.lanlefen.usbfusion.model.ResourceProtocol.NotifyMusicStatus;
import com.lanlefen.usbfusion.model.ResourceProtocol.NotifyMusicStatusChanged;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.FrameAnimationHelper;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.FrmToastText;
import com.lanlefen.usbfusion.ux.MainView.Adapter.BgmInfoAdapter;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;
import com.lanlefen.usbfusion.ux.Utils.CustomGridLayoutManager;
import com.lanlefen.usbfusion.ux.Utils.MarqueeTextView;
import com.lanlefen.usbfusion.ux.Utils.RcWidget.RCRelativeLayout;
import com.lanlefen.usbfusion.ux.Utils.SwipeMenuLayout;

import java.util.List;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click handler for its own buttons and as a command Receiver, and takes music-state
 * callbacks in onNotify.
 */
public class FrmBgmControlPopup extends FrameHelper.AbsFrame implements View.OnClickListener, Receiver, MusicStateManager.OnMusicStateChangeListener {
    /**
     * Base offset for the event codes passed to mListener; the codes in use are 1, 3, 6, 7 and 8.
     */
    private static final int MUSIC_EVENT_MASK = 0;
    /**
     * 播放控制事件
     */
    public static final int MUSIC_EVENT_CTRL_ARGI = MUSIC_EVENT_MASK + 1;
    /**
     * Arguments sent with MUSIC_EVENT_CTRL_ARGI. They are not the values given to
     * requestControlMusic, which uses 1 for play and 0 for pause.
     */
    public static final int MUSIC_EVENT_ARG_PLAY = 0;
    public static final int MUSIC_EVENT_ARG_PAUSE = 1;
    public static final int MUSIC_EVENT_ARG_NEXT = 2;
    public static final int MUSIC_EVENT_ARG_PREV = 3;
    /**
     * 拖拽事件
     */
    public static final int MUSIC_EVENT_SEEK_ARGI = MUSIC_EVENT_MASK + 3;
    /**
     * 切换音乐
     */
    public static final int MUSIC_EVENT_SWITCH_ARGI = MUSIC_EVENT_MASK + 6;
    /**
     * 设置播放策略
     */
    public static final int MUSIC_EVENT_SET_POLICY_ARGI = MUSIC_EVENT_MASK + 7;
    /**
     * 添加音乐
     */
    public static final int MUSIC_EVENT_ADD_MUSIC = MUSIC_EVENT_MASK + 8;
    /**
     * Set by onEvent(listener). Every action checks it for null before forwarding, so the panel
     * also works with no listener.
     */
    private IOnEventListener mListener;
    private ImageView mIvPrev;
    private ImageView mIvPlay;
    private ImageView mIvNext;
    private ImageView mIvPlayMode;
    private ImageView mIvClose;
    private MarqueeTextView mTvTitle;
    private TextView mTvTime;
    private SeekBar mSeekbar;
    /**
     * Playhead as a fraction of the duration times 1,000,000, so 500,000 means halfway.
     */
    private int mProtocolProgress;
    /**
     * A value of 0 or below means no track: updateData then disables play and seeking, setPlayTime
     * leaves the time text alone, and doPlay switches to the first list item.
     */
    private int mCurMusicId;
    private boolean mIsPlay = false;
    /**
     * 1 order, 2 random, 3 single, 4 loop. advancePolicy cycles through these, and the icon and
     * string lookups fall back for any other value.
     */
    private long mPolicy;
    /**
     * Track length in milliseconds. It is the divisor when converting between seconds and protocol
     * units, and clearData sets it to 0.
     */
    private long mDurationMs;
    private RecyclerView mRecyclerView;
    private BgmInfoAdapter mAdapter;
    /**
     * Seconds added to mCurrentSeconds on each 100 ms timer tick. 0.1 keeps pace with real time,
     * and onNotify switches to 0.13 or 0.07 to close a small drift.
     */
    private float mProgressAdvance = 0.1f;
    private CustomGridLayoutManager layoutManager;

    public FrmBgmControlPopup(Activity activity, ViewGroup rootView) {
        super(activity, rootView);
    }

    public FrmBgmControlPopup(Activity activity) {
        super(activity);
    }

    /**
     * Seek bar steps. Protocol units are ten times finer, so one bar step equals 10 protocol
     * units.
     */
    private static final int MAX_PROGRESS = 100000;

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.capture_float_music_player, null);
    }

    /**
     * Seek bar to protocol scale, for example 50,000 / 100,000 * 1,000,000 = 500,000.
     */
    public int convertProgress2Protocol(int progress) {
        return Math.round(progress / (MAX_PROGRESS * 1.0f) * (1000 * 1000));
    }

    /**
     * Protocol to seek bar scale, for example 250,000 / 1,000,000 * 100,000 = 25,000, rounded to
     * the nearest step.
     */
    public int convertProtocol2Progress(int protocal) {
        return Math.round(protocal / (1000 * 1000.0f) * MAX_PROGRESS);
    }

    @Override
    protected void setupUiHandlers() {
        // Binds the views and sets up the list adapter, the progress timer and drag reordering.
        // initData and setupUiEvents use the fields assigned here, so this must run first.
        mIvPlay = mView.findViewById(R.id.ivPlay);
        mIvPrev = mView.findViewById(R.id.ivPrev);
        mIvNext = mView.findViewById(R.id.ivNext);
        mIvPlayMode = mView.findViewById(R.id.ivPlayMode);
        mIvClose = (ImageView) findView(R.id.ivClose);
        mTvTitle = mView.findViewById(R.id.tvTitle);
        mTvTime = mView.findViewById(R.id.tvTime);
        mSeekbar = mView.findViewById(R.id.progressBar);

        mLayoutBgmList = mView.findViewById(R.id.layoutBGMList);
        // The list panel starts visible; showLayoutBGMList later animates it in or out.
        mLayoutBgmList.setVisibility(View.VISIBLE);

        // USE_DIALOG_WINDOW is the constant false, so the rounded background branch runs.
        if (USE_DIALOG_WINDOW) {
            mView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
        } else {
            mView.setBackgroundResource(R.drawable.bg_round_8_bgm);
        }
        mTvAddNew = mView.findViewById(R.id.tvAddBGM);
        mTvAddNew.setOnClickListener(this);
        mRecyclerView = mView.findViewById(R.id.bgmRecyclerView);
        // 使用此标记可以优化您的 RecyclerView。它告诉 RecyclerView 其适配器内容的更改不会更改该 RecyclerView 的布局，因此 RecyclerView 可以跳过代价高昂的 requestLayout() 调用
        mRecyclerView.setHasFixedSize(true);
        layoutManager = new CustomGridLayoutManager(mActivity, 1, false);

        mRecyclerView.setLayoutManager(layoutManager);
        // Starts with no data; replaceData fills it once the music list request answers.
        mAdapter = new BgmInfoAdapter(R.layout.item_bgm_info, null);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemViewCacheSize(-1);
        mAdapter.bindToRecyclerView(mRecyclerView);
        // A tap on the delete button of a swiped row removes that track. Any other child tap
        // selects a track, or toggles play when it is the cover of the current track.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.swipeDelete) {
                    MusicInfo musicInfo = mAdapter.getItem(position);
                    deleteMusic(position, musicInfo);
                } else {
                    MusicInfo info = mAdapter.getItem(position);
                    // Taps on a missing item or on the current track never switch tracks. Only the
                    // cover of the current track toggles play or pause.
                    if (info == null || mCurMusicId == info.id) {
                        if (view.getId() == R.id.layoutCover && info != null && mCurMusicId == info.id) {
                            setPlayState(!mIsPlay);
                        }
                        return;
                    }
                    // Local state is reset before the device answers, so the timer counts from 0
                    // against the new duration and the panel shows playing at once. onNotify
                    // corrects this later.
                    mCurMusicId = info.id;
                    mDurationMs = info.duration;

                    mProtocolProgress = 0;
                    mCurrentSeconds = 0;
                    mIsPlay = true;

                    if (mListener != null) {
                        mListener.onEvent(MUSIC_EVENT_SWITCH_ARGI, mCurMusicId);
                    }
                    MainManager.getInstance().getCommandManager().requestSwitchMusic(mCurMusicId);

                    mTvTitle.setText(info.title);
                    setPlayTime();

                    // The selection is set before updateData because updateData reads getCurIndex
                    // to enable prev/next under the order policy.
                    mAdapter.setSelected(position);
                    updateData();
                }
            }
        });

        // Runs on the timer's thread every 100 ms from the start, and posts the state change to
        // mView's UI thread. Example: step 0.1, duration 200,000 ms, local time 50 s gives
        // 50*1000/200000*1,000,000 = 250,000 protocol units, which is bar step 25,000.
        MainManager.getInstance().getTimerManager().registerTimerTask(new TimerTask() {
            @Override
            public void run() {
                if (mIsPlay && isVisible()) {
                    mView.post(() -> {
                        mCurrentSeconds += mProgressAdvance;
                        mProtocolProgress = Math.round(mCurrentSeconds * 1000 / mDurationMs * (1000 * 1000));
                        // While the user drags the bar, the local time keeps moving but the bar
                        // and time text are left alone.
                        if (!onSeekbarTracking) {
                            Log.d("debug_progress", "Timer setProgress=" + convertProtocol2Progress(mProtocolProgress));
                            mSeekbar.setProgress(convertProtocol2Progress(mProtocolProgress));
                            setPlayTime();
                        }
                    });
                }
            }
        }, 0, 100);

        //这一步是把RecyclerView和它配合起来
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder vh) {
                // The swipe flags are 0, so ItemTouchHelper never swipes rows. Deletion goes
                // through the row's own swipe menu and the delete child click.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);//只能上下移动

            }

            @Override
            public boolean isLongPressDragEnabled() {
                LogUtils.d("debug_long_click isLongPressDragEnabled");
                return true;
            }

            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder target) {
                // Each drag step keeps three things in line in a fixed order: it sends the
                // position command, reorders the resource manager list, animates the adapter, then
                // reorders the adapter data. Example: moving from 2 to 0 removes index 2 and
                // inserts it at 0 in both lists.
                int fromPosition = vh.getAdapterPosition();                    //得到拖动ViewHolder的position
                int toPosition = target.getAdapterPosition();                    //得到目标ViewHolder的position
                // The id of the dragged item is read next, so the position must resolve to an
                // item.
                Assertions.checkState(mAdapter.getItem(fromPosition) != null);
                MainManager.getInstance().getCommandManager().requestMusicChangePosition(mAdapter.getItem(fromPosition).id, toPosition);
                List<MusicInfo> musicList = MainManager.getInstance().getResourceManager().getMusicList();
                // remove returns the moved element, which goes back in at the target index. This
                // keeps the list in the same order as the adapter, which deleteMusic relies on.
                musicList.add(toPosition, musicList.remove(fromPosition));
                mAdapter.notifyItemMoved(fromPosition, toPosition, 0);
                MusicInfo item = mAdapter.getData().remove(fromPosition);
                mAdapter.getData().add(toPosition, item);
                // When onMove returns false, ItemTouchHelper does not call its onMoved follow-up.
                return false;//返回true表示处理了拖动移动
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int i) {
                //侧滑删除回调
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                //拖动ViewHolder的actionState状态回调
                if (viewHolder != null) {
                    LogUtils.d("debug_drag", "onSelectedChanged " + viewHolder.getAdapterPosition());
                    RelativeLayout llBgmItem = viewHolder.itemView.findViewById(R.id.layoutContent);
                }
            }

            @Override
            public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
                //手指离开手机，移动对应ViewHolder结束后恢复
                if (vh != null) {
                    LogUtils.d("debug_drag", "clearView " + vh.getAdapterPosition());
                    RelativeLayout llBgmItem = vh.itemView.findViewById(R.id.layoutContent);
                    if (llBgmItem != null)
                        llBgmItem.setSelected(false);
                }
                super.clearView(rv, vh);
            }
        };
        //用ItemTouchHelper把RecyclerView和回调关联起来
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

    }

    @Override
    protected void setupUiEvents() {
        mIvPlay.setOnClickListener(this);
        mIvPrev.setOnClickListener(this);
        mIvNext.setOnClickListener(this);
        mIvPlayMode.setOnClickListener(this);
        mSeekbar.setMax(MAX_PROGRESS);
        mSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send commands. setProgress from the timer, setPlayTime or
                // clearData reports fromUser false, so those calls never echo a seek back to the
                // device.
                if (fromUser) {
                    mProtocolProgress = convertProgress2Protocol(progress);
                    // Example: duration 180,000 ms at bar step 50,000 gives 180 * 0.5 = 90
                    // seconds.
                    mCurrentSeconds = mDurationMs / 1000f * progress / (float) MAX_PROGRESS;
                    // Throttles the seek commands sent during a drag to at most one per
                    // SEEK_INTERVAL_MS. seekPts is reset to 0 on touch start, so the first move
                    // always sends.
                    if (TimeUtils.getNowMills() - seekPts >= SEEK_INTERVAL_MS) {
                        if (mListener != null) {
                            mListener.onEvent(MUSIC_EVENT_SEEK_ARGI, mProtocolProgress);
                        }
                        MainManager.getInstance().getCommandManager().requestSeekMusic(mProtocolProgress);
                        setPlayTime();
                        seekPts = TimeUtils.getNowMills();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // onSeekbarTracking is set before doPause, so the pause command does not flip the
                // play icon during the drag. beforeTouchPlay records whether to resume afterwards.
                beforeTouchPlay = mIsPlay;
                onSeekbarTracking = true;
                doPause();
                seekPts = 0;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // doPlay runs while onSeekbarTracking is still true, so the icon that was never
                // changed stays as it was.
                if (beforeTouchPlay) {
                    doPlay();
                }
                onSeekbarTracking = false;
                // The final position is always sent, whatever the throttle, so the device ends on
                // the released position.
                if (mListener != null) {
                    mListener.onEvent(MUSIC_EVENT_SEEK_ARGI, mProtocolProgress);
                }
                MainManager.getInstance().getCommandManager().requestSeekMusic(mProtocolProgress);
                setPlayTime();
            }
        });
        // Touches that no child handles are consumed here, so they do not reach the views behind
        // the panel.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    private static final int SEEK_INTERVAL_MS = 100;
    /**
     * Time in milliseconds of the last seek command sent during a drag. A value of 0 forces the
     * next one to send.
     */
    private long seekPts;
    private boolean beforeTouchPlay;
    /**
     * True between touch start and stop on the bar. While true, the timer, setPlayTime and
     * onNotify leave the bar alone, and doPlay/doPause leave the icon alone.
     */
    private boolean onSeekbarTracking = false;
    private static final boolean USE_DIALOG_WINDOW = false;
    private BaseDialog mDialog;
    /**
     * Local playhead in seconds. It is a float so the 0.1 s timer steps add up.
     */
    private float mCurrentSeconds;

    @Override
    protected void setupStrings() {

    }

    private RCRelativeLayout mLayoutBgmList;
    private TextView mTvAddNew;

    /**
     * Returns null when the current id is 0 or is not in the resource manager's list.
     */
    private MusicInfo getCurMusicInfo() {
        return MainManager.getInstance().getResourceManager().findMusicInfo(mCurMusicId);
    }

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public void onEvent(IOnEventListener listener) {
        mListener = listener;
    }


    /**
     * Call only after setupUiHandlers, since it uses mIvPlay and mAdapter. The list-dependent UI
     * is filled in later, when the music list request calls back.
     */
    public void initData() {
        mIsPlay = MainManager.getInstance().getMusicStateManager().isPlay();
        mProtocolProgress = MainManager.getInstance().getMusicStateManager().getProgress();
        mPolicy = MainManager.getInstance().getMusicStateManager().getPolicy();
        mCurMusicId = MainManager.getInstance().getMusicStateManager().getCurId();
        mDurationMs = MainManager.getInstance().getMusicStateManager().getDuration();

        if (mIsPlay) {
            mIvPlay.setImageResource(R.drawable.selector_music_suspend);
        } else {
            mIvPlay.setImageResource(R.drawable.selector_music_play);
        }

        // Rounded to whole seconds. For example, 200,000 ms at 333,333 units is 66.67 s, which
        // becomes 67.
        mCurrentSeconds = Math.round(mDurationMs / 1000.0f * (mProtocolProgress / (1000.0f * 1000)));
        mProgressAdvance = (float) 100 / 1000;//100ms间隔

        // After this call, the state manager's updates arrive through onNotify.
        MainManager.getInstance().getMusicStateManager().addListener(this);

        // The callback refills the adapter, selects and titles the current track, sets the policy
        // icon and re-evaluates the controls. handleDeviceStatusChanged repeats this same sequence
        // when the list changes.
        MainManager.getInstance().getCommandManager().requestGetMusicList(MainManager.getInstance().getResourceManager(), new Receiver() {
            @Override
            public void handleReceive(int cmd, String response, Command command) {
                List<MusicInfo> musicList = MainManager.getInstance().getResourceManager().getMusicList();
                if (musicList != null) {
                    mAdapter.replaceData(musicList);
                }
                MusicInfo curMusicInfo = getCurMusicInfo();
                LogUtils.d("initData findMusicInfo", curMusicInfo + " mCurMusicId=" + mCurMusicId);
                if (curMusicInfo != null) {
                    mTvTitle.setText(curMusicInfo.title);
                    setPlayTime();
                    // Returns -1 when the track is not in the list; setSelected then receives -1.
                    int curIndex = MainManager.getInstance().getResourceManager().getMusicList().indexOf(curMusicInfo);
                    mAdapter.setSelected(curIndex);
                }
                mIvPlayMode.setImageResource(getSuitablePolicyRes());
                updateData();
            }
        });
    }

    /**
     * An empty list disables every control. Otherwise prev/next depend on the policy and position.
     * Example: order policy, 3 items, current index 2 disables next and enables prev.
     */
    private void updateData() {
        if (mAdapter.getData().size() == 0) {
            mIvNext.setEnabled(false);
            mIvPrev.setEnabled(false);
            mIvPlay.setEnabled(false);
            mSeekbar.setEnabled(false);
            mTvTime.setText(null);
        } else {
            if (mPolicy == 3)//单曲循环，把左右键恢复可点击
            {
                mIvNext.setEnabled(true);
                mIvPrev.setEnabled(true);
            } else if (mPolicy == 1)//顺序播放
            {
                // With one item, the first-item and last-item tests would both match, so this case
                // is checked first. With two or more items, -1 matches neither earlier test and
                // reaches its own branch.
                if (mAdapter.getData().size() == 1) {
                    mIvNext.setEnabled(false);
                    mIvPrev.setEnabled(false);
                } else if (mAdapter.getCurIndex() == 0) {
                    mIvPrev.setEnabled(false);
                    mIvNext.setEnabled(true);
                } else if (mAdapter.getCurIndex() == mAdapter.getData().size() - 1) {
                    mIvNext.setEnabled(false);
                    mIvPrev.setEnabled(true);
                } else if (mAdapter.getCurIndex() == -1) {
                    mIvNext.setEnabled(false);
                    mIvPrev.setEnabled(false);
                } else {
                    mIvNext.setEnabled(true);
                    mIvPrev.setEnabled(true);
                }
            } else {
                mIvNext.setEnabled(true);
                mIvPrev.setEnabled(true);
            }

            // No current track: play and seeking are disabled, and the time text is cleared even
            // when the list has items.
            if (mCurMusicId <= 0) {
                mIvPlay.setEnabled(false);
                mSeekbar.setEnabled(false);
                mTvTime.setText(null);
            } else {
                mIvPlay.setEnabled(true);
                mSeekbar.setEnabled(true);
            }
        }
    }

    /**
     * Builds "played/total", with the played part coloured, then pushes the progress to the bar
     * and the adapter. Example: 90 s of a 180,000 ms track shows formatTime(90) over
     * formatTime(180), and the adapter gets 50.0 percent.
     */
    private void setPlayTime() {
        String playedTime = UIHelper.formatTime((long) mCurrentSeconds);
        String totalTime = UIHelper.formatTime(Math.round(mDurationMs / 1000.0f));
        String formatStr = String.format("%s/%s", playedTime, totalTime);
        // This is 0 because the format puts the played time first.
        int ind = formatStr.indexOf(playedTime);
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder(formatStr);
        stringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.black2)), ind, ind + playedTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without a track the text is not touched here; clearData and updateData are the calls
        // that clear it.
        if (mCurMusicId > 0) {
            mTvTime.setText(stringBuilder);
        }
        if (!onSeekbarTracking) {
            Log.d("debug_progress", "setPlayTime setProgress=" + convertProtocol2Progress(mProtocolProgress));
            mSeekbar.setProgress(convertProtocol2Progress(mProtocolProgress));
            mSeekbar.invalidate();
        }
        // The adapter receives a percentage from 0 to 100, whole seconds and the track id. For
        // example, 500,000 units becomes 50.0.
        mAdapter.setProgress(mProtocolProgress / (1000.0f * 1000) * 100, (int) mCurrentSeconds, mCurMusicId);
    }

    /**
     * The close button does nothing until the owner supplies its handler here.
     */
    public void onClose(View.OnClickListener listener) {
        mIvClose.setOnClickListener(listener);
    }

    /**
     * Requires mView to be attached and visible. The timer and onNotify skip their work when this
     * is false.
     */
    public boolean isVisible() {
        return this.mView.getParent() != null && UIHelper.isVisible(this.mView);
    }

    public FrmBgmControlPopup offset(int xoffset, int yoffset) {
        return this;
    }

    /**
     * Shows at once with no animation, unlike dismiss, which animates out and only then sets GONE.
     */
    public void show() {
        this.mView.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        UIHelper.showWithAnim(false, mView, mActivity,
                R.anim.dialog_bottom_in, R.anim.dialog_bottom_out, new FrameAnimationHelper.AnimationImp() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mView.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onClick(View view) {
        if (view == mIvPlay) {
            setPlayState(!mIsPlay);
        } else if (view == mIvPrev) {
            playPrevious();
        } else if (view == mIvNext) {
            playNext();
        } else if (view == mIvPlayMode) {
            advancePolicy();
            updateData();
        } else if (view == mTvAddNew) {
            // Only raises the event; no command or list change happens here.
            if (mListener != null) {
                mListener.onEvent(FrmBgmControlPopup.MUSIC_EVENT_ADD_MUSIC, 0);
            }
        }
    }

    private void setPlayState(boolean play) {
        if (play) {
            doPlay();
        } else {
            doPause();
        }
    }

    /**
     * With no current track (id 0) and a non-empty list, it first switches to the first item.
     * mCurMusicId itself is left for onNotify to update.
     */
    private void doPlay() {
        if (mCurMusicId == 0 && mAdapter.getData().size() != 0) {
            MainManager.getInstance().getCommandManager().requestSwitchMusic(mAdapter.getItem(0).id);
        }
        if (mListener != null) {
            mListener.onEvent(MUSIC_EVENT_CTRL_ARGI, MUSIC_EVENT_ARG_PLAY);
        }
        MainManager.getInstance().getCommandManager().requestControlMusic(1);

        // The icon is skipped during a seek-bar drag, so pausing for the drag does not flicker it.
        if (!onSeekbarTracking)
            mIvPlay.setImageResource(R.drawable.selector_music_suspend);
        // Set without waiting for the device's reply; onNotify overwrites it with the reported
        // status.
        mIsPlay = true;
    }

    private void doPause() {
        if (mListener != null) {
            mListener.onEvent(MUSIC_EVENT_CTRL_ARGI, MUSIC_EVENT_ARG_PAUSE);
        }
        MainManager.getInstance().getCommandManager().requestControlMusic(0);

        if (!onSeekbarTracking)
            mIvPlay.setImageResource(R.drawable.selector_music_play);
        mIsPlay = false;
    }

    /**
     * Local track and progress are not changed here; the new track arrives through onNotify.
     */
    private void playNext() {
        if (mListener != null) {
            mListener.onEvent(MUSIC_EVENT_CTRL_ARGI, MUSIC_EVENT_ARG_NEXT);
        }
        MainManager.getInstance().getCommandManager().requestPlayMusicNext();
    }

    private void playPrevious() {
        if (mListener != null) {
            mListener.onEvent(MUSIC_EVENT_CTRL_ARGI, MUSIC_EVENT_ARG_PREV);
        }

        MainManager.getInstance().getCommandManager().requestPlayMusicPrev();
    }

    /**
     * Cycles 1→2→3→4→1. Values below 4 are increased by one, so 0 becomes 1, and anything else
     * resets to 1. For example, 4 takes the last branch and becomes 1.
     */
    private void advancePolicy() {

        if (mPolicy == 1)//顺序播放->随机播放
        {
            mPolicy = 2;
        } else if (mPolicy < 4)//随机播放->单曲循环->列表循环
        {
            mPolicy++;
        } else//列表循环->顺序播放
        {
            mPolicy = 1;
        }
        if (mListener != null) {
            mListener.onEvent(MUSIC_EVENT_SET_POLICY_ARGI, mPolicy);
        }
        // The policy goes through MainManager itself rather than its command manager, narrowed to
        // int.
        MainManager.getInstance().requestSetMusicPolicy((int) mPolicy);
        // Shows the new policy name in a centred toast with a custom view.
        ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER, 0, 0);
        toast.show(new FrmToastText(mActivity)
                .fontSize(15)
                .tip(getSuitablePolicyString())
                .getViewGroup());
        mIvPlayMode.setImageResource(getSuitablePolicyRes());
    }

    /**
     * Any unknown policy falls back to the order string.
     */
    private String getSuitablePolicyString() {
        int resId;
        switch ((int) (mPolicy)) {
            case 1://顺序 begin from 1
                resId = R.string.bgm_policy_order;
                break;
            case 2://随机
                resId = R.string.bgm_policy_random;
                break;
            case 3://单曲
                resId = R.string.bgm_policy_single;
                break;
            case 4://循环
                resId = R.string.bgm_policy_loop;
                break;
            default:
                resId = R.string.bgm_policy_order;
        }
        return mActivity.getString(resId);
    }

    /**
     * Any unknown policy gives resource id 0.
     */
    private int getSuitablePolicyRes() {
        LogUtils.d("getSuitablePolicyRes  mPolicy=" + mPolicy);
        int resId;
        switch ((int) (mPolicy)) {
            case 1://顺序 begin from 1
                resId = R.drawable.selector_music_order;
                break;
            case 2://随机
                resId = R.drawable.selector_music_random;
                break;
            case 3://单曲
                resId = R.drawable.selector_music_singlecycle;
                break;
            case 4://循环
                resId = R.drawable.selector_music_list_loop;
                break;
            default:
                resId = 0;
        }
        return resId;
    }

    /**
     * Animates the list panel in or out, swapping the root background when the animation starts:
     * rounded while the list is shown, transparent when hidden. On show, the panel is held
     * INVISIBLE until the animation ends and sets it VISIBLE.
     */
    public void showLayoutBGMList(final boolean show) {
        UIHelper.showWithAnim(show, mLayoutBgmList, mActivity,
                R.anim.view_top_in, R.anim.view_top_out, new FrameAnimationHelper.AnimationImp() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (show) mLayoutBgmList.setVisibility(View.INVISIBLE);
                        if (show) {
                            mView.setBackgroundResource(R.drawable.bg_round_8_bgm);
                        } else {
                            mView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mLayoutBgmList.setVisibility(show ? View.VISIBLE : View.GONE);
                    }

                });
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        // Command 50004 marks playback as stopped without changing the icon.
        if (cmd == SceneProtocol.CMD_SHOW_REQUEST_SWITCH) {
            mIsPlay = false;
        }
    }

    @Override
    public void onNotify(NotifyMusicStatus state) {
        int layoutBackState = (int) mView.getTag();
        if (isVisible() && layoutBackState != 1) {
            mView.post(() -> {
                if (mCurMusicId != state.musicId) {
                    mCurMusicId = state.musicId;
                    //这个是音乐总时长数值
                    mDurationMs = state.duration;
                    MusicInfo find = MainManager.getInstance().getResourceManager().findMusicInfo(mCurMusicId);
                    if (find != null) {
                        mTvTitle.setText(find.title);
                    }
                    int curIndex = MainManager.getInstance().getResourceManager().getMusicList().indexOf(find);
                    mAdapter.setSelected(curIndex);
                    LogUtils.d("onNotify setSelected index=" + curIndex);

                    // clearData resets the duration and time, but the id and selection just set
                    // are kept.
                    if (mCurMusicId == 0 || curIndex == -1) {
                        clearData();
                    }
                }

                // While the user drags, the reported progress and status are ignored so the thumb
                // is not pulled away.
                if (!onSeekbarTracking) {
                    //这个是当前进度的数值
                    mProtocolProgress = state.progress;

                    // If the new progress is more than 1 second different than our current progress,
                    // immediately set it (this could be a result from seeking or looping back to
                    // the start)
                    float curSeconds = Math.round(mDurationMs / 1000.0f * (mProtocolProgress / (1000.0f * 1000)));
                    // Reported time is in whole seconds. Example at 100 s: a local 98.5 snaps to
                    // 100; a local 99.7 stays but steps 0.13 to catch up; a local 100.5 steps 0.07
                    // to let the report catch up; otherwise the step returns to 0.1.
                    if (curSeconds > mCurrentSeconds + 1) {
                        mCurrentSeconds = curSeconds;
                        mProgressAdvance = (float) 100 / 1000;//100ms间隔
                    } else if (curSeconds > mCurrentSeconds + 0.2f) {
                        mProgressAdvance = (float) 130 / 1000;//UI更新存在耗时，也导致有累计误差，所以更新频率调快
                    } else if (curSeconds < mCurrentSeconds - 1) {
                        mCurrentSeconds = curSeconds;
                        mProgressAdvance = (float) 100 / 1000;
                    } else if (curSeconds < mCurrentSeconds - 0.2f) {
                        mProgressAdvance = (float) 70 / 1000;
                    } else {
                        mProgressAdvance = (float) 100 / 1000;//100ms间隔
                    }

                    // Any nonzero status counts as playing.
                    mIsPlay = state.status != 0;
                    mAdapter.updatePlayStatus();
                    if (state.status != 0) {
                        mIvPlay.setImageResource(R.drawable.selector_music_suspend);
                    } else {
                        mIvPlay.setImageResource(R.drawable.selector_music_play);
                    }

                    setPlayTime();
                }
                // Runs even during a drag, because a track change can alter which controls are
                // enabled.
                updateData();
            });
        }
    }

    /**
     * Closes the row's swipe menu, clears its pressed state, then removes the same index from the
     * resource list and the adapter. onMove and addMusic change both in the same way, so they
     * share their order.
     */
    private void deleteMusic(int index, MusicInfo musicInfo) {
        SwipeMenuLayout swipeLayout = (SwipeMenuLayout) mAdapter.getViewByPosition(index, R.id.layoutSwipe);
        if (swipeLayout != null) {
            swipeLayout.quickClose();
        }
        ViewGroup layoutContent = (ViewGroup) mAdapter.getViewByPosition(index, R.id.layoutContent);
        if (layoutContent != null) {
            layoutContent.setPressed(false);
        }

        MainManager.getInstance().getResourceManager().getMusicList().remove(index);
        mAdapter.remove(index);
        MainManager.getInstance().getCommandManager().requestRemoveMusic(musicInfo.id);
        // Emptying the list clears the title, time and bar before updateData disables the
        // controls.
        if (mAdapter.getData().size() == 0) {
            clearData();
        }
        updateData();
    }

    /**
     * Copies name into title on the caller's object, then works on a copy. A track whose id is
     * already listed is rejected with a toast. Every open swipe menu is closed either way.
     */
    public void addMusic(MusicInfo musicInfo) {
        musicInfo.title = musicInfo.name;
        MusicInfo info = new MusicInfo(musicInfo);
        LogUtils.d("addMusic MusicInfo", info.toString());
        boolean mustAdd = true;
        for (MusicInfo data : mAdapter.getData()) {
            int index = mAdapter.getData().indexOf(data);
            if (data.id == info.id) {
                mustAdd = false;
            }
            SwipeMenuLayout swipeLayout = (SwipeMenuLayout) mAdapter.getViewByPosition(index, R.id.layoutSwipe);
            if (swipeLayout != null) {
                swipeLayout.quickClose();
            }
        }
        if (mustAdd) {
            // An empty artist is shown as the localized unknown-author text.
            if (TextUtils.isEmpty(info.artist)) {
                info.artist = mActivity.getString(R.string.music_unkonwn_author);
            }
            // The track is appended to the resource list and to the adapter in the same order, and
            // a command is sent.
            MainManager.getInstance().getResourceManager().getMusicList().add(info);
            MainManager.getInstance().getCommandManager().requestAddMusic(info);
            mAdapter.addData(info);
        } else {
            ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER, 0, 0);
            toast.show(new FrmToastText(mActivity)
                    .tip(R.string.repeat_add_bgm)
                    .getViewGroup());
        }
        updateData();
        // Scrolls to the last row even after a duplicate. The list is never empty at this point,
        // so the index is at least 0.
        mRecyclerView.scrollToPosition(mAdapter.getData().size() - 1);
    }

    /**
     * Resets only the local playback display and state. mCurMusicId and mProtocolProgress are left
     * as they are.
     */
    public void clearData() {
        mIsPlay = false;
        mTvTitle.setText(null);
        mSeekbar.setProgress(0);
        mSeekbar.invalidate();
        mCurrentSeconds = 0;
        mDurationMs = 0;
        mTvTime.setText(null);
    }

    /**
     * EventBus delivers these on the main thread. A list change refetches the list as initData
     * does; a status change takes only the policy from the JSON.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceStatusChanged(EventMessage.DeviceStatusChanged changed) {
        if (changed.type == SceneProtocol.DEVICE_CHANGED_TYPE_BGM_LIST) {
            MainManager.getInstance().getCommandManager().requestGetMusicList(MainManager.getInstance().getResourceManager(), new Receiver() {
                @Override
                public void handleReceive(int cmd, String response, Command command) {
                    List<MusicInfo> musicList = MainManager.getInstance().getResourceManager().getMusicList();
                    if (musicList != null) {
                        mAdapter.replaceData(musicList);
                    }
                    MusicInfo curMusicInfo = getCurMusicInfo();
                    LogUtils.d("initData findMusicInfo", curMusicInfo + " mCurMusicId=" + mCurMusicId);
                    if (curMusicInfo != null) {
                        mTvTitle.setText(curMusicInfo.title);
                        setPlayTime();
                        int curIndex = MainManager.getInstance().getResourceManager().getMusicList().indexOf(curMusicInfo);
                        mAdapter.setSelected(curIndex);
                    }
                    mIvPlayMode.setImageResource(getSuitablePolicyRes());
                    updateData();
                }
            });
        } else if (changed.type == SceneProtocol.DEVICE_CHANGED_TYPE_BGM_STATUS && changed.response != null) {
            // The policy is stored both here and in the MusicStateManager, so a later initData
            // reads the same value.
            NotifyMusicStatusChanged notifyMusicStatusChanged = GsonUtils.fromJson(changed.response, NotifyMusicStatusChanged.class);
            if (notifyMusicStatusChanged != null) {
                mPolicy = notifyMusicStatusChanged.info.policy;
                MainManager.getInstance().getMusicStateManager().setPolicy(notifyMusicStatusChanged.info.policy);
            }
            // The icon is refreshed even when parsing gave null, using the unchanged policy.
            mIvPlayMode.setImageResource(getSuitablePolicyRes());
        }
    }
}
