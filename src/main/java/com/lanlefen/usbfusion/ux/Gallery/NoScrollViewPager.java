package com.lanlefen.usbfusion.ux.Gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The Class NoScrollViewPager.
 */
public class NoScrollViewPager extends ViewPager {

    /** The is paging enabled. */
    private boolean isPagingEnabled;

    /**
     * Bounds are compared with raw screen coordinates, not view-relative ones.
     */
    private int minY;
    private int maxY;

    /**
     * A touch sequence may only start between minY and maxY (raw screen coordinates).
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Recomputed on every event, so a value from setPagerEnabled lasts only until the next
        // touch.
        isPagingEnabled = (event.getRawY() >= minY && event.getRawY() <= maxY);

        // Refusing only ACTION_DOWN hands the whole gesture elsewhere. A gesture that starts
        // inside the band keeps paging even if it moves out.
        if ((!isPagingEnabled) && event.getAction() == MotionEvent.ACTION_DOWN) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The same band check is applied when intercepting from child views, so children keep
        // touches that start outside it.
        isPagingEnabled = (event.getRawY() >= minY && event.getRawY() <= maxY);

        if ((!isPagingEnabled) && event.getAction() == MotionEvent.ACTION_DOWN) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Instantiates a new no scroll view pager.
     *
     * @param context the context
     */
    public NoScrollViewPager(Context context) {
        super(context);
        this.isPagingEnabled = true;
    }

    /**
     * Instantiates a new no scroll view pager.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.isPagingEnabled = true;
    }


    /**
     * Sets the paging enabled.
     *
     * @param b the new paging enabled
     */
    public void setPagerEnabled(boolean b) {
        this.isPagingEnabled = b;
    }

    public void setMinY(int y) {
        this.minY = y;
    }

    public void setMaxY(int y) {
        this.maxY = y;
    }
}
