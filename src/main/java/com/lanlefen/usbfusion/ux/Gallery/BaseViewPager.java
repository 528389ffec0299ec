/*
 * Behaves as a plain ViewPager but writes a debug log under the "debug_album" tag each time the
 * pager saves or restores its instance state. Every override delegates to ViewPager, so paging
 * behaviour is unchanged.
 */
package com.lanlefen.usbfusion.ux.Gallery;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.LogUtils;

public class BaseViewPager extends ViewPager {


    public BaseViewPager(Context context) {
        super(context);
    }

    public BaseViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // The log is written before delegating, so the entry appears even if the superclass call
        // fails.
        LogUtils.d("debug_album", "onSaveInstanceState");
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable parcelable) {
        LogUtils.d("debug_album", "onRestoreInstanceState");
        super.onRestoreInstanceState(parcelable);

    }

    /**
     * Passes straight through with no extra handling.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }
}
