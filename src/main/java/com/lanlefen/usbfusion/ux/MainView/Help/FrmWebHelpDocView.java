/*
 * Shows online help in a full-screen dialog whose whole view is a FrmGeneralWebView with a close
 * button. loadUrl starts the page load and runs an async DNS lookup of the URL's host; the result
 * hides or shows a no-internet panel, which is visible until that lookup reports the host
 * reachable. dismiss clears the web view's local storage before closing, and closeVisible rewinds
 * page history within a time limit.
 */
package com.lanlefen.usbfusion.ux.MainView.Help;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.Utils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Settings.FrmGeneralWebView;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

public class FrmWebHelpDocView extends FrameHelper.AbsFrame {
    private FrmGeneralWebView mFrmGeneralWebView;
    private BaseDialog mDialog;
    private LinearLayout mLayoutNoInternet;
    public static final String HELP_URL_CN = Common.HELP_HOST_CN;
    public static final String HELP_URL_EN = Common.HELP_HOST_EN;

    public FrmWebHelpDocView(Activity activity) {
        super(activity);
        initView();
    }

    @Override
    public void setupViewGroup() {
        mFrmGeneralWebView = new FrmGeneralWebView(mActivity);
        mFrmGeneralWebView.showClose(true);
        mFrmGeneralWebView.onCloseClick(v -> {
            dismiss();
        });
        // The dialog content is the web view's own layout, so findView below searches inside it.
        mView = mFrmGeneralWebView.getViewGroup();
        mLayoutNoInternet = (LinearLayout) findView(R.id.layoutNoInternet);
        mLayoutNoInternet.setVisibility(View.VISIBLE);
    }

    @Override
    public void setupStrings() {

    }

    @Override
    public void setupUiHandlers() {

    }

    public FrmGeneralWebView getWebView() {
        return mFrmGeneralWebView;
    }

    @Override
    public void setupUiEvents() {
        mFrmGeneralWebView.onBack(() -> mFrmGeneralWebView.goBack());
        mFrmGeneralWebView.onGoHome(() -> {
            loadUrl(mFrmGeneralWebView.getUrl());
        });
        mFrmGeneralWebView.setOnWebUrlChanged(url -> {
            // The home button shows only while the new URL differs from the one getUrl reports.
            mFrmGeneralWebView.showGoHome(!mFrmGeneralWebView.getUrl().equals(url));
        });
    }

    public void loadUrl(String url) {
        // Check reachability of the host part before showing the page
        int indexSubDomainDiv = url.indexOf("//");
        String domain = url.substring(indexSubDomainDiv + 2);
        indexSubDomainDiv = domain.indexOf('/');
        if (indexSubDomainDiv != -1) {
            domain = domain.substring(0, indexSubDomainDiv);
        }
        LogUtils.d("isAvailableByPingAsync domain=" + domain);
        NetworkUtils.isAvailableByDnsAsync(domain, new Utils.Consumer<Boolean>() {
            @Override
            public void accept(Boolean available) {
                LogUtils.d("isAvailableByPingAsync available=" + available);
                // This callback can arrive after the page has begun loading, so the panel may
                // change over an already loaded page.
                mLayoutNoInternet.setVisibility(available?View.GONE:View.VISIBLE);
            }
        });
        mFrmGeneralWebView.loadUrl(url);
        // A fresh load counts as home, so the home button is hidden.
        mFrmGeneralWebView.showGoHome(false);
    }

    private void initView() {
        mDialog = new BaseDialog(mActivity, R.style.DialogTheme);
        mDialog.canceledOnTouchOutside(false)
                .contentView(mView, new ViewGroup.LayoutParams(UIHelper.getScreenWidth(mActivity), UIHelper.getScreenHeight(mActivity)))
                .dimAmount(0).gravity(Gravity.CENTER)
                .animType(BaseDialog.AnimInType.BOTTOM).setDispatchBack(true);
    }


    public void show() {
        mDialog.show();
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void dismiss() {
        // Local storage is cleared on every dismiss, so the next page load starts without it.
        mFrmGeneralWebView.clearLocalStorage();
        mDialog.dismiss();
    }

    public void closeVisible() {
        long timerCount = TimeUtils.getNowMills();
        // The 500 ms cap stops the loop even if canGoBack keeps returning true.
        while (getWebView().canGoBack()&&TimeUtils.getNowMills()-timerCount<500) {
            getWebView().goBack();
        }
    }
    public boolean isVisible(){
        return mDialog.isShowing();
    }
}
