/*
 * Static helpers for two kinds of view animation. The startAnimation overloads run a tween
 * Animation on a frame's ViewGroup or on a plain View after clearing whatever was running there.
 * tanslateScaleAnim and scaleAnim build the tween that moves and resizes a view between two screen
 * rectangles. openAnim and closeAnimate instead animate the real layout width through a
 * ValueAnimator built by createDropAnimator, so surrounding views reflow on every frame.
 */
package com.lanlefen.usbfusion.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class FrameAnimationHelper{

    /**
     * 设置动画并开始执行
     *
     * @param frame frame
     * @param animationResId 动画id
     * @param listener 监听
     */
    public static void startAnimation(FrameHelper.AbsFrame frame,  int animationResId, AnimationImp listener)
    {
        //取消掉所有的动画
        frame.getViewGroup().clearAnimation();
        // The resource is loaded through the frame's activity, and no interpolator is set here.
        Animation animation = AnimationUtils.loadAnimation(frame.mActivity, animationResId);
        animation.setAnimationListener(listener);
        frame.getViewGroup().startAnimation(animation);
    }

    /**
     * 开始动画
     * @param frame
     * @param animation
     * @param listener
     */
    public static void startAnimation(FrameHelper.AbsFrame frame,  Animation animation, AnimationImp listener)
    {
        //取消掉所有的动画
        frame.getViewGroup().clearAnimation();
        animation.setAnimationListener(listener);
        frame.getViewGroup().startAnimation(animation);
    }

    public static void startAnimation(View v, Activity activity,  Animation animation, AnimationImp listener)
    {
        //取消掉所有的动画
        v.clearAnimation();
        animation.setAnimationListener(listener);
        v.startAnimation(animation);
    }
    public static void startAnimation(View v, Activity activity,  int animationResId, AnimationImp listener)
    {
        //取消掉所有的动画
        v.clearAnimation();
        Animation animation = AnimationUtils.loadAnimation(activity, animationResId);
        animation.setAnimationListener(listener);
        // Only this overload forces an ease-in-out interpolator, replacing any set in the
        // animation resource.
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        v.startAnimation(animation);
    }

    /**
     * No-op listener, so callers override just the callbacks they need.
     */
    public static class AnimationImp implements Animation.AnimationListener
    {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private static int mWidth = 0;
    public static void changeWidthAnimatorStart(View v,int width) { mWidth = width;
        openAnim(v);
    }
    //展开的动画
    public static void openAnim(final View view) {
        View parentView = (View) view.getParent();
        view.setVisibility(View.VISIBLE);

        // Width from the last measure pass, used as the start value; a view never measured starts
        // from 0.
        final int start = view.getMeasuredWidth();//view原始宽度

        // An unspecified width spec yields the content's natural width, while the height is capped
        // at the parent's measured height; the parent must be a View, since getParent() is cast.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(parentView.getMeasuredHeight(), View.MeasureSpec.AT_MOST));
        int end = view.getMeasuredWidth();//view被更改后的宽度

        ValueAnimator animator = createDropAnimator(view,start, end);
        animator.start();
    }

    //关闭的动画
    public static void closeAnimate(final View view) {

        // Starts from the current laid-out width; the listener below hides the view only after it
        // has shrunk to 0, so it then stops taking space.
        int origWidth = view.getWidth();

        ValueAnimator animator = createDropAnimator(view,origWidth, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
    }

    private static ValueAnimator createDropAnimator(final View view, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writing each value back into the layout params re-lays out the view frame by
                // frame; the view must already have layout params.
                int value = (int) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = value;
                view.setLayoutParams(layoutParams);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // One more layout pass after the last value has been applied.
                view.requestLayout();
            }
        });
        return animator;
    }

    public static Animation tanslateScaleAnim(boolean isOpen, Rect start, Rect end)
    {
        final Animation anim;
        // A start rectangle with zero width or height gives an infinite or NaN scale.
        float scale_x = (end.width() * 1.0f / start.width());
        float scale_y = (end.height() * 1.0f / start.height());
        // Any size change goes to scaleAnim, which also moves the view through its pivot; equal
        // sizes get a pure translation.
        boolean scaling = scale_x != 1.f || scale_y != 1.f;
        if (scaling) {
            anim = FrameAnimationHelper.scaleAnim(isOpen, start, end);
        }
        else {
            if (isOpen) {
                // Example: start left 100 and end left 300 give an open move from 0 to 200 pixels.
                // The close branch runs from -200 to 0, for a view already laid out at end that
                // must first appear at start.
                anim = new TranslateAnimation(0, end.left - start.left, 0, end.top - start.top);
            }
            else {
                anim = new TranslateAnimation(-(end.left - start.left), 0, -(end.top - start.top), 0);
            }
        }
        return anim;
    }


    public static Animation scaleAnim(boolean isOpen, Rect fromRect, Rect toRect)
    {
        final Animation animation;
        float scale_x = (toRect.width() * 1.0f / fromRect.width());
        float scale_y = (toRect.height() * 1.0f / fromRect.height());

        if (isOpen)
        {
            // The pivot, in pixels relative to the view, is chosen so that a local x mapped to P +
            // s(x - P) puts the left edge on toRect.left and the right edge on toRect.right.
            // Example: from (0,0,100,100) to (50,50,250,250) gives s = 2 and P = (250 - 0 - 200) /
            // (1 - 2) = -50, so x = 0 lands at 50. When s is 1 the denominator would be zero, so
            // the pivot is 0 and that axis neither scales nor moves.
            float pivotX = scale_x == 1.f ? 0 : (toRect.right - fromRect.left - fromRect.width() * scale_x) / (1.0f - scale_x);
            float pivotY = scale_y == 1.f ? 0 : (toRect.bottom - fromRect.top - fromRect.height() * scale_y) / (1.0f - scale_y);
            animation = new ScaleAnimation(1.0f, scale_x, 1.0f, scale_y, pivotX, pivotY);
        }
        else
        {
            // Close plays in reverse for a view laid out at toRect, starting at scale 1/s. From
            // (50,50,250,250) to (0,0,100,100) gives s1 = 2 and P = (50 - 0) / (1 - 2) = -50, so
            // the left edge starts at 50 before shrinking back onto toRect.
            float scale_x1 = (1.f / scale_x);
            float scale_y1 = (1.f / scale_y);
            float pivotX = scale_x1 == 1.f ? 0 : (fromRect.left - toRect.left) / (1.0f - scale_x1);
            float pivotY = scale_y1 == 1.f ? 0 : (fromRect.top - toRect.top) / (1.0f - scale_y1);
            animation = new ScaleAnimation(scale_x1, 1.0f, scale_y1, 1.0f, pivotX, pivotY);
        }
        return animation;
    }


}
