/*
 * Handles PDF layers on the device: it relays import results, page position and scale changes to
 * registered observers, and sends page, scale and reset requests through the command manager.
 * setPdfPosition allows one position request in flight, guarded by mRequestPosition, which the
 * matching reply clears. mConfig holds PDF settings taken from device status. Scale-mode requests
 * read its scale, and status notifications keep it current once setPdfConfig has supplied an
 * object. Positions travel to and from the device multiplied by 100 and are divided back to page
 * numbers for observers.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.WebBrowserProtocol;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class PdfSourceManager implements Receiver {
    private static final String TAG = "PdfSourceManager";
    /**
     * Import status codes carried in PdfSourceImportBean.status; only PROCESSING is tested in this
     * class.
     */
    public static final int IMPORT_PDF_RESULT_SUCCESS = 0;//保存成功
    public static final int IMPORT_PDF_RESULT_FAILED_SYSTEM = 1;//系统错误
    public static final int IMPORT_PDF_RESULT_FAILED_ILLEGAL_PARAM = 2;//传入参数错误
    public static final int IMPORT_PDF_RESULT_FAILED_DECODE_ERROR = 3;//解码错误
    public static final int IMPORT_PDF_RESULT_FAILED_FILE_NOT_FOUND = 4;//资源不存在
    public static final int IMPORT_PDF_RESULT_PROCESSING = 5;//资源正在处理中
    public static final int IMPORT_PDF_RESULT_CANCEL = 6;//资源被取消导入
    public static final int IMPORT_PDF_RESULT_FAILED_BUSY = 7;//设备忙

    /**
     * Set through setImportedSource and passed to observers with each import result; cleared when
     * a non-processing result arrives.
     */
    private boolean mImportSource = false;
    private List<IPdfSourceObserver> mObservers = null;
    private SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.PdfConfig mConfig;
    /**
     * Set after a position request is sent and cleared by its reply or by initServerInfo. While it
     * is set, further setPdfPosition calls are dropped, not queued.
     */
    private boolean mRequestPosition = false;

    public PdfSourceManager() {
        mObservers = new ArrayList<>();
    }

    /**
     * Clears the in-flight flag so position requests are accepted again even if no reply came
     * back.
     */
    public void initServerInfo() {
        mRequestPosition = false;
    }

    /**
     * Duplicates are skipped, so each observer is called once per event.
     */
    public void registerObserver(IPdfSourceObserver observer){
        if(!mObservers.contains(observer)){
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(IPdfSourceObserver observer){
        mObservers.remove(observer);
    }

    public void setPdfConfig(SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.PdfConfig config){
        mConfig = config;
    }

    public SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.PdfConfig getConfig(){
        return mConfig;
    }

    /**
     * sceneIndex indexes the current scene's layer list, and position is a page number. The layer
     * is updated locally before the request goes out. Example: page 3 is stored and sent as 300.
     */
    public void setPdfPosition(int sceneIndex, int position){
        if(mRequestPosition) return;

        int showId = MainManager.getInstance().getShowManager().getCurrentShowId();
        int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        SceneProtocol.LayerInfo layerInfo = (SceneProtocol.LayerInfo) sceneInfo.getLayerList().get(sceneIndex);

        int pdfPosition = position*100;
        layerInfo.setPdfPosition(pdfPosition);
        MainManager.getInstance().getCommandManager().requestSetPdfPosition(showId, sceneId, sceneIndex, pdfPosition, this);
        mRequestPosition = true;
    }

    /**
     * Scale is sent in units of 1/10000 and clamped to 10000..50000. Example: 1.25 gives 12500,
     * 0.8 gives 8000 and then 10000, and 6.0 gives 60000 and then 50000.
     */
    public void scale(float scale, int sceneIndex, Receiver receiver) {
        WebBrowserProtocol.WebBrowserRequest request = new WebBrowserProtocol.WebBrowserRequest();
        // set scale action
        request.actionType = 5;
        request.scale = Math.round(scale * 10000);
        request.scale = Math.max(Math.min(50000, request.scale), 10000);
        request.sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        request.layerId = sceneIndex;
        MainManager.getInstance().getCommandManager().requestUpdateWebBrowser(request, receiver);
    }

    public void reset(int sceneId, int sceneIndex, Receiver receiver) {
        WebBrowserProtocol.WebBrowserRequest request = new WebBrowserProtocol.WebBrowserRequest();
        // reset position action
        request.actionType = 9;
        request.sceneId = sceneId;
        request.layerId = sceneIndex;
        MainManager.getInstance().getCommandManager().requestUpdateWebBrowser(request, receiver);

    }

    /**
     * Sends the current scale from mConfig together with the mode, or 10000 when no config has
     * been set.
     */
    public void scaleMode(int scaleMode, int sceneIndex, Receiver receiver) {
        WebBrowserProtocol.WebBrowserRequest request = new WebBrowserProtocol.WebBrowserRequest();
        // set scale action
        request.actionType = 5;
        request.scaleMode = scaleMode;
        request.scale = mConfig == null ? 10000 : mConfig.pdfScale;
        request.sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        request.layerId = sceneIndex;
        MainManager.getInstance().getCommandManager().requestUpdateWebBrowser(request, receiver);
    }

    public void setImportedSource(boolean importSource){
        mImportSource = importSource;
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        switch (cmd) {
            // PDF import result notification
            case SceneProtocol.CMD_SCENE_NOTIFY_IMPORT_PDF_RESULT:
                Log.d("debug_pdf", "IMPORT_PDF_RESULT response: " + response);
                PdfSourceImportBean importResult = GsonUtils.fromJson(response, PdfSourceImportBean.class);
                for (IPdfSourceObserver observer : mObservers){
                    observer.onPdfImport(importResult, mImportSource);
                }

                // Only a non-processing status ends the import; PROCESSING results keep
                // mImportSource for later notifications.
                if(importResult.getStatus() != IMPORT_PDF_RESULT_PROCESSING) {
                    mImportSource = false;
                }
                break;
            // set PDF position response
            case SceneProtocol.CMD_SCENE_REQUEST_SET_PDF_POSITION:
                Logger.d("debug_pdf", "SET_PDF_POSITION response: " + response);
                // sceneId and position come from the request's bundle, not from the response body.
                // The stored position is divided back to a page number, so 300 gives 3.
                if(command.hasKey("position")) {
                    int position = command.getBundleValue("position") / 100;
                    int sceneId = command.getBundleValue("sceneId");
                    for (IPdfSourceObserver observer : mObservers) {
                        observer.onPdfPositionChanged(position, sceneId);
                    }
                }
                // Cleared whether or not the bundle had a position, which lets setPdfPosition send
                // again.
                mRequestPosition = false;
                break;
            // device status changed notification
            case SceneProtocol.CMD_DEVICE_NOTIFY_STATUS_CHANGED:
                SceneProtocol.NotifyDeviceStatusType deviceStatusType = GsonUtils.fromJson(response, SceneProtocol.NotifyDeviceStatusType.class);
                // Ignored until setPdfConfig has supplied a config, so PDF status notifications
                // that arrive earlier are dropped.
                if (deviceStatusType != null && deviceStatusType.type == SceneProtocol.DEVICE_CHANGED_TYPE_PDF_STATUS && mConfig != null) {
                    LogUtils.d("WebSourceManager DEVICE_CHANGED_TYPE_PDF_STATUS toString " + response);
                    NotifyPdfConfig notifyPdfConfig = GsonUtils.fromJson(response, NotifyPdfConfig.class);
                    // Scale observers are notified only when the value changes; the other fields
                    // below are copied on every notification.
                    if(mConfig.pdfScale != notifyPdfConfig.info.currentScale) {
                        mConfig.pdfScale = notifyPdfConfig.info.currentScale;
                        for (IPdfSourceObserver observer : mObservers) {
                            observer.onPdfScaleChanged(mConfig.pdfScale);
                        }
                    }

                    mConfig.pdfPosition = notifyPdfConfig.info.pdfPosition;
                    mConfig.sourceTotalPageNumber = notifyPdfConfig.info.totalPageNumber;
                    mConfig.pdfScaleMode = notifyPdfConfig.info.scaleMode;
                    mConfig.pdfScrollLocation = notifyPdfConfig.info.pdfScrollLocation;

                    for (IPdfSourceObserver observer : mObservers) {
                        // Position observers get a page number on every PDF status notification,
                        // paired with the scene id already in mConfig. Example: pdfPosition 500
                        // gives page 5.
                        observer.onPdfPositionChanged(mConfig.pdfPosition / 100, mConfig.sceneId);
                    }
                }
                break;
        }
    }

    public interface PdfScrollLocation {
        int UNKNOWN = 0x00;
        int MIDDLE = 0x01;
        int TOP = 0x02;
        int BOTTOM = 0x03;
    }

    /**
     * Returns 0, the UNKNOWN value of PdfScrollLocation, when no config is set.
     */
    public int getScrollLocation(){
        if(mConfig == null){
            return 0;
        }
        int location = mConfig.pdfScrollLocation;
        Logger.d(TAG, "getScrollLocation location " + location);
        return location;
    }

    public static class PdfSourceImportBean {
        private ImportInfoBean info;
        private int status;

        public ImportInfoBean getInfo() {
            return info;
        }

        public int getStatus() {
            return status;
        }

        public static class ImportInfoBean extends ResourceProtocol.ResourceInfo {
            private int currentPage;
            private int totalCount;

            public int getCurrentPage() {
                return currentPage;
            }

            public int getTotalCount() {
                return totalCount;
            }
        }
    }

    public interface IPdfSourceObserver{
        void onPdfImport(PdfSourceImportBean importResult, boolean importSource);

        void onPdfPositionChanged(int i, int sceneId);

        void onPdfScaleChanged(int scale);
    }

    /**
     * Gson target for the PDF status notification; only the nested info object is read.
     */
    public static class NotifyPdfConfig {
        public NotifyPdfConfigInfo info;
    }

    public static class NotifyPdfConfigInfo {
        public int currentScale;
        public int pdfPosition;
        public int scaleMode;
        public int pdfScrollLocation;
        public int totalPageNumber;
    }
}
