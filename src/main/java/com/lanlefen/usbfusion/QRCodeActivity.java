/*
 * Runs a camera QR scanner screen on top of a capture-activity base class. onCreate sets up the
 * window and the back button, initCameraScan then swaps in a QR-only analyzer over a centred scan
 * area, and each decoded result is logged and stored before the base class handles it.
 */
package com.lanlefen.usbfusion;

import android.os.Bundle;
import android.view.WindowManager;

import com.blankj.utilcode.util.LogUtils;
import com.google.zxing.Result;
import com.king.zxing.CaptureActivity;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;
import com.lanlefen.usbfusion.utils.UIHelper;

public class QRCodeActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UIHelper.fullscreen(this);
        super.onCreate(savedInstanceState);
        // This is set after the base onCreate, so the screen stays on while the scanner is open.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        findViewById(R.id.ivBack).setOnClickListener(v -> finish());
    }

    @Override
    public void initCameraScan() {
        super.initCameraScan();

        DecodeConfig decodeConfig = new DecodeConfig();
        // Decoding is limited to QR codes within a centred box of ratio 0.8 with no offset,
        // instead of the full camera frame.
        decodeConfig.setHints(DecodeFormatManager.QR_CODE_HINTS)
                .setFullAreaScan(false)
                .setAreaRectRatio(0.8f)
                .setAreaRectVerticalOffset(0)
                .setAreaRectHorizontalOffset(0);

        getCameraScan().setVibrate(true).setNeedAutoZoom(true).setAnalyzer(new MultiFormatAnalyzer(decodeConfig));
    }

    @Override
    public boolean onScanResultCallback(Result result) {
        LogUtils.d("onScanResultCallback result=" + result.toString());
        getIntent().putExtra("result", result.toString());
        return super.onScanResultCallback(result);
    }

    @Override
    public int getLayoutId() {
        return R.layout.qr_code_activity;
    }
}
