/*
 * Shows a modal rename dialog with one text field, a cancel button and a complete button, and
 * moves the dialog up while the soft keyboard is open. A TextWatcher keeps the complete button
 * enabled only for non-blank text unless canEmpty is set. It can also strip the characters #, $, ￥
 * and ¥, and it caps the length at MAX_LENGTH, though text supplied through text() may keep up to
 * its own length. Keyboard visibility is inferred by a global layout listener on the activity's
 * decor view; show() sets its baseline height and adds it, and dismiss() removes it. The complete
 * action runs before dismiss() clears the field, so it can still read getText().
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.TextView;

import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.SoftKeyBoardListener;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class FrmRenameDialog extends FrameHelper.AbsFrame implements View.OnClickListener, SoftKeyBoardListener.OnSoftKeyBoardChangeListener {

    private TextView mTvCancel;
    protected TextView mTvComplete;
    protected TextView mTvTitle;
    protected EditText mEditText;
    protected BaseDialog mDialog;
    private Runnable mRunnable;
    /**
     * Character limit for edited text, enforced in onTextChanged.
     */
    private int MAX_LENGTH = 32;
    /**
     * Length of the text passed to text(). While it is above MAX_LENGTH it is the larger cap that
     * edits may reach, and it drops to MAX_LENGTH once the text fits within the limit.
     */
    private int originLength;
    /**
     * False while the field is being set by code. The next onTextChanged then skips truncation and
     * sets it back to true, so only the edits that follow are capped.
     */
    private boolean fromUser = false;
    private boolean canEmpty = false;
    private boolean filterShowName = false;

    public FrmRenameDialog(Activity activity) {
        super(activity);
    }


    @Override
    protected void setupStrings() {
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_rename_item, null);
    }

    @Override
    protected void setupUiHandlers() {
        mTvCancel = mView.findViewById(R.id.tvCancel);
        mTvComplete = mView.findViewById(R.id.tvComplete);
        mTvTitle = mView.findViewById(R.id.tvTitle);
        mEditText = mView.findViewById(R.id.editText);
        mTvCancel.setOnClickListener(this);
        mTvComplete.setOnClickListener(this);
        mDialog = new BaseDialog(mActivity);

        // Fixed size of 438 by 218 dp converted to pixels, centred; outside touches do not close
        // it.
        mDialog.canceledOnTouchOutside(false)
                .dimAmount(0.7f)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(SizeUtils.dp2px(408 + 30), SizeUtils.dp2px(160 + 29 + 29)))
                .setDispatchBack(true);

        mDialog.setOnBackPressedListener(() -> {
            dismiss();
            return true;
        });
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With canEmpty set, the button's enabled state is not touched here.
                if (!canEmpty) {
                    if (mEditText.getText() != null &&
                            !TextUtils.isEmpty(mEditText.getText().toString().trim())) {
                        mTvComplete.setEnabled(true);
                    } else {
                        mTvComplete.setEnabled(false);

                    }
                }

                // Stripping uses setText, which calls this method again with the cleaned text
                // before returning. The return leaves the length rules to that nested call. For
                // example ab#c becomes abc with the cursor at the end.
                if (filterShowName && !TextUtils.isEmpty(s.toString())) {
                    String filterString = s.toString();
                    boolean hasFilter = false;

                    if (filterString.contains("#")) {
                        filterString = filterString.replace("#", "");
                        hasFilter = true;
                    }
                    if (s.toString().contains("$")) {
                        filterString = filterString.replace("$", "");
                        hasFilter = true;
                    }
                    if (s.toString().contains("￥")) {
                        filterString = filterString.replace("￥", "");
                        hasFilter = true;
                    }
                    if (s.toString().contains("¥")) {
                        filterString = filterString.replace("¥", "");
                        hasFilter = true;
                    }
                    if (hasFilter) {
                        Log.d("debug_filterShowName", filterString);
                        mEditText.setText(filterString);
                        mEditText.setSelection(mEditText.getText() != null ? mEditText.getText().length() : 0);
                        return;
                    }
                }


                int textLength = s.length();
                // With MAX_LENGTH 32 and originLength 10, pasting up to 50 characters keeps the
                // first 32. With originLength 40, growing to 41 falls to the second branch and is
                // cut back to the first 40, while shrinking to 39 meets textLength <= originLength
                // and is cut to 32. fromUser is cleared first so the re-entrant call from setText
                // does not truncate again.
                if (textLength > MAX_LENGTH && fromUser && (textLength <= originLength || originLength <= MAX_LENGTH)) {
                    fromUser = false;
                    mEditText.setText(s.subSequence(0, MAX_LENGTH));
                    mEditText.setSelection(mEditText.getText() != null ? mEditText.getText().length() : 0);

                } else if (textLength > MAX_LENGTH && fromUser && textLength >= originLength && originLength > MAX_LENGTH) {
                    fromUser = false;
                    mEditText.setText(s.subSequence(0, originLength));
                    mEditText.setSelection(mEditText.getText() != null ? mEditText.getText().length() : 0);
                }
                // Once the text fits within the limit, the larger allowance from text() is dropped
                // and later growth is capped at 32.
                if (s.length() <= MAX_LENGTH && originLength > MAX_LENGTH) {
                    originLength = MAX_LENGTH;
                }
                // Re-arms truncation after a code-driven change, including the nested call made by
                // setText above.
                if (!fromUser) {
                    fromUser = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The soft keyboard is detected from changes in the activity's visible frame height. The
        // baseline is taken when the dialog is shown, or at the first measured height if that is 0.
        rootViewVisibleHeight = UIHelper.getScreenHeight(mActivity);
        rootView = mActivity.getWindow().getDecorView();
        // Height changes of 200 px or less are ignored and leave the baseline unchanged. Example:
        // baseline 1080 and visible 700 give keyBoardShow(380), and returning to 1080 then gives
        // keyBoardHide(380); each handled change becomes the new baseline.
        mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int visibleHeight = r.height();
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                if (rootViewVisibleHeight == visibleHeight) {
                    return;
                }

                if (rootViewVisibleHeight - visibleHeight > 200) {
                    keyBoardShow(rootViewVisibleHeight - visibleHeight);
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }

                if (visibleHeight - rootViewVisibleHeight > 200) {
                    keyBoardHide(visibleHeight - rootViewVisibleHeight);
                    rootViewVisibleHeight = visibleHeight;
                }
            }
        };
    }

    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    int rootViewVisibleHeight;

    private View rootView;

    @Override
    protected void setupUiEvents() {
    }

    /**
     * Trimmed, so leading and trailing spaces never reach the caller; read it from the onComplete
     * action, because dismiss() clears the field right afterwards.
     */
    public String getText() {
        return mEditText.getText().toString().trim();
    }


    /**
     * The wrapper clears focus and hides the keyboard before forwarding; the listener is called
     * without a null check.
     */
    public FrmRenameDialog onDismiss(DialogInterface.OnDismissListener listener) {
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mEditText.clearFocus();
                KeyboardUtils.hideSoftInputByToggle(mActivity);
                listener.onDismiss(dialog);
            }
        });

        return this;
    }

    public FrmRenameDialog onComplete(Runnable r) {
        mRunnable = r;
        return this;
    }


    /**
     * fromUser is cleared so this setText is not truncated, which lets a name longer than 32
     * characters load whole. The button check here uses the untrimmed pattern and runs after the
     * watcher's own check, so a pattern of only spaces leaves the button enabled when canEmpty is
     * false.
     */
    public FrmRenameDialog text(String pattern) {
        fromUser = false;
        originLength = TextUtils.isEmpty(pattern) ? 0 : pattern.length();
        mEditText.setText(pattern);
        if (!canEmpty) {
            if (!TextUtils.isEmpty(pattern)) {
                mTvComplete.setEnabled(true);
            } else {
                mTvComplete.setEnabled(false);
            }
        }
        return this;
    }

    public FrmRenameDialog hint(String pattern) {
        mEditText.setHint(pattern);
        return this;
    }

    public FrmRenameDialog canEmpty(boolean empty) {
        canEmpty = empty;
        return this;
    }

    public FrmRenameDialog filterShowName(boolean filter) {
        filterShowName = filter;
        return this;
    }

    public void show() {
        // The offset is reset in case an earlier showing ended with the keyboard open, and the
        // baseline is taken from the current visible height so later changes are measured from
        // this moment.
        mDialog.offset(0, 0);
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        rootViewVisibleHeight = r.height();
        // Removing before adding keeps a single registration when show() is called again without
        // dismiss().
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        mDialog.show();
        // Focus, cursor-at-end and the keyboard toggle wait 100 ms after show(). If the keyboard
        // then shrinks the visible frame by more than 200 px, the listener calls keyBoardShow.
        mView.postDelayed(() -> {
            mEditText.requestFocus();
            mEditText.setSelection(mEditText.getText() == null ? 0 : mEditText.getText().length());
            KeyboardUtils.toggleSoftInput();
        }, 100);
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }


    public void dismiss() {
        // Clearing the text runs the watcher, which disables the complete button when canEmpty is
        // false; the layout listener is removed last.
        mEditText.setText(null);
        KeyboardUtils.hideSoftInputByToggle(mActivity);
        mDialog.dismiss();
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
    }

    /**
     * The complete action runs before dismiss(), so it still sees the entered text.
     */
    @Override
    public void onClick(View v) {
        if (v == mTvCancel) {
            dismiss();
        } else if (v == mTvComplete) {
            if (mRunnable != null) {
                mRunnable.run();
            }
            dismiss();
        }
    }

    @Override
    public void keyBoardShow(int height) {

        View dialogDecorView = mDialog.getWindow().getDecorView();
        LogUtils.d("debug_popup",
                "keyBoardShow mDialog DecorView=" + dialogDecorView
                        + " visible=" + dialogDecorView.getVisibility()
                        + " isShowing=" + mDialog.isShowing());
        // The dialog moves up by half the keyboard height; a 380 px keyboard gives -190. show() is
        // called again only when already showing, to apply the new offset.
        int offsetY = -(height / 2);

        mDialog.offset(0, offsetY);
        if (mDialog.isShowing()) {
            mDialog.show();
        }

    }

    @Override
    public void keyBoardHide(int height) {
        // Restores the centred position only when showing; otherwise the next show() resets the
        // offset itself.
        if (mDialog.isShowing()) {
            mDialog.offset(0, 0).show();
        }
    }
}
