/*
 * Builds a settings-style header bar over views the base frame supplies in mView, and lets callers
 * configure it by chaining setters. The setup hooks first look up the child views, then wire the
 * back icon and a touch blocker, so every setter below needs those lookups to have run. The left
 * slot shows either back text or a back image, the centre shows either title text or a title
 * image, and the right slot shows either the save text or the next button. Setters that switch one
 * of these views on also hide its partner.
 */
package com.lanlefen.usbfusion.ux.MainView.Component;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;

public class FrmSettingHeaderToolbar extends FrameHelper.AbsFrame {

    /**
     * Left back icon. Its click goes through mActionListener rather than a raw click listener.
     */
    private ImageView mIvBack;
    private TextView mTvBack;
    /**
     * Image that replaces the back text once backTextRes is called; it has its own click listener.
     */
    private ImageView mIvServerBack;
    private TextView mTvSave;
    private TextView mTvTitle;
    private ImageView mIvTitle;
    /**
     * Right-side next button, shown in place of the save text by showNextBtn.
     */
    private TextView mIvNext;
    private ActionListener mActionListener;

    public FrmSettingHeaderToolbar(Activity activity, ViewGroup parent) {
        super(activity, parent);
    }

    @Override
    public void setupStrings() {
    }

    @Override
    public void setupViewGroup() {
    }

    /**
     * Stores each child view once, so later setters can use the fields directly. A setter called
     * before this runs would dereference a null field.
     */
    @Override
    public void setupUiHandlers() {
        mIvBack = (ImageView)  mView.findViewById(R.id.ivBack);
        mTvBack = (TextView)  mView.findViewById(R.id.tvBack);
        mIvServerBack = (ImageView)  mView.findViewById(R.id.ivBackServer);
        mTvTitle = (TextView)  mView.findViewById(R.id.tvTitle);
        mIvTitle = (ImageView)  mView.findViewById(R.id.ivTitle);
        mTvSave = (TextView)  mView.findViewById(R.id.tvOk);
        mIvNext = (TextView)  mView.findViewById(R.id.ivNext);
    }

    @Override
    public void setupUiEvents() {
        // The listener is read at click time, so setOnActionListener can be called before or after
        // this wiring; with no listener, a click does nothing.
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionListener != null) {
                    mActionListener.onBackAction();
                }
            }
        });
        // Returning true consumes every touch on the bar, so a touch never passes through to views
        // behind it.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Disables both the enabled state and clickability, so the save text neither looks active nor
     * fires its click listener.
     */
    public void enableSave(boolean enabled) {
        mTvSave.setEnabled(enabled);
        mTvSave.setClickable(enabled);
    }

    public FrmSettingHeaderToolbar backgroundColor(int color) {
        mView.setBackgroundColor(color);
        return this;
    }

    public interface ActionListener {
        void onBackAction();
    }

    public FrmSettingHeaderToolbar setOnActionListener(ActionListener listener) {
        mActionListener = listener;
        return this;
    }

    public FrmSettingHeaderToolbar setOnServerBackListener(View.OnClickListener listener) {
        mIvServerBack.setOnClickListener(listener);
        return this;
    }

    public FrmSettingHeaderToolbar setOnCancelListener(View.OnClickListener listener) {
        mTvBack.setOnClickListener(listener);
        return this;
    }

    public FrmSettingHeaderToolbar setOnSaveListener(View.OnClickListener listener) {
        mTvSave.setOnClickListener(listener);
        return this;
    }

    public FrmSettingHeaderToolbar setOnNextBtnListener(View.OnClickListener listener) {
        mIvNext.setOnClickListener(listener);
        return this;
    }

    public FrmSettingHeaderToolbar showBackBtn(boolean show) {
        mIvBack.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public FrmSettingHeaderToolbar showBackText(boolean show) {
        mTvBack.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Gives the same left margin, converted from dp to pixels, to both the back text and the back
     * image, so either one sits at the same place. It changes the existing RelativeLayout params
     * in place.
     */
    public FrmSettingHeaderToolbar backTextMargin(int magin){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTvBack.getLayoutParams();
        params.leftMargin = SizeUtils.dp2px(magin);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mIvServerBack.getLayoutParams();
        params1.leftMargin = SizeUtils.dp2px(magin);
        return this;
    }

    /**
     * The argument is doubled before the dp conversion, so top = 5 gives a top padding of
     * dp2px(10).
     */
    public FrmSettingHeaderToolbar backTextPaddingTop(int top){
        mTvBack.setPadding(0, SizeUtils.dp2px(top * 2), 0, 0);
        return this;
    }

    /**
     * Only the right margin of the save text changes; the value is in dp.
     */
    public FrmSettingHeaderToolbar saveTextMargin(int magin){
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mTvSave.getLayoutParams();
        params.rightMargin = SizeUtils.dp2px(magin);
        return this;
    }

    /**
     * Same doubling as backTextPaddingTop: top = 4 becomes dp2px(8) of top padding on the save
     * text.
     */
    public FrmSettingHeaderToolbar saveTextPaddingTop(int top){
        mTvSave.setPadding(0, SizeUtils.dp2px(top * 2), 0, 0);
        return this;
    }

    /**
     * Same doubling as the other padding setters: top = 3 gives dp2px(6) above the title text.
     */
    public FrmSettingHeaderToolbar titlePaddingTop(int top){
        mTvTitle.setPadding(0, SizeUtils.dp2px(top * 2), 0, 0);
        return this;
    }

    public FrmSettingHeaderToolbar showTitle(boolean show) {
        mTvTitle.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * The divider is looked up on each call instead of being cached in a field.
     */
    public FrmSettingHeaderToolbar showDivider(boolean show) {
        mView.findViewById(R.id.divider).setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public FrmSettingHeaderToolbar showSave(boolean show) {
        mTvSave.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public FrmSettingHeaderToolbar backText(String text) {
        mTvBack.setText(text);
        return this;
    }

    /**
     * The size goes to TextView.setTextSize(float), which reads it in scaled pixels.
     */
    public FrmSettingHeaderToolbar backTextSize(int size) {
        mTvBack.setTextSize(size);
        return this;
    }

    public FrmSettingHeaderToolbar backTextColor(int color) {
        mTvBack.setTextColor(color);
        return this;
    }

    public FrmSettingHeaderToolbar backTextColor(ColorStateList color) {
        mTvBack.setTextColor(color);
        return this;
    }
    public FrmSettingHeaderToolbar saveTextColor(ColorStateList color) {
        mTvSave.setTextColor(color);
        return this;
    }

    public FrmSettingHeaderToolbar saveTextSize(int size) {
        mTvSave.setTextSize(size);
        return this;
    }

    /**
     * Replaces the back text with an image: the text is hidden and the image is shown, so a later
     * showBackText(true) would show both.
     */
    public FrmSettingHeaderToolbar backTextRes(int res) {
        mIvServerBack.setImageResource(res);
        mTvBack.setVisibility(View.GONE);
        mIvServerBack.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Showing title text hides the title image; titleRes does the reverse, so only the last call
     * of the two is visible.
     */
    public FrmSettingHeaderToolbar title(String text) {
        mTvTitle.setText(text);
        mTvTitle.setVisibility(View.VISIBLE);
        mIvTitle.setVisibility(View.GONE);
        return this;
    }

    public FrmSettingHeaderToolbar titleRes(int idRes) {
        mIvTitle.setImageResource(idRes);
        mTvTitle.setVisibility(View.GONE);
        mIvTitle.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Bold keeps the current typeface family and adds the bold style. The other branch builds a
     * NORMAL-style typeface from the current one, which drops the bold.
     */
    public FrmSettingHeaderToolbar boldTitle(boolean isBold) {
        if (isBold) {
            mTvTitle.setTypeface(mTvTitle.getTypeface(), Typeface.BOLD);
        } else {
            mTvTitle.setTypeface(Typeface.create(mTvTitle.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        }
        return this;
    }

    /**
     * Next and save are shown as alternatives: true shows next and hides save, false does the
     * reverse.
     */
    public FrmSettingHeaderToolbar showNextBtn(boolean show) {
        mIvNext.setVisibility(show ? View.VISIBLE : View.GONE);
        mTvSave.setVisibility(show ? View.GONE : View.VISIBLE);
        return this;
    }

}
