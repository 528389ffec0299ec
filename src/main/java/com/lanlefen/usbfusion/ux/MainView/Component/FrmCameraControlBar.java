/*
 * Connects a settings button and a vertical zoom slider to one OnEventListener. Each event is
 * reported through onCameraControl as an action code plus a value: CAMERA_CTRL_SETTINGS_CLICK with
 * 0, or CAMERA_CTRL_ZOOM_CHANGED with the slider progress. Events that occur before onEvent sets a
 * listener are dropped.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.VerticalSeekBar;

public class FrmCameraControlBar extends FrameHelper.AbsFrame implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final int CAMERA_CTRL_SETTINGS_CLICK = 0;
    public static final int CAMERA_CTRL_ZOOM_CHANGED = 1;

    private ImageView mBtnCameraCtrl;
    private VerticalSeekBar mProgress;
    private OnEventListener mListener;


    public FrmCameraControlBar(Activity activity, ViewGroup vgGroup) {
        super(activity, vgGroup);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        mBtnCameraCtrl = (ImageView) mView.findViewById(R.id.ivCameraSettings);
        mProgress = (VerticalSeekBar) mView.findViewById(R.id.vSeekBar);

    }

    @Override
    protected void setupUiEvents() {
        // Depends on setupUiHandlers having already looked up both views.
        mBtnCameraCtrl.setOnClickListener(this);
        mProgress.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnCameraCtrl) {
            if (mListener != null) {
                mListener.onCameraControl(CAMERA_CTRL_SETTINGS_CLICK, 0);
            }
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so progress set from code also reports a zoom change.
        if (mListener != null) {
            mListener.onCameraControl(CAMERA_CTRL_ZOOM_CHANGED, progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
    }

    public void hidden() {
        mView.setVisibility(View.GONE);
    }

    /**
     * Returns the bottom edge of the settings button's visible area in global window coordinates.
     */
    public int getBtnSettingBottom() {
        Rect rect = new Rect();
        mBtnCameraCtrl.getGlobalVisibleRect(rect);
        return rect.bottom;
    }
}
