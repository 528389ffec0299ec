/*
 * Builds one volume channel strip from an inflated layout: a vertical seek bar for the gain, two
 * vertical progress bars acting as left and right level meters, a value label and a mute toggle.
 * All three bars share a 0–70 scale, and the label shows the value minus 70, so the gain reads
 * from -70 up to 0. The mute toggle, getConfig and toggleSoundMute all write the shared mIsMute
 * flag, and the unmute path and addToParent put savedProgress back on the seek bar. Seek changes
 * reach the OnProgressChangeListener only while the user is dragging, and two static helpers
 * convert between decibels and a 0–100 linear scale.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.VerticalProgressBar;
import com.lanlefen.usbfusion.ux.Utils.VerticalSeekBar;

public class FrmVolumeControlItem extends FrameHelper.AbsFrame {
    private static String TAG = "FrmVolumeControlItem";

    private ImageView ivIcon;
    private TextView tvName;
    private TextView tvValue;

    private VerticalProgressBar mProgressBar;
    private VerticalProgressBar mRightProgressBar;
    private VerticalSeekBar mSeekBar;

    private ImageView mIvMute;
    private RelativeLayout mLayoutMute;
    private TextView mTvMute;
    private ValueAnimator animator;
    private ValueAnimator mRightAnimator;

    private boolean mIsMute = false;
    /**
     * Seek position kept across mute and re-layout; written on mute, on drag start and by
     * getConfig, and put back on the seek bar on unmute and after the first layout in addToParent.
     */
    private int savedProgress;
    private OnProgressChangeListener mListener;
    private onPreviewChangeListener mPreviewListener;

    private int mType = -1;
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch; it keeps programmatic
     * setProgress calls from being reported to the listener.
     */
    private boolean mOnTouchSeekBar = false;

    public FrmVolumeControlItem(Activity act) {
        super(act);
    }

    public FrmVolumeControlItem(Activity act, ViewGroup group) {
        super(act, group);
    }

    @Override
    public void setupViewGroup() {
        // Inflated without a parent, so the view has no layout params until addToParent inserts
        // it.
        mView = (ViewGroup) mFlater.inflate(R.layout.list_item_volume_control, null);

    }

    @Override
    public void onDestroy() {

    }

    @Override
    protected void setupUiHandlers() {
        ivIcon = mView.findViewById(R.id.ivOutput);
        tvValue = mView.findViewById(R.id.volumeValue);
        mProgressBar = mView.findViewById(R.id.vProgressBar);
        mRightProgressBar = mView.findViewById(R.id.vRightProgressBar);
        mSeekBar = mView.findViewById(R.id.vSeekBar);
        mLayoutMute = mView.findViewById(R.id.layoutHDMIMute);
        mIvMute = mView.findViewById(R.id.ivMute);
        mTvMute = mView.findViewById(R.id.tvHDMIMute);
        tvName = findView(R.id.volumeName);
    }

    @Override
    protected void setupUiEvents() {
        mLayoutMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Muting stores the current seek position and drops both meters to zero without
                // moving the seek bar; unmuting puts the stored position back, so the listener
                // below gets the restored value.
                mIsMute = !mIsMute;
                mIvMute.setSelected(mIsMute);
                mTvMute.setSelected(mIsMute);
                tvValue.setEnabled(!mIsMute);
                mSeekBar.setSelected(mIsMute);
                if (mIsMute) {
                    savedProgress = mSeekBar.getProgress();
                    mProgressBar.setProgress(0);
                    mRightProgressBar.setProgress(0);
                } else {
                    if (savedProgress == 0) {
                        mSeekBar.setProgress(0);
                    } else {
                        mSeekBar.setProgress(savedProgress);
                    }
                }
                // Both callbacks are optional; the preview listener receives true whenever the
                // strip ends up unmuted.
                if (mListener != null) {
                    mListener.onProgressChanged(FrmVolumeControlItem.this, mSeekBar.getProgress(), mIsMute);
                }
                if (mPreviewListener != null) {
                    mPreviewListener.onPreviewChanged(!mIsMute);
                }
            }
        });

        // All three bars use 0–70 steps, matching the 70 subtracted in value() and the 70 added to
        // the dB reading in VolumeMeterBar.
        mSeekBar.setMax(70);
        mProgressBar.setMax(70);
        mProgressBar.setProgress(0);
        mRightProgressBar.setMax(70);
        mRightProgressBar.setProgress(0);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void onResume() {
        // Posted to the seek bar's message queue so the position is re-applied and redrawn after
        // pending layout work rather than during resume.
        mSeekBar.post(() -> {
            mSeekBar.setProgress(mSeekBar.getProgress());
            mSeekBar.invalidate();
        });

    }

    public FrmVolumeControlItem setType(int mType) {
        this.mType = mType;
        return this;
    }

    public int getType() {
        return mType;
    }

    /**
     * Sets both meters to the same level at once, with no decay animation; values are on the 0–70
     * scale.
     */
    public void setVUMeter(int db) {
        mProgressBar.setProgress(db);
        mRightProgressBar.setProgress(db);
    }

    /**
     * type 0 drives the left meter and any other value the right. A reading only takes over when
     * it is above the meter's current level; the meter then falls from the target to 0 over target
     * × 40 ms, e.g. 50 falls over 2000 ms, and lower readings arriving meanwhile are ignored, so
     * the bar shows a decaying peak.
     */
    public void setAnimation(int target, int type) {
        if (type == 0) {
            if (target > mProgressBar.getProgress()) {
                if (animator != null) {
                    animator.cancel();
                }
                animator = ValueAnimator.ofInt(target, 0).setDuration(target * 40);
                animator.cancel();
                animator.removeAllUpdateListeners();
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mProgressBar.setProgress((Integer) animation.getAnimatedValue());
                    }
                });
                animator.start();
            }
        } else {
            if (target > mRightProgressBar.getProgress()) {
                if (mRightAnimator != null) {
                    mRightAnimator.cancel();
                }
                mRightAnimator = ValueAnimator.ofInt(target, 0).setDuration(target * 40);
                mRightAnimator.cancel();
                mRightAnimator.removeAllUpdateListeners();
                mRightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mRightProgressBar.setProgress((Integer) animation.getAnimatedValue());
                    }
                });
                mRightAnimator.start();
            }
        }
    }

    public FrmVolumeControlItem icon(int res) {
        ivIcon.setImageResource(res);
        return this;
    }

    public FrmVolumeControlItem setOnClickListener(View.OnClickListener listener) {

        return this;
    }

    public FrmVolumeControlItem name(int res) {
        tvName.setText(res);
        return this;
    }

    /**
     * Converts a 0–70 position into the shown gain, e.g. 70 shows 0 and 25 shows -45.
     */
    public FrmVolumeControlItem value(int value) {
        tvValue.setText(String.valueOf(value - 70));
        return this;
    }

    public FrmVolumeControlItem progressMax(int max) {
        mSeekBar.setMax(max);
        return this;
    }

    public FrmVolumeControlItem dB(int progress) {
        mSeekBar.setProgress(progress);
        return this;
    }

    /**
     * The listener is also kept in mListener so the mute toggle can report through it. Progress is
     * forwarded with isMute false and only while a drag is in progress.
     */
    public FrmVolumeControlItem setOnSeekBarChangeListener(final OnProgressChangeListener listener) {
        mListener = listener;
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                LogUtils.d("setOnSeekBarChangeListener onProgressChanged fromUser=" + fromUser);
                if (mOnTouchSeekBar) {
                    listener.onProgressChanged(FrmVolumeControlItem.this, progress, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mOnTouchSeekBar = true;
                listener.onStartTrackingTouch(FrmVolumeControlItem.this);
                // Records the position at the start of a drag into the same savedProgress that the
                // mute toggle restores.
                savedProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mOnTouchSeekBar = false;
                listener.onStopTrackingTouch(FrmVolumeControlItem.this);
            }
        });
        return this;
    }

    public FrmVolumeControlItem disablePreview() {
        return this;
    }

    /**
     * Re-reports the current state to the preview listener: true when the strip is unmuted.
     */
    public FrmVolumeControlItem preview(boolean enable) {
        if (mPreviewListener != null) {
            mPreviewListener.onPreviewChanged(!mIsMute);// 当前控件是非静音时就是处于选中状态
        }
        return this;
    }

    public FrmVolumeControlItem setPreviewClickListener(onPreviewChangeListener listener) {
        mPreviewListener = listener;
        return this;
    }

    /**
     * state 0 mutes and 1 or more unmutes; a negative state leaves mIsMute as it is but still
     * notifies the preview listener and refreshes the enabled and selected look. Unlike the click
     * handler, it leaves savedProgress, the meters and the seek position untouched.
     */
    public FrmVolumeControlItem toggleSoundMute(int state) {
        if (state == 0) {
            mIsMute = true;
            mIvMute.setSelected(true);
            mTvMute.setSelected(mIsMute);
        } else if (state >= 1) {
            mIsMute = false;
            mIvMute.setSelected(false);
            mTvMute.setSelected(mIsMute);
        }
        if (mPreviewListener != null) {
            mPreviewListener.onPreviewChanged(!mIsMute);// 当前控件是非静音时就是处于选中状态
        }
        tvValue.setEnabled(!mIsMute);
        mSeekBar.setSelected(mIsMute);
        return this;
    }

    public boolean getMute() {
        return mIsMute;
    }

    /**
     * Applies a stored mute flag and seek position without notifying any listener; the seek bar is
     * only moved when unmuted, otherwise the position waits in savedProgress for the next unmute
     * or for addToParent's first layout.
     */
    public FrmVolumeControlItem getConfig(boolean mute, int progress) {
        mIsMute = mute;
        savedProgress = progress;
        mIvMute.setSelected(mIsMute);
        mTvMute.setSelected(mIsMute);
        tvValue.setEnabled(!mIsMute);
        mSeekBar.setSelected(mIsMute);
        mIvMute.setSelected(mIsMute);
        mTvMute.setSelected(mIsMute);
        tvValue.setEnabled(!mIsMute);
        mSeekBar.setSelected(mIsMute);
        if (!mIsMute) {
            if (savedProgress == 0) {
                mSeekBar.setProgress(0);
            } else {
                mSeekBar.setProgress(savedProgress);
            }
        }
        return this;
    }

    public int getSavedProgress() {
        return savedProgress;
    }

    public int getSeekProgress() {
        return mSeekBar.getProgress();
    }

    public int getProgress() {
        // Returns the left meter's level only.
        return mProgressBar.getProgress();
    }

    public boolean hasParent() {
        return mView.getParent() != null;
    }

    /**
     * Adds the view at most once; calling again while it has a parent does nothing.
     */
    public void addToParent(LinearLayout layout, int margin) {
        if (mView.getParent() == null) {
            // addView gives the parentless inflated view default LinearLayout params, which is why
            // the cast and margin write come after it. The one-shot layout listener then
            // re-applies savedProgress once the seek bar has been laid out and removes itself so
            // later layouts leave the position alone.
            layout.addView(mView);
            ((LinearLayout.LayoutParams) mView.getLayoutParams()).leftMargin = margin;
            mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mSeekBar.setProgress(savedProgress);
                    mView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    public interface OnProgressChangeListener {
        void onProgressChanged(FrmVolumeControlItem item, int progress, boolean isMute);

        void onStartTrackingTouch(FrmVolumeControlItem item);

        void onStopTrackingTouch(FrmVolumeControlItem item);
    }

    public interface onPreviewChangeListener {
        void onPreviewChanged(boolean isPlay);
    }

    /**
     * Maps decibels to a 0–100 linear scale, e.g. 0 dB gives 100 and -20 dB gives 10.
     */
    public static double dB2linear(double dB) {
        return Math.pow(10, (dB / 20)) * 100;
    }

    /**
     * Inverse of dB2linear; input is clamped to 0.001–100 first, so the result never exceeds 0 dB
     * and bottoms out at -100 dB for zero or negative input (20 × log10(0.00001)). Example: 10
     * gives -20 dB.
     */
    public static double linear2dB(double linear) {
        if (linear <= 0) {
            linear = 0.001;
        } else if (linear > 100) {
            linear = 100.0;
        }
        return 20 * Math.log10(linear / 100.0);
    }

    private int mLayerId;

    public void setLayerId(int id) {
        mLayerId = id;
    }

    public int getLayerId() {
        return mLayerId;
    }
}
