/*
 * Presents a centered dialog for entering a password or a pairing code, and reports the typed text
 * to a single InputPasswordEventListener. A text watcher keeps the connect button disabled while
 * the field is empty, and both the connect button and the keyboard Done action call onConnect. The
 * dialog follows the soft keyboard through SoftKeyBoardListener and moves up while the keyboard is
 * open. dismiss() starts a Handler loop that keeps hiding the keyboard for a short time afterward.
 * The mDismiss and hasShown flags stop show() from acting while the dialog is open, and stop
 * keyboard-hide events from re-showing a closed dialog.
 */
package com.lanlefen.usbfusion.ux.Discovery.Component;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.SoftKeyBoardListener;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class InputPasswordDialog  extends FrameHelper.AbsFrame implements SoftKeyBoardListener.OnSoftKeyBoardChangeListener, Handler.Callback {

    private static final int MAX_LENGTH = 32;
    private BaseDialog mDialog;
    private EditText mEditText;
    private TextView mTvCancel;
    private TextView mTvTitle;
    private TextView mTvConnect;
    private TextView mTvError;
    private ImageView mIvVisible;
    /**
     * Bound to the thread that creates the dialog. Its only message, what 1, drives the repeated
     * keyboard hiding in handleMessage.
     */
    private Handler mHandler = new Handler(this);
    private boolean mDismiss = false;
    private boolean mPairingMode;
    private boolean mPasswordVisible = false;
    private String mLoginIp;

    public interface InputPasswordEventListener {
        public void onConnect(String password);
    }

    private InputPasswordEventListener mListener;
    private boolean hasShown = false;
    /**
     * Remaining repeat count for the keyboard-hide loop, which dismiss() sets to 5.
     */
    private int mHideCnt;


    public InputPasswordDialog(Activity activity) {
        super(activity);
        initView();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each message hides the keyboard. While the count is at least 0, it also posts another
        // message in 200 ms and decrements the count. Starting from 5, that gives hides at 200,
        // 400 and so on up to 1400 ms, seven in all, with the count ending at -1.
        if (msg.what == 1) {
            LogUtils.d("InputPasswordDialog dismiss isVisible " + KeyboardUtils.isSoftInputVisible(mActivity));
            KeyboardUtils.hideSoftInput(mActivity);
            if (mHideCnt >= 0) {
                mHandler.sendEmptyMessageDelayed(1, 200);
                mHideCnt--;
            }
        }
        return false;
    }

    private void initView() {
        mDialog = new BaseDialog(mActivity);
        mDialog.canceledOnTouchOutside(false)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(SizeUtils.dp2px(540), SizeUtils.dp2px(254)));
        mDialog.setEnableRemoteInput(true);
        // Registers this object for keyboard show and hide callbacks on the activity, which
        // keyBoardShow and keyBoardHide use to move the dialog.
        SoftKeyBoardListener.setListener(mActivity, this);
    }


    @Override
    public void keyBoardShow(int height) {
        if (mDialog.isShowing()) {
            // Lifts the dialog by half the keyboard height; for example, a 600 px keyboard gives a
            // y offset of -300.
            mDialog.offset(0, -height/2).show();
        }
    }

    @Override
    public void keyBoardHide(int height) {
        // Skipped once dismiss() has set mDismiss, so the keyboard closing after a dismiss does
        // not reset and re-show the dialog.
        if (!mDismiss) {
            if (mDialog.isShowing()) {
                mDialog.offset(0, 0).show();
            }
        }
    }

    @Override
    public void setupViewGroup() {
        mView= (ViewGroup) mFlater.inflate(R.layout.dialog_input_password, null);
    }

    @Override
    protected void setupUiHandlers() {
        mTvCancel = mView.findViewById(R.id.tvCancel);
        mTvTitle = mView.findViewById(R.id.tvTitle);
        mTvConnect = mView.findViewById(R.id.tvConnect);
        mIvVisible = mView.findViewById(R.id.ivVisible);
        mEditText = mView.findViewById(R.id.editText);
        mTvError = mView.findViewById(R.id.tvError);
    }

    @Override
    protected void setupUiEvents() {
        passwordInput(true);
        mEditText.setHint(R.string.plz_input_psd);
        mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LENGTH)});
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty field uses size 18 normal text for the hint and hides the error line.
                // Any input switches the field to size 40 bold.
                if (TextUtils.isEmpty(mEditText.getText())) {
                    mEditText.setTextSize(18);
                    mEditText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    mTvError.setVisibility(View.GONE);
                } else {
                    mEditText.setTextSize(40);
                    mEditText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                }
                // The LengthFilter already caps the text at MAX_LENGTH, so in practice only an
                // empty field disables connect.
                if (TextUtils.isEmpty(mEditText.getText()) || mEditText.getText().length() > MAX_LENGTH) {
                    disableConnect(true);
                } else {
                    disableConnect(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done with text in the field calls onConnect, just as the connect button does.
                // Returning false leaves the default Done handling in place.
                if( EditorInfo.IME_ACTION_DONE == actionId && !TextUtils.isEmpty(mEditText.getText())){
                    if (mListener != null) {
                        mListener.onConnect(mEditText.getText().toString());
                    }
                }
                return false;
            }
        } );

        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mIvVisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the eye icon's selected state, then passes the current visibility, so
                // visible text becomes masked and masked text becomes visible.
                mIvVisible.setSelected(!mIvVisible.isSelected());
                passwordInput(mPasswordVisible);
            }
        });
        mTvConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onConnect(mEditText.getText().toString());
                }
            }
        });
    }

    private void disableConnect(boolean disable) {
        mTvConnect.setEnabled(!disable);
        mTvConnect.setClickable(!disable);
    }

    public InputPasswordDialog onConnect(InputPasswordEventListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected void setupStrings() {
    }

    /**
     * true masks the text and false shows it. mPasswordVisible records which one is active so the
     * eye button can toggle it. The cursor is then moved to the end of the text.
     */
    public void passwordInput(boolean invisible) {
        if (invisible) {
            mPasswordVisible = false;
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            mPasswordVisible = true;
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        mEditText.requestFocus();
        mEditText.setSelection(mEditText.getText() != null ? mEditText.getText().length() : 0);
    }

    public InputPasswordDialog title(String title) {
        mTvTitle.setText(title);
        return this;
    }

    public InputPasswordDialog error(boolean error) {
        // The message depends on mPairingMode at the time of the call, so pairingMode() must be
        // set before error().
        mTvError.setText(mPairingMode ? R.string.alert_code_error : R.string.alert_password_error);
        mTvError.setVisibility(error ? View.VISIBLE : View.GONE);
        return this;
    }


    public InputPasswordDialog clear() {
        // Clearing the text fires the text watcher, which disables connect and hides the error
        // line.
        mEditText.setText(null);
        return this;
    }

    public InputPasswordDialog pairingMode(boolean pairingMode) {
        mPairingMode = pairingMode;
        mEditText.setHint(pairingMode ? R.string.plz_input_code : R.string.plz_input_psd);
        mTvConnect.setText(mPairingMode ? R.string.strPairing : R.string.strConnect);
        showBtnVisible(!mPairingMode);
        // In pairing mode this first sets a visible-password type and then replaces it with a
        // number-only type. Outside pairing mode the text is masked and the eye button is shown.
        passwordInput(!mPairingMode);
        if (mPairingMode) {
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        return this;
    }

    public void showBtnVisible(boolean show) {
         mIvVisible.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void show() {
        // Does nothing while the dialog is already open; only the first call, or a call after
        // dismiss(), opens it.
        if (mDismiss || !hasShown) {
            mDismiss = false;
            // Drops any pending hide messages from an earlier dismiss, so they cannot close the
            // keyboard this show opens.
            mHandler.removeMessages(1);
            mDialog.offset(0, 0);
            mDialog.show();
            if (TextUtils.isEmpty(mEditText.getText())) {
                disableConnect(true);
            }
            // After 50 ms the window is set to resize for the keyboard, the field takes focus and
            // the keyboard is toggled open.
            mView.postDelayed(() -> {
                mDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                mEditText.requestFocus();
                KeyboardUtils.toggleSoftInput();
            }, 50);
            hasShown = true;
        }
    }

    public void dismiss() {
        // Set first, so the keyboard-hide callback that the steps below trigger does not re-show
        // the dialog.
        mDismiss = true;
        mEditText.clearFocus();
        //开始隐藏 软键盘
        KeyboardUtils.hideSoftInputByToggle(mActivity);
        //一段时间后 隐藏软键盘
        mHideCnt = 5;
        mHandler.sendEmptyMessageDelayed(1, 200);
        // Clearing the text also runs the watcher, which leaves connect disabled for the next
        // show.
        mEditText.setText(null);
        mDialog.dismiss();
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /**
     * Only stored for the caller to read back through getLoginIp; nothing else in the dialog reads
     * it.
     */
    public InputPasswordDialog loginIp(String ip) {
        mLoginIp = ip;
        return this;
    }

    public String getLoginIp() {
       return mLoginIp;
   }
}
