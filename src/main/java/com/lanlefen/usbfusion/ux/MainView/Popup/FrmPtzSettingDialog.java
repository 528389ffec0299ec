/*
 * A full-screen dialog that edits a clone of a PtzBean: a master "using" switch, IP and port
 * fields, a VISCA UDP header switch, pan and tilt inversion switches, and an optional preset
 * number. showDialog clones the bean and fills the widgets through updateUi. Each switch click
 * toggles the matching field on the clone and redraws the switch. Watchers on the IP and port
 * fields validate the text, show a shared warning banner and enable or disable Confirm. Confirm
 * copies the text fields and preset into the clone and passes it to the edit listener, while
 * Cancel and the close icon discard it; updateUi and every handler rely on the view fields that
 * setupUiHandlers looks up.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.CommonListener;
import com.lanlefen.usbfusion.model.SceneProtocol.PtzBean;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.MainView.Dialog.SampleSelectedDialog;
import com.lanlefen.usbfusion.ux.Utils.CheckLegalityUtils;
import com.lanlefen.usbfusion.ux.Utils.ViewsUtils;
import com.lanlefen.usbfusion.ux.screen.BaseFullScreenDialog;

import java.util.ArrayList;
import java.util.List;

public class FrmPtzSettingDialog extends BaseFullScreenDialog {
    private static final String TAG = "FrmPtzSettingDialog";
    private Context mContext;
    private View mDialogRootView;
    private ViewGroup mIllegalTipParent;
    private View mIvIllegalClose;
    private TextView mTvIllegalTip;
    private DialogInterface.OnDismissListener mDismissListener;
    private PtzBean mPtzBean;
    private CommonListener<PtzBean> mListener;
    private int mSourceType;
    private TextView mConfirmBtn;
    private TextView mCancelBtn;
    private ImageView mIvClose;
    private View mRootView;
    private ScrollView mScrollView;
    private Switch mPtzUsingSwitch;
    private Switch mPtzViscaUDPHeaderSwitch;
    private EditText mEditIp, mEditPort;
    private Switch mPtzInvertPanSwitch, mPtzInvertTiltSwitch;
    private View mTvPtzIp, mTvPtzPort, mTvPtzUDPHead, mTvPtzPan, mTvPtzTilt;
    /**
     * Holds the last isIpIllegal result from the IP watcher: 0 means valid, 1 empty and 2
     * malformed. It starts at 1 and updateUi resets it to 0. updateApplyButton recomputes validity
     * from the text instead of reading this field.
     */
    private int mIpIllegalError = 1;
    private Switch mGoPresetSwitch;
    private View mGoPresetContent;
    private TextView mTvPresetSwitchDes;
    private TextView mTvInvert;
    private TextView mPresetNum;
    /**
     * The 1-based preset number written into the bean by saveLayerPtzBean. It is kept equal to
     * mPtzBean's preset index by updateUi and by the preset picker callback.
     */
    private int mPresetIndex;
    private View mVgPtzUsingSet;
    private View mVgPtzIp;
    private View mVgPtzPort;
    private View mVgViscaHead;

    /**
     * The preset picker casts mContext back to Activity, so this field must keep holding the
     * activity passed here.
     */
    public FrmPtzSettingDialog(Activity activity) {
        super(activity);
        mContext = activity;
    }

    public void setSourceType(int sourceType) {
        mSourceType = sourceType;
        Logger.i(TAG, "setSourceType sourceType " + sourceType);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ptz_control_setting_layout;
    }

    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiHandlers() {
        mConfirmBtn = findViewById(R.id.confirmButton);
        mCancelBtn = findViewById(R.id.cancelButton);
        mScrollView = findViewById(R.id.scrollView);
        mPtzUsingSwitch = findViewById(R.id.ptz_using_switch);
        mPtzViscaUDPHeaderSwitch = findViewById(R.id.ptz_visca_header_switch);
        mPtzInvertPanSwitch = findViewById(R.id.ptz_invert_pan_switch);
        mPtzInvertTiltSwitch = findViewById(R.id.ptz_invert_tilt_switch);
        mEditIp = findViewById(R.id.ip_address);
        mEditPort = findViewById(R.id.ptz_port);
        mIllegalTipParent = findViewById(R.id.illegalParent);
        mIvIllegalClose = findViewById(R.id.ivIllegalClose);
        mTvIllegalTip = findViewById(R.id.tvIllegalTip);
        mTvPtzIp = findViewById(R.id.tv_ip);
        mTvPtzPort = findViewById(R.id.tv_port);
        mTvPtzUDPHead = findViewById(R.id.tv_udp_head);
        mTvPtzPan = findViewById(R.id.tv_invert_pan);
        mTvPtzTilt = findViewById(R.id.tv_invert_tilt);

        mGoPresetSwitch = findViewById(R.id.go_preset_switch);
        mGoPresetContent = findViewById(R.id.switch_content_grp);
        mTvPresetSwitchDes = findViewById(R.id.preset_switch_tv);
        mTvInvert = findViewById(R.id.tv_invert);
        mPresetNum = findViewById(R.id.preset_num);

        mVgPtzUsingSet = findViewById(R.id.ptz_using_set);
        mVgPtzIp = findViewById(R.id.ptz_ip_group);
        mVgPtzPort = findViewById(R.id.ptz_port_group);
        mVgViscaHead = findViewById(R.id.ptz_visca_header_set);
        mIvClose = (ImageView) findViewById(R.id.ivClose);
        // Closing through the icon skips saveLayerPtzBean, so nothing reaches the edit listener.
        mIvClose.setOnClickListener(v -> dismissDialog());
    }

    public void dismissDialog() {
        // dismiss() is only called while the dialog is showing, so the cancel button, the close
        // icon and the confirm button can all route through here.
        if (isShowing()) {
            dismiss();
        }
    }

    public void showDialog(PtzBean ptzBean) {
        // A null bean falls back to SceneInfoHelper's default, so the dialog always has values to
        // show.
        if (ptzBean == null) {
            ptzBean = SceneInfoHelper.getDefaultPtzBean();
        }
        // Edits go to this clone, so the caller's bean is left untouched until Confirm hands the
        // clone to the listener. updateUi reads the original, which still holds the same values at
        // this point.
        mPtzBean = ptzBean.clone();
        show();
        updateUi(ptzBean);
    }

    private void updateUi(PtzBean ptzBean) {
            ViewsUtils.setVisibility(mVgPtzUsingSet, View.VISIBLE);
            ViewsUtils.setVisibility(mVgPtzIp, View.VISIBLE);
            ViewsUtils.setVisibility(mVgPtzPort, View.VISIBLE);
            ViewsUtils.setVisibility(mVgViscaHead, View.VISIBLE);
            mPtzUsingSwitch.setChecked(ptzBean.isPtzUsing());
            setEnableView(ptzBean.isPtzUsing());
            mPtzViscaUDPHeaderSwitch.setChecked(ptzBean.isPtzUdpMessageHeader());
            mPtzInvertPanSwitch.setChecked(ptzBean.isPtzInvertPan());
            mPtzInvertTiltSwitch.setChecked(ptzBean.isPtzInvertTilt());
            String ip = ptzBean.getPtzIP();
            mEditIp.setText(ip);
            // Integer.MIN_VALUE marks an unset port. In that case the port field keeps whatever
            // text it already had instead of showing a number.
            if (ptzBean.getPtzPort() != Integer.MIN_VALUE) {
                mEditPort.setText(String.valueOf(ptzBean.getPtzPort()));
            }
            mPresetIndex = ptzBean.getPresetIndex();
            boolean isSelected = ptzBean.isPresetSwitchOn();
            mGoPresetSwitch.setChecked(isSelected);
            mGoPresetContent.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            int presetIndex = ptzBean.getPresetIndex();
            Logger.d(TAG, "show presetIndex " + presetIndex);
            // Only presets numbered 1 or higher get a label, for example preset 4 is formatted
            // with the preset_name string. A value of 0 or below leaves the label's previous text
            // in place.
            if (presetIndex > 0) {
                mPresetNum.setText(String.format(mContext.getString(R.string.preset_name), ptzBean.getPresetIndex()));
            }
        // setText on the IP and port fields above has already fired their watchers. The Confirm
        // state is then recomputed from the text that is now shown.
        mIpIllegalError = 0;
        updateApplyButton();
    }

    @Override
    protected void setupUiEvents() {
        ViewsUtils.setOnClickListener(mCancelBtn, v -> dismissDialog());
        ViewsUtils.setOnClickListener(mConfirmBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text fields must be copied into the bean before the callback. The listener
                // receives the same clone instance that mPtzBean holds.
                saveLayerPtzBean();
                if (mListener != null) mListener.call(mPtzBean);
                dismissDialog();
            }
        });

        mPtzUsingSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new value comes from the bean, not from the switch's own state, and the
                // switch is then forced to match. This keeps the widget and the clone in step.
                // This pattern repeats in every switch handler below.
                boolean newValue = !mPtzBean.isPtzUsing();
                mPtzBean.setPtzUsing(newValue);
                mPtzUsingSwitch.setChecked(newValue);
                // Turning the master switch on or off changes which fields are editable and
                // whether validation gates Confirm.
                setEnableView(newValue);
                updateApplyButton();
            }
        });

        mPtzViscaUDPHeaderSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !mPtzBean.isPtzUdpMessageHeader();
                mPtzBean.setPtzUdpMessageHeader(newValue);
                mPtzViscaUDPHeaderSwitch.setChecked(newValue);
            }
        });

        mPtzInvertPanSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !mPtzBean.isPtzInvertPan();
                mPtzBean.setPtzInvertPan(newValue);
                mPtzInvertPanSwitch.setChecked(newValue);
            }
        });

        mPtzInvertTiltSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !mPtzBean.isPtzInvertTilt();
                mPtzBean.setPtzInvertTilt(newValue);
                mPtzInvertTiltSwitch.setChecked(newValue);
            }
        });

        mEditIp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text hides the warning instead of flagging it. When the master switch is
                // on, Confirm still stays disabled, because allowApply treats an empty IP as
                // illegal.
                if (!TextUtils.isEmpty(s.toString())) {
                    mIpIllegalError = isIpIllegal(s.toString());
                    if (mIpIllegalError != 0) {
                        showIllegalTip(true, CustomApplication.getContext().getString(R.string.ip_illegal_tip));
                    } else {
                        showIllegalTip(false, null);
                    }
                } else {
                    // The IP and port watchers share one banner, so the latest edit wins. For
                    // example, typing a valid port hides a warning still pending for a bad IP.
                    showIllegalTip(false, null);
                }
                updateApplyButton();
            }
        });

        mEditPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Port text is checked with isValidPort. The banner follows the same rules as the
                // IP watcher, and an empty field hides it.
                if (!TextUtils.isEmpty(s.toString())) {
                    if (!isValidPort(s.toString())) {
                        showIllegalTip(true, CustomApplication.getContext().getString(R.string.port_illegal_tip));
                    } else {
                        showIllegalTip(false, null);
                    }
                } else {
                    showIllegalTip(false, null);
                }
                updateApplyButton();
            }
        });

        mIvIllegalClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only hides the banner. Confirm stays disabled while the input is invalid.
                mIllegalTipParent.setVisibility(View.GONE);
            }
        });

        mGoPresetSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean newValue = !mPtzBean.isPresetSwitchOn();
                mPtzBean.setPresetSwitchOn(newValue);
                mGoPresetSwitch.setChecked(newValue);
                // The preset row is shown only while the preset switch is on.
                mGoPresetContent.setVisibility(newValue ? View.VISIBLE : View.GONE);
            }
        });

        // select preset
        mGoPresetContent.setOnClickListener(v -> {
            // The stored preset is 1-based and the picker list is 0-based. For example, preset 3
            // preselects list position 2.
            int presetIndex = mPtzBean.getPresetIndex();
            SampleSelectedDialog selectedDialog = new SampleSelectedDialog((Activity) mContext, 517, 573, R.layout.selected_preset_list_dialog);
            int selectIndex = index2Position(presetIndex);
            selectedDialog.setTitle(R.string.str_presets).setBackShow(true).setSelectIndex(selectIndex).setNewDate(buildDataList());
            selectedDialog.setSelectedListener((position, text) -> {
                // The chosen position is mapped back to a preset number, for example position 4
                // becomes preset 5. The label takes the picker's text as given.
                mPresetIndex = position2Index(position);
                mPtzBean.setPresetIndex(mPresetIndex);
                mPresetNum.setText(text);
            });
            selectedDialog.showDialog();
        });
        setOnDismissListener(dialog -> {
            if (null != mDismissListener) {
                // The outer listener is called with null, not with this dialog, so it must not
                // rely on its argument.
                mDismissListener.onDismiss(null);
            }
        });
    }

    /**
     * Builds the entries for presets 1 through 9 (i < 10), each holding its number and a label
     * formatted with preset_name. These nine entries are list positions 0 to 8, which
     * position2Index maps back to 1 to 9.
     */
    private List<SampleSelectedDialog.PolicyItem> buildDataList() {
        List<SampleSelectedDialog.PolicyItem> list = new ArrayList<>();
        for (int i = 1; i < 10; i++) {
            list.add(new SampleSelectedDialog.PolicyItem(i, String.format(mContext.getString(R.string.preset_name), i)));
        }
        return list;
    }

    /**
     * Disables or enables every setting and its caption, but not the master switch itself. The row
     * groups stay visible either way, so the controls are greyed out rather than hidden.
     */
    private void setEnableView(boolean enable) {
        ViewsUtils.setEnable(mTvPtzIp, enable);
        ViewsUtils.setEnable(mTvPtzPort, enable);
        ViewsUtils.setEnable(mTvPtzUDPHead, enable);
        ViewsUtils.setEnable(mTvPtzPan, enable);
        ViewsUtils.setEnable(mTvPtzTilt, enable);
        ViewsUtils.setEnable(mEditIp, enable);
        ViewsUtils.setEnable(mEditPort, enable);
        ViewsUtils.setEnable(mPtzViscaUDPHeaderSwitch, enable);
        ViewsUtils.setEnable(mPtzInvertPanSwitch, enable);
        ViewsUtils.setEnable(mPtzInvertTiltSwitch, enable);

        ViewsUtils.setEnable(mGoPresetSwitch, enable);
        ViewsUtils.setEnable(mGoPresetContent, enable);
        ViewsUtils.setEnable(mTvPresetSwitchDes, enable);
        ViewsUtils.setEnable(mTvInvert, enable);
        ViewsUtils.setEnable(mPresetNum, enable);
    }

    /**
     * The switch fields were already written to the bean when clicked, so only the text fields and
     * the preset need copying here. Port text that is empty or not a number is stored as 0.
     */
    private void saveLayerPtzBean() {
        mPtzBean.setPtzIP(getEditString(mEditIp));
        mPtzBean.setPtzPort(getEditInteger(mEditPort));
        mPtzBean.setPresetIndex(mPresetIndex);
        mPtzBean.setPresetSwitchOn(mGoPresetSwitch.isChecked());
    }

    private String getEditString(EditText editText) {
        if (editText == null) return "";
        Editable editable = editText.getText();
        if (editable == null) return "";
        return editable.toString();
    }

    /**
     * Returns 0 for a missing view, empty text or unparsable text. For example, "99999999999"
     * overflows int, parseInt throws, and the method returns 0.
     */
    private int getEditInteger(EditText editText) {
        if (editText == null) return 0;
        Editable editable = editText.getText();
        if (editable == null) return 0;
        String str = editable.toString();
        if (TextUtils.isEmpty(str)) return 0;
        int value = 0;
        try {
            value = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

    private void showIllegalTip(boolean needShow, String tip) {
        if (needShow) {
            mIllegalTipParent.setVisibility(View.VISIBLE);
            mTvIllegalTip.setText(tip);
        } else {
            mIllegalTipParent.setVisibility(View.GONE);
        }
    }

    /**
     * Accepts 1 to 65535 only. "0" and "65536" fail the range check. "abc" fails to parse, so port
     * stays -1 and the result is false.
     */
    private boolean isValidPort(String portStr) {
        if (TextUtils.isEmpty(portStr)) {
            return false;
        }
        int port = -1;
        try {
            port = Integer.parseInt(portStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return port > 0 && port <= 0xFFFF;
    }

    /**
     * 1 is empty
     * 2 is illegal
     */
    private int isIpIllegal(String ip) {
        if (ip == null || ip.isEmpty()) {
            return 1;
        }
        // Any non-empty string is judged by CheckLegalityUtils.isIP. A result of 0 means it
        // passed.
        if (!CheckLegalityUtils.isIP(ip)) { // illegal
            return 2;
        }
        return 0;
    }

    private void updateApplyButton() {
        boolean enable = true;
        // While the master switch is off, Confirm stays enabled whatever the IP and port contain.
        // The bean can then be saved with a bad port, which saveLayerPtzBean stores as 0.
        if (mPtzUsingSwitch.isChecked()) {
            enable = allowApply();
        }
        mConfirmBtn.setEnabled(enable);
    }

    private boolean allowApply() {
        // Despite their names, both flags are true when the value is valid, and Confirm needs
        // both.
        boolean isIpError = isIpIllegal(getEditString(mEditIp)) == 0;
        boolean isPortError = isValidPort((getEditString(mEditPort)));
        return isIpError && isPortError;
    }

    /**
     * Only stores the listener. It is invoked from the dismiss handler that setupUiEvents
     * installs.
     */
    public void onDismiss(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    public void setEditListener(CommonListener<PtzBean> listener) {
        mListener = listener;
    }

    protected void doEdit() {
        // Sends null instead of a bean, so any edit listener must handle a null argument.
        if (mListener != null) mListener.call(null);
    }

    private int index2Position(int index) {
        // Converts a 1-based preset number to a 0-based list position, so a stored 0 gives -1.
        return index - 1;
    }

    private int position2Index(int position) {
        return position + 1;
    }
}
