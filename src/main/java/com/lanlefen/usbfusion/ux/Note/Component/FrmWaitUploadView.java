/*
 * A progress panel for file uploads and PDF imports, inflated detached and attached to the
 * supplied parent only when a picker result arrives through onActivityResult. After that, EventBus
 * upload-progress events fill in its size, percent and bar. An upload result, the cancel button or
 * a storage-full device status takes it off the parent. As a PDF source observer it also shows a
 * loading dialog while a PDF import is running, and it records that state so cancel can stop the
 * import as well. Either onCreate variant registers the panel with the activity callbacks,
 * EventBus and the PDF source manager. onDestroy unregisters it from EventBus and the PDF source
 * manager.
 */
package com.lanlefen.usbfusion.ux.Note.Component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.PdfSourceManager;
import com.lanlefen.usbfusion.interfaces.TRunnable;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.utils.BaseActivity;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.GlideEngine;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Gallery.ux.preview.FrmPreviewLoadingDlg;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrmWaitUploadView extends FrameHelper.AbsFrame implements View.OnClickListener, BaseActivity.ActivityCallbackListener , PdfSourceManager.IPdfSourceObserver{
    /**
     * Container the panel is added to and removed from; when null, addToParent never shows the
     * panel.
     */
    private ViewGroup mParent;
    private ImageView mIvPreview;
    private TextView mTvTime;

    private ProgressBar mProgress;
    private TextView mTvTitle;
    private TextView mTvSize;
    private TextView mTvPercent;
    private TextView mTvCancel;

    /**
     * Optional gate checked on each addToParent call; when null, the panel is shown whenever it is
     * detached.
     */
    private TRunnable<Boolean> mVisible;

    private RelativeLayout mLayoutPreview;
    private FrmPreviewLoadingDlg previewLoadingDlg;

    /**
     * Set and cleared by onPdfImport; the cancel click reads it to decide whether a PDF import
     * cancel is also needed.
     */
    private boolean mImportingPdf = false;
    public FrmWaitUploadView(Activity activity, ViewGroup parent) {
        super(activity);
        mParent=parent;
    }

    @Override
    public void setupViewGroup() {
        // Inflated without a root, so the view has no parent until addToParent adds it.
        mView = (ViewGroup) mFlater.inflate(R.layout.view_wait_upload, null);
    }

    @Override
    protected void setupUiHandlers() {
        mIvPreview = (ImageView) mView.findViewById(R.id.ivPreview);
        mTvTime = (TextView) mView.findViewById(R.id.tvTime);

        mProgress = (ProgressBar) mView.findViewById(R.id.progress);
        mTvTitle = (TextView) findView(R.id.tvTitle);
        mTvSize = (TextView) mView.findViewById(R.id.tvSize);
        mTvPercent = (TextView) mView.findViewById(R.id.tvPercent);
        mTvCancel = (TextView) mView.findViewById(R.id.tvCancel);

        mLayoutPreview=(RelativeLayout)mView.findViewById(R.id.layoutPreview);
    }

    @Override
    protected void setupUiEvents() {
        // A click listener on the whole panel makes it clickable, so taps on its body are consumed
        // instead of reaching views beneath; onClick acts only on the cancel text.
        mView.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void onCreate() {
        ((BaseActivity)mActivity).registerActivityCallbackListener(this);
        EventBus.getDefault().register(this);

        MainManager.getInstance().getSceneManager().getPdfSourceManager().registerObserver(this);
    }
    /**
     * Same registrations as onCreate(), plus storing the gate that addToParent consults before
     * showing the panel.
     */
    public void onCreate(TRunnable<Boolean> visible){
        ((BaseActivity)mActivity).registerActivityCallbackListener(this);
        MainManager.getInstance().getSceneManager().getPdfSourceManager().registerObserver(this);
        EventBus.getDefault().register(this);
        mVisible=visible;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        MainManager.getInstance().getSceneManager().getPdfSourceManager().unregisterObserver(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel stops the file upload, also asks for the PDF import to stop when one is running,
        // then detaches the panel.
        if(v==mTvCancel) {
            MainManager.getInstance().getFileManager().cancelUpload();
            if(mImportingPdf){
                MainManager.getInstance().getCommandManager().requestCancelPdfImport();
            }
            removeFromParent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result without an Intent shows nothing and leaves the panel as it was.
        if(data==null){
            return;
        }
        // image, video and music picker results
        if(requestCode==10001||
                requestCode==10002||
                requestCode==10004||
                requestCode==10003){
            Uri uri = data.getData();
            if(uri!=null){
                // The old bitmap is cleared first so the previous preview is not visible while
                // Glide loads the new one at 310×175 dp.
                mIvPreview.setImageBitmap(null);
                GlideEngine.getInstance().getThumbnailFitXYDrawable_AndroidQ(mActivity, SizeUtils.dp2px(310), SizeUtils.dp2px(175), uri, mIvPreview);

                addToParent(requestCode);
            }
        }
        else if(requestCode==10007){
            mIvPreview.setImageResource(R.drawable.pdf_upload);
            addToParent(requestCode);
        }
    }

    /**
     * Acts only when the panel is detached, a parent exists and the gate allows it; it then resets
     * the bar to 0 with "--" placeholders and picks the title and preview visibility from the
     * request code. An unlisted code keeps the previous title.
     */
    public void addToParent(int requestCode){
        if(mView.getParent()==null){
            if(mParent!=null){
                if(mVisible==null||mVisible.run()){
                    mProgress.setProgress(0);
                    mTvSize.setText("--MB");
                    mTvPercent.setText("--%");
                    // Request code 10003 hides the preview area; every other listed code shows it.
                    if(requestCode==10003){
                        mLayoutPreview.setVisibility(View.GONE);
                        mTvTitle.setText(mActivity.getString(R.string.upload_music));
                    }else if(requestCode==10002 || requestCode==10004){
                        mLayoutPreview.setVisibility(View.VISIBLE);
                        mTvTitle.setText(mActivity.getString(R.string.upload_picture));
                    }else if(requestCode==10001 || requestCode==10007){
                        mLayoutPreview.setVisibility(View.VISIBLE);
                        mTvTitle.setText(mActivity.getString(R.string.upload_file));
                    }else if(requestCode==10008){
                        mLayoutPreview.setVisibility(View.VISIBLE);
                        mTvTitle.setText(mActivity.getString(R.string.import_pdf));
                    }
                    mParent.addView(mView);
                }
            }
        }
    }
    /**
     * Does nothing when the panel is already detached, so the cancel, result and storage-full
     * paths may all call it.
     */
    public void removeFromParent(){
        if(mView.getParent()!=null){
            mParent.removeView(mView);
        }
    }
    public boolean hasParent(){
        return mView.getParent()!=null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadProcess(EventMessage.FileUploadProcess process) {
        int percent = 0;
        long total = process.total;
        // A non-zero progress field wins; otherwise the percent comes from current/total. For
        // example, 3,000,000 of 12,000,000 gives 0.25 × 100 = 25. A current and total of 0 give
        // NaN, which rounds to 0.
        if (process.progress != 0) {
            percent = process.progress;
        } else {
            percent = Math.round(process.current / (float) total * 100);
        }
        // Bytes are shown in MiB with one decimal, so a total of 12,000,000 displays as "11.4MB".
        mTvSize.setText(String.format(Locale.getDefault(), "%.1fMB", total / 1024.0f / 1024.0f));
        mTvPercent.setText(String.format(Locale.getDefault(), "%d%%", percent));
        mProgress.setProgress(percent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileUploadResult(EventMessage.FileUploadResult result) {
        // Any upload result detaches the panel, whatever it contains.
        removeFromParent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceStatusChanged(EventMessage.DeviceStatusChanged deviceStatusChanged) {
        // device reports that its storage is full
        if (deviceStatusChanged.type == 524288L) {
            // Cancelling and the toast happen only while the panel is shown; the detach call runs
            // in either case.
            if (hasParent()) {
                MainManager.getInstance().getFileManager().cancelUpload();
                MainViewHelper.showTextToast(mActivity, R.string.no_space);
            }
            removeFromParent();
        }
    }

    public void handlePause() {

    }

    @Override
    public void onPdfScaleChanged(int newValue) {

    }

    @Override
    public void onPdfPositionChanged(int position, int sceneId) {

    }

    @Override
    public void onPdfImport(PdfSourceManager.PdfSourceImportBean pdfSourceImportBean, boolean need) {
        // Notifications with need false are ignored entirely, leaving the dialog and the import
        // flag unchanged.
        if(!need){
            return;
        }
        // status 5: import in progress; any other status ends the loading dialog
        if(pdfSourceImportBean.getStatus()==5){
            // The dialog is created and preloaded once, then reused for later imports.
            if(previewLoadingDlg==null){
                previewLoadingDlg=new FrmPreviewLoadingDlg(mActivity);
                previewLoadingDlg.preloadDialog();
            }
            previewLoadingDlg.showDialog();

            mImportingPdf=true;
        }
        else{
            if(previewLoadingDlg!=null){
                previewLoadingDlg.dismissDialog();
            }

            mImportingPdf=false;
        }

    }
}
