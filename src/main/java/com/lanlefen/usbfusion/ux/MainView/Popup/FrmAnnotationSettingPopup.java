/*
 * Builds a bottom-centred settings dialog for annotation: a stroke switch, a pen-only switch, an
 * auto-hide switch with a 2–10 second picker, an HID-control switch, and a button that opens the
 * toolbar customisation dialog. Stroke and auto-hide changes go to the registered OnEventListener
 * as an event id and a value, with durations in milliseconds. Pen-only is written to ConfigUtils,
 * and HID is written to shared preferences and announced with an EventBus message. handleReceive
 * pulls the current device or note annotation status back into the switches, raising `inner` so
 * the auto-hide callback neither toasts nor echoes the value back. mDialog is created in
 * setupUiEvents, so offset, gravity and onDismiss need that to have run first.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.ClassCastUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.ConfigUtils;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.FrmToastText;
import com.lanlefen.usbfusion.ux.MainView.Dialog.CustomizeToolbarDialog;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class FrmAnnotationSettingPopup extends FrameHelper.AbsFrame implements View.OnClickListener, Receiver {
    public static final String TAG = "FrmAnnotationSettingPopup";

    public static final int ANNOTATION_SETTING_INK_DURATION = 1;
    public static final int ANNOTATION_SETTING_STROKE = 2;

    private LinearLayout mLayoutChoose;
    private TextView mTvTime;
    private ImageView mIvAdd;
    private ImageView mIvSub;

    public interface OnEventListener {
        void onEvent(int eventId, int value);
    }

    private BaseDialog mDialog;
    /**
     * Auto-hide delay in whole seconds, starting at 2. The picker keeps it between 2 and 10, and
     * it is sent to the listener multiplied by 1000, so 5 becomes 5000.
     */
    private int autoHiddenTime = 2;
    public OnEventListener mListener;

    /**
     * The width is the annotation_setting_width dimension plus 10dp. It is set in setupUiEvents
     * and returned by getWidth.
     */
    private int WIDTH;
    private int HEIGHT;

    private Switch mStrokeSwitch;
    private Switch mOnlyPenSwitch;
    private Switch mAutoHideSwitch;

    private Switch mHidSwitch;

    public FrmAnnotationSettingPopup(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_annotation_setting, null);
    }

    /**
     * True only while handleReceive applies remote status. It keeps the switch callbacks from
     * showing toasts, and it also stops the auto-hide callback from reporting back to the
     * listener.
     */
    private boolean inner = false;

    @Override
    protected void setupUiHandlers() {
        mStrokeSwitch = findView(R.id.Switch1);
        mOnlyPenSwitch = findView(R.id.Switch2);
        mAutoHideSwitch = findView(R.id.Switch3);
        mHidSwitch = findView(R.id.annotation_hid_switch);

        mLayoutChoose = findView(R.id.layoutChoose);
        mIvAdd = findView(R.id.ivAdd, this);
        mIvSub = findView(R.id.ivSub, this);
        mTvTime = findView(R.id.tvTime);

        // Only works when the host is an AppCompatActivity, otherwise the click does nothing. This
        // popup is closed before the customise dialog is shown through the support fragment
        // manager.
        findView(R.id.customize_v).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppCompatActivity activity = ClassCastUtils.cast(mActivity, AppCompatActivity.class, null);
                if (activity == null) return;
                dismiss();
                CustomizeToolbarDialog dialog = new CustomizeToolbarDialog();
                dialog.setDialogWidth(mActivity.getResources().getDimensionPixelOffset(R.dimen.customize_toolbar_dialog_width));
                dialog.setDialogHeight(mActivity.getResources().getDimensionPixelOffset(R.dimen.customize_toolbar_dialog_height));
                dialog.show(activity.getSupportFragmentManager(), "CustomizeToolbarDialog");
            }
        });
    }

    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiEvents() {
        WIDTH = (int) mActivity.getResources().getDimension(R.dimen.annotation_setting_width) + SizeUtils.dp2px(10);
        HEIGHT = WindowManager.LayoutParams.WRAP_CONTENT;
        mDialog = new BaseDialog(mActivity);
        // Touching outside cancels the dialog. A dim amount of 0 leaves the screen behind it
        // undimmed.
        mDialog.canceledOnTouchOutside(true)
                .gravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                .contentView(mView, new ViewGroup.LayoutParams(WIDTH, HEIGHT))
                .dimAmount(0f);
        mDialog.setEnableRemoteInput(true);

        mStrokeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the auto-hide switch, the stroke event is sent even during a
                // handleReceive sync; only the toast is suppressed there. The value is 1 for on
                // and 0 for off.
                if (mListener != null) {
                    mListener.onEvent(ANNOTATION_SETTING_STROKE, isChecked ? 1 : 0);
                }
                if (!inner) {
                    MainViewHelper.showTextToast(mActivity, isChecked ? R.string.enable_stroke : R.string.disable_stroke);
                }
            }
        });

        mOnlyPenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ConfigUtils.setAnnotationOnlyPen(isChecked);
                MainViewHelper.showTextToast(mActivity, isChecked ? R.string.enable_only_pen : R.string.disable_only_pen);
            }
        });

        mAutoHideSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The picker row is enabled before updateAutoHiddenTime runs, because that method
                // reads mLayoutChoose.isEnabled() to decide the state of the arrow buttons.
                setEnable(mLayoutChoose, isChecked);
                updateAutoHiddenTime();
                if (!inner) {
                    if (mListener != null) {
                        // Turning auto-hide off sends 0. Turning it on sends the current picker
                        // time in milliseconds.
                        mListener.onEvent(ANNOTATION_SETTING_INK_DURATION, isChecked ? autoHiddenTime * 1000 : 0);
                    }
                    ToastUtils toast = ToastUtils.make().setGravity(Gravity.CENTER, 0, 0);
                    toast.show(new FrmToastText(mActivity).tip(mActivity.getString(isChecked ? R.string.enable_auto_hidden : R.string.disable_auto_hidden)).getViewGroup());
                }
            }
        });
        mHidSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferencesUtils.setHidControlResult(mActivity, isChecked);
            Logger.d("debug_hid_show", TAG, "setOnCheckedChangeListener post HidUpdateMessage");
            EventBus.getDefault().post(new EventMessage.HidUpdateMessage());
        });
        // This runs after the listener is attached. If the stored value differs from the switch's
        // current state, the listener fires, saves the same value again and posts a
        // HidUpdateMessage.
        mHidSwitch.setChecked(SharedPreferencesUtils.getHidControlResult(mActivity));
        // The picker starts disabled until the auto-hide switch is turned on.
        setEnable(mLayoutChoose, false);
        updateAutoHiddenTime();
    }

    /**
     * Only direct children are toggled, not deeper descendants.
     */
    private void setEnable(ViewGroup vg, boolean enable) {
        vg.setEnabled(enable);
        for (int i = 0; i < vg.getChildCount(); i++) {
            vg.getChildAt(i).setEnabled(enable);
        }
    }

    /**
     * At 2 only "add" is enabled, at 10 only "subtract" is enabled, and otherwise both are. A
     * disabled row turns off both. A value such as 12 from handleReceive falls into the else
     * branch, so both stay on, and a tap on "add" then just disables it.
     */
    private void updateAutoHiddenTime() {
        if (autoHiddenTime == 2) {
            if (mLayoutChoose.isEnabled()) {
                mIvSub.setEnabled(false);
                mIvAdd.setEnabled(true);
            }
        } else if (autoHiddenTime == 10) {
            if (mLayoutChoose.isEnabled()) {
                mIvAdd.setEnabled(false);
                mIvSub.setEnabled(true);
            }
        } else {
            if (mLayoutChoose.isEnabled()) {
                mIvAdd.setEnabled(true);
                mIvSub.setEnabled(true);
            }
        }
        if (!mLayoutChoose.isEnabled()) {
            mIvAdd.setEnabled(false);
            mIvSub.setEnabled(false);
        }

        mTvTime.setText(String.format(Locale.getDefault(), mActivity.getString(R.string.format_second), autoHiddenTime));
    }

    @Override
    public void onClick(View v) {
        // At a bound the arrow is disabled instead of changing the time. Otherwise the time moves
        // by one second, the UI is refreshed, and the new value is sent in milliseconds.
        if (v == mIvAdd) {
            if (autoHiddenTime < 10) {
                autoHiddenTime += 1;
                updateAutoHiddenTime();
                if (mListener != null) {
                    mListener.onEvent(ANNOTATION_SETTING_INK_DURATION, autoHiddenTime * 1000);
                }
            } else {
                mIvAdd.setEnabled(false);
            }
        } else if (v == mIvSub) {
            if (autoHiddenTime > 2) {
                autoHiddenTime -= 1;
                updateAutoHiddenTime();
                if (mListener != null) {
                    mListener.onEvent(ANNOTATION_SETTING_INK_DURATION, autoHiddenTime * 1000);
                }
            } else {
                mIvSub.setEnabled(false);
            }
        }
    }


    @Override
    public void handleReceive(int cmd, String response, Command command) {
        // Device status: the auto-hide switch follows inkStyle, where 0 means off and anything
        // else means on.
        if (cmd == SceneProtocol.CMD_REQUEST_GET_DEVICE_STATUS) {
            AnnotationProtocol.AnnotationStatus mStatus = MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus();
            inner = true;
            mStrokeSwitch.setChecked(mStatus.useStroke);
            if (mStatus.inkStyle == 0) {
                mAutoHideSwitch.setChecked(false);
            } else {
                mAutoHideSwitch.setChecked(true);
            }
            inner = false;

            // This runs after mAutoHideSwitch is set because that callback refreshes the picker with the
            // old time. The value is whole seconds, so 4500 ms gives 4. Values outside 2–10 are
            // not clamped here.
            autoHiddenTime = mStatus.inkDuration / 1000;
            updateAutoHiddenTime();
        } else if (cmd == SceneProtocol.CMD_NOTE_REQUEST_GET_ANNOTATION_CONFIG) {
            LogUtils.d("CMD_NOTE_REQUEST_GET_ANNOTATION_CONFIG FrmPaintSettingPopup");
            AnnotationProtocol.AnnotationStatus mStatus = MainManager.getInstance().getSceneManager().getNoteManager().getAnnotationStatus();
            inner = true;
            mStrokeSwitch.setChecked(mStatus.useStroke);
            if (mStatus.inkStyle == 0) {
                mAutoHideSwitch.setChecked(false);
            } else {
                mAutoHideSwitch.setChecked(true);
            }
            inner = false;

            autoHiddenTime = mStatus.inkDuration / 1000;
            updateAutoHiddenTime();
        }
    }


    /**
     * Holds a single listener. A later call replaces the earlier one.
     */
    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }

    public FrmAnnotationSettingPopup offset(int x, int y) {
        // The y value goes through UIHelper.calShadowLayerY before being applied; x is passed
        // unchanged.
        mDialog.offset(x, UIHelper.calShadowLayerY(y));
        return this;
    }

    public FrmAnnotationSettingPopup gravity(int gravity) {
        mDialog.gravity(gravity);
        return this;
    }

    public FrmAnnotationSettingPopup onDismiss(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(listener);
        return this;
    }

    /**
     * Note mode hides the HID row, the auto-hide row and the time picker. The stroke, pen-only and
     * customise controls stay visible.
     */
    public FrmAnnotationSettingPopup noteMode(boolean noteMode) {
        findView(R.id.annotation_hid_container).setVisibility(noteMode ? View.GONE : View.VISIBLE);
        findView(R.id.layoutAutoHidden).setVisibility(noteMode ? View.GONE : View.VISIBLE);
        findView(R.id.layoutChoose).setVisibility(!noteMode ? View.VISIBLE : View.GONE);
        return this;
    }

    public void show() {
        // The null check makes show a no-op if setupUiEvents has not created the dialog.
        if (mDialog != null) {
            mDialog.show();
        }
    }

    public void dismiss() {
        // Dismiss only acts while the dialog is showing.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public int getWidth() {
        return WIDTH;
    }
}
