/*
 * Three-tab picture/video/pdf selector that keeps a ViewPager's page in step with the chosen tab.
 * The constructor inflates the tab row and wires each tab to a fixed index. setViewPager binds the
 * pager and selects the tab for a media type. setTabBackground restyles all three tabs, stores the
 * index and switches the pager, so it needs the pager bound first.
 */
package com.lanlefen.usbfusion.ux.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.ux.Utils.MediaTabUtils;

public class MediaFileTab extends FrameLayout {

    private TextView mPicTab;
    private TextView mVideoTab;
    private TextView mPdfTab;
    private ViewPager mViewPager;
    private int mCurrentSelect = 0;

    public MediaFileTab(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // With attachToRoot true the layout becomes this frame's child and the returned rootView
        // is this frame, which holds the three tabs.
        View rootView = LayoutInflater.from(context).inflate(R.layout.mediafiles_tab_layout, this, true);
        initView(rootView);
    }

    public MediaFileTab(@NonNull Context context) {
        this(context, null);
    }

    public MediaFileTab(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(View rootView) {
        if (rootView == null) {
            LogUtils.e("rootView is null.");
            return;
        }
        mPicTab = rootView.findViewById(R.id.pic_checked);
        // Tab indices are picture 0, video 1, pdf 2, and are used directly as ViewPager page
        // numbers.
        mPicTab.setOnClickListener(view -> setTabBackground(0));
        mVideoTab = rootView.findViewById(R.id.video_checked);
        mVideoTab.setOnClickListener(view -> setTabBackground(1));
        mPdfTab = rootView.findViewById(R.id.pdf_checked);
        mPdfTab.setOnClickListener(view -> setTabBackground(2));
    }

    /**
     * Call before any tab is clicked, since setTabBackground uses mViewPager.
     */
    public void setViewPager(ViewPager viewPager, int mediaType) {
        LogUtils.d("setViewPager mediaType = " + mediaType);
        mViewPager = viewPager;
        int tabIndex = MediaTabUtils.mediaType2Index(mediaType);
        setTabBackground(tabIndex);
        // Needed because setTabBackground returns early when the index equals mCurrentSelect; on a
        // fresh tab mCurrentSelect is 0, so index 0 would never reach the pager.
        viewPager.setCurrentItem(mCurrentSelect, false);
    }

    private void setTabBackground(int index) {
        LogUtils.d("setTabBackground index = " + index);
        // Reselecting the current tab resets neither colors nor the pager page.
        if (index == mCurrentSelect) {
            return;
        }
        // Only the tab matching index gets white text and its select drawable; an index outside
        // 0..2 leaves all three normal but is still stored and sent to the pager.
        if (index == 0) {
            mPicTab.setTextColor(getResources().getColor(R.color.white));
            mPicTab.setBackgroundResource(R.drawable.tab_start_select);
        } else {
            mPicTab.setTextColor(getResources().getColor(R.color.blue4));
            mPicTab.setBackgroundResource(R.drawable.tab_start_normal);
        }
        if (index == 1) {
            mVideoTab.setTextColor(getResources().getColor(R.color.white));
            mVideoTab.setBackgroundResource(R.drawable.tab_middle_select);
        } else {
            mVideoTab.setTextColor(getResources().getColor(R.color.blue4));
            mVideoTab.setBackgroundResource(R.drawable.tab_middle);
        }
        if (index == 2) {
            mPdfTab.setTextColor(getResources().getColor(R.color.white));
            mPdfTab.setBackgroundResource(R.drawable.tab_end_select);
        } else {
            mPdfTab.setTextColor(getResources().getColor(R.color.blue4));
            mPdfTab.setBackgroundResource(R.drawable.tab_end_normal);
        }
        mCurrentSelect = index;
        mViewPager.setCurrentItem(mCurrentSelect,false);
    }
}
