/*
 * Offers four orientation actions as tool items in a popup (rotate left, rotate right, horizontal
 * flip, vertical flip) and forwards each tap to the listener held by FrmBaseOptPopup. Views are
 * bound in setupUiHandlers; setupUiEvents then styles each item, attaches its click handler with
 * its position constant and builds the dialog last. onItemClick turns the tapped position into an
 * event code for the listener.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;

public class FrmDirectionOptPopup extends FrmBaseOptPopup {
    /**
     * Positions given to each item's click handler; onItemClick maps 0 to 3 onto event codes with
     * the same values.
     */
    public final static int LEFT_ROTATE_POS = 0;
    public final static int RIGHT_ROTATE_POS = 1;
    public final static int HOR_FLIP_POS = 2;
    public final static int VER_FLIP_POS = 3;
    private FrmHeaderToolItem mLeftRotate;
    private FrmHeaderToolItem mRightRotate;
    private FrmHeaderToolItem mHorFlip;
    private FrmHeaderToolItem mVerFlip;

    public FrmDirectionOptPopup(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        this.mView = (ViewGroup) this.mFlater.inflate(R.layout.dialog_direction_chooser, null);
    }

    @Override
    protected void setupUiHandlers() {
        // Each item wraps a view group from the inflated layout, so setupViewGroup must run before
        // this.
        mLeftRotate = new FrmHeaderToolItem(mActivity, (ViewGroup) mView.findViewById(R.id.rotate_left));
        mRightRotate = new FrmHeaderToolItem(mActivity, (ViewGroup) mView.findViewById(R.id.rotate_right));
        mHorFlip = new FrmHeaderToolItem(mActivity, (ViewGroup) mView.findViewById(R.id.flip_h));
        mVerFlip = new FrmHeaderToolItem(mActivity, (ViewGroup) mView.findViewById(R.id.flip_v));
    }

    @Override
    protected void setupUiEvents() {
        // All four items share one color state list for their label text.
        mLeftRotate.resId(R.drawable.selector_edit_rotate_left)
                .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_black12_blue))
                .onClick((pos, v) -> onItemClick(pos, v), LEFT_ROTATE_POS);

        mRightRotate.resId(R.drawable.selector_edit_rotate_right)
                   .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_black12_blue))
                   .onClick((pos, v) -> onItemClick(pos, v), RIGHT_ROTATE_POS);

        mHorFlip.resId(R.drawable.selector_edit_h_flip)
                   .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_black12_blue))
                   .onClick((pos, v) -> onItemClick(pos, v), HOR_FLIP_POS);

        mVerFlip.resId(R.drawable.selector_edit_v_flip)
                   .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_black12_blue))
                   .onClick((pos, v) -> onItemClick(pos, v), VER_FLIP_POS);

        // Called after every item is set up, so the dialog is built from the finished view.
        buildDialog();
    }

    @Override
    protected void setupStrings() {
    }

    /**
     * Taps are ignored when no listener is set, and positions outside 0 to 3 send nothing.
     */
    private void onItemClick(int pos, View v) {
        if (null != mListener) {
            if (pos == LEFT_ROTATE_POS) {
                mListener.onEvent(0);
            } else if (pos == RIGHT_ROTATE_POS) {
                mListener.onEvent(1);
            } else if (pos == HOR_FLIP_POS) {
                mListener.onEvent(2);
            } else if (pos == VER_FLIP_POS) {
                mListener.onEvent(3);
            }
        }
    }
}
