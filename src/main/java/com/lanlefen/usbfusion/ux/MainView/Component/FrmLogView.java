/*
 * Log panel that shows incoming log lines as white text rows, newest first. Lines arrive from two
 * sources: "LOG_ACTION" broadcasts carrying a "LOG_EXTRA" string, and the FileLogUtils listener.
 * Both feed logTextToScroll. setupUiEvents registers the receiver and the listener, and onDestroy
 * gives both back, so each registration needs its matching destroy. One button clears the rows.
 * The quit button detaches the panel, whose attached state is tracked by addToParent and
 * removeFromParent.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FileLogUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmLogView  extends FrameHelper.AbsFrame  implements View.OnClickListener, FileLogUtils.LogListener {
    private ViewGroup mParent;
    private ScrollView mScrollView;
    private LinearLayout mLinearLayout;
    private Button mButton;
    private Button mBtnQuit;

    public FrmLogView(Activity activity) {
        super(activity);
    }

    public FrmLogView(Activity activity, ViewGroup parent) {
        super(activity, parent);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.layout_log, null);
    }

    @Override
    protected void setupUiHandlers() {
        mScrollView = (ScrollView) findView(R.id.scrollView);
        mLinearLayout = (LinearLayout) findView(R.id.linear);
        mButton = (Button) findView(R.id.btn, this);
        mBtnQuit = (Button) findView(R.id.btnQuit, this);
    }

    @Override
    protected void setupUiEvents() {

        IntentFilter filter = new IntentFilter();
        logReceiver = new LogReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOG_ACTION"); // 接收日志输出的消息

        // 兼容处理：小于 Android 13 用 registerReceiver(receiver, filter)，大于等于 Android 13 用 registerReceiver(receiver, filter, RECEIVER_EXPORTED)/RECEIVER_NOT_EXPORTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the receiver flag is required. RECEIVER_EXPORTED lets broadcasts
            // from other apps reach it too.
            mActivity.registerReceiver(logReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            mActivity.registerReceiver(logReceiver, intentFilter);
        }

        FileLogUtils.getInstance().addLogListener(this);

        mScrollView.fullScroll(View.FOCUS_DOWN);

    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void onClick(View v) {
        // Any click not on the clear button, which is the quit button here, detaches the panel.
        if (v == mButton) {
            for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
                TextView view = (TextView) mLinearLayout.getChildAt(i);
                view.setText("");
                mLinearLayout.removeAllViews();
            }
        } else {
            removeFromParent();
        }
    }

    /**
     * Gives back the receiver and the log listener that setupUiEvents registered.
     */
    @Override
    public void onDestroy() {
        mActivity.unregisterReceiver(logReceiver);
        FileLogUtils.getInstance().mListeners.remove(this);
    }

    public void hidden() {
        mView.setVisibility(View.GONE);
    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
    }

    public void setBkbg(int color) {
        mView.setBackgroundColor(color);
    }

    /**
     * Attaches only once, filling the parent, and remembers that parent for removeFromParent. The
     * quit button is shown even when the panel was already attached.
     */
    public void addToParent(ViewGroup parent) {
        if (mView.getParent() == null) {
            parent.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mParent = parent;
        }
        mBtnQuit.setVisibility(View.VISIBLE);
    }


    /**
     * Detaches only from the parent recorded by addToParent. The quit button is hidden in every
     * case.
     */
    public void removeFromParent() {
        if (mView.getParent() != null && mParent != null) {
            mParent.removeView(mView);
            mParent = null;
        }
        mBtnQuit.setVisibility(View.GONE);
    }
    private LogReceiver logReceiver;

    private class LogReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra gives null, which logTextToScroll drops.
            final String message = intent.getStringExtra("LOG_EXTRA");
            LogUtils.d("FileLog onReceive text=" + message);
            logTextToScroll(message);
        }
    }

    /**
     * Null or empty text is ignored. Each row is inserted at index 0, so the newest line stays on
     * top. Nothing limits how many rows build up until the clear button is pressed.
     */
    private void logTextToScroll(String text) {
        if( null == text || text.isEmpty() ){
            return;
        }

        TextView messageTv=new TextView(mActivity);
        messageTv.setText(text);
        messageTv.setTextColor(Color.WHITE);
        mLinearLayout.addView(messageTv,0);
    }
    @Override
    public void onLog(String text) {
        LogUtils.d("FileLog onLog text=" + text);
        logTextToScroll(text);
    }
}
