/*
 * Image view that the user can drag around the screen and that reports short taps through its own
 * listener. The screen size and status bar height are read once at construction and used as drag
 * bounds. Each gesture records its press point on down and shifts the view by the raw delta on
 * every move. On up, the last tracked point is compared with the press point to tell a click from
 * the end of a drag.
 */
package com.lanlefen.usbfusion.ux.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.blankj.utilcode.util.ScreenUtils;
import com.lanlefen.usbfusion.utils.UIHelper;

public class DragFloatActionButton extends AppCompatImageView {
    /**
     * Raw screen point of the last accepted move; each move's delta is measured from it.
     */
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Raw press point, kept only for the click test on release.
     */
    private int beginX = 0;
    private int beginY = 0;
    private int screenWidth;
    private int screenHeight;
    private int statusHeight;
    private boolean isDrag;

    private OnDragClickListener mOnClickListener;

    public DragFloatActionButton(Context context) {
        super(context);
        init();
    }

    public DragFloatActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragFloatActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        screenWidth = ScreenUtils.getScreenWidth();
        screenHeight = ScreenUtils.getScreenHeight();
        statusHeight = UIHelper.getStatusBarHeight(getContext());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw coordinates are screen-based, so they stay steady while setX/setY move the view;
        // view-relative ones would shift with every step.
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                lastX = rawX;
                lastY = rawY;
                beginX = rawX;
                beginY = rawY;
                isDrag = false;
                getParent().requestDisallowInterceptTouchEvent(true); //通知父容器不需要拦截当前控件时间监听，即由当前控件执行onTouchEvent()
                break;
            case MotionEvent.ACTION_MOVE:
                isDrag = true;
                int deltaX = rawX - lastX;
                int deltaY = rawY - lastY;
                //计算偏移量
                int distance = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                // A zero-length step leaves lastX/lastY unchanged, so the next move measures from
                // the same point.
                if (distance == 0) {
                    isDrag = false;
                    break;
                }

                float x = getX() + deltaX;
                float y = getY() + deltaY;

                //边界判断
                if (x < 0) {
                    x = 0;
                } else if (x > screenWidth - getWidth()) {
                    x = screenWidth - getWidth();
                }
                if (y < statusHeight) {
                    y = statusHeight;
                } else if (y + getHeight() > screenHeight) {
                    y = screenHeight - getHeight();
                }
                setX(x);
                setY(y);

                lastX = rawX;
                lastY = rawY;
                break;
            // The test uses lastX/lastY, the last accepted move point, not the release
            // coordinates.
            case MotionEvent.ACTION_UP:
                // A release close to the press position counts as a click
                if (Math.abs(lastX - beginX) < 10 && Math.abs(lastY - beginY) < 10) {
                    if (mOnClickListener != null)
                        mOnClickListener.onClick();
                    return super.onTouchEvent(event);
                }
                // After a drag the release is consumed without calling super.
                setPressed(false);
                break;
        }
        return true;
    }

    public void setOnDragClickListener(OnDragClickListener onDragClickListener) {
        mOnClickListener = onDragClickListener;
    }

    public interface OnDragClickListener {
        void onClick();
    }
}
