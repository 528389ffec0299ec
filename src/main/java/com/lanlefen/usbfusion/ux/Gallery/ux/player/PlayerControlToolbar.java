/*
 * Shows playback state for a player the caller drives: the caller pushes the play/pause icon, the
 * time strings and a 0-100 progress, and gets clicks on the play control back as ACTION_PLAY
 * through the OnActionListener, with seek-bar changes going to the listener it registers. Played
 * and total time are cached separately so that either setter can redraw the combined label.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.player;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

/**
 * Bottom bar of the album player: play/pause button, "played | total" time and a 0-100 seek bar,
 * laid out like the bar of the live video control.
 */
public class PlayerControlToolbar extends FrameHelper.AbsFrame implements View.OnClickListener {

    /**
     * Receives toolbar actions; ACTION_PLAY is the only code this class sends, and whether that
     * means play or pause is left to the listener.
     */
    public interface OnActionListener {
        void onAction(int action);
    }

    public static final int ACTION_PLAY = 0;

    private ImageView mIvPlay;
    private TextView mTvPlayTime;
    private SeekBar mSeekBar;
    private OnActionListener mOnActionListener;
    /**
     * Both times start at 00:00 so the label is complete after the first setter call, e.g.
     * setTotalTime("03:20") shows "00:00 | 03:20".
     */
    private String mPlayTime = "00:00";
    private String mTotalTime = "00:00";

    public PlayerControlToolbar(Activity activity, ViewGroup viewGroup) {
        super(activity, viewGroup);
    }

    @Override
    protected void setupUiHandlers() {
        mIvPlay = mView.findViewById(R.id.ivPlayControl);
        mTvPlayTime = mView.findViewById(R.id.tvPlayTime);
        mSeekBar = mView.findViewById(R.id.seekbar);
        // The maximum is 100, so the values given to setProgress and reported to the seek listener
        // read as percentages.
        mSeekBar.setMax(100);
        mIvPlay.setOnClickListener(this);
    }

    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiEvents() {
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        mOnActionListener = onActionListener;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * resId is the play or pause drawable.
     */
    public void setPlayStatus(int resId) {
        mIvPlay.setImageResource(resId);
    }

    public void setPlayTime(String playTime) {
        mPlayTime = playTime;
        updateTime();
    }

    public void setTotalTime(String totalTime) {
        mTotalTime = totalTime;
        updateTime();
    }

    /**
     * progress is a percentage of the duration.
     */
    public void setProgress(int progress) {
        mSeekBar.setProgress(progress);
    }

    private void updateTime() {
        mTvPlayTime.setText(String.format("%s | %s", mPlayTime, mTotalTime));
    }

    @Override
    public void onClick(View v) {
        // Until a listener is set, a click on the play control fires nothing.
        if (v == mIvPlay && mOnActionListener != null) {
            mOnActionListener.onAction(ACTION_PLAY);
        }
    }
}
