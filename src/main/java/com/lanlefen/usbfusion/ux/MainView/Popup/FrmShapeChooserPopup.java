/*
 * Pops up a small dialog with four drawing tools (arrow, rectangle, circle, line) and reports the
 * chosen one to an OnEventListener as one of the SHAPE_CHOOSE event codes. When a listener is set,
 * a tap records a board type in mCurBoardType and highlights the tapped item. Every tap then drops
 * the dismiss listener and closes the dialog. show clears all highlights. updateSelected then
 * re-highlights the tool the annotation manager reports, using getSuitableShape to turn its shape
 * type into an event code. The two static mappers convert between these event codes and annotation
 * shape numbers.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class FrmShapeChooserPopup extends FrameHelper.AbsFrame {
    /**
     * The last digit of each code (code % 10000) equals the item index 0..3 that onItemClick and
     * setSelected use. For example, the circle is 20002 % 10000 = 2.
     */
    public static final int SHAPE_CHOOSE_ARROW_EVENT  = 20000;
    public static final int SHAPE_CHOOSE_RECT_EVENT   = 20001;
    public static final int SHAPE_CHOOSE_CIRCLE_EVENT = 20002;
    public static final int SHAPE_CHOOSE_LINE_EVENT   = 20003;

    private FrmHeaderToolItem mItenArrow;
    private FrmHeaderToolItem mItemRect;
    private FrmHeaderToolItem mItemCircle;
    private FrmHeaderToolItem mItenLine;
    private OnEventListener mListener;
    private ColorStateList mTextColor;
    /**
     * Written only by onItemClick, and only when a listener is set. It stays unset until then.
     */
    public char mCurBoardType;

    private BaseDialog mDialog;

    public FrmShapeChooserPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_shape_chooser, null);
    }

    @Override
    protected void setupUiHandlers() {
        // Each tool item wraps a layout from the inflated view and is sized to 62 by 38 dp.
        mItenLine = new FrmHeaderToolItem(mActivity, (ViewGroup) mView.findViewById(R.id.layoutLine));
        mItenLine.setSize(SizeUtils.dp2px(62), SizeUtils.dp2px(38));
        mItenLine.getViewGroup().requestLayout();

        mItenArrow = new FrmHeaderToolItem(mActivity, (ViewGroup) mView.findViewById(R.id.layoutArrow));
        mItenArrow.setSize(SizeUtils.dp2px(62), SizeUtils.dp2px(38));
        mItenArrow.getViewGroup().requestLayout();

        mItemRect = new FrmHeaderToolItem(mActivity, (ViewGroup) mView.findViewById(R.id.layoutRect));
        mItemRect.setSize(SizeUtils.dp2px(62), SizeUtils.dp2px(38));
        mItemRect.getViewGroup().requestLayout();

        mItemCircle = new FrmHeaderToolItem(mActivity, (ViewGroup) mView.findViewById(R.id.layoutCircle));
        mItemCircle.setSize(SizeUtils.dp2px(62), SizeUtils.dp2px(38));
        mItemCircle.getViewGroup().requestLayout();

    }

    @Override
    protected void setupUiEvents() {
        // One color selector is shared by the labels of all four items.
        mTextColor = ContextCompat.getColorStateList(mActivity, R.color.selector_black12_blue);

        mItenArrow
            .resId(R.drawable.selector_header_arrow)
            .showName(true)
            .tvItemOffset(10)
            .name(mActivity.getString(R.string.annotation_arrow))
            .textColor(mTextColor)
            .onClick((id, v) -> {
                // Receives the id given as the last argument of onClick (0 here), which makes
                // onItemClick take the arrow branch.
                onItemClick(id, v);
            }, 0);

        mItemRect
            .resId(R.drawable.selector_header_rect)
            .showName(true)
            .tvItemOffset(10)
            .name(mActivity.getString(R.string.annotation_rect))
            .textColor(mTextColor)
            .onClick((id, v) -> {
                onItemClick(id, v);
            }, 1);

        mItemCircle
            .resId(R.drawable.selector_header_circle)
            .showName(true)
            .tvItemOffset(10)
            .name(mActivity.getString(R.string.annotation_circle))
            .textColor(mTextColor)
            .onClick((id, v) -> {
                onItemClick(id, v);
            }, 2);

        mItenLine
                .resId(R.drawable.selector_header_line)
                .showName(true)
                .tvItemOffset(10)
                .name(mActivity.getString(R.string.annotation_line))
                .textColor(mTextColor)
                .onClick((id, v) -> {
                    onItemClick(id, v);
                }, 3);

        // Anchored at the top-left so that offset places it. A tap outside cancels it, and
        // dimAmount 0 leaves the screen behind undimmed.
        mDialog = new BaseDialog(mActivity);
        mDialog
            .canceledOnTouchOutside(true)
            .gravity(Gravity.TOP | Gravity.LEFT)
            .contentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            .dimAmount(0f);
    }

    /**
     * Without a listener nothing is recorded or highlighted, but the dialog still closes.
     */
    private void onItemClick(int id, View v) {
        if (mListener != null) {
            if (id == 0) {
                mCurBoardType = '\u4e20';
                mListener.onEvent(SHAPE_CHOOSE_ARROW_EVENT);
               mItenArrow.setSelected(true);
               mItemRect.setSelected(false);
               mItemCircle.setSelected(false);
               mItenLine.setSelected(false);
            } else if (id == 1) {
                mCurBoardType = '\u4e21';
                mListener.onEvent(SHAPE_CHOOSE_RECT_EVENT);
                mItenArrow.setSelected(false);
                mItemRect.setSelected(true);
                mItemCircle.setSelected(false);
                mItenLine.setSelected(false);
            } else if (id == 2) {
                mCurBoardType = '\u4e22';
                mListener.onEvent(SHAPE_CHOOSE_CIRCLE_EVENT);
                mItenArrow.setSelected(false);
                mItemRect.setSelected(false);
                mItemCircle.setSelected(true);
                mItenLine.setSelected(false);
            } else if (id == 3){
                mCurBoardType = '\u4e23';
                mListener.onEvent(SHAPE_CHOOSE_LINE_EVENT);
                mItenArrow.setSelected(false);
                mItemRect.setSelected(false);
                mItemCircle.setSelected(false);
                mItenLine.setSelected(true);
            }
        }

        // Clearing the dismiss listener first means a selection closes the dialog without running
        // the onDismiss callback. The listener stays cleared until onDismiss is called again, so
        // later dismissals skip it as well.
        mDialog.setOnDismissListener(null);
        dismiss();
    }

    /**
     * Highlights exactly one item for index 0..3. Any other index leaves the current highlights
     * unchanged.
     */
    private void setSelected(int id) {
        if (id == 0) {
            mItenArrow.setSelected(true);
            mItemRect.setSelected(false);
            mItemCircle.setSelected(false);
            mItenLine.setSelected(false);
        } else if (id == 1) {
            mItenArrow.setSelected(false);
            mItemRect.setSelected(true);
            mItemCircle.setSelected(false);
            mItenLine.setSelected(false);
        } else if (id == 2) {
            mItenArrow.setSelected(false);
            mItemRect.setSelected(false);
            mItemCircle.setSelected(true);
            mItenLine.setSelected(false);
        } else if (id == 3) {
            mItenArrow.setSelected(false);
            mItemRect.setSelected(false);
            mItemCircle.setSelected(false);
            mItenLine.setSelected(true);
        }
    }

    private void unSelectAll() {
        mItenArrow.setSelected(false);
        mItemRect.setSelected(false);
        mItemCircle.setSelected(false);
        mItenLine.setSelected(false);
    }


    public char getCurrentBoardType() {
        return mCurBoardType;
    }

    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }

    public interface OnEventListener {
        void onEvent(int action);
    }

    /**
     * The chooser's fixed size in pixels, converted from dp.
     */
    public int getWidth() {
        return SizeUtils.dp2px(292);
    }

    public int getHeight() {
        return SizeUtils.dp2px(62);
    }

    /**
     * The y offset goes through UIHelper.calShadowLayerY before it reaches the dialog, while x
     * passes unchanged.
     */
    public FrmShapeChooserPopup offset(int x, int y) {
        mDialog.offset(x, UIHelper.calShadowLayerY(y));
        return this;
    }

    public FrmShapeChooserPopup gravity(int gravity) {
        mDialog.gravity(gravity);

        return this;
    }

    public FrmShapeChooserPopup onDismiss(DialogInterface.OnDismissListener onDismissListener) {
        mDialog.setOnDismissListener(onDismissListener);
        return this;
    }

    /**
     * Maps the manager's shape type to an event code and keeps only the index. For example, type 2
     * gives 20002, then 2, which highlights the circle. An unknown type falls back to the
     * rectangle.
     */
    public void updateSelected() {
        int shape = getSuitableShape(MainManager.getInstance().getAnnotationManager().getCurrentShapeType());
        int position = shape % 10000;
        setSelected(position);
    }

    /**
     * Clears all highlights before showing, so updateSelected has to be called after show for the
     * current tool to appear selected.
     */
    public void show() {
        unSelectAll();
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }


    /**
     * Maps an event code to an annotation number: arrow 4, rectangle 1, circle 2. The line code
     * and any unknown value both give 0.
     */
    public static int getSuitableAnnotation(int shape) {
        int annotation = 0;
        switch (shape) {
            case FrmShapeChooserPopup.SHAPE_CHOOSE_ARROW_EVENT:
                annotation = 4;
                break;
            case FrmShapeChooserPopup.SHAPE_CHOOSE_RECT_EVENT:
                annotation = 1;
                break;
            case FrmShapeChooserPopup.SHAPE_CHOOSE_CIRCLE_EVENT:
                annotation = 2;
                break;
            default:
                annotation = 0;
                break;
        }
        return annotation;
    }

    /**
     * The inverse mapping: 4 is arrow, 1 rectangle, 2 circle, 0 line. Any other number falls back
     * to the rectangle, so 3 gives 20001.
     */
    public static int getSuitableShape(int event) {
        int shape = 0;
        switch (event) {
            case 4:
                shape = FrmShapeChooserPopup.SHAPE_CHOOSE_ARROW_EVENT;
                break;
            case 1:
                shape = FrmShapeChooserPopup.SHAPE_CHOOSE_RECT_EVENT;
                break;
            case 2:
                shape = FrmShapeChooserPopup.SHAPE_CHOOSE_CIRCLE_EVENT;
                break;
            case 0:
                shape = FrmShapeChooserPopup.SHAPE_CHOOSE_LINE_EVENT;
                break;
            default:
                shape = FrmShapeChooserPopup.SHAPE_CHOOSE_RECT_EVENT;
                break;
        }
        return shape;
    }
}
