package com.lanlefen.usbfusion.ux.Controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.utils.BaseActivity;

/**
 * Opens the system file picker for an upload and hands the picked file to FileManager. The request
 * code says what is uploaded, and so which files the picker offers: 10001 image or video, 10002
 * and 10004 image, 10003 audio, 10005 image, 10006 video, 10007 PDF.
 */
public class FilePickerHelper implements BaseActivity.ActivityCallbackListener {
    private final Activity mActivity;

    public FilePickerHelper(Activity activity) {
        mActivity = activity;
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).registerActivityCallbackListener(this);
        }
    }

    public void go2FilePicker(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        switch (requestCode) {
            case 10001:
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
                break;
            case 10002:
            case 10004:
            case 10005:
                intent.setType("image/*");
                break;
            case 10003:
                intent.setType("audio/*");
                break;
            case 10006:
                intent.setType("video/*");
                break;
            case 10007:
                intent.setType("application/pdf");
                break;
            default:
                intent.setType("*/*");
                break;
        }
        try {
            mActivity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            LogUtils.e("go2FilePicker no picker for requestCode=" + requestCode);
        }
    }

    /**
     * Only the picker's own request codes are handled; a cancelled pick uploads nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode < 10001 || requestCode > 10007) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Uri uri = data.getData();
        if (uri != null) {
            MainManager.getInstance().getFileManager().uploadSource(requestCode, uri);
        }
    }
}
