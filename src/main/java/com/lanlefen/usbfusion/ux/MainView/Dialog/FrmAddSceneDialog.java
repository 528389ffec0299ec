/*
 * Builds a popup menu of nine scene sources inside a BaseDialog. setupUiHandlers creates one
 * ItemAddScene row per entry. Each row takes its label and icon from the same index of the
 * parallel arrays returned by getStrings and getResIds, and is tagged with that index. A tap on a
 * row reaches onClick, which passes the tag to the Callback; the tags 0 to 8 equal the ADD_SCENE_*
 * constants. Callers place the dialog with gravity and offset before calling show, and can use
 * getWidth and getArrowCenterXMarginLeft for that placement.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.graphics.Color;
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
 * 添加场景的弹窗
 */
public class FrmAddSceneDialog extends FrameHelper.AbsFrame implements View.OnClickListener {

    // 从硬件输入添加场景
    public static final int ADD_SCENE_WITH_HDMI1 = 0x0;
    public static final int ADD_SCENE_WITH_HDMI2 = 0x1;
    public static final int ADD_SCENE_WITH_WEBCAM = 0x2;

    public static final int ADD_SCENE_CAST = 0x3;

    public static final int ADD_SCENE_WITH_IMAGE = 0x4;

    public static final int ADD_SCENE_WITH_VIDEO = 0x5;
    public static final int ADD_SCENE_WITH_PDF = 0x6;
    public static final int ADD_SCENE_WITH_WEBPAGE = 0x7;

    /**
     * Highest id. The build loop bound, both arrays and these constants must all cover 0 to 8
     * together.
     */
    public static final int ADD_SCENE_WITH_CUSTOM = 0x8;

     /**
      * Receives the rows in id order.
      */
     private LinearLayout mLayoutContainer;
    private BottomArrow mArrow;
    /**
     * Created in setupUiHandlers. gravity, offset, show and dismiss all go through it, so they
     * depend on that setup having run.
     */
    private BaseDialog mDialog;
    /**
     * May be null, in which case taps on rows are ignored.
     */
    private Callback mCallback;

    public FrmAddSceneDialog(Activity activity) {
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

        mDialog = new BaseDialog(mActivity);
        // The popup wraps its rows, cancels on an outside tap and leaves the screen behind it
        // undimmed.
        mDialog.canceledOnTouchOutside(true)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                .dimAmount(0)
                .setDispatchBack(true);

        String[] status = getStrings();
        int[] resIds = getResIds();
        // The bound 9 must equal the length of both arrays. Adding a source means extending
        // getStrings, getResIds and this bound together, or the indexing throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 9; i++) {
            ItemAddScene item = new ItemAddScene(mActivity);
            // The index doubles as the tag, so row 4 reports ADD_SCENE_WITH_IMAGE when tapped.
            item.status(status[i])
                    .icon(resIds[i])
                    .tag(i)
                    .onClick(this);
            // Each row fills the container width and is 50dp tall.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(50));
            params.gravity = Gravity.CENTER_VERTICAL;
            params.topMargin = 0;

           // Dividers under row 3 (cast) and row 7 (web page) split the list into three groups:
           // inputs and cast, media files, and custom.
           if(i ==3 || i ==7)
           {
               item.showBottomDivider(true);
           }
            mLayoutContainer.addView(item.getViewGroup(), params);
        }
    }

    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiEvents() {
    }

    public String[] getStrings() {
        // Labels in id order; entry i labels the row tagged i.
        return new String[]{
                mActivity.getString(R.string.volume_type_computer)
                , mActivity.getString(R.string.volume_type_camera_hdmi)
                ,mActivity.getString(R.string.add_scene_webcam)
                , mActivity.getString(R.string.volume_type_screen_mirroring2)

                ,mActivity.getString(R.string.add_source_pic)
                ,mActivity.getString(R.string.add_source_vid)
                ,mActivity.getString(R.string.add_source_pdf)
                ,mActivity.getString(R.string.add_source_web)
                ,mActivity.getString(R.string.add_scene_custom)
        };
    }

    public int[] getResIds() {
        // Icons in the same id order. The first two rows share the HDMI icon.
        return new int[]{
                R.drawable.add_scene_hdmi
                , R.drawable.add_scene_hdmi
                , R.drawable.add_scene_webcam
                , R.drawable.source_icon_screencast
                ,R.drawable.add_scene_image
                ,R.drawable.add_scene_video
                ,R.drawable.add_scene_pdf
                ,R.drawable.add_scene_webpage
                ,R.drawable.add_scene_custom

        };
    }

    @Override
    public void onClick(View v) {
        if (mCallback != null) {
            // The tag is the boxed index set by ItemAddScene.tag, so unboxing it yields the scene
            // id.
            mCallback.onItemClick((Integer) v.getTag());
        }
    }

    /**
     * Chainable, so callers can position the dialog before show.
     */
    public FrmAddSceneDialog gravity(int gravity) {
        mDialog.gravity(gravity);
        return this;
    }

    public FrmAddSceneDialog offset(int xOffset, int yOffset) {
        mDialog.offset(xOffset, yOffset);
        return this;
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * One menu row with an icon, a label and a bottom divider. Its setters return the row so they
     * can be chained while the list is built.
     */
    private class ItemAddScene extends FrameHelper.AbsFrame {
        private TextView mTvItem;
        private ImageView mIvItem;
        private View mBottomDivider;
        public ItemAddScene(Activity activity) {
            super(activity);
        }

        @Override
        public void setupViewGroup() {
            mView = (ViewGroup) mFlater.inflate(R.layout.item_add_scene_with_source,null);
        }

        @Override
        protected void setupUiHandlers() {
            mTvItem = (TextView) findView(R.id.tvItem);
            mIvItem = (ImageView) findView(R.id.ivItem);
            mBottomDivider = findView(R.id.bottomDivider);
        }

        @Override
        protected void setupStrings() {
        }

        @Override
        protected void setupUiEvents() {
        }

        public ItemAddScene status(String status) {
            mTvItem.setText(status);
            return this;
        }

        public ItemAddScene icon(int resId) {
            mIvItem.setImageResource(resId);
            return this;
        }

        public ItemAddScene tag(int tag) {
            mView.setTag(tag);
            return this;
        }

        public ItemAddScene onClick(View.OnClickListener onClickListener) {
            mView.setOnClickListener(onClickListener);
            return this;
        }

        public ItemAddScene showBottomDivider(boolean show) {
            // GONE rather than INVISIBLE, so a hidden divider takes no space in the 50dp row.
            mBottomDivider.setVisibility(show ? View.VISIBLE : View.GONE);
            return this;
        }
    }

    public interface Callback {
        /**
         * Receives one of the ADD_SCENE_* ids.
         */
        void onItemClick(int source);
    }

    public float getWidth() {
        // Width in pixels, read from a dimension resource.
        return mResource.getDimension(R.dimen.edit_add_source_dialog_width);
    }

    public float getArrowCenterXMarginLeft() {
        // Distance of the arrow's centre from the left edge: 64dp converted to pixels.
        return SizeUtils.dp2px(64);
    }
}
