/*
 * Static helpers for the main editing screen. They turn numeric error and mismatch codes into
 * localized strings through the application context, and show centered toasts through two toast
 * libraries. They pick a free default name for a new show and size and center the crop view over
 * the preview. They place popups under header buttons using global visible rects, and translate
 * header editor actions into OnEventListener calls. The helpers hold no state of their own: they
 * read the scene and show managers from MainManager and the selected layer from
 * SelectedLayerHelper, so those must be set before the crop, popup and margin helpers run.
 */
package com.lanlefen.usbfusion.ux.Controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ColorUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.hjq.toast.config.IToastStyle;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.ShowProtocol;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.FrmToastText;
import com.lanlefen.usbfusion.ux.MainView.FrmHeaderEditor;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmComposeSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmPainterSettingPopup;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmShapeChooserPopup;
import com.lanlefen.usbfusion.ux.SceneEdit.CropImageView;
import com.lanlefen.usbfusion.ux.SceneEdit.FrmBgLayerSettingPopup;
import com.lanlefen.usbfusion.ux.SceneEdit.SelectVideoPolicyPopup;

import java.util.List;
import java.util.Locale;

public class MainViewHelper {
    /**
     * The codes below are all distinct integers, so one switch can test record, import, disk and
     * device codes together. Codes 3 and 4 have no case in getSuitableRecordError and land on its
     * system-error default. Code 6 is read only by getSuitableResultError.
     */
    public static final int RECORD_ERROR_CODE_FILE_SIZE_LIMIT = 1;
    public static final int RECORD_ERROR_CODE_DISK_SIZE_LIMIT = 2;
    public static final int RECORD_ERROR_CODE_WRITE_SPEED_LIMIT = 3;
    public static final int RECORD_ERROR_CODE_SYSTEM_ERROR = 4; // system error
    public static final int RESULT_CODE_RECORD_FILE_SIZE_LIMIT = 6;

    public static final int IMPORT_IMPORT_ERROR = 5;
    public static final int IMPORT_REPEAT_ERROR = 7;
    public static final int START_RECORD_ERROR_DISK_NO_SPACE = 8; // Disk full, unable to begin recording
    public static final int IMPORT_DECODING_ERROR = 9;

    public static final int MW_STATUS_DEVICE_BUSY = 11;
    public static final int SOURCE_ERROR_CODE_NO_SPACE = 29;



    /**
     * Strings come from the application context, so no Activity is needed. Any code without a
     * case, including 0 or a negative, returns the generic system-error text.
     */
    @SuppressLint("SwitchIntDef")
    public static String getSuitableRecordError(int errorCode) {
        switch (errorCode) {
            case RECORD_ERROR_CODE_DISK_SIZE_LIMIT:
                return CustomApplication.getContext().getString(R.string.toast_record_empty_space);
            case RECORD_ERROR_CODE_FILE_SIZE_LIMIT:
                return CustomApplication.getContext().getString(R.string.toast_record_less_than_1);
            case IMPORT_IMPORT_ERROR:
                return CustomApplication.getContext().getString(R.string.import_failed);
            case IMPORT_REPEAT_ERROR:
                return CustomApplication.getContext().getString(R.string.resource_already_exists);
            case MW_STATUS_DEVICE_BUSY:
                return CustomApplication.getContext().getString(R.string.disk_busy);
            case START_RECORD_ERROR_DISK_NO_SPACE:
                return CustomApplication.getContext().getString(R.string.no_space);
            case IMPORT_DECODING_ERROR:
                return CustomApplication.getContext().getString(R.string.import_failed_decoding_error);
            case SOURCE_ERROR_CODE_NO_SPACE:
                return CustomApplication.getContext().getString(R.string.toast_upload_empty_space);
        }
        return CustomApplication.getContext().getString(R.string.toast_record_system_error);
    }

    /**
     * Only result code 6 has its own message; every other value gets the system-error text.
     */
    @SuppressLint("SwitchIntDef")
    public static String getSuitableResultError(int resultCode) {
        switch (resultCode) {
            case  RESULT_CODE_RECORD_FILE_SIZE_LIMIT:
                return CustomApplication.getContext().getString(R.string.toast_record_less_than_1);
        }
        return CustomApplication.getContext().getString(R.string.toast_record_system_error);
    }

    public static String getSuitableTip(String resource) {
        return CustomApplication.getContext().getString(R.string.resource_already_exists);
    }

    /**
     * Builds a custom FrmToastText view around the resolved string and shows it through the blankj
     * ToastUtils, centered with no offset.
     */
    public static void showTextToast(Activity activity, @StringRes int stringId) {
        ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER,0,0);
        toast.show(new FrmToastText(activity).tip(activity.getString(stringId)).getViewGroup());
    }

    /**
     * Uses the hjq toast library instead. setStyle and setGravity change that library's shared
     * settings, so both are reapplied on every call before show; otherwise an earlier offset from
     * the x/y overload would carry over.
     */
    public static void showTextToast(Activity activity, String message) {
        com.hjq.toast.ToastUtils.setStyle(new TextToastStyle());
        com.hjq.toast.ToastUtils.setGravity(Gravity.CENTER,0,0);
        com.hjq.toast.ToastUtils.show(message);
    }

    /**
     * x and y are offsets from the screen center handed to the hjq gravity setting; 0,0 gives the
     * same placement as the overload above.
     */
    public static void showTextToast(String message, int x, int y) {
        com.hjq.toast.ToastUtils.setStyle(new TextToastStyle());
        com.hjq.toast.ToastUtils.setGravity(Gravity.CENTER,x,y);
        com.hjq.toast.ToastUtils.show(message);
    }

    /**
     * Toast style for the hjq library: a wrap-content TextView with the platform message id, white
     * 15sp centered text, 16dp by 8dp padding, a rounded half-opaque black background and 3dp
     * elevation. Each value comes from a protected getter, so a subclass can change one of them
     * without rebuilding the view.
     */
    public static class TextToastStyle implements IToastStyle<TextView> {
        @Override
        public TextView createView(Context context) {
            TextView tvShowMessage = new TextView(context);
            tvShowMessage.setId(android.R.id.message);
            tvShowMessage.setGravity(getTextGravity(context));
            tvShowMessage.setTextColor(getTextColor(context));
            // getTextSize already returns pixels, so the size is applied as COMPLEX_UNIT_PX;
            // passing it as sp would scale it a second time.
            tvShowMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize(context));

            // 设置内间距
            int paddingHorizontal = getHorizontalPadding(context);
            int paddingVertical = getVerticalPadding(context);
            // setPaddingRelative treats start and end by layout direction; the plain setPadding
            // fallback gives the same result here because both horizontal values are equal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tvShowMessage.setPaddingRelative(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            } else {
                tvShowMessage.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            }

            // 设置视图宽高
            tvShowMessage.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 设置背景
            Drawable backgroundDrawable = getBackgroundDrawable(context);
            // setBackground needs API 16; older devices take the same drawable through
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                tvShowMessage.setBackground(backgroundDrawable);
            } else {
                tvShowMessage.setBackgroundDrawable(backgroundDrawable);
            }

            // setZ exists only from Lollipop, so older devices show the toast without elevation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tvShowMessage.setZ(getTranslationZ(context));
            }
            return tvShowMessage;
        }

        /**
         * Returns pixels: 15sp times the display's scaled density, e.g. 30px when scaledDensity is
         * 2.
         */
        protected float getTextSize(Context context) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    15, context.getResources().getDisplayMetrics());
        }

        /**
         * The cast truncates: 16dp is 24px at density 1.5, but 21.28 becomes 21 at density 1.33.
         */
        protected int getHorizontalPadding(Context context) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    16, context.getResources().getDisplayMetrics());
        }

        protected int getVerticalPadding(Context context) {
            return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    8, context.getResources().getDisplayMetrics());
        }

        protected int getTextGravity(Context context) {
            return Gravity.CENTER;
        }

        protected int getTextColor(Context context) {
            return Color.WHITE;
        }

        protected Drawable getBackgroundDrawable(Context context) {
            GradientDrawable drawable = new GradientDrawable();
            // ARGB value with alpha 0x80 of 0xFF on black, so the background is about half-opaque.
            drawable.setColor(0x80000000);
            drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    3, context.getResources().getDisplayMetrics()));
            return drawable;
        }

        protected float getTranslationZ(Context context) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    3, context.getResources().getDisplayMetrics());
        }
    }


    // 生成与已有演示不重名的新建名称
    public static String obtainCreateShowName(){
        List<ShowProtocol.ShowInfo> showList = MainManager.getInstance().getShowManager().getShowList();
        String defaultCreate = CustomApplication.getContext().getString(R.string.default_show_create_name);
        // count is how many consecutive default names are already taken. Round 0 looks for the
        // bare default name. Round n (n ≥ 1) looks for the default name followed by n+1, with the
        // remainder trimmed so "D2" and "D 2" both match. The outer loop runs at most once per
        // show, which caps count at the list size.
        int count = 0;
        for (ShowProtocol.ShowInfo children : showList) {
            boolean isExist = false;
            for (ShowProtocol.ShowInfo showInfo : showList) {
                if (!TextUtils.isEmpty(showInfo.name)) {
                    if (showInfo.name.startsWith(defaultCreate)) {
                        if (count == 0) {
                            if (showInfo.name.equals(defaultCreate)) {
                                isExist = true;
                                break;
                            }
                        } else {
                            String tempName = showInfo.name.substring(defaultCreate.length());
                            if (!TextUtils.isEmpty(tempName)) {
                                if (tempName.trim().equals(String.valueOf(count + 1))) {
                                    isExist = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The first number that no show uses ends the search.
            if (!isExist) {
                break;
            }
            count++;
        }
        // Example with defaultCreate D and shows D, D2, D 3. Round 0 finds D, round 1 finds 2 and
        // round 2 finds 3, so count is 3 and the formatted name gets 4. With no show named exactly
        // D, the bare D is returned even if D2 exists, and an empty list also returns D.
        if (count != 0) {
            return String.format(Locale.getDefault(), CustomApplication.getContext().getString(R.string.default_show_name), count + 1);
        }
        return defaultCreate;
    }

    /**
     * INSTANCE is created when getInstance first touches the holder class. JVM class
     * initialization runs once, so every call returns the same object.
     */
    private static class MainViewHelperHolder {
        private static final MainViewHelper INSTANCE = new MainViewHelper();
    }

    public static MainViewHelper getInstance() {
        return MainViewHelperHolder.INSTANCE;
    }

    /**
     * Needs cropperParent to be laid out, because its global visible rect sizes the cropper, and
     * needs a selected layer in SelectedLayerHelper. With no selected layer it returns before
     * touching the editor or the cropper.
     */
    public static void addCropperToParent(CropImageView mCropper, ViewGroup cropperParent, FrmHeaderEditor mFrmHeaderEditor) {
        SceneProtocol.LayerInfo layer = SelectedLayerHelper.getInstance().getSelectedLayer();
        if (layer == null) return;
        // The header item matching the layer's crop window type is selected first, so the header
        // and the cropper's ratio mode agree.
        int cropType = mFrmHeaderEditor.getItemByCropType(layer.getCropWindow().getType());
        mFrmHeaderEditor.selectItem(cropType);

        // config cropper
        if (cropType == 200) {
            // Item 200 leaves the ratio free. Any other item locks the ratio to its crop rect, and
            // a null rect keeps the ratio the cropper already had.
            mCropper.setFixedAspectRatio(false);
        } else {
            mCropper.setFixedAspectRatio(true);
            Rect cropRect = FrmHeaderEditor.getCropRect(cropType);
            if (cropRect != null) {
                mCropper.setAspectRatio(cropRect.width(), cropRect.height());
            }
        }

        Rect previewRect = new Rect();
        cropperParent.getGlobalVisibleRect(previewRect);

        // 根据原图大小比例设置Cropper初始大小
        float ratioSource = (float) layer.getSourceWidth() / layer.getSourceHeight();
        int cropperWidth, cropperHeight;
        // Sources wider than 16:9 fill the preview width; the rest fill its height. With a
        // 1600x900 preview, a 2560x1080 source (about 2.37) gives 1600x675. A 1920x1080 source
        // equals 16:9, takes the else branch and gives 900 high, round(900 × 1.778) = 1600 wide.
        if (ratioSource > (16.0f / 9.0f)) {
            cropperWidth = Math.round(previewRect.width());
            cropperHeight = Math.round(previewRect.width() / ratioSource);
        } else {
            cropperHeight = Math.round(previewRect.height());
            cropperWidth = Math.round(previewRect.height() * ratioSource);
        }
        // The rect is centered on the preview's global center. cropperWidth / 2 is integer
        // division, so an odd size such as 675 yields a rect 674 pixels tall.
        Rect rect = new Rect(previewRect.centerX() - cropperWidth / 2, previewRect.centerY() - cropperHeight / 2,
                previewRect.centerX() + cropperWidth / 2, previewRect.centerY() + cropperHeight / 2);
        RectF cropWindow = SceneInfoHelper.calActualCropWindow(SelectedLayerHelper.getInstance().getSelectedLayer(), rect);

        LogUtils.d("debug_cropper cropType=" + cropType + "rect=" + cropWindow.toString());
        // The window from calActualCropWindow is applied as left, top, width and height, in that
        // order.
        mCropper.offset(cropWindow.left, cropWindow.top, cropWindow.width(), cropWindow.height());


        // 放在cropper父布局里
        mCropper.setImageBitmap(UIHelper.getTransparentBitmap(cropperWidth, cropperHeight));

        // The cropper is added only once; later calls reuse the attached view and update only
        // ratio, window and bitmap. addView converts the params through the parent, so the
        // FrameLayout cast holds when cropperParent is a FrameLayout, and CENTER gravity then
        // centers it over the preview.
        if (mCropper.getParent() == null) {
            cropperParent.addView(mCropper, new ViewGroup.LayoutParams(cropperWidth, cropperHeight));
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mCropper.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
        }
    }

    /**
     * getDimension returns pixels as a float; the cast drops the fraction.
     */
    public static int getMainHeaderToolbarHeight() {
        return (int) CustomApplication.getContext().getResources().getDimension(R.dimen.main_header_toolbar_height);
    }

    /**
     * Translates a header editor action code into one OnEventListener call, and codes with no case
     * do nothing. value is read only for 14002, and addLayer only for 8002, where it picks scene
     * event 11 instead of 101. Only 8002 checks the listener, so every other code needs a non-null
     * listener.
     */
    public static void dispatchEditorEvent(boolean addLayer, int action, int value, OnEventListener eventListener) {
        switch (action) {
            case 100:
                eventListener.onSceneEditEvent(106, -1);
                break;
            case 101:
                eventListener.onSceneEditEvent(106, 1);
                break;
            case 102:
                eventListener.onSceneEditEvent(102, 90);
                break;
            case 103:
                eventListener.onSceneEditEvent(102, -90);
                break;
            case 104:
                eventListener.onSceneEditEvent(103, 1);
                break;
            case 105:
                eventListener.onSceneEditEvent(104, 1);
                break;
            case 106: // 开始裁切静态预览画面
                LogUtils.d("HEADER_EDIT_ACTION_CROP");
                eventListener.onCropperEvent(107, 0);
                break;
            case 107:
                eventListener.onSceneEditEvent(109, 0);
                break;
            // Crop ratio items 200–205, like 900–902 below, pass the action and
            // FrmHeaderEditor.getCropType(action) to the cropper listener.
            case 200:
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
                eventListener.onCropperEvent(action, FrmHeaderEditor.getCropType(action));
                break;
            // Codes 300–310 and 25001–25002 all reach onHeaderAnnotation with 0; the listener
            // tells them apart by the action code alone.
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 305:
            case 306:
            case 307:
            case 308:
            case 309:
            case 310:
            case 25001:
            case 25002:
                eventListener.onHeaderAnnotation(action, 0);
                break;
            case 900:
            case 901:
            case 902:
                eventListener.onCropperEvent(action, FrmHeaderEditor.getCropType(action));
                break;
            case 8002:// 切换前后摄像头
                if(null != eventListener) {
                    eventListener.onSceneEditEvent(addLayer ? 11 : 101, 1);
                }
                break;
            // Codes 8003–8006 forward their own code as the scene event, with 0 as its value.
            case 8003:
            case 8004:
            case 8005:
            case 8006:
                eventListener.onSceneEditEvent(action, 0);
                break;
            case 14001:
                eventListener.onCropperEvent(action, 0);
                break;
            case 14002:
                eventListener.onCropperEvent(action, value);
                break;
        }
    }

    /**
     * An 8dp margin on all four sides applies only when a current scene exists, isMainEdit is
     * false and isCrop is true; every other combination gives 0. The existing layout params are
     * changed in place, and the cast needs the view's parent to be a FrameLayout.
     */
    public static void setGlSurfaceViewMargin(GLSurfaceView mFrmPreviewPlayer,boolean isMainEdit,boolean isCrop){
        int margin = 0;
        if (null != MainManager.getInstance().getSceneManager().getCurrentScene()) {
            if(!isMainEdit && isCrop){
                margin = SizeUtils.dp2px(8f);
            }else{
                margin = SizeUtils.dp2px(0f);
            }
        }else{
            margin = SizeUtils.dp2px(0f);
        }
        LogUtils.d("setGlSurfaceViewMargin margin="+margin+" inCropping="+isMainEdit+" inEdit="+isCrop);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mFrmPreviewPlayer.getLayoutParams();
        layoutParams.setMargins(margin,margin,margin,margin);
    }

    /**
     * Centers the popup horizontally under the button, 10dp below its global bottom. Example: a
     * button at left 100 with width 60 and a popup 200 wide give x = round(100 − 100 + 30) = 30,
     * so both centers sit at 130. The compose type comes from the current scene's template, so a
     * current scene is required.
     */
    public static void showComposeSettingPopup(FrmComposeSettingPopup mComposeSettingPopup, View composeBtn, DialogInterface.OnDismissListener onDismissListener) {

        Rect headerPosition = new Rect();
        composeBtn.getGlobalVisibleRect(headerPosition);
        mComposeSettingPopup.onDismiss(onDismissListener);
        mComposeSettingPopup.setComposeType(MainManager.getInstance().getSceneManager().getCurrentScene().getTemplate());
        mComposeSettingPopup.gravity(Gravity.TOP | Gravity.LEFT)
                .offset(Math.round(headerPosition.left - mComposeSettingPopup.getWidth() / 2.0f + headerPosition.width() / 2.0f), headerPosition.bottom + SizeUtils.dp2px(10))
                .show();
    }

    /**
     * Same placement as the compose popup: horizontally centered on the button and 10dp below it.
     */
    public static void showBgLayerSettingPopup(FrmBgLayerSettingPopup mBgLayerSettingPopup, View bgLayerBtn, DialogInterface.OnDismissListener onDismissListener) {
        Rect headerPosition = new Rect();
        bgLayerBtn.getGlobalVisibleRect(headerPosition);
        mBgLayerSettingPopup.onDismiss(onDismissListener);
        mBgLayerSettingPopup.gravity(Gravity.TOP | Gravity.LEFT)
                .offset(Math.round(headerPosition.left - mBgLayerSettingPopup.getWidth() / 2.0f + headerPosition.width() / 2.0f), headerPosition.bottom + SizeUtils.dp2px(10))
                .show();
    }

    /**
     * Same centered placement 10dp under the button, with the dismiss listener registered before
     * show.
     */
    public static void showSelectVideoPolicyPopup(SelectVideoPolicyPopup videoPolicyPopup, View videoPolicyBtn, DialogInterface.OnDismissListener onDismissListener) {
        Rect headerPosition = new Rect();
        videoPolicyBtn.getGlobalVisibleRect(headerPosition);
        videoPolicyPopup.onDismiss(onDismissListener);
        videoPolicyPopup.gravity(Gravity.TOP | Gravity.LEFT)
                .offset(Math.round(headerPosition.left - videoPolicyPopup.getWidth() / 2.0f + headerPosition.width() / 2.0f), headerPosition.bottom + SizeUtils.dp2px(10))
                .show();
    }

    /**
     * Same centered placement under a header button; the overload below places the popup against
     * an arbitrary rect instead.
     */
    public static void showShapeChooserPopup(FrmShapeChooserPopup popupShape, View shapeBtn, DialogInterface.OnDismissListener onDismissListener) {
        Rect headerPosition = new Rect();
        shapeBtn.getGlobalVisibleRect(headerPosition);
        popupShape.onDismiss(onDismissListener);
        popupShape.gravity(Gravity.TOP | Gravity.LEFT)
                .offset(Math.round(headerPosition.left - popupShape.getWidth() / 2.0f + headerPosition.width() / 2.0f), headerPosition.bottom + SizeUtils.dp2px(10))
                .show();
    }

    /**
     * Centers the popup horizontally on painterRect. With topFixed it sits 10dp above the rect's
     * top, using the popup's height; otherwise it sits 10dp below the rect's bottom. Example: rect
     * top 500, popup height 300 and 10dp = 30px give y = 170.
     */
    public static void showShapeChooserPopup(FrmShapeChooserPopup popupShape, Rect painterRect, boolean topFixed, DialogInterface.OnDismissListener onDismissListener) {
        popupShape.onDismiss(onDismissListener);
        popupShape.gravity(Gravity.TOP | Gravity.LEFT)
                .offset(Math.round(painterRect.left - popupShape.getWidth() / 2.0f + painterRect.width() / 2.0f), topFixed ? painterRect.top - popupShape.getHeight() - SizeUtils.dp2px(10) : painterRect.bottom + SizeUtils.dp2px(10))
                .show();
    }

    /**
     * Same centered placement 10dp under the pen button.
     */
    public static void showPainterChooserPopup(FrmPainterSettingPopup mFrmPainterSettingPopup, View pennalBtn, DialogInterface.OnDismissListener onDismissListener) {
        Rect headerPosition = new Rect();
        pennalBtn.getGlobalVisibleRect(headerPosition);
        mFrmPainterSettingPopup.onDismiss(onDismissListener);
        mFrmPainterSettingPopup.gravity(Gravity.TOP | Gravity.LEFT)
                .offset(Math.round(headerPosition.left - mFrmPainterSettingPopup.getWidth() / 2.0f + headerPosition.width() / 2.0f), headerPosition.bottom + SizeUtils.dp2px(10))
                .show();
    }


    /**
     * Builds the numbered overlay for template 0, 1 or 2; layer 0 and any other layer get
     * different text and size. Any other template returns a plain, empty TextView. Single-argument
     * setTextSize is in sp.
     */
    public static View getLayerOverlay(Activity context, int template, int layerId) {
        TextView overlay = new TextView(context);
        // Template 1 differs from template 0 only in giving layers other than 0 65sp text instead
        // of 40sp. Template 2 uses fixed gray colors instead of the selector color list.
        if (template == 0) {
            if (layerId == 0) {
                overlay.setBackground(getLayerOverlayBg(context, template, layerId));
                overlay.setText("1");
                overlay.setTextSize(65);
                overlay.setTextColor(ContextCompat.getColorStateList(context,R.color.selector_overlay));
                overlay.setGravity(Gravity.CENTER);
            } else {
                overlay.setBackground(getLayerOverlayBg(context, template, layerId));
                overlay.setText("2");
                overlay.setTextSize(40);
                overlay.setTextColor(ContextCompat.getColorStateList(context,R.color.selector_overlay));
                overlay.setGravity(Gravity.CENTER);
            }
        } else if (template == 1) {
            if (layerId == 0) {
                overlay.setBackground(getLayerOverlayBg(context, template, layerId));
                overlay.setText("1");
                overlay.setTextSize(65);
                overlay.setTextColor(ContextCompat.getColorStateList(context,R.color.selector_overlay));
                overlay.setGravity(Gravity.CENTER);
            } else {
                overlay.setBackground(getLayerOverlayBg(context, template, layerId));
                overlay.setText("2");
                overlay.setTextSize(65);
                overlay.setTextColor(ContextCompat.getColorStateList(context,R.color.selector_overlay));
                overlay.setGravity(Gravity.CENTER);
            }
        } else if (template == 2) {
            if (layerId == 0) {
                overlay.setBackground(getLayerOverlayBg(context, template, layerId));
                overlay.setText("");
                overlay.setTextSize(65);
                overlay.setTextColor(ColorUtils.string2Int("#4f4f4f"));
                overlay.setGravity(Gravity.CENTER);
            } else {
                overlay.setBackground(getLayerOverlayBg(context, template, layerId));
                overlay.setText("2");
                overlay.setTextSize(40);
                overlay.setTextColor(ColorUtils.string2Int("#9d9d9d"));
                overlay.setGravity(Gravity.CENTER);
            }
        }
        return overlay;
    }

    /**
     * Only template 0 with layer 1 gets the bordered drawable; everything else is fully transparent.
     */
    public static Drawable getLayerOverlayBg(Activity context, int template, int layerId) {
        if (template == 0) {
            if (layerId == 1) {
                return ContextCompat.getDrawable(context,R.drawable.bg_border_f2f2f2_c7c7c7_1);
            } else {
                return new ColorDrawable(0);
            }
        } else {
            return new ColorDrawable(0);
        }
    }

    /**
     * Applies the same ratio rule as addCropperToParent without touching layout or window. Here
     * getCropRect must return a rect for every cropType other than 200, because its width is read
     * directly.
     */
    public static void setCropType(CropImageView mCropper, int cropType, ViewGroup cropperParent) {
        if (cropType == 200) {
            mCropper.setFixedAspectRatio(false);
        } else {
            mCropper.setFixedAspectRatio(true);
            Rect cropRect = FrmHeaderEditor.getCropRect(cropType);
            mCropper.setAspectRatio(cropRect.width(), cropRect.height());
        }
    }

    /**
     * Only the pointer with the highest index is checked. A finger down followed by a stylus
     * returns true, while a stylus followed by a finger returns false.
     */
    public static boolean usePen(MotionEvent event) {
        int toolsNum = event.getPointerCount();
        int toolType = event.getToolType(toolsNum - 1);
        if (toolType == MotionEvent.TOOL_TYPE_STYLUS) { //笔
            return true;
        }
        return false;
    }

    /**
     * Returns a string resource id, not text, so callers resolve it themselves. Codes 1–3 each
     * have their own message; anything else, including 0 and negatives, gets the generic mismatch
     * string.
     */
    public static int getSuitableMismatchStr(int errCode) {
        switch (errCode) {
            case 1:
              return R.string.scene_already_delete;
            case 2:
                return R.string.presentation_already_delete;
            case 3:
                return R.string.note_already_delete;
            default:
                return R.string.mismatch_object;
        }
    }

}
