/*
 * Provides a bottom-anchored text input bar and reports the keyboard Done key, Send, Delete and
 * Clear to one Callback as the int codes DONE, SEND, DELETE and CLEAR. addToParent attaches the
 * bar to a parent and records it. onSoftInputChanged, driven by soft-keyboard height changes,
 * lifts the bar above the keyboard while it is open. When the keyboard height drops to 0, it
 * detaches the bar through removeFromParent. Clearing mParent on removal makes later keyboard
 * callbacks do nothing until the bar is added again.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmRemoteTextInput extends FrameHelper.AbsFrame implements KeyboardUtils.OnSoftInputChangedListener, View.OnClickListener {
    /**
     * Action codes passed to Callback.onAction; the caller switches on these values.
     */
    public static final int DONE=1;
    public static final int DELETE=2;
    public static final int CLEAR=3;
    public static final int SEND=4;
    private EditText mEditText;
    private LinearLayout mLayoutClear;
    private LinearLayout mLayoutDelete;
    private RelativeLayout mLayoutSend;
    private ViewGroup mParent;
    private Callback mCallback;

    public FrmRemoteTextInput(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        mView= (ViewGroup) mFlater.inflate(R.layout.capture_remote_text_input,null);
    }

    @Override
    protected void setupUiHandlers() {
        mEditText=(EditText) findView(R.id.editText);
         mLayoutSend= (RelativeLayout) findView(R.id.layoutSend,this);
        mLayoutDelete= (LinearLayout) findView(R.id.layoutDelete,this);
        mLayoutClear= (LinearLayout) findView(R.id.layoutClear,this);
        // Done is consumed (true) and reported; any other editor action returns false so the
        // default handling runs.
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    if(mCallback!=null){
                        mCallback.onAction(DONE);
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void setupUiEvents() {

    }

    /**
     * Matches the tapped view by identity against the send, delete and clear layouts; taps are
     * dropped while no callback is set.
     */
    @Override
    public void onClick(View v) {
        if(v==mLayoutSend){
            if(mCallback!=null){
                mCallback.onAction(SEND);
            }
        }else if(v==mLayoutDelete){
            if(mCallback!=null){
                mCallback.onAction(DELETE);
            }
        }else if(v==mLayoutClear){
            if(mCallback!=null){
                mCallback.onAction(CLEAR);
            }
        }
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Makes the field focusable first, since requestFocus on an unfocusable view has no effect.
     */
    public void requestFocus(){
        mEditText.setFocusable(true);
        mEditText.requestFocus();
    }
    public void clearText(){
        mEditText.setText(null);
    }
    public String getText(){
        return mEditText.getText().toString();
    }

    @Override
    public void onSoftInputChanged(int height) {
        if(mView.getParent()!=null&&mParent!=null&&mParent instanceof RelativeLayout) {
            LogUtils.d("onSoftInputChanged height=" + height);
                    if (height == 0) {
                        FrmRemoteTextInput.this.removeFromParent();
                    }else {
                        // keep the input bar above the soft keyboard
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) FrmRemoteTextInput.this.mView.getLayoutParams();
                        // The keyboard height in pixels becomes the bottom margin, so a 600 px
                        // keyboard lifts the bar 600 px off the bottom.
                        layoutParams.bottomMargin = height;
                        mView.requestLayout();
                    }
        }
    }
    /**
     * Attaches full width and 87 dp high at the parent's bottom, only if not already attached; the
     * text is cleared on every call.
     */
    public void addToParent(ViewGroup parent) {
        if(mView.getParent()==null){
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(87));
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            parent.addView(mView, layoutParams);
            mParent=parent;
        }
        mEditText.setText(null);

    }

    public void removeFromParent() {

        // Needs both a recorded parent and an attached view, so a second call does nothing.
        if (mParent != null && mView.getParent() != null) {
            mParent.removeView(mView);
            mParent=null;
        }

    }

    public interface Callback{
        void onAction(int action);
    }
}
