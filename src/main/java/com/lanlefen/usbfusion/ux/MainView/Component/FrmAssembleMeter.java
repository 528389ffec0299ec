/*
 * Drives a row of level indicator images, turning on a leading run of them according to a numeric
 * level. Views found in the layout, plus any created by extendWidth, are kept in mLevelList in
 * display order. setLevel selects the first N entries of that list and deselects the rest. When
 * the frame is not the main output, three of the layout indicators are hidden and left out of the
 * list, so the same level lights a larger share of fewer images.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

import java.util.ArrayList;

public class FrmAssembleMeter extends FrameHelper.AbsFrame {
    private ImageView mIvLevel1_1;
    private ImageView mIvLevel1_2;
    private ImageView mIvLevel1_3;
    private ImageView mIvLevel1_4;
    private ImageView mIvLevel1_5;
    private ImageView mIvLevel1_6;
    private ImageView mIvLevel1_7;
    private ImageView mIvLevel2_1;
    private ImageView mIvLevel2_2;
    private ImageView mIvLevel3_1;
    boolean mIsMainOutput = false;
    /**
     * Ordered indicators that setLevel drives. The list is created in setupUiEvents, which must
     * have run before initView adds to it.
     */
    private ArrayList<ImageView> mLevelList;

    public FrmAssembleMeter(Activity activity, ViewGroup vgGroup, boolean isMainOutput) {
        super(activity, vgGroup);
        mIsMainOutput = isMainOutput;
        initView();
    }


    private void initView() {
        mIvLevel1_1 = findViewById(R.id.level1_1, false);
        mIvLevel1_1 = findViewById(R.id.level1_2, false);
        mIvLevel1_1 = findViewById(R.id.level1_3, false);
        mIvLevel1_1 = findViewById(R.id.level1_4, false);
        mIvLevel1_1 = findViewById(R.id.level1_5, true);
        mIvLevel1_1 = findViewById(R.id.level1_6, true);
        mIvLevel1_1 = findViewById(R.id.level1_7, true);
        mIvLevel1_1 = findViewById(R.id.level2_1, false);
        mIvLevel1_1 = findViewById(R.id.level2_2, false);
        mIvLevel1_1 = findViewById(R.id.level3_1, false);
    }

    /**
     * Main-output frames keep every indicator. Otherwise, views flagged onlyMain are hidden and
     * never enter mLevelList, so setLevel never touches them.
     */
    private ImageView findViewById(int viewId, boolean onlyMain) {
        ImageView imageView = (ImageView) mView.findViewById(viewId);
        if (mIsMainOutput || !onlyMain) {
            mLevelList.add(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
        return imageView;
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiEvents() {
        mLevelList = new ArrayList<>();
    }

    public void setLevel(int level) {
        if (mIsMainOutput) {
            // Maps the level over a 0 to 70 span: each indicator covers 70 / count steps, and the
            // added 5 rounds the level up. With the 10 layout indicators, gap is 7 and level 30
            // gives 35 / 7 - 1 = 4, so indicators 0 to 3 are selected. Level 0 selects none.
            int gap = level == 0 ? 0 : 70 / mLevelList.size();
            int index = level == 0 ? 0 : (5 + level) / gap - 1;
            for (ImageView imageView : mLevelList) {
                int index2 = mLevelList.indexOf(imageView);
                if (index2 < index) {
                    // Changes the selected state only when it differs from the current one.
                    if (!imageView.isSelected()) {
                        imageView.setSelected(true);
                    }
                } else {
                    if (imageView.isSelected()) {
                        imageView.setSelected(false);
                    }
                }
            }
        } else {
            int gap = level == 0 ? 0 : 70 / mLevelList.size();
            // Unlike the main-output branch, no 1 is subtracted here. With the 7 indicators kept
            // in this mode, gap is 10 and level 30 gives 35 / 10 = 3 selected.
            int index = level == 0 ? 0 : (5 + level) / gap;
            for (ImageView imageView : mLevelList) {
                int index2 = mLevelList.indexOf(imageView);
                if (index2 < index) {
                    if (!imageView.isSelected()) {
                        imageView.setSelected(true);
                    }
                } else {
                    if (imageView.isSelected()) {
                        imageView.setSelected(false);
                    }
                }
            }
        }
    }

    public void extendWidth(int width) {
        if (!mIsMainOutput) return;
        // Adds one extra indicator per 12 units of width, up to 6, so width 50 adds 4. Each new
        // view goes to index 0 of both the layout and mLevelList, which keeps their order aligned.
        // The longer list then makes gap smaller in setLevel.
        int size = Math.min(width / 12, 6);
        for (int i = 0; i < size; i++) {
            ImageView imageView = new ImageView(mActivity);
            imageView.setImageResource(R.drawable.selector_level1);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            mView.addView(imageView, 0, params);
            mLevelList.add(0, imageView);
        }
    }

    @Override
    protected void setupUiHandlers() {

    }

}
