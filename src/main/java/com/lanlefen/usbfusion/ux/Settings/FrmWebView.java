package com.lanlefen.usbfusion.ux.Settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;

/**
 * A bare WebView page that is inserted into a parent at a given child index (help topics open
 * under their row) and removed again. Links followed from the loaded page are first offered to
 * the OnLoadOtherUrl handler; when it takes one, the page stays where it is.
 */
public class FrmWebView extends FrameHelper.AbsFrame {

    public interface OnLoadOtherUrl {
        /**
         * @return true when the url has been dealt with and the page must not navigate to it
         */
        boolean handleUrl(String url);
    }

    private WebView mWebView;
    private OnLoadOtherUrl mOnLoadOtherUrl;
    private int mIndex = -1;

    public FrmWebView(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupViewGroup() {
        mView = new FrameLayout(mActivity);
        mWebView = new WebView(mActivity);
        mView.addView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void setupUiHandlers() {
    }

    @Override
    protected void setupStrings() {
    }

    @Override
    protected void setupUiEvents() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.d("FrmWebView shouldOverrideUrlLoading url=" + url);
                return mOnLoadOtherUrl != null && mOnLoadOtherUrl.handleUrl(url);
            }
        });
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void onLoadOtherUrl(OnLoadOtherUrl onLoadOtherUrl) {
        mOnLoadOtherUrl = onLoadOtherUrl;
    }

    public void setWebOnTouch(View.OnTouchListener onTouchListener) {
        mWebView.setOnTouchListener(onTouchListener);
    }

    /**
     * Removes the page from any parent it is in first.
     */
    public void addToParent(ViewGroup parent, int index, ViewGroup.LayoutParams params) {
        removeFromParent();
        parent.addView(mView, index, params);
        mIndex = index;
    }

    public void removeFromParent() {
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        mIndex = -1;
    }

    /**
     * The child index the page was added at, -1 while it is not shown.
     */
    public int getIndex() {
        return mIndex;
    }
}
