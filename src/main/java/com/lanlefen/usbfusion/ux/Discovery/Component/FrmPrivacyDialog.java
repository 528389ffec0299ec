/*
 * Builds a privacy consent dialog whose body text holds two tappable links, one for the license
 * and one for privacy, plus agree and disagree buttons. setupUiHandlers finds the views and
 * creates the BaseDialog, so the setters that use mDialog, along with show and dismiss, depend on
 * it having run. Tapping either link asks the host MainActivity to open a web page. Tapping agree
 * or disagree runs the matching optional callback and then closes the dialog. A back press closes
 * it without running either callback.
 */
package com.lanlefen.usbfusion.ux.Discovery.Component;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class FrmPrivacyDialog extends FrameHelper.AbsFrame implements View.OnClickListener {

    protected TextView mTvSubscribe;
    protected TextView mTvTitle;
    protected TextView mTvDisagree;
    private Runnable mOnDisagree;
    private Runnable mOnAgree;
    private TextView mTvAgree;
    protected BaseDialog mDialog;

    public FrmPrivacyDialog(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_alert_item, null);
    }

    @Override
    protected void setupUiHandlers() {
        mTvAgree = mView.findViewById(R.id.tvAgree);
        mTvDisagree = mView.findViewById(R.id.tvDisagree);
        mTvTitle = mView.findViewById(R.id.tvTitle);
        mTvSubscribe = mView.findViewById(R.id.tvSubscribe);
        mTvAgree.setOnClickListener(this);
        mTvDisagree.setOnClickListener(this);

        mDialog = new BaseDialog(mActivity);
        mDialog.canceledOnTouchOutside(false)
                .dimAmount(0)
                .gravity(Gravity.CENTER)
                .contentView(mView, new ViewGroup.LayoutParams(SizeUtils.dp2px(410), SizeUtils.dp2px(430)))
                .setDispatchBack(true);
        // Closes the dialog without running the agree or disagree callback, so only a dismiss
        // listener sees a back press.
        mDialog.setOnBackPressedListener(() -> {
            dismiss();
            return true;
        });

        String strLicense = mActivity.getString(R.string.privacy_license);
        String strPrivacy = mActivity.getString(R.string.privacy_privacy);
        // The tips template gets the license and privacy names as its two arguments. indexOf then
        // returns the first match of each name, so both names must appear in the formatted text,
        // since a missing one yields index -1.
        String strSubscribe = String.format(mActivity.getString(R.string.privacy_tips), strLicense, strPrivacy);
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSubscribe);

        int indexLicense = strSubscribe.indexOf(strLicense);
        // Each span covers exactly one name; for example, a 7-character name found at index 20
        // covers 20 to 27. The empty URL is never opened, because the span's onClick runs the
        // given runnable instead.
        ssb.setSpan(new URLSpanNoUnderline("", this::go2License), indexLicense, indexLicense + strLicense.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int indexPrivacy = strSubscribe.indexOf(strPrivacy);
        ssb.setSpan(new URLSpanNoUnderline("", this::go2Privacy), indexPrivacy, indexPrivacy + strPrivacy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTvSubscribe.setText(ssb);
        // LinkMovementMethod is what delivers taps to the spans, so without it the links would not
        // respond. A highlight color of 0 is fully transparent, so a pressed link is not shaded.
        mTvSubscribe.setMovementMethod(LinkMovementMethod.getInstance());
        mTvSubscribe.setHighlightColor(0);
    }

    @Override
    protected void setupUiEvents() {
    }

    /**
     * The cast means a link tap only works when the host activity is a MainActivity; any other
     * host throws ClassCastException. This method passes 1, and go2Privacy passes 2.
     */
    private void go2License() {
        ((MainActivity) mActivity).go2WebActivity(1);
    }

    private void go2Privacy() {
        ((MainActivity) mActivity).go2WebActivity(2);
    }

    /**
     * Draws the link in the blue4 color with no underline. On tap it runs its runnable instead of
     * the URLSpan default of opening the URL.
     */
    private class URLSpanNoUnderline extends URLSpan {
        private Runnable mRunnable;

        public URLSpanNoUnderline(String url, Runnable runnable) {
            super(url);
            mRunnable = runnable;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(ContextCompat.getColor(mActivity, R.color.blue4));
        }

        @Override
        public void onClick(View widget) {
            mRunnable.run();
        }
    }

    public FrmPrivacyDialog onDismiss(DialogInterface.OnDismissListener onDismiss) {
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismiss.onDismiss(dialog);
            }
        });
        return this;
    }

    public FrmPrivacyDialog onDisagree(Runnable onClick) {
        mOnDisagree = onClick;
        return this;
    }

    public FrmPrivacyDialog onAgree(Runnable onClick) {
        mOnAgree = onClick;
        return this;
    }

    public FrmPrivacyDialog canceledOnTouchOutside(boolean canceled) {
        mDialog.canceledOnTouchOutside(canceled);
        return this;
    }


    public FrmPrivacyDialog title(String title) {
        mTvTitle.setText(title);
        return this;
    }

    /**
     * Sets plain text, which replaces the spanned text built in setupUiHandlers, so the license
     * and privacy links are lost.
     */
    public FrmPrivacyDialog subscribe(String subscribe) {
        mTvSubscribe.setText(subscribe);
        return this;
    }


    public boolean isShowing() {
        return mDialog.isShowing();
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }


    /**
     * The callback runs before dismiss, so it still sees the dialog showing. A null callback is
     * skipped, but the dialog closes either way.
     */
    @Override
    public void onClick(View v) {
        if (v == mTvAgree) {
            if (mOnAgree != null) {
                mOnAgree.run();
            }
            dismiss();
        } else if (v == mTvDisagree) {
            if (mOnDisagree != null) {
                mOnDisagree.run();
            }
            dismiss();
        }
    }

    @Override
    protected void setupStrings() {
    }
}
