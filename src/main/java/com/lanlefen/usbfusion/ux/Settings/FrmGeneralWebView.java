/*
 * Wraps a WebView in a frame with back, home, close and title controls for showing pages inside
 * the settings screens. Setup configures the view once: JavaScript on, no cache, mixed content
 * blocked, zoom allowed without on-screen controls, and the page title copied into the title bar
 * as it arrives. loadUrl records the requested address and installs a client that keeps every
 * navigation inside this view and reports each page start to the registered OnWebUrlChanged. Back
 * and home clicks only run callbacks the owner registers, and canGoBack treats the last loaded
 * address as the start of history.
 */
package com.lanlefen.usbfusion.ux.Settings;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;

public class FrmGeneralWebView extends FrameHelper.AbsFrame implements View.OnClickListener {

    /**
     * WebView
     */
    private WebView mWebView;

    private LinearLayout mLayoutNoInternet;

    private Runnable mOnBack;

    private Runnable mOnGoHome;

    private TextView mTvCLose;

    private ImageView mIvBack;
    private ImageView mIvHome;
    private TextView mTvTitle;

    private OnWebUrlChanged mOnWebUrlChanged;
    private String mUrl;

    public FrmGeneralWebView(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.setting_general_web_view, null);


    }

    @Override
    protected void setupUiHandlers() {
        mWebView = (WebView) mView.findViewById(R.id.webView);

        mIvBack = findView(R.id.ivBack, this);
        mIvHome = findView(R.id.ivHome, this);
        mTvCLose = findView(R.id.tvClose, this);
        mTvTitle = findView(R.id.tvTitle);

        mLayoutNoInternet = findView(R.id.layoutNoInternet);
        // The offline panel starts hidden; nothing in this class shows it again.
        mLayoutNoInternet.setVisibility(View.GONE);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiEvents() {
        // Every touch-down on the frame hides the system navigation bar again; returning false
        // leaves the event unconsumed, so the WebView and buttons still receive it.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    UIHelper.hideNavigationBar(mActivity);
                }
                return false;
            }
        });
        // setMixedContentMode exists only from API 21, so older devices skip it; NEVER_ALLOW
        // blocks http resources inside https pages.
        if (Build.VERSION.SDK_INT >= 21) {
            // 5.0增加的方法
            mWebView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setUseWideViewPort(true);

        mWebView.getSettings().setBuiltInZoomControls(false);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE plus clearing the existing cache means each load fetches fresh content
        // rather than a stored copy.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.clearCache(true);

        WebChromeClient chromeClient = new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Titles reported by the page replace the bar text, so the header follows
                // whichever page is currently shown.
                mTvTitle.setText(title);
            }
        };
        mWebView.setWebChromeClient(chromeClient);

    }


    /**
     * 启用本地存储
     */
    public void enableLocalStorage() {
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
    }

    /**
     * 清除本地存储
     */
    public void clearLocalStorage() {
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true);
        // WebStorage is a process-wide singleton, so this wipes web storage for every origin, not
        // only pages shown here.
        WebStorage.getInstance().deleteAllData();
    }

    public void loadUrl(final String url) {
        LogUtils.d("loadUrl=" + url);
        mWebView.loadUrl(url);
        // mUrl keeps the address passed in, not where redirects or links end up; canGoBack and
        // getUrl rely on it.
        mUrl = url;
        // A fresh client replaces the previous one on every call, so the callbacks below are only
        // wired after the first loadUrl.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtils.d("shouldOverrideUrlLoading url="+url);
                // Loading the link here and returning true keeps every navigation inside this
                // WebView instead of handing it to an external browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                LogUtils.d(description+ errorCode);
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                LogUtils.d("onPageStarted url="+url);
                // Each page start, the first load as well as every followed link, is reported to
                // the owner when a listener is set.
                if(mOnWebUrlChanged != null)
                    mOnWebUrlChanged.onChanged(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                LogUtils.d("onPageFinished url="+url);
            }
        });
    }

    /**
     * 返回键响应
     *
     * @param onBack
     */
    public void onBack(Runnable onBack) {
        mOnBack = onBack;
    }

    /**
     * 主页键响应
     *
     * @param onHome
     */
    public void onGoHome(Runnable onHome) {
        mOnGoHome = onHome;
    }

    public void convertHelpView() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mView.findViewById(R.id.layoutContent).getLayoutParams();
        // Removes the side and bottom margins and the padding around the content area and paints
        // it white, so the page fills it edge to edge.
        params.setMarginStart(0);
        params.setMarginEnd(0);
        params.bottomMargin = 0;
        mView.findViewById(R.id.layoutContent).setPadding(0, 0, 0, 0);
        mView.findViewById(R.id.layoutContent).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.white));
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void onClick(View v) {
        // Back and home only run the callbacks registered through onBack and onGoHome; with none
        // registered the click is ignored. A close click reaching here matches neither branch;
        // onCloseClick installs its handler.
        if(v == mIvBack){
            if(mOnBack != null)
                mOnBack.run();
        }else if(v == mIvHome){
            if(mOnGoHome != null)
            mOnGoHome.run();
        }
    }
    public void showGoHome(boolean isShow){
        mIvHome.setVisibility(isShow?View.VISIBLE:View.GONE);;
    }
    public void showClose(boolean isShow){
        mTvCLose.setVisibility(isShow?View.VISIBLE:View.GONE);;
    }
    public void onCloseClick(View.OnClickListener l){
        mTvCLose.setOnClickListener(l);
    }

    public void setOnWebUrlChanged(OnWebUrlChanged onWebUrlChanged) {
        mOnWebUrlChanged = onWebUrlChanged;
    }


    public interface OnWebUrlChanged{
        public void onChanged(String url);
    }

    public boolean canGoBack() {
        WebBackForwardList backForwardList = mWebView.copyBackForwardList();
        // When the current history entry is the address last passed to loadUrl, back is refused
        // even if older entries exist. Example: history [license, warranty] at index 1 with mUrl =
        // warranty returns false, so back cannot return to the page shown for an earlier loadUrl.
        // At index 0, or on any other current page, the WebView's own answer is used.
        if(backForwardList.getCurrentIndex() > 0){
            String currentUrl = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex()).getUrl();
            LogUtils.d("backForwardList curIndex=" + backForwardList.getCurrentIndex() + " currentUrl=" + currentUrl);
            if(!TextUtils.isEmpty(currentUrl)){
                if(currentUrl.equals(mUrl))
                    return false;
                }
        }
        return mWebView.canGoBack();
    }

    public void goBack() {
        mWebView.goBack();
    }

}
