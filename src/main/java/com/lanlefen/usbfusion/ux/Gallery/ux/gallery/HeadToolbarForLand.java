/*
 * Drives the landscape gallery's top bar. It switches between a normal state with a back button
 * and album title, and a selection state with cancel, select-all and a selected-item count. One
 * shared click listener dispatches by view identity to a HeadToolbarListener. The order is
 * setupUiHandlers, then initUi, with setToolbarListener called before any click. The title is
 * rebuilt on the UI thread from the current service's name, or from the last connected service
 * saved in preferences.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.gallery;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ThreadUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.SSDPServiceListManager;
import com.lanlefen.usbfusion.model.SSDPServiceInfo;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

public class HeadToolbarForLand extends FrameHelper.AbsFrame {

    public static final int TYPE_ALL = 0;
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_VIDEO = 2;

    private int mCurrentLoadType = TYPE_VIDEO;
    private TextView mIvBack;

    private LinearLayout mLayoutTitle;
    private TextView mTvLoadAll;

    private TextView mTvBack;
    private TextView mTvSelectCount;
    private TextView mTvSelectMode;

    private HeadToolbarListener mToolbarListener;

    private String mStrSelect;
    private String mStrCancel;
    private String mStrSelectItem;

    private boolean mInSelectMode = false;

    private ColorStateList mColorStateListNormal;
    private ColorStateList mColorStateListPressed;


    public interface HeadToolbarListener {
        void onLoadTypeClicked(int loadType);

        void onSelectModeClicked();

        void onBackClicked();

        void onCancelSelectMode();
    }

    private View.OnClickListener btnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are matched by identity. mView and mTvSelectCount also use this listener but
            // match no branch, so their clicks do nothing. mToolbarListener must be set before the
            // first click on back, select or cancel.
            if (v == mIvBack) {
                mToolbarListener.onBackClicked();
            } else if (v == mTvSelectMode) {
                mToolbarListener.onSelectModeClicked();
            } else if (v == mTvBack) {
                mToolbarListener.onCancelSelectMode();
            }
        }
    };

    public HeadToolbarForLand(Activity mActivity) {
        super(mActivity);
    }

    public HeadToolbarForLand(Activity mActivity, ViewGroup flayTemplate) {
        super(mActivity, flayTemplate);
    }

    /**
     * Needs setupUiHandlers first, since these fields are null until then.
     */
    public void initUi() {
        mView.setOnClickListener(btnListener);
        mTvBack.setOnClickListener(btnListener);
        mIvBack.setOnClickListener(btnListener);
        mTvSelectMode.setOnClickListener(btnListener);
        mTvSelectCount.setOnClickListener(btnListener);
    }


    public void setToolbarListener(HeadToolbarListener toolbarListener) {
        this.mToolbarListener = toolbarListener;
    }

    @Override
    public void setupViewGroup() {
    }

    @Override
    public void setupUiHandlers() {
        mIvBack = (TextView) mView.findViewById(R.id.ivBack);
        mIvBack.setFocusable(false);
        mTvBack = (TextView) mView.findViewById(R.id.tvBack);
        mTvBack.setFocusable(false);
        mTvSelectMode = (TextView) mView.findViewById(R.id.tvSelectMode);
        mTvSelectMode.setFocusable(false);
        mTvSelectCount = (TextView) mView.findViewById(R.id.tvSelectCount);
        mTvSelectCount.setFocusable(false);

        mLayoutTitle = (LinearLayout) mView.findViewById(R.id.layoutTitle);

        mTvLoadAll = (TextView) mView.findViewById(R.id.tvLoadAll);
        mTvLoadAll.setFocusable(false);
    }

    public void enableSelect(boolean enable) {
        // Clearing clickable as well keeps taps from reaching btnListener while the button is
        // disabled.
        mTvSelectMode.setEnabled(enable);
        mTvSelectMode.setClickable(enable);
    }

    @Override
    public void setupUiEvents() {
    }


    @Override
    public void setupStrings() {
        mStrCancel = mResource.getString(R.string.strCancel);
    }

    private void updateCurrentSelected(int currentPosition) {
        // Maps TYPE_ALL to TYPE_VIDEO and TYPE_VIDEO to TYPE_PHOTO; TYPE_PHOTO leaves the current
        // type unchanged.
        if (currentPosition == TYPE_ALL) {
            mCurrentLoadType = TYPE_VIDEO;
        } else if (currentPosition == TYPE_VIDEO) {
            mCurrentLoadType = TYPE_PHOTO;
        }
    }

    public void updateSelectAll(boolean isAllSelected) {
        // Besides the toggle label, this also resets the cancel button text. true shows
        // unselect_all and false shows select_all.
        mTvBack.setText(mStrCancel);
        mTvSelectMode.setText(isAllSelected ? mActivity.getString(R.string.unselect_all) : mActivity.getString(R.string.select_all));
    }

    public void onChangeSelectMode(boolean isInSelectMode) {
        // Entering select mode hides the title and back button and shows cancel and the count.
        // Leaving it shows the title again, which also refreshes the title text through
        // showTitle().
        showTitle(!isInSelectMode);
        showBack(!isInSelectMode);
        showSelectAll(isInSelectMode);
        mTvSelectMode.setText(isInSelectMode ? mActivity.getString(R.string.select_all) : mActivity.getString(R.string.strSelect));
        mTvSelectCount.setVisibility(isInSelectMode ? View.VISIBLE : View.GONE);
    }

    public HeadToolbarForLand showSelectMode(boolean show) {
        mTvSelectMode.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * The refresh is posted to the UI thread only when the manager exists at call time. The
     * runnable reads it again and does nothing if it is now null.
     */
    public HeadToolbarForLand showTitle() {
        if (MainManager.getInstance().getServiceListManager() != null) {
            // The TextView is changed only on the main thread, so the refresh is posted there.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SSDPServiceListManager manager = MainManager.getInstance().getServiceListManager();

                    if (manager == null) {
                        return;
                    }

                    SSDPServiceInfo info = manager.getCurrentService();
                    // Falls back to the last connected service stored in shared preferences when
                    // no current service is set. format_album_title then wraps the chosen name.
                    mTvLoadAll.setText(String.format(mActivity.getString(R.string.format_album_title), info != null ? info.getExtra().getName() : SharedPreferencesUtils.getLastConnectService(mActivity)));
                }
            });
        }

        return this;
    }

    public void showBack(boolean show) {
        mIvBack.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showSelectAll(boolean show) {
        mTvBack.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public HeadToolbarForLand showTitle(boolean show) {
        mLayoutTitle.setVisibility(show ? View.VISIBLE : View.GONE);
        // Refreshes the title text only when showing; hiding leaves the last text in place.
        if (show)
            showTitle();
        return this;
    }

    public void setSelectionCount(int count) {
        // A count of zero or less shows the select_item prompt; a count of 5 formats
        // format_already_select_item with 5.
        mTvSelectCount.setText(count <= 0 ? mActivity.getString(R.string.select_item) : String.format(mActivity.getString(R.string.format_already_select_item), (count)));
    }
}
