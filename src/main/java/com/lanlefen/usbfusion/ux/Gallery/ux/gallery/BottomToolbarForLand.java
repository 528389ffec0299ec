/*
 * Drives the landscape gallery's bottom bar, whose share and delete actions work only in selection
 * mode. setupUiHandlers finds the two layouts and forwards their clicks to a listener.
 * updateToolbar shows the bar and enables both actions only while at least one item is selected.
 * The layouts are null until setupUiHandlers runs, so updateToolbar needs it to run first.
 */
package com.lanlefen.usbfusion.ux.Gallery.ux.gallery;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class BottomToolbarForLand extends FrameHelper.AbsFrame {
    /**
     * May stay null; clicks are dropped until a listener is set.
     */
    private BottomToolbarListener mBottomToolbarListener;
    private ImageView mIvShare;
    private ImageView mIvDelete;
    private LinearLayout layoutShare;
    private LinearLayout layoutDelete;

    public BottomToolbarForLand(Activity mActivity) {
        super(mActivity);
    }

    public BottomToolbarForLand(Activity mActivity, ViewGroup flayTemplate) {
        super(mActivity, flayTemplate);
    }

    public void setBottomToolbarListener(BottomToolbarListener listener) {
        this.mBottomToolbarListener = listener;
    }

    @Override
    public void setupViewGroup() {
        // The bar starts hidden; only updateToolbar makes it visible.
        mView.setVisibility(View.GONE);
    }

    public interface BottomToolbarListener {
        void onShareClicked(View view);

        void onDeleteClicked(View view);
    }

    @Override
    public void setupUiHandlers() {
        mIvShare = mView.findViewById(R.id.ivShare);
        mIvDelete = mView.findViewById(R.id.ivDelete);
        layoutShare = ( LinearLayout)findView( R.id.layoutShare );
        layoutDelete = ( LinearLayout)findView( R.id.layoutDelete );
        layoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomToolbarListener != null) {
                    // Passes the layout, which is the same view that received the click.
                    mBottomToolbarListener.onShareClicked(layoutShare);
                }
            }
        });
        layoutDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBottomToolbarListener != null) {
                    mBottomToolbarListener.onDeleteClicked(layoutDelete);
                }
            }
        });
    }

    /**
     * In select mode with 3 selected, the bar is visible and both actions are enabled. With 0
     * selected, it is visible but both are disabled. Outside select mode, it is hidden and both
     * are disabled.
     */
    public void updateToolbar(boolean inSelectMode,  int selectCount) {
        mView.setVisibility(inSelectMode ? View.VISIBLE : View.GONE);
        if (inSelectMode) {
            if (selectCount != 0) {
                disableDelete(false);
                disableShare(false);
            } else {
                disableDelete(!false);
                disableShare(!false);
            }
        } else {
            disableDelete(!false);
            disableShare(!false);
        }
    }

    /**
     * The children get the same enabled state so the icon and label also draw as disabled.
     * Clearing clickable keeps the layout from taking taps.
     */
    private void disableDelete(boolean disable) {
        for (int i = 0; i < layoutDelete.getChildCount(); i++) {
            layoutDelete.getChildAt(i).setEnabled(!disable);
        }
        layoutDelete.setEnabled(!disable);
        layoutDelete.setClickable(!disable);
    }

    private void disableShare(boolean disable) {
        for (int i = 0; i < layoutShare.getChildCount(); i++) {
            layoutShare.getChildAt(i).setEnabled(!disable);
        }
        layoutShare.setEnabled(!disable);
        layoutShare.setClickable(!disable);
    }

    @Override
    public void setupStrings() {

    }

    @Override
    public void setupUiEvents() {

    }
}
