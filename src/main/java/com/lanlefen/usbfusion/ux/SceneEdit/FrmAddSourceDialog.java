/*
 * Builds the four source rows into an inflated layout, wraps that layout in a BaseDialog and
 * reports the tapped row's index to a Callback. Each row carries its index as a view tag, so
 * onClick reads the choice straight from the clicked view. getArrowCenterXMarginRight measures and
 * lays out the content at the popup width before it is shown, so a caller can use gravity and
 * offset to put the arrow over the button that opened it. BaseDialog applies gravity and offset to
 * its window at once, so both can also move a showing popup. mDialog is only created in
 * setupUiHandlers, so gravity, offset, show and dismiss need that setup to have run first.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.BottomArrow;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

/**
 * The scene editor's "add from local" chooser, with an arrow under it pointing at the button that
 * opened it. It has the rows of the add-scene popup's media part and reports the row picked: 0
 * picture, 1 video, 2 PDF, 3 web page.
 */
public class FrmAddSourceDialog extends FrameHelper.AbsFrame implements View.OnClickListener {

    public interface Callback {
        void onSelect(int choice);
    }

    private LinearLayout mLayoutContainer;
    private BottomArrow mArrow;
    private BaseDialog mDialog;
    private Callback mCallback;
    /**
     * Popup width in pixels, read from a dimension resource. It sizes the dialog window and is
     * also the exact width used in getArrowCenterXMarginRight, so the arrow position computed
     * there matches the shown popup.
     */
    private int mWidth;

    public FrmAddSourceDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.scene_edit_add_scene, null);
    }

    @Override
    protected void setupUiHandlers() {
        mLayoutContainer = (LinearLayout) findView(R.id.layoutContainer);
        mArrow = (BottomArrow) findView(R.id.arrow);
        mArrow.setColor(Color.WHITE);

        String[] names = {
                mActivity.getString(R.string.add_source_pic),
                mActivity.getString(R.string.add_source_vid),
                mActivity.getString(R.string.add_source_pdf),
                mActivity.getString(R.string.add_source_web)};
        int[] icons = {
                R.drawable.add_scene_image,
                R.drawable.add_scene_video,
                R.drawable.add_scene_pdf,
                R.drawable.add_scene_webpage};
        // names and icons are parallel arrays indexed by i, and i also becomes the row's tag, so
        // the order here fixes the numbers 0 to 3 that Callback receives.
        for (int i = 0; i < names.length; i++) {
            View item = mFlater.inflate(R.layout.item_add_scene_with_source, null);
            ((TextView) item.findViewById(R.id.tvItem)).setText(names[i]);
            ((ImageView) item.findViewById(R.id.ivItem)).setImageResource(icons[i]);
            item.findViewById(R.id.bottomDivider).setVisibility(View.GONE);
            // The tag is an autoboxed Integer; onClick casts it back, so the tag must stay an
            // Integer.
            item.setTag(i);
            item.setOnClickListener(this);
            // Each row fills the container's width and is a fixed 50 dp tall, converted to pixels.
            mLayoutContainer.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(50)));
        }

        mWidth = mResource.getDimensionPixelSize(R.dimen.edit_add_source_dialog_width);
        mDialog = new BaseDialog(mActivity);
        // dimAmount(0) clears FLAG_DIM_BEHIND, so what is behind stays undimmed, and a touch
        // outside cancels the popup. The window is centred until a caller sets another gravity.
        mDialog.canceledOnTouchOutside(true)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT))
                .dimAmount(0);
    }

    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiEvents() {
    }

    @Override
    public void onClick(View v) {
        if (mCallback != null) {
            // Every row set up above has an Integer tag, so this unboxing cannot fail for them.
            mCallback.onSelect((Integer) v.getTag());
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Distance in pixels from the popup's right edge to the centre of its arrow, taken from the
     * popup laid out at its width.
     */
    public float getArrowCenterXMarginRight() {
        // An exact width with an unspecified height lets the content take its natural height. The
        // layout call then fixes the child positions, which works even if the popup was never
        // shown.
        mView.measure(View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        mView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());
        Rect arrow = new Rect();
        // The arrow's own bounds are translated into mView coordinates. For example, with a 300 px
        // popup and the arrow centred at x = 260, the result is 300 − 260 = 40.
        mArrow.getDrawingRect(arrow);
        mView.offsetDescendantRectToMyCoords(mArrow, arrow);
        return mView.getMeasuredWidth() - arrow.exactCenterX();
    }

    public FrmAddSourceDialog gravity(int gravity) {
        mDialog.gravity(gravity);
        return this;
    }

    public FrmAddSourceDialog offset(int xOffset, int yOffset) {
        mDialog.offset(xOffset, yOffset);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
