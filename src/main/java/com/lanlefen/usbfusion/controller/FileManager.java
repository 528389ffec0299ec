/*
 * Runs file work for the device connection on one background HandlerThread: it saves note
 * thumbnail bitmaps as PNG files and checks, then uploads, content URIs that the user picked.
 * Public methods post messages to mAsyncHandler, and MyThreadCallback handles them one at a time,
 * in order; saveBitmap and waitSync block the caller on a GenericFuture until the worker thread
 * reaches their message. An upload goes from FILE_EVENT_CHECK_AND_UPLOAD_FILE (open, MD5, size,
 * name, type check, wait for device login, and for some request codes ask the device whether it
 * already has the file) to FILE_EVENT_UPLOAD_FILE (HTTP form upload). Results are posted as
 * EventMessage.FileUploadResult on EventBus. init must run before any posting method, because
 * mAsyncHandler is null until startAsyncThread and again after stopAsyncThread.
 */
package com.lanlefen.usbfusion.controller;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.core.utils.GenericFuture;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.MediaFileHelper;
import com.lanlefen.usbfusion.utils.MediaStoreHelper_AndroidQ;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.ux.Gallery.util.MimeType;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileManager {
    /**
     * Message codes sent to mAsyncHandler and dispatched by MyThreadCallback.handleMessage.
     */
    public static final int FILE_EVENT_SAVE_NOTE_SCENE_THUMB = 1;
    public static final int FILE_EVENT_CHECK_AND_UPLOAD_FILE = 2;
    public static final int FILE_EVENT_UPLOAD_FILE = 3;
    public static final int FILE_EVENT_SYNC = 4;
    private HandlerThread mAsyncCmdThread;
    private Handler mAsyncHandler;
    /**
     * Makes startAsyncThread and stopAsyncThread idempotent, so a repeated start never creates a
     * second HandlerThread.
     */
    private boolean mThreadStarted;
    private MyThreadCallback myThreadCallback;

    /**
     * A copy-on-write list, so listeners can be added or removed from other threads while
     * saveNoteThumb iterates over it on the worker thread.
     */
    private List<SaveThumbListener> mSaveListeners = new CopyOnWriteArrayList<>();
    /**
     * Cache from noteId to the saved thumbnail, written on the worker thread and read by callers;
     * every access synchronizes on the array itself because SparseArray is not thread-safe.
     */
    private SparseArray<FileInfo> mNoteInfos = new SparseArray<>();

    /**
     * Shared between the login listener registered in init and the worker thread's login wait;
     * both flags are reset by uploadSource and are changed under mLoginLock before notifyAll.
     */
    private volatile boolean mCurrentLoginSuccess;
    private volatile boolean mCurrentLoginRejected;
    private final Object mLoginLock = new Object();
    /**
     * A listener that is already registered (by equals) is ignored, so each one gets at most one
     * onSaveDone per save.
     */
    public void addSaveThumbListener(SaveThumbListener listener) {
        if (!mSaveListeners.contains(listener)) {
            mSaveListeners.add(listener);
        }
    }

    public void removeSaveThumbListener(SaveThumbListener listener) {
        mSaveListeners.remove(listener);
    }

    /**
     * Blocks until the worker thread has written the file and told the listeners, then returns the
     * path whether or not the save succeeded. Callers learn the outcome from SaveThumbListener or
     * findNoteThumbInfo. If the wait is interrupted, the path is returned before the write is
     * done.
     */
    public String saveBitmap(int noteId, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        GenericFuture<Boolean> mGenericFuture = new GenericFuture<>();
        // The path depends on both the current connection IP and noteId, so the same note id under
        // two devices maps to two files.
        String dirPath = Common.getNoteThumbPath(ConnectionHelper.getInstance().getConnectionIp(), noteId);
        // arg1 carries noteId, and the array order [path, bitmap, future] must match the casts in
        // handleMessage.
        mAsyncHandler.obtainMessage(FILE_EVENT_SAVE_NOTE_SCENE_THUMB, noteId, 0,  new Object[]{dirPath, bitmap, mGenericFuture}).sendToTarget();
        try {
            mGenericFuture.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return dirPath;
    }


    /**
     * Non-blocking form of saveBitmap: the null future tells the handler to skip setResult, and
     * the returned file may not exist yet when this returns.
     */
    public String postSaveBitmap(int noteId, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        String dirPath = Common.getNoteThumbPath(ConnectionHelper.getInstance().getConnectionIp(), noteId);
        mAsyncHandler.obtainMessage(FILE_EVENT_SAVE_NOTE_SCENE_THUMB, noteId, 0,  new Object[]{dirPath, bitmap, null}).sendToTarget();
        return dirPath;
    }

    /**
     * Works as a barrier: messages are handled in order, so the future completes only after every
     * message queued before it has been handled. Messages those handlers queue later, such as
     * FILE_EVENT_UPLOAD_FILE, are not covered.
     */
    public void waitSync() {
        GenericFuture<Boolean> mGenericFuture = new GenericFuture<>();
        mAsyncHandler.obtainMessage(FILE_EVENT_SYNC, mGenericFuture).sendToTarget();
        try {
            mGenericFuture.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both login flags, so a success or rejection from an earlier attempt cannot decide
     * this one; arg1 carries the request code.
     */
    public void uploadSource(int requestCode, Uri fileUri) {
        mCurrentLoginSuccess = false;
        mCurrentLoginRejected = false;
        mAsyncHandler.obtainMessage(FILE_EVENT_CHECK_AND_UPLOAD_FILE, requestCode,0, fileUri).sendToTarget();
    }

    public void pauseUpload() {

    }

    public void resumeUpload() {

    }

    /**
     * Sets the scene working status to 0 and aborts any HTTP upload in progress.
     */
    public void cancelUpload() {
        MainManager.getInstance().getSceneManager().getWorkingStatusManager().setWorkingStatus(0);
        HttpManager.getInstance().cancelUpload();

    }

    /**
     * After clearing, findNoteThumbInfo returns null for every note until its thumbnail is saved
     * again.
     */
    public void clearCache() {
        synchronized (mNoteInfos) {
            mNoteInfos.clear();
        }
    }

    /**
     * Returns null for a note with no successful save since the last clearCache.
     */
    public FileInfo findNoteThumbInfo(int noteId) {
        synchronized (mNoteInfos) {
            return mNoteInfos.get(noteId);
        }
    }

    /**
     * The thread is started first so that mAsyncHandler exists before any event can trigger work.
     * The device-control listener feeds the login flags that the upload path waits on.
     */
    public void init() {
        startAsyncThread();
        FtpUtil.getInstance().init();
        EventBus.getDefault().register(this);
        MainManager.getInstance().getDeviceControlManager().addDeviceControlEventListener(new DeviceConnectManager.OnDeviceControlEvent() {
            @Override
            public void onRequestResponse(JNIMessage.Response response) {

            }

            @Override
            public void onRequestError() {

            }

            @Override
            public void onLoginSuccess(String serialNum, String deviceName) {
                // notifyAll wakes the worker thread if it is blocked in the login wait inside
                // FILE_EVENT_CHECK_AND_UPLOAD_FILE.
                synchronized (mLoginLock) {
                    mCurrentLoginSuccess = true;
                    mLoginLock.notifyAll();
                }
            }

            @Override
            public void onLoginError(DeviceConnectManager.LoginError loginError) {
                // 2012: device requires authorization
                if (loginError != null && loginError.errno == 2012) {
                    // Setting the rejected flag makes the waiting loop return instead of waiting
                    // again, so the worker thread is not stuck forever.
                    synchronized (mLoginLock) {
                        mCurrentLoginSuccess = false;
                        mCurrentLoginRejected = true;
                        mLoginLock.notifyAll();
                    }
                    // Runs after the lock is released: it cancels any upload and posts a result
                    // with request code 0 and code -1, because the waiting loop itself posts
                    // nothing when it returns.
                    cancelUpload();
                    EventBus.getDefault().post(new EventMessage.FileUploadResult(0, null,null, null, -1));
                }
            }

            @Override
            public void onDisconnect() {

            }
        });

    }

    /**
     * Once stopped, mAsyncHandler is null, so saveBitmap, postSaveBitmap, waitSync and
     * uploadSource must not be called until init runs again.
     */
    public void deInit() {
        stopAsyncThread();
        FtpUtil.getInstance().deInit();
        EventBus.getDefault().unregister(this);
    }

    public void startAsyncThread() {
        if (mThreadStarted) {
            return;
        }

        mThreadStarted = true;
        // A new thread and handler are made on each start, because a quit HandlerThread cannot be
        // restarted.
        mAsyncCmdThread = new HandlerThread("AsyncCommmand");
        mAsyncCmdThread.start();
        myThreadCallback = new MyThreadCallback(this);
        mAsyncHandler = new Handler(mAsyncCmdThread.getLooper(), myThreadCallback);
    }

    public void stopAsyncThread() {
        if (!mThreadStarted)
            return;
        // quitSafely still handles messages that are already due and drops ones scheduled for
        // later.
        mAsyncCmdThread.quitSafely();
        mAsyncHandler = null;
        mThreadStarted = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceOnline(JNIMessage.SSDPServiceOnlineInfo event) {

    }

    /**
     * Holds FileManager only through a WeakReference, so the handler thread does not keep it
     * reachable; each handler branch dereferences mParent.get().
     */
    private static class MyThreadCallback implements Handler.Callback {
        private WeakReference<FileManager> mParent;

        public MyThreadCallback(FileManager parent) {
            mParent = new WeakReference<FileManager>(parent);
        }

        /**
         * Checks the MIME type and file name against the request code. On a mismatch it posts code
         * 3 and returns false; request codes with no branch here always pass. For example, 10003
         * needs both an audio MIME type and a name UIHelper accepts as audio.
         */
        private boolean checkSupport(int requestCode, String mimeType, String fileName, String md5) {
            if (10003 == requestCode) {
                if (!MimeType.belongToAudio(mimeType) || !UIHelper.supportAudio(fileName)) {
                    EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, md5, fileName, mimeType, null, 3));
                    return false;
                }
            } else if (10001 == requestCode) {
                // For 10001 the two checks are independent: either a video or an image MIME type,
                // and either a video or an image name, so an image MIME type with a video-named
                // file passes.
                if (!(MimeType.belongToVideo(mimeType) || MimeType.belongToImage(mimeType)) || !(UIHelper.supportVideo(fileName) || UIHelper.supportImage(fileName))) {
                    EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, md5, fileName, mimeType, null, 3));
                    return false;
                }
            } else if (10002 == requestCode  || 10004 == requestCode) {
                if (!MimeType.belongToImage(mimeType) || !UIHelper.supportImage(fileName)) {
                    EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, md5, fileName, mimeType, null, 3));
                    return false;
                }
            } else if (10007 == requestCode) {
                if (!UIHelper.supportPdf(fileName)) {
                    EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, md5, fileName, mimeType, null, 3));
                    return false;
                }
            }

            return true;
        }

        @Override
        public boolean handleMessage(Message message) {
            switch(message.what) {
                case FILE_EVENT_SAVE_NOTE_SCENE_THUMB:
                    // The file is saved before setResult, so a blocked saveBitmap resumes only
                    // after the write, the cache update and the listener calls.
                    saveNoteThumb(message.arg1, (String)((Object[])message.obj)[0], (Bitmap)((Object[])message.obj)[1]);
                    GenericFuture<Boolean> mGenericFuture = (GenericFuture<Boolean>) ((Object[])message.obj)[2];
                    if (mGenericFuture != null) {
                        mGenericFuture.setResult(true);
                    }
                    break;
                case FILE_EVENT_SYNC: {
                    GenericFuture<Boolean> mGenericFuture2 = (GenericFuture<Boolean>) message.obj;
                    if (mGenericFuture2 != null) {
                        mGenericFuture2.setResult(true);
                    }
                    break;
                }

                case FILE_EVENT_CHECK_AND_UPLOAD_FILE: {
                    ContentResolver resolver = CustomApplication.getContext().getContentResolver();
                    Uri fileUri = (Uri) message.obj;
                    InputStream inputStream = null;
                    int requestCode = message.arg1;
                    // A FileNotFoundException leaves inputStream null and processing goes on, and
                    // the null check below then posts code 4. A SecurityException posts code 4
                    // right away.
                    try {
                        inputStream = resolver.openInputStream(fileUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        LogUtils.d("debug_ftp", "openInputStream error:" + e.toString());
                    } catch (SecurityException e) {
                        EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, null, null, null, null, 4));
                        LogUtils.d("debug_ftp", "has no access:" + e.toString());
                        return false;
                    }

                    String mimeType = resolver.getType(fileUri);

                    long timeStart = TimeUtils.getNowMills();
                    // Computing the MD5 reads the first stream. That stream is later only closed,
                    // never uploaded, which is why the size fallback and FILE_EVENT_UPLOAD_FILE
                    // open fresh streams.
                    String md5 = MediaStoreHelper_AndroidQ.getFileMD5s(inputStream, 16);
                    LogUtils.d("getFileMD5s cost time: " + (TimeUtils.getNowMills() - timeStart) / 1000 + " md5=" + md5);
                    // Size comes from the URI metadata first; only if that gives 0 is available()
                    // read from a second, unread stream.
                    long fileSize = MediaFileHelper.getSizeFromContentUri(CustomApplication.getContext(), fileUri);
                    try (InputStream sizeStream = resolver.openInputStream(fileUri)) {
                        if (fileSize == 0) {
                            fileSize = sizeStream.available();
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (inputStream == null) {
                        EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, null, null, null, null, 4));
                        return false;
                    }
                    // A zero size after both attempts ends the flow with code 5 before any name or
                    // type check.
                    if (fileSize == 0) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, null, null, null, null, 5));
                        return false;
                    }

                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The name comes from a resolved file path when there is one, otherwise from
                    // the content URI's own metadata.
                    String filePath = MediaFileHelper.getPath(CustomApplication.getContext(), fileUri);
                    String fileName = filePath == null ? MediaFileHelper.getNameFromContentUri(CustomApplication.getContext(), fileUri) : UIHelper.getFileName(filePath);

                    // No FileUploadResult is posted on this path.
                    if (fileName == null) {
                        Assertions.checkArgument(false);
                        return false;
                    }

                    try {
                        // Re-decodes the name's default-charset bytes as UTF-8; on Android the
                        // default charset is UTF-8, so the text normally comes out the same.
                        fileName = new String(fileName.getBytes(), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if (!checkSupport(requestCode, mimeType, fileName, md5)) {
                        return false;
                    }
                    //wait device login success
                    FileManager parent = mParent.get();
                    // Waits until the device control manager reports a login or onLoginSuccess
                    // sets the flag, and checks again after each wakeup. A rejection or an
                    // interrupt returns with no result posted here. The whole worker thread blocks
                    // meanwhile, so queued thumbnail saves wait too.
                    synchronized (parent.mLoginLock) {
                        while (!(MainManager.getInstance().getDeviceControlManager().isLogin() || parent.mCurrentLoginSuccess)) {
                            if (parent.mCurrentLoginRejected) {
                                return false;
                            }
                            try {
                                parent.mLoginLock.wait();
                            } catch (InterruptedException e) {
                                return false;
                            }
                        }
                    }

                    // Request codes other than the five listed skip the device lookup and go
                    // straight to the upload message.
                    if (10001 != requestCode && 10007 != requestCode && 10002 != requestCode && 10004 != requestCode && 10003 != requestCode) {
                        mParent.get().mAsyncHandler.obtainMessage(FILE_EVENT_UPLOAD_FILE, requestCode,0, new Object[]{ fileUri, md5, fileName }).sendToTarget();
                    } else {
                        String finalMd = md5;
                        String finalMimeType = mimeType;
                        String finalFileName = fileName;
                        LogUtils.d("debug_ftp", "FILE_EVENT_CHECK_AND_UPLOAD_FILE filePath="  + filePath + " md5=" + md5);
                        // The size is sent in whole kilobytes by integer division, for example
                        // 1500 bytes becomes 1 and 900 bytes becomes 0.
                        MainManager.getInstance().getCommandManager().requestFindSource(requestCode, fileName, md5, fileSize /1024, MainManager.getInstance().getResourceManager(), new Receiver(){
                            @Override
                            public void handleReceive(int cmd, String json, Command command) {
                                SceneProtocol.ResponseFindSource source = (SceneProtocol.ResponseFindSource) GsonUtils.fromJson(json, SceneProtocol.ResponseFindSource.class);
                                // Outcomes: if the file is found, code 1 is posted and nothing is
                                // uploaded; if it is not found and the response is a success, the
                                // upload is queued; if it is not found with result 29, code 2 is
                                // posted; any other response, including unparsable JSON, posts
                                // nothing.
                                if (source == null ||!source.isFind()) {
                                    if (source != null && source.isSuccess()) {
                                        // The upload is queued back onto mAsyncHandler, so it runs
                                        // on the worker thread whatever thread delivers this
                                        // response.
                                        MyThreadCallback.this.mParent.get().mAsyncHandler.obtainMessage(FILE_EVENT_UPLOAD_FILE, requestCode,0, new Object[]{ fileUri, finalMd, finalFileName }).sendToTarget();

                                    } else if (source != null && source.result == 29) {
                                        //post 存储空间不足
                                        EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, finalMd, finalFileName, finalMimeType, source.getSource(), 2));
                                    }
                                } else {
                                    // File is saved to the device, no need to upload
                                    EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, finalMd, finalFileName, finalMimeType, source.getSource(), 1));
                                }

                                LogUtils.d("debug_ftp", "responseFindSource responseFindSource=" + json + " isFind=" + (source == null? "false" : source.isFind()));

                            }
                        });
                    }
                    break;
                }
                case FILE_EVENT_UPLOAD_FILE: {
                    int requestCode = message.arg1;
                    Uri fileUri = (Uri) ((Object[]) message.obj)[0];
                    String md5 = (String) ((Object[]) message.obj)[1];
                    String fileName = (String) ((Object[]) message.obj)[2];
                    // A busy device posts code 6 with request code -1 and no MIME type, plus a
                    // DeviceBusyStatus event, and nothing is uploaded.
                    if (!MainManager.getInstance().getSceneManager().isDeviceWorkingIdle()) {
                        EventBus.getDefault().post(new EventMessage.FileUploadResult(-1, md5, fileName, "", 6));
                        EventBus.getDefault().post(new EventMessage.DeviceBusyStatus());
                        return false;
                    }

                    ContentResolver resolver3 = CustomApplication.getContext().getContentResolver();
                    InputStream inputStream3 = null;
                    try {
                        inputStream3 = resolver3.openInputStream(fileUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    String mimeType2 = resolver3.getType(fileUri);
                    if (inputStream3 == null) {
                        EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, md5, fileName, mimeType2, 4));
                        return false;
                    }
                    Log.d("debug_upload", "FILE_EVENT_UPLOAD_FILE uploadFile serverIp=" + ConnectionHelper.getInstance().getConnectionIp()+ " fileName_1=" + fileName + " inputStream=" + inputStream3);
                    long fileSize2 = MediaFileHelper.getSizeFromContentUri(CustomApplication.getContext(), fileUri);
                    // Here available() is read from the same stream that will be uploaded, before
                    // anything has been read from it.
                    if (fileSize2 == 0) {
                        try {
                            fileSize2 = inputStream3.available();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    String url = String.format("http://%s/mwapi/upload-source-file", ConnectionHelper.getInstance().getConnectionIp());
                    // status stays -1 if uploadForm throws, returns null, or returns JSON that
                    // does not parse.
                    int status = -1;
                    try {
                        String resp = HttpManager.getInstance().uploadForm(null, "file", inputStream3, fileSize2, fileName, mimeType2, url);
                        Logger.d("debug_upload", "uploadForm resp " + resp);
                        if (resp != null) {
                            HttpManager.UploadResponse response = GsonUtils.fromJson(resp, HttpManager.UploadResponse.class);
                            if (response != null) {
                                status = response.status;
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int error = -1;
                    // Mapping: status 0 gives 0, status 29 gives 2, anything else gives -1. A zero
                    // size for request codes 10002 or 10004 overrides this with 5, for example a
                    // failed zero-byte image upload reports 5 instead of -1.
                    if (fileSize2 ==0 && (10002 == requestCode || 10004 == requestCode)) {
                        error = 5;
                    } else {
                        error = status == 0? 0 :status == 29? 2:-1;
                    }
                    EventBus.getDefault().post(new EventMessage.FileUploadResult(requestCode, md5, fileName, mimeType2, error));
                    break;
                }
            }
            return false;
        }

        /**
         * Writes the bitmap as PNG, caches its FileInfo only on success, and then tells every
         * listener, on the worker thread, whether it was saved.
         */
        private void saveNoteThumb(int noteId, String filePath, Bitmap bitmap) {
            Log.d("debug_saveBitmap", "saveNoteThumb 1");
            FileUtils.createOrExistsFile(filePath);
            FileOutputStream outputStream = null;
            boolean saved = false;
            try {
                outputStream = new FileOutputStream(filePath);
                // PNG is lossless, so Bitmap.compress ignores the quality value 95.
                saved = bitmap.compress(Bitmap.CompressFormat.PNG, 95, outputStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // If close fails, the exception leaves the finally block, so neither the
                        // cache update nor the listener calls run and any waiting saveBitmap
                        // caller is never released.
                        throw new RuntimeException("Failed to close file", e);
                    }
                }
                Log.d("debug_saveBitmap", "saveNoteThumb 2 saved=" + saved);
                // Only successful saves are cached; contentUri stays null because the thumbnail is
                // a plain file path.
                if (saved) {
                    FileInfo mFileInfo = new FileInfo();
                    mFileInfo.path = filePath;
                    mFileInfo.contentUri = null;
                    mFileInfo.mimeType = MimeType.PNG.toString();
                    Log.d("debug_saveBitmap", "saveNoteThumb 3 path=" + filePath + " contentUri=" + null + " mimeType=" + mFileInfo.mimeType);
                    synchronized (mParent.get().mNoteInfos) {
                        mParent.get().mNoteInfos.put(noteId, mFileInfo);
                    }
                }

                // Listeners hear about both success and failure, so they can stop waiting either
                // way.
                for (SaveThumbListener saveThumbListener : mParent.get().mSaveListeners) {
                    saveThumbListener.onSaveDone(noteId, saved);
                }
            }
        }
    }


    /**
     * Location and type of a cached note thumbnail; FileManager fills it with a file path, a null
     * contentUri and the PNG MIME type.
     */
    public static class FileInfo {
        public String path;
        public Uri contentUri;
        public String mimeType;
    }

    /**
     * Called on FileManager's worker thread after each thumbnail save attempt, whether or not the
     * file was written.
     */
    public interface SaveThumbListener {
        void onSaveDone(int noteId, boolean saved);
    }
}
