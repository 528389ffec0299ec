/*
 * Shows debug text lines as TextViews appended to the frame, each kept under an integer key. When
 * a NetworkDelayHelper.NetEvent arrives on the main thread through EventBus, key 0 gets the ping
 * delay and key 1 gets the annotation control flags. In debug builds, a task registered with the
 * timer manager asks NetworkDelayHelper every second for the delay to the current service's IP.
 * destroy unregisters both the bus subscription and that task.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.AppUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.AnnotationManager;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.SSDPServiceInfo;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.NetworkDelayHelper;
import com.lanlefen.usbfusion.utils.UIHelper;

import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrmDebugInfo extends FrameHelper.AbsFrame {
    public static final int DEBUG_NETWORK_DELAY = 0;
    private SparseArray<TextView> mDebugViews;
    private TimerTask mTimerTask;

    public FrmDebugInfo(Activity activity, ViewGroup vgGroup) {
        super(activity, vgGroup);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {

    }

    @Override
    protected void setupUiEvents() {
        // Created here because addDebug and the event handler look views up in this array.
        mDebugViews = new SparseArray<>();
        addDebug(DEBUG_NETWORK_DELAY);
        addDebug(DEBUG_NETWORK_DELAY + 1);
        // Only debug builds ping, so release builds register no task and mTimerTask stays null.
        if (AppUtils.isAppDebug()) {
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    SSDPServiceInfo current = MainManager.getInstance().getServiceListManager().getCurrentService();
                    // Skips the ping when no service is selected or the service has no IP.
                    if (current != null && !TextUtils.isEmpty(current.getIp())) {
                        NetworkDelayHelper.getDelay(current.getIp());
                    }
                }
            };
            MainManager.getInstance().getTimerManager().registerPingTask(mTimerTask, 0, 1000);
        }
        // Registers after the views exist, so an incoming event always finds its key's view in
        // setDebugInfo.
        EventBus.getDefault().register(this);
    }

    public void destroy() {
        EventBus.getDefault().unregister(this);
        MainManager.getInstance().getTimerManager().unregisterTimerTask(mTimerTask);
    }

    /**
     * Creates at most one TextView per key; calling again with the same key changes nothing.
     */
    private void addDebug(int key) {
        TextView textView = mDebugViews.get(key);
        if (textView == null) {
            textView = new TextView(mActivity);
            textView.setTextColor(ContextCompat.getColor(mActivity, R.color.green1));
            textView.setTextSize(20);
            mView.addView(textView, new LinearLayout.LayoutParams(-2, -2));
            mDebugViews.put(key, textView);
        }
    }

    /**
     * Keys that have no view are ignored.
     */
    public void setDebugInfo(String info, int key) {
        TextView textView = mDebugViews.get(key);
        if (textView != null) {
            textView.setText(info);
        }
    }

    public boolean isShowing() {
        return UIHelper.isVisible(mView);
    }

    public void show(boolean show) {
        mView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleNetEvent(NetworkDelayHelper.NetEvent event) {
        setDebugInfo(String.format("current ping delay = %dms", event.delay), DEBUG_NETWORK_DELAY);
        setDebugInfo("Annotation Control UseStylePen = " + AnnotationManager.mUseStylePen + "\nUseLocalAnnotation = "
                + AnnotationManager.mUseLocalAnnotation + "\nFilterServerCommand = "
                + AnnotationManager.mFilterServerCommand, DEBUG_NETWORK_DELAY + 1);
    }
}
