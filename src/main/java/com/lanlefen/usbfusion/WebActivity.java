/*
 * Shows a bundled service-terms or privacy page, chosen by an intent extra, in the language picked
 * by Common.isZh. When the page's back action closes the screen, it reports a distinct result
 * code.
 */
package com.lanlefen.usbfusion;

import android.os.Bundle;
import android.view.WindowManager;

import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.utils.BaseActivity;
import com.lanlefen.usbfusion.ux.Settings.FrmGeneralWebView;

public class WebActivity extends BaseActivity {
    public final static int WEB_RESULT_ACTIVE_BACK = 0x01;

    public final static String WEB_PREVIEW_TYPE = "type";
    public final static int WEB_PREVIEW_TYPE_SERVICE = 1;
    public final static int WEB_PREVIEW_TYPE_PRIVACY = 2;

    private FrmGeneralWebView mFrmWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mFrmWebView = new FrmGeneralWebView(this);
        setContentView(mFrmWebView.getViewGroup());

        // A missing extra falls back to the service page, and any value other than 1 or 2 loads no
        // page at all.
        int type = getIntent().getIntExtra(WEB_PREVIEW_TYPE, WEB_PREVIEW_TYPE_SERVICE);
        mFrmWebView.showGoHome(false);
        if (type == WEB_PREVIEW_TYPE_SERVICE) {
            mFrmWebView.loadUrl(Common.isZh() ? Common.ASSETS_SERVICE_CH_PATH : Common.ASSETS_SERVICE_EN_PATH);
        } else if (type == WEB_PREVIEW_TYPE_PRIVACY){
            mFrmWebView.loadUrl(Common.isZh() ? Common.ASSETS_PRIVACY_CH_PATH : Common.ASSETS_PRIVACY_EN_PATH);
        }
        mFrmWebView.onBack(() -> {
            // Result code 1 equals Activity.RESULT_FIRST_USER, so callers can tell this back
            // action apart from RESULT_OK and RESULT_CANCELED.
            setResult(WEB_RESULT_ACTIVE_BACK);
            finish();
        });
    }
}
