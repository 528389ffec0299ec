/*
 * Shows a full-screen overlay while a batch of media items is downloaded over HTTP from the
 * connected device's address and imported into the phone's media store. It then reports one batch
 * result code to a callback. startDownload checks storage permission and free space, then queues
 * with HttpManager each item not already in the media store, recording its list position in a wait
 * queue. The shared download listener updates the title, thumbnail and percent as each item starts
 * and progresses, and it removes finished or failed positions from that queue. When the queue
 * empties, the accumulated result goes to the callback on the UI thread and the overlay detaches.
 * A Handler drives the delayed reveal of the overlay and the auto-dismiss of a not-found toast.
 */
package com.lanlefen.usbfusion.ux.Note.Component;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.HttpManager;
import com.lanlefen.usbfusion.controller.PermissionManager;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.MediaStoreHelper;
import com.lanlefen.usbfusion.utils.MediaStoreHelper_AndroidQ;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Gallery.model.MediaItem;
import com.lanlefen.usbfusion.ux.Gallery.util.GlideEngine;
import com.lanlefen.usbfusion.ux.Gallery.ux.gallery.FrmToastText;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.download.SimpleDownloadListener;
import com.yanzhenjie.nohttp.error.StorageSpaceNotEnoughError;
import com.yanzhenjie.nohttp.error.URLError;
import com.yanzhenjie.nohttp.error.UnKnownHostError;

import java.io.File;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * UI changes made from the download listener are posted to mView rather than applied directly.
 */
public class FrmWaitDownloadView extends FrameHelper.AbsFrame implements
        View.OnClickListener, Handler.Callback {
    private static final String TAG = "FrmWaitDownloadView";
    private TextView mTvTime;
    private ProgressBar mProgress;
    private TextView mTvTitle;
    private ViewGroup mParent;
    private ImageView mIvPreview;
    private Drawable mPlaceholder;
    private BRunnable mOnEnd;
    private TextView mTvCancel;
    private TextView mTvSize;
    private TextView mTvPercent;
    /**
     * Last whole percent pushed to the progress bar for the current download, from 0 to 100;
     * onStart resets it to 0.
     */
    private int mDownloadProgress;
    /**
     * The batch passed to startDownload. mIndex is the position in it of the item being displayed,
     * and the title shows mIndex + 1.
     */
    private ArrayList<MediaItem> mTargets;
    private int mIndex;
    /**
     * Codes handed to BRunnable.run as the outcome of a whole batch.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_NETWORK_ERROR = 1;
    public static final int RESULT_IMPORT_ERROR = 2;
    public static final int RESULT_NO_SPACE_ERROR = 3;
    /**
     * Content-Length of the download that last reported onStart; onProgress divides by it.
     */
    private long mCurrentDownloadSize;
    /**
     * Positions in mTargets of downloads still outstanding. Entries are removed with
     * Integer.valueOf so that remove(Object) is chosen rather than remove(int index).
     */
    private ArrayList<Integer> mWaitQueue = new ArrayList<>();
    /**
     * Holds the latest non-success result seen in the current batch; startDownload resets it.
     */
    private int mBatchResult = RESULT_SUCCESS;

    @Override
    protected void setupStrings() {

    }

    /**
     * parent is the container the overlay attaches to; if it is null, addToParent does nothing.
     */
    public FrmWaitDownloadView(Activity activity, ViewGroup parent) {
        super(activity);
        this.mParent = parent;
    }

    @Override
    public void onCreate() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setupViewGroup() {
        // Inflated without a root, so its layout params come from addToParent.
        mView = (ViewGroup) mFlater.inflate(R.layout.view_wait_download, null);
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
    }

    @Override
    protected void setupUiEvents() {
        // Setting a listener on the root makes it clickable, so taps on the overlay are consumed
        // even though onClick ignores them.
        mView.setOnClickListener(this);
        mTvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel asks HttpManager to stop and detaches at once; the end callback is not called on
        // this path.
        if (v == mTvCancel) {
            HttpManager.getInstance().cancelDownLoad();
            removeFromParent();
        }
    }

    public void addToParent() {
        addToParent(false);
    }

    /**
     * Resets the size and percent placeholders only when the overlay is not already attached. With
     * showDelay, the view stays GONE until message 1 fires 600 ms later, so a batch that ends
     * sooner never shows.
     */
    public void addToParent(boolean showDelay) {
        if (mView.getParent() == null && mParent != null) {
            mProgress.setProgress(0);
            mTvSize.setText("--MB");
            mTvPercent.setText("--%");
            mParent.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (showDelay) {
                mView.setVisibility(View.GONE);
                mHandler.sendEmptyMessageDelayed(1, 600);
            }
        }
    }

    public void removeFromParent() {
        // Drops a pending reveal so it cannot fire after the overlay is detached.
        mHandler.removeMessages(1);
        if (mView.getParent() != null) {
            mParent.removeView(mView);
        }
    }

    public void startDownload(final ArrayList<MediaItem> targets, final BRunnable onEnd) {
        // Up to Android 9 the storage permission is requested first. On grant the callback is
        // stored and the batch starts; on denial the overlay is removed and the callback is never
        // run.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && !PermissionManager.getInstance().hasPermission("STORAGE")) {
            PermissionManager.getInstance().request(
                    "STORAGE",
                    new PermissionUtils.SimpleCallback() {
                        @Override
                        public void onGranted() {
                            mOnEnd = onEnd;
                            startDownload(targets);
                        }

                        @Override
                        public void onDenied() {
                            removeFromParent();
                        }
                    }
            );
        } else {
            mOnEnd = onEnd;
            startDownload(targets);
        }
    }

    /**
     * Precondition: a non-empty list. This overload keeps whatever mOnEnd was stored earlier.
     */
    public void startDownload(final ArrayList<MediaItem> targets) {
        Assertions.checkState(targets != null && targets.size() != 0);
        mIndex = 0;
        mTargets = targets;
        String ip = ConnectionHelper.getInstance().getConnectionIp();

        long totalDownloadSize = 0;
        for (MediaItem t : targets) {
            totalDownloadSize += t.length;
        }
        long availableSize = UIHelper.getSDAvailableSize();
        LogUtils.d("startDownload availableSize=" + availableSize + " totalDownloadSize=" + totalDownloadSize);
        // needs the download size plus a 100 MB margin; the size counts twice above Android 9
        boolean verifyFree = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ? availableSize >= totalDownloadSize + 100 * 1024 * 1024L : availableSize >= totalDownloadSize * 2 + 100 * 1024 * 1024L;
        // Example: a 500 MB batch needs 600 MB free up to Android 9, and 1100 MB free on later
        // versions.
        if (!verifyFree) {
            if (mOnEnd != null) {
                mOnEnd.run(RESULT_NO_SPACE_ERROR);
            }
            removeFromParent();
        } else {
            // A new batch starts with an empty queue and a success result.
            mWaitQueue.clear();
            mBatchResult = RESULT_SUCCESS;
            for (int i = 0; i < mTargets.size(); i++) {
                MediaItem item = mTargets.get(i);
                // The file name combines name, id and a type-based extension. The same name is
                // looked up in the media store to skip items already imported.
                String fileName = item.getName() + "_" + item.getId()
                        + (item.isVideo() ? ".mp4" : ".jpeg");
                // Items already in the media store are not downloaded, and mIndex advances past
                // them. Example: with three items all present, mIndex goes 0 to 1 to 2, and at the
                // last item the callback gets RESULT_SUCCESS and the overlay detaches.
                if (Common.isAndroidQ() && MediaStoreHelper_AndroidQ.isMediaSourceExist(UIHelper.getFileName(fileName))) {
                    LogUtils.d("startDownload MediaSourceExist mTargets Size=" + mTargets.size() + " mIndex=" + mIndex);
                    if (mTargets.size() - 1 == mIndex) {
                        if (mOnEnd != null) {
                            mOnEnd.run(RESULT_SUCCESS);
                        }
                        removeFromParent();
                    } else {
                        mIndex++;
                    }
                } else {
                    // The item id, cast to int, is the download's what value, which the listener
                    // uses to find the item again.
                    HttpManager.getInstance().downLoad((int) item.id, item.getFileUri(ip),
                            Common.getHttpFilePath(ip), fileName, mSimpleDownloadListener);
                    // The queue stores the list position, not the id.
                    mWaitQueue.add(i);
                }
            }

            if (mIndex < 0) {
                mIndex = 0;
            }
            // When mIndex is past the end, only the title is refreshed.
            updateIndexChanged();
        }
    }

    private void updateIndexChanged() {
        LogUtils.d("updateIndexChanged mTargets size=" + mTargets.size());
        // Example: mIndex 0 in a batch of 3 gives "1/3". The early return below leaves size,
        // thumbnail and duration untouched.
        mTvTitle.setText(String.format("%s %s", mActivity.getString(R.string.download_file), String.format(Locale.getDefault(), "%d/%d", mIndex + 1, mTargets.size())));
        if (mIndex >= mTargets.size()) {
            return;
        }
        long length = mTargets.get(mIndex).getLength();
        MediaItem mediaItem = mTargets.get(mIndex);
        // Bytes are converted to MB and shown as GB above 1024 MB. Example: 1610612736 bytes is
        // 1536 MB, shown as "1.5GB"; 5242880 bytes is shown as "5.0MB".
        float lSize = (length / 1024f) / 1024f;
        String strSize = lSize > 1024 ? String.format(Locale.getDefault(), "%.1fGB", lSize / 1024)
                : String.format(Locale.getDefault(), "%.1fMB", lSize);
        mTvSize.setText(strSize);
        mTvPercent.setText(String.format(Locale.getDefault(), "%d%%", 0));
        mProgress.setProgress(0);

        // The thumbnail comes from the device's HTTP server at the current connection IP.
        String imageUri = String.format("http://%s/%s",
                ConnectionHelper.getInstance().getConnectionIp(), mediaItem.getThumbnailSmallPath());
        GlideEngine.getInstance().loadThumbnail(mActivity, SizeUtils.dp2px(214), mPlaceholder, mIvPreview, Uri.parse(imageUri));
        if (mediaItem.isVideo()) {
            mTvTime.setVisibility(View.VISIBLE);
            // Duration is in milliseconds and is turned into seconds for formatting. Example:
            // 75000 gives "01:15".
            mTvTime.setText(DateUtils.formatElapsedTime((mediaItem.duration / 1000)));
        } else {
            mTvTime.setVisibility(View.GONE);
        }
    }

    private void updateProcess(int progress) {
        // Views are touched only when the percent actually changes.
        if (mProgress.getProgress() != progress) {
            mProgress.setProgress(progress);
            mTvPercent.setText(String.format(Locale.getDefault(), "%d%%", progress));
        }
    }

    private SimpleDownloadListener mSimpleDownloadListener = new SimpleDownloadListener() {
        @Override
        public void onStart(int what, boolean isResume, long rangeSize, Headers headers, long allCount) {
            // Maps the download's what back to a list position by matching ids. If no id matches,
            // the displayed index is kept.
            int index = mIndex;
            for (MediaItem m : mTargets) {
                LogUtils.d(TAG, "onStart item id=" + m.id + " indexof=" + mTargets.indexOf(m) + " what=" + what);
                if (m.id == what) {
                    index = mTargets.indexOf(m);
                    break;
                }
            }
            // The response must carry Content-Length, because Long.parseLong throws on a null or
            // non-numeric value.
            String fileSize = headers.getFirstValue("Content-Length");
            mCurrentDownloadSize = Long.parseLong(fileSize);
            mDownloadProgress = 0;
            LogUtils.d(TAG, "onStart what=" + what + " mCurrentDownloadSize=" + mCurrentDownloadSize + " index=" + index + " mIndex=" + mIndex);
            // The display switches only when a different item starts, and the refresh is posted to
            // the view.
            if (index != mIndex) {
                mIndex = index;
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateIndexChanged();
                    }
                });
            }
        }

        @Override
        public void onProgress(int what, int progress, long fileCount, long speed) {
            // The percent comes from bytes received against Content-Length; the library's progress
            // argument is not used. Example: 3,000,000 of 12,000,000 bytes gives 25. Updates are
            // posted only when the rounded value changes, or while it is still 0.
            int progressTemp = Math.round((float) fileCount / mCurrentDownloadSize * 100f);
            if (progressTemp != mDownloadProgress || mDownloadProgress == 0) {
                LogUtils.d(TAG, "onProgress progress=" + mDownloadProgress + " fileCount=" + fileCount + " speed=" + speed);
                mDownloadProgress = progressTemp;
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads mDownloadProgress when it runs, so it may show a
                        // newer value than the one that triggered it.
                        updateProcess(mDownloadProgress);
                    }
                });
            }
        }

        @Override
        public void onFinish(int what, String filePath) {
            int result = RESULT_SUCCESS;
            LogUtils.d(TAG, "onFinish filePath=" + filePath + " index=" + mIndex + " mTargets=" + mTargets.size() + " waitQueue=" + mWaitQueue.size());
            // Only files whose names are recognized as image or video are imported; others just
            // leave the queue.
            if (UIHelper.supportImage(UIHelper.getFileName(filePath)) ||
                    UIHelper.supportVideo(UIHelper.getFileName(filePath))) {
                // Below Android Q every such file is imported; from Q on, only when it is not
                // already in the media store.
                if (!Common.isAndroidQ() || !(Common.isAndroidQ() && MediaStoreHelper_AndroidQ.isMediaSourceExist(UIHelper.getFileName(filePath)))) {
                    if (UIHelper.supportImage(UIHelper.getFileName(filePath))) {
                        if (!Common.isAndroidQ()) {
                            // Below Q, the image is added through MediaStoreHelper and a
                            // media-scanner broadcast is sent for the file. Nothing on this path
                            // changes the result.
                            MediaStoreHelper.addImageToMediaStore(CustomApplication.getContext().getContentResolver(),
                                    null,
                                    0,
                                    filePath, 1920, 1080);
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(new File(filePath)));
                            mActivity.sendBroadcast(intent);
                        } else {
                            // From Q on, a null URI from the insert marks the batch as an import
                            // error.
                            Uri mediaUri = MediaStoreHelper_AndroidQ.insertImage(filePath, true, mActivity);
                            if (mediaUri == null) {
                                result = RESULT_IMPORT_ERROR;
                            }
                        }
                    } else if (UIHelper.supportVideo(UIHelper.getFileName(filePath))) {
                        if (!Common.isAndroidQ()) {
                            MediaStoreHelper.addVideoToMediaStore(filePath, CustomApplication.getContext().getContentResolver());
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                    Uri.fromFile(new File(filePath)));
                            mActivity.sendBroadcast(intent);
                        } else {
                            boolean inserted = MediaStoreHelper_AndroidQ.insertVideo(filePath, mActivity);
                            if (!inserted) {
                                result = RESULT_IMPORT_ERROR;
                            }
                        }
                    }
                }
            }

            // The entry removed is the position held in mIndex, as last set by onStart.
            mWaitQueue.remove(Integer.valueOf(mIndex));
            // A failure is kept in mBatchResult; later successes do not clear it.
            if (result != RESULT_SUCCESS) {
                mBatchResult = result;
            }

            // The batch result reaches onEnd when the queue empties; earlier import errors are
            // carried over.
            if (mWaitQueue.size() == 0) {
                // Captured in a local so the posted runnable reports the result as it stood when
                // the queue emptied.
                int finalReuslt = mBatchResult;
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnEnd != null) {
                            mOnEnd.run(finalReuslt);
                        }
                        removeFromParent();
                    }
                });
            }
        }

        @Override
        public void onDownloadError(int what, Exception exception) {
            LogUtils.d(TAG, "onDownloadError " + exception.getMessage());
            // On a storage-space error the user sees a toast and the overlay detaches; the end
            // callback is not run.
            if (exception instanceof StorageSpaceNotEnoughError) {
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        MainViewHelper.showTextToast(mActivity, R.string.no_space_download);
                        removeFromParent();
                    }
                });
            } else if (exception instanceof UnKnownHostError || exception instanceof URLError || (exception.getMessage() != null && exception.getMessage().contains("404"))) {
                // Unknown host, a bad URL, or a message containing "404" shows the not-found
                // dialog. Any earlier pending dismiss is dropped, so the dialog closes one second
                // after the latest such error.
                getToastDialog().show();
                mHandler.removeMessages(2);
                mHandler.sendEmptyMessageDelayed(2, 1 * 1000);
                // The failed item's position leaves the queue, and the batch is marked as a
                // network error. The callback runs once no downloads remain.
                for (int i = 0; i < mTargets.size(); i++) {
                    if ((int) mTargets.get(i).id == what) {
                        mWaitQueue.remove(Integer.valueOf(i));
                        break;
                    }
                }
                mBatchResult = RESULT_NETWORK_ERROR;
                if (mWaitQueue.size() == 0) {
                    final int finalResult = mBatchResult;
                    mView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnEnd != null) {
                                mOnEnd.run(finalResult);
                            }
                            removeFromParent();
                        }
                    });
                }
            } else {
                // Any other error shows a generic toast and detaches the overlay, without touching
                // the queue or running the callback.
                mView.post(new Runnable() {
                    @Override
                    public void run() {
                        MainViewHelper.showTextToast(mActivity, R.string.album_download_error);
                        removeFromParent();
                    }
                });
            }
            // Every error path also clears leftover partial files.
            handleCancel();
        }

        @Override
        public void onCancel(int what) {
            LogUtils.d(TAG, "onCancel what=" + what);
            handleCancel();
        }
    };

    /**
     * Created on first use by getToastDialog.
     */
    ToastDialog toastDialog;

    public ToastDialog getToastDialog() {
        if (toastDialog == null) {
            toastDialog = new ToastDialog();
            // The not-found text is set once, when the dialog is created.
            toastDialog.getView().tip(R.string.album_download_not_found);
        }
        return toastDialog;
    }

    public void handleCancel() {
        // Deletes each file in the download directory for the current connection IP whose name
        // contains "nohttp".
        ListIterator<File> iterator = FileUtils.listFilesInDir(Common.getHttpFileDir(ConnectionHelper.getInstance().getConnectionIp())).listIterator();
        while (iterator.hasNext()) {
            File file = iterator.next();
            if (!TextUtils.isEmpty(file.getName()) && file.getName().contains("nohttp")) {
                LogUtils.d("handleCancel find notthp: " + file.getName());
                FileUtils.delete(file);
            }
        }
    }

    /**
     * Drops the item's position from the wait queue and refreshes the display. If the item is not
     * in the batch, indexOf gives -1 and nothing is removed. This neither cancels the download nor
     * runs the end callback, even if the queue empties.
     */
    public void removeTask(MediaItem item) {
        int indexof = mTargets.indexOf(item);
        LogUtils.d("removeTask index=" + indexof + " mIndex=" + mIndex);
        mWaitQueue.remove(Integer.valueOf(indexof));
        updateIndexChanged();
    }

    /**
     * A centered, undimmed dialog that wraps its content and closes on an outside touch.
     */
    private class ToastDialog {
        BaseDialog mDialog;
        FrmToastText mFrmToastText;

        public ToastDialog() {
            mDialog = new BaseDialog(mActivity);
            mFrmToastText = new FrmToastText(mActivity);
            mDialog.canceledOnTouchOutside(true)
                    .gravity(Gravity.CENTER)
                    .contentView(mFrmToastText.getViewGroup(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    .dimAmount(0);
        }

        public FrmToastText getView() {
            return mFrmToastText;
        }

        public void show() {
            mDialog.show();
        }

        public void dismiss() {
            mDialog.dismiss();
        }
    }

    /**
     * Receives one of the RESULT_ codes for a finished batch.
     */
    public interface BRunnable {
        void run(int result);
    }

    /**
     * Message 1 reveals the delayed overlay only if it is still attached; message 2 closes the
     * not-found dialog. Returning false lets Handler.handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            if (mView != null && mView.getParent() != null) {
                mView.setVisibility(View.VISIBLE);
            }
        } else if (msg.what == 2) {
            getToastDialog().dismiss();
        }
        return false;
    }

    /**
     * Handler(Callback) binds to the looper of the thread that constructs this frame.
     */
    private Handler mHandler = new Handler(this);
}
