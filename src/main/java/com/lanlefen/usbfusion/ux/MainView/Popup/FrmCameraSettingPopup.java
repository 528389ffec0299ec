/*
 * Shows a camera settings dialog centred vertically on the right, with three quality buttons, a
 * frame-rate seek bar and a flip button. Each control reports to one registered OnEventListener as
 * an event id plus an int parameter. The class keeps no camera state of its own beyond which
 * quality button is marked selected. initView runs from the constructor after super returns and
 * reads mView, so the superclass constructor needs to have inflated the layout by then.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class FrmCameraSettingPopup extends FrameHelper.AbsFrame implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final int EVENT_CAMERA_CHOOSE_QUALITY = 11;
    public static final int EVENT_CAMERA_SET_FPS = 12;
    public static final int EVENT_CAMERA_SET_FLIP = 13;

    public interface OnEventListener {
        void onEvent(int eventId, int param);
    }

    private BaseDialog mDialog;
    private OnEventListener mListener;

    /**
     * Fixed sizes of 262 × 286 dp, converted to pixels once when the class loads. They are used
     * for the content layout and returned by getWidth and getHeight.
     */
    private static final int WIDTH = SizeUtils.dp2px(262.0f);
    private static final int HEIGHT = SizeUtils.dp2px(286.0f);

    private TextView mIvQuality1;
    private TextView mIvQuality2;
    private TextView mIvQuality3;
    private SeekBar mSeekbar;
    private TextView mTvValue;
    private ImageView mIvFlip;

    public FrmCameraSettingPopup(Activity context) {
        super(context);
        initView();
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_camera_setting, null);
    }

    private void initView() {
        mDialog = new BaseDialog(mActivity);
        mDialog.canceledOnTouchOutside(true)
                .gravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT)
                .contentView(mView, new ViewGroup.LayoutParams(WIDTH, HEIGHT))
                .dimAmount(0f);
        mDialog.setEnableRemoteInput(true);
        // The dismiss listener is empty; this class has no method for callers to attach their own.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    @Override
    protected void setupUiHandlers() {
        mIvQuality1 = mView.findViewById(R.id.ivQuality1);
        mIvQuality2 = mView.findViewById(R.id.ivQuality2);
        mIvQuality3 = mView.findViewById(R.id.ivQuality3);

        mSeekbar = mView.findViewById(R.id.seekbar);
        mTvValue = mView.findViewById(R.id.tvValue);
        mIvFlip = mView.findViewById(R.id.ivFlip);
    }

    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiEvents() {
        mIvQuality1.setOnClickListener(this);
        mIvQuality2.setOnClickListener(this);
        mIvQuality3.setOnClickListener(this);
        mIvFlip.setOnClickListener(this);
        mSeekbar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Buttons map in reverse order and are then shifted by one. ivQuality1 gives 2 + 1 = 3,
        // ivQuality2 gives 2, and ivQuality3 gives 1, so the parameter is 1 to 3.
        switch (v.getId()) {
            case R.id.ivQuality1:
            case R.id.ivQuality2:
            case R.id.ivQuality3:
                int quality = 0;
                switch (v.getId()) {
                    case R.id.ivQuality1:
                        quality = 2;
                        break;
                    case R.id.ivQuality2:
                        quality = 1;
                        break;
                    case R.id.ivQuality3:
                        quality = 0;
                        break;
                }
                quality = quality + 1;
                setTextSelected(v);
                if (mListener != null) {
                    mListener.onEvent(EVENT_CAMERA_CHOOSE_QUALITY, quality);
                }
                break;
            case R.id.ivFlip:
                if (mListener != null) {
                    // Flip carries no value; it always sends 0, so any toggling is left to the
                    // listener.
                    mListener.onEvent(EVENT_CAMERA_SET_FLIP, 0);
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mTvValue.setText(String.valueOf(progress));

        if (mListener != null) {
            mListener.onEvent(EVENT_CAMERA_SET_FPS, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Clears all three quality buttons and then marks the tapped one, so at most one shows as
     * selected.
     */
    private void setTextSelected(View target) {
        mIvQuality1.setSelected(false);
        mIvQuality2.setSelected(false);
        mIvQuality3.setSelected(false);
        target.setSelected(true);
    }

    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }

    public FrmCameraSettingPopup gravity(int gravity) {
        mDialog.gravity(gravity);
        return this;
    }

    public FrmCameraSettingPopup offset(int x, int y) {
        mDialog.offset(x, y);
        return this;
    }

    /**
     * mDialog is built in the constructor, so show and dismiss need no null check.
     */
    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public int getHeight() {
        return HEIGHT;
    }

    public int getWidth() {
        return WIDTH;
    }
}
