/*
 * A RecyclerView whose height is capped by a maximum read from the first attribute of its
 * styleable; a value of 0 or less leaves measuring unchanged.
 */
package com.lanlefen.usbfusion.ux.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlefen.usbfusion.R;

public class MaxHeightRecyclerView extends RecyclerView {

    private int mMaxHeight;

    public MaxHeightRecyclerView(Context context) {
        // This constructor skips initialize, so mMaxHeight stays 0 and no cap applies.
        super(context);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    private void initialize(Context context, AttributeSet attrs) {
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
        // Index 0 of the styleable; getLayoutDimension also maps match_parent and wrap_content to
        // negative values, which the greater-than-zero test in onMeasure ignores.
        mMaxHeight = styledAttrs.getLayoutDimension(0, mMaxHeight);
        styledAttrs.recycle();
    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mMaxHeight > 0) {
            // Replaces the parent's spec entirely, including its mode and size, with AT_MOST at
            // the cap; with a 300px cap, content needing 500px is measured at 300 and content
            // needing 200px stays at 200.
            heightSpec = View.MeasureSpec.makeMeasureSpec(mMaxHeight, View.MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthSpec, heightSpec);
    }
}
