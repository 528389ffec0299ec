/*
 * Drives a two-board switch control whose two board images sit in mLayoutSwap at child indices 1
 * and 2, animating their padding so they slide past each other and trade front position. One
 * ValueAnimator, built once in setupStrings, runs from -4 dp to +4 dp: the negative half pushes
 * the images apart, the first non-negative frame brings child 1 to the front, and the positive
 * half draws them back. Its start and end callbacks report the switch to the OnEventListener and
 * record mState from where mIvBaiban ended up. show and hidden register and drop a scene listener
 * that hides the control while FTB is enabled.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmWBControlView extends FrameHelper.AbsFrame implements View.OnClickListener, SceneManager.FTBOrFrozenChangedListener {

    public final static int WB_CONTROL_SWITCH_BOARD = 1;//切换黑白板
    public final static int WB_CONTROL_CANCEL_BOARD = 2;//退出黑白板

    private RelativeLayout mLayoutSwap;
    private ImageView mIvBaiban;
    private ImageView mIvHeiban;
    private ImageView mIvClose;
    /**
     * Set only when an animation finishes, so setBoardMode compares against the last completed
     * switch.
     */
    private int mState = 1;//0 : 白板  1 : 黑板
    private ValueAnimator animator;
    /**
     * Previous frame's value, used to spot the first frame that crosses from negative to
     * non-negative.
     */
    private int lastPadding = -1;
    private boolean mShowing = false;

    public FrmWBControlView(Activity act, ViewGroup group) {
        super(act, group);
    }

    @Override
    protected void setupUiHandlers() {
        mLayoutSwap = mView.findViewById(R.id.layoutSwap);
        mIvBaiban = mView.findViewById(R.id.ivBaiban);
        mIvHeiban = mView.findViewById(R.id.ivHeiban);
        mIvClose = mView.findViewById(R.id.ivClose);
    }

    @Override
    protected void setupUiEvents() {

        mLayoutSwap.setOnClickListener(this);
        mIvClose.setOnClickListener(this);
    }

    @Override
    protected void setupStrings() {
        // Measuring with UNSPECIFIED specs gives mIvBaiban a measured width before layout, which
        // transform and transform2 need from the first frame.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        mIvBaiban.measure(w, h);
        LogUtils.d("mIvBaiban measure:" + mIvBaiban.getMeasuredWidth());

        animator = ValueAnimator.ofInt(-SizeUtils.dp2px(4), SizeUtils.dp2px(4));
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                int value = (int) animation.getAnimatedValue();
                LogUtils.d("onAnimationUpdate padding:" + value);

                // to baiban[-4,0]
                if (value < 0) {
                    //to top
                    View view = mLayoutSwap.getChildAt(2);
                    // v runs from 4 dp down to 0 during the first half; child 2 is padded on top
                    // and right and child 1 on left and bottom, moving them in opposite
                    // directions.
                    int v = -value;
                    view.setPadding(0, v, transform(v), 0);

                    //to bottom
                    mLayoutSwap.getChildAt(1).setPadding(transform(v), 0, 0,
                            v);
                } else {
                    //first non-negative value after a negative one: swap the z-order
                    if (lastPadding < 0 && value >= 0) {
                        //heiban to top
                        View heiban = mLayoutSwap.getChildAt(1);

                        mLayoutSwap.getChildAt(2);

                        //heiban setTop
                        mLayoutSwap.bringChildToFront(heiban);

                    } else if (value > 0) {
                        // transform2 crosses zero as value grows, so once it turns negative its
                        // magnitude is applied to the opposite side of each image.
                        if (transform2(value) > 0) {
                            mLayoutSwap.getChildAt(1).setPadding(0, 0, transform2(value),
                                    value);
                            mLayoutSwap.getChildAt(2).setPadding(transform2(value), value,
                                    0, 0);
                        } else {
                            mLayoutSwap.getChildAt(1).setPadding(-transform2(value), 0,
                                    0, value);
                            mLayoutSwap.getChildAt(2).setPadding(0, value,
                                    -transform2(value), 0);
                        }
                    }
                }
                lastPadding = value;
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mListener != null) {
                    // Data is 1 when mIvBaiban is child 1 as the switch begins; bringing child 1
                    // to the front moves it to the end of the child list, which onAnimationEnd
                    // reads as state 1 when that is index 2, so the data announces the state the
                    // switch ends in.
                    mListener.onEvent(WB_CONTROL_SWITCH_BOARD, mLayoutSwap.indexOfChild(mIvBaiban) == 1 ? 1 : 0);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                int state = mLayoutSwap.indexOfChild(mIvBaiban) == 2 ? 1 : 0;
                mState = state;

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Cancelling first makes a tap mid-switch restart from -4 dp, so the stacking sequence
        // always begins from its start.
        if (v == mLayoutSwap) {
            LogUtils.d("debug_wb", "onClick mLayoutSwap");
            animator.cancel();
            animator.start();
        } else if (v == mIvClose) {
            LogUtils.d("debug_wb", "onClick mIvClose");
            animator.cancel();
            hidden();
            if (mListener != null) {
                mListener.onEvent(WB_CONTROL_CANCEL_BOARD, 0);
            }
        }
    }

    /**
     * First-half padding; with sub as half the measured board width and max as 4 dp it equals sub
     * at padding 0 and max at padding max, e.g. sub 40, max 12, padding 6 gives 40 + 6 - 20 = 26.
     * Integer division truncates sub × padding / max.
     */
    private int transform(int padding) {
        int sub = mIvBaiban.getMeasuredWidth() / 2;
        int maxPadding = SizeUtils.dp2px(4);
        return sub + padding - (sub * padding / maxPadding);
    }

    /**
     * Second-half padding; it also starts at sub for padding 0 but ends at -max, e.g. sub 40, max
     * 12: padding 6 gives 40 - 6 - 20 = 14 and padding 12 gives -12.
     */
    private int transform2(int padding) {
        int sub = mIvBaiban.getMeasuredWidth() / 2;
        int maxPadding = SizeUtils.dp2px(4);
        return sub - padding - (sub * padding / maxPadding);
    }

    public void onEvent(OnEventListener onEventListener) {
        this.mListener = onEventListener;
    }

    public interface OnEventListener {
        void onEvent(int action, int data);
    }

    private OnEventListener mListener;

    /**
     * set the boarding state
     *
     * @param state 0 : 白板  1 : 黑板
     */
    public void setBoardMode(int state) {
        LogUtils.d("setBoardMode boardMode=" + state + " mState=" + mState);
        // Ignored while an animation runs, since mState changes only in onAnimationEnd.
        if (state != mState && !animator.isRunning()) {
            //adjust
            animator.start();
        }
    }

    /**
     * Registers even when FTB hides the view at once, so the control reappears if FTB is later
     * turned off while it is still shown.
     */
    public void show() {
        mShowing = true;
        mView.setVisibility(View.VISIBLE);
        MainManager.getInstance().getSceneManager().registerFTBOrFrozenChangedListener(this);
        if (MainManager.getInstance().getSceneManager().isFTBEnable()) {//this is ftb
            mView.setVisibility(View.GONE);
        }
    }

    public void hidden() {
        mShowing = false;
        mView.setVisibility(View.GONE);
        MainManager.getInstance().getSceneManager().unregistrerFTBOrFrozenChangedListener(this);
    }

    /**
     * Reports whether show was called last, not whether the view is currently drawn, since FTB can
     * hide it while mShowing stays true.
     */
    public boolean isVisible() {
        return mShowing;
    }

    @Override
    public void onFTBOrFrozenChanged(boolean isFTBEnable, boolean isFrozen) {
        // Visibility follows the FTB flag alone.
        mView.setVisibility(isFTBEnable ? View.GONE : View.VISIBLE);
    }
}
