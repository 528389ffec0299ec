/*
 * Keeps the client-side list of web sources and the state of the remote web browser in step with
 * device messages, and turns user gestures into web browser requests. Outgoing calls build a
 * WebBrowserRequest with a numeric action code and hand it to the command manager reached through
 * MainManager. Import, edit and list requests pass this manager as a Receiver, so their replies
 * come back to handleReceive. handleReceive updates mWebSources, the resource manager's copy and
 * mWebBrowser, then pushes the result to every registered observer. Static helpers snap a zoom
 * factor onto the fixed SCALE_LEVELS steps for zooming in and out.
 */
package com.lanlefen.usbfusion.controller;

import android.view.MotionEvent;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.WebBrowserProtocol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSourceManager implements Receiver {
    /**
     * Null until a list reply arrives or a source-add notification builds it; observers are handed
     * this same list object, and rename, remove and add change it in place.
     */
    private List<ResourceProtocol.ResourceInfo> mWebSources;
    /**
     * Ascending zoom steps; getScaleLevel returns exactly these values, which is what lets the
     * exact float comparison in getNextLevelScale and getPrevLevelScale find a match.
     */
    public static float[] SCALE_LEVELS = new float[]{1f, 1.1f, 1.25f, 1.5f, 1.75f, 2f, 3f, 4f, 5f};
    /**
     * Set from outside; browser notifications overwrite its canGoBack, canGoForward and
     * currentScale fields in place rather than replacing the object.
     */
    private SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser mWebBrowser;
    private List<IWebSourceObserver> mObservers = new ArrayList<>();
    /**
     * Becomes true when the import request reply reaches handleReceive or through
     * setImportedSource. It is passed to observers with the next import notification and then
     * reset to false.
     */
    private boolean mImportSource = false;
    public SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser getWebBrowser() {
        return mWebBrowser;
    }

    public void setWebBrowser(SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser webBrowser) {
        this.mWebBrowser = webBrowser;
        if (webBrowser != null) {
            LogUtils.d("setWebBrowser" + " canGoBack=" + webBrowser.canGoBack + " canGoForward=" + webBrowser.canGoForward + " currentScale=" + webBrowser.currentScale);
        }
    }

    /**
     * Set by the first reply to a MOVE on source type 13 and cleared on UP or CANCEL, so it flips
     * at most once per gesture.
     */
    private boolean isActionMoveToast;
    /**
     * Maps Android touch actions to protocol codes DOWN=1, MOVE=2, UP=3, CANCEL=4; any other
     * action is sent with code 0. Coordinates are multiplied by one million and rounded so they
     * travel as integers, e.g. x = 0.5 becomes 500000. The scene id is taken from the scene
     * manager's current scene at call time.
     */
    public void onTouchEvent(final float x, final float y, final int action, int layerId, final int sourceType) {
        int actionType = 0;
        switch(action){
            case MotionEvent.ACTION_UP:
                actionType = 3;
                isActionMoveToast = false;
                break;
            case MotionEvent.ACTION_DOWN:
                actionType = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                actionType = 2;
                break;
            case MotionEvent.ACTION_CANCEL:
                actionType = 4;
                isActionMoveToast = false;
                break;
        }

        WebBrowserProtocol.WebBrowserRequest webBrowserRequest = new WebBrowserProtocol.WebBrowserRequest();
        webBrowserRequest.actionType = actionType;
        webBrowserRequest.sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        webBrowserRequest.layerId = layerId;
        webBrowserRequest.x = Math.round(x * 1000000);
        webBrowserRequest.y = Math.round(y * 1000000);

        // The callback runs when the reply arrives and reads the action and sourceType captured at
        // send time, not the gesture's current state.
        MainManager.getInstance().getCommandManager().requestUpdateWebBrowser(webBrowserRequest, new Receiver() {
            @Override
            public void handleReceive(int cmd, String response, Command command) {
                LogUtils.d("debug_pdf_drag", "onReceive response");

                if (sourceType == 13 && !isActionMoveToast && action == MotionEvent.ACTION_MOVE) {
                    isActionMoveToast = true;
                }
            }
        });
    }

    /**
     * A duplicate registration is ignored, so each observer is called once per event.
     */
    public void registerObserver(IWebSourceObserver observer) {
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterObserver(IWebSourceObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * When this manager receives the import request reply it sets mImportSource. The source list
     * is refreshed later, when the import notification arrives.
     */
    public void requestImportWebSource(String url, Receiver responseReceiver) {
        MainManager.getInstance().getCommandManager().requestImportWebSource(url, this, responseReceiver);
    }

    /**
     * The new name is applied to the local list and the resource manager before the request goes
     * out, so both copies already carry it. The loop does not stop at the first match; every entry
     * with that id is renamed.
     */
    public void requestEditWebSource(int id, String name, Receiver responseReceiver) {
        if (mWebSources != null) {
            for (ResourceProtocol.ResourceInfo source : mWebSources) {
                if (source.getId() == id) {
                    source.setName(name);
                }
            }
        }

        ResourceProtocol.ResourceInfo info = MainManager.getInstance().getResourceManager().findResource(id);
        if (info != null) {
            info.setName(name);
        }

        MainManager.getInstance().getCommandManager().requestEditWebSource(id, name, this, responseReceiver);
    }

    /**
     * This manager is the receiver, so the list reply reaches handleReceive, where it replaces
     * mWebSources and notifies observers.
     */
    public void requestGetWebSources() {
        MainManager.getInstance().getCommandManager().requestGetWebSource(this);
    }

    // scale is sent in units of 1/10000, clamped to 1.0 .. 5.0
    public void scale(float scale, int layerId, Receiver receiver){
        WebBrowserProtocol.WebBrowserRequest webBrowserRequest = new WebBrowserProtocol.WebBrowserRequest();
        // Action code 5 is zoom. Back, forward, reload and reset below use 6, 7, 8 and 9.
        webBrowserRequest.actionType = 5;
        // Worked values: 1.234 gives round(12340) = 12340; 7 gives 70000, capped to 50000; 0.5
        // gives 5000, raised to 10000.
        webBrowserRequest.scale = Math.max(Math.min(50000, Math.round(scale * 10000)), 10000);
        webBrowserRequest.sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
        webBrowserRequest.layerId = layerId;

        MainManager.getInstance().getCommandManager().requestUpdateWebBrowser(webBrowserRequest, receiver);
    }

    /**
     * Back, forward and reload take an explicit scene id instead of reading the current scene, and
     * they are sent without a reply receiver.
     */
    public void goBack(int sceneId, int layerId){
        WebBrowserProtocol.WebBrowserRequest webBrowserRequest = new WebBrowserProtocol.WebBrowserRequest();
        webBrowserRequest.actionType = 6;
        webBrowserRequest.sceneId = sceneId;
        webBrowserRequest.layerId = layerId;

        MainManager.getInstance().getCommandManager().requestUpdateWebBrowser(webBrowserRequest);
    }

    public void goForward(int sceneId, int layerId){
        WebBrowserProtocol.WebBrowserRequest webBrowserRequest = new WebBrowserProtocol.WebBrowserRequest();
        webBrowserRequest.actionType = 7;
        webBrowserRequest.sceneId = sceneId;
        webBrowserRequest.layerId = layerId;

        MainManager.getInstance().getCommandManager().requestUpdateWebBrowser(webBrowserRequest);
    }

    public void reload(int sceneId, int layerId){
        WebBrowserProtocol.WebBrowserRequest webBrowserRequest = new WebBrowserProtocol.WebBrowserRequest();
        webBrowserRequest.actionType = 8;
        webBrowserRequest.sceneId = sceneId;
        webBrowserRequest.layerId = layerId;

        MainManager.getInstance().getCommandManager().requestUpdateWebBrowser(webBrowserRequest);
    }

    /**
     * Same shape as reload, but the caller's receiver gets the reply.
     */
    public void reset(int sceneId, int layerId, Receiver receiver){
        WebBrowserProtocol.WebBrowserRequest webBrowserRequest = new WebBrowserProtocol.WebBrowserRequest();
        webBrowserRequest.actionType = 9;
        webBrowserRequest.sceneId = sceneId;
        webBrowserRequest.layerId = layerId;

        MainManager.getInstance().getCommandManager().requestUpdateWebBrowser(webBrowserRequest, receiver);
    }

    public void setImportedSource(boolean importSource) {
        mImportSource = importSource;
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        // Dispatches on the command code; codes not listed here are ignored.
        if (cmd == SceneProtocol.CMD_SCENE_REQUEST_IMPORT_WEB_SOURCE) {
            mImportSource = true;
        } else if (cmd == SceneProtocol.CMD_SCENE_REQUEST_GET_SERVER_SOURCE_BY_TYPE) {
            // web source list
            ResourceProtocol.ResponseGetResourceList responseGetResourceList = GsonUtils.fromJson(response, ResourceProtocol.ResponseGetResourceList.class);
            if (responseGetResourceList != null) {
                LogUtils.d("WebSourceManager onRequestResponse toString" + responseGetResourceList.toString());
                // Replaces the list reference wholesale, and observers receive the new list.
                mWebSources = responseGetResourceList.getSourceList();

                for (IWebSourceObserver observer: mObservers) {
                    observer.onDataSetChanged(mWebSources);
                }
            }
        } else if (cmd == SceneProtocol.CMD_SCENE_NOTIFY_IMPORT_WEB_SOURCE) {
            // import web source notification
            LogUtils.d("WebSourceManager CMD_SCENE_NOTIFY_IMPORT_WEB_SOURCE toString " + response);
            // The list refresh is requested before observers are told, so their onDataSetChanged
            // arrives later than onWebPageImport. The imported source passed to observers comes
            // from the notification payload itself.
            requestGetWebSources();

            NotifyImportWebSource notifyImportWebSource = GsonUtils.fromJson(response, NotifyImportWebSource.class);
            for (IWebSourceObserver observer: mObservers) {
                observer.onWebPageImport(notifyImportWebSource.httpStatus, notifyImportWebSource.sourceInfo, mImportSource);
            }
            // Cleared after each notification, so a later import notification reports false unless
            // the flag is set again first.
            mImportSource = false;
        } else if (cmd == SceneProtocol.CMD_DEVICE_NOTIFY_STATUS_CHANGED) {
            // device status change notification
            SceneProtocol.NotifyDeviceStatusType statusType = GsonUtils.fromJson(response, SceneProtocol.NotifyDeviceStatusType.class);
            if (statusType == null)
                return;
            if (statusType.type == SceneProtocol.DEVICE_CHANGED_TYPE_WEB_BROWSER) {
                LogUtils.d("WebSourceManager DEVICE_CHANGED_TYPE_WEB_BROWSER toString " + response);
                NotifyWebBrowser notifyWebBrowser = GsonUtils.fromJson(response, NotifyWebBrowser.class);
                // Copies the fields into the existing object, so references observers already hold
                // stay current.
                mWebBrowser.canGoBack = notifyWebBrowser.info.canGoBack;
                mWebBrowser.canGoForward = notifyWebBrowser.info.canGoForward;
                if (mWebBrowser.currentScale != notifyWebBrowser.info.currentScale) {
                    mWebBrowser.currentScale = notifyWebBrowser.info.currentScale;
                }

                // Observers get onWebScaleChanged on every browser notification, even when the
                // scale did not change, and always before onWebBrowserChanged.
                for (IWebSourceObserver observer: mObservers) {
                    observer.onWebScaleChanged(mWebBrowser.currentScale);
                }

                for (IWebSourceObserver observer: mObservers) {
                    observer.onWebBrowserChanged(mWebBrowser);
                }
            } else if (statusType.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_THUMB) {
                LogUtils.d("WebSourceManager DEVICE_CHANGED_TYPE_SOURCE_THUMB toString " + response);
            } else if (statusType.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_REMOVE) {
                // source removed
                try {
                    // Read with org.json from info.id; a missing field throws JSONException, which
                    // skips the rest of this branch, including removal from the resource manager.
                    int webSourceId = new JSONObject(response).getJSONObject("info").getInt("id");
                    boolean isRemoved = false;
                    if (mWebSources != null) {
                        for (ResourceProtocol.ResourceInfo resourceInfo : mWebSources) {
                            if (resourceInfo.getId() == webSourceId) {
                                // Breaking right after the removal means the for-each iterator is
                                // never advanced past a modification, which would otherwise throw
                                // ConcurrentModificationException.
                                mWebSources.remove(resourceInfo);
                                isRemoved = true;
                                break;
                            }
                        }
                    }

                    // Removal from the resource manager happens whether or not the id was in the
                    // local list; observers are told only when the local list actually changed.
                    MainManager.getInstance().getResourceManager().removeResource(webSourceId);

                    if (isRemoved) {
                        for (IWebSourceObserver observer : mObservers) {
                            observer.onDataSetChanged(mWebSources);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }  else if (statusType.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_RENAME) {
                // source renamed
                NotifyWebSourceChanged notifyWebSourceImported = GsonUtils.fromJson(response, NotifyWebSourceChanged.class);
                if (notifyWebSourceImported != null) {
                    if (mWebSources != null) {
                        for (ResourceProtocol.ResourceInfo resourceInfo : mWebSources) {
                            if (resourceInfo.getId() == notifyWebSourceImported.info.getId()) {
                                resourceInfo.setName(notifyWebSourceImported.info.getName());
                            }
                        }
                    }

                    ResourceProtocol.ResourceInfo info = MainManager.getInstance().getResourceManager().findResource(notifyWebSourceImported.info.getId());
                    if (info != null) {
                        info.setName(notifyWebSourceImported.info.getName());
                    }
                }

                // After a rename, observers get onWebBrowserChanged rather than onDataSetChanged,
                // and they get it even when the payload did not parse.
                for (WebSourceManager.IWebSourceObserver observer: mObservers) {
                    observer.onWebBrowserChanged(mWebBrowser);
                }

            } else if (statusType.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_ADD) {
                LogUtils.d("WebSourceManager DEVICE_CHANGED_TYPE_SOURCE_ADD toString " + response);
                NotifyWebSourceChanged notifyWebSourceImported = GsonUtils.fromJson(response, NotifyWebSourceChanged.class);
                // Only resources of type 14 are treated as web sources here; the rebuild below
                // uses the same filter.
                if (notifyWebSourceImported != null && notifyWebSourceImported.info.getType() == 14) {
                    if (mWebSources != null) {
                        boolean containInImportSources= false;
                        for (ResourceProtocol.ResourceInfo resourceInfo : mWebSources) {
                            if (resourceInfo.getId() == notifyWebSourceImported.info.getId()) {
                                containInImportSources = true;
                                LogUtils.d("WebSourceManager contain Resource " + notifyWebSourceImported.info.getId() + " name=" + notifyWebSourceImported.info.getName() + " homeUrl=" + notifyWebSourceImported.info.getHomeUrl());
                                break;
                            }
                        }
                        // Deduplicates by id, so a repeated add notification leaves a single
                        // entry.
                        if (!containInImportSources) {
                            mWebSources.add(notifyWebSourceImported.info);
                        }
                    }

                    // 同步添加到存储中。
                    MainManager.getInstance().getResourceManager().addResource(notifyWebSourceImported.info);
                    LogUtils.d("WebSourceManager addResource onDataSetChanged");

                    // When no list was loaded yet, it is built from every type 14 resource in the
                    // resource manager, which already includes the entry added just above.
                    if (mWebSources == null) {
                        mWebSources = new ArrayList<>();
                        List<ResourceProtocol.ResourceInfo> allResource = MainManager.getInstance().getResourceManager().getResourceList();
                        for (ResourceProtocol.ResourceInfo resourceInfo : allResource) {
                            if (resourceInfo.getType() == 14) {
                                mWebSources.add(resourceInfo);
                            }
                        }
                    }

                    for (IWebSourceObserver observer: mObservers) {
                        observer.onDataSetChanged(mWebSources);
                    }
                }
            }
        }
    }

    /**
     * Callbacks fired from handleReceive for list changes, browser state, zoom and import results.
     */
    public interface IWebSourceObserver {
        void onDataSetChanged(List<ResourceProtocol.ResourceInfo> webSources);
        void onWebBrowserChanged(SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser webBrowser);
        void onWebScaleChanged(int scale);
        void onWebPageImport(int httpStatus, ResourceProtocol.ResourceInfo sourceInfo, boolean importSource);
    }

    /**
     * Snaps the input up to a level, finds that level's index, then steps one index higher.
     * Example: 1.3 snaps to 1.5 at index 3 and returns 1.75; 5.0 is at index 8, index 9 is past
     * the end, so it returns 5.0.
     */
    public static float getNextLevelScale(float scale) {
        float currentScaleLevel = WebSourceManager.getScaleLevel(scale);
        int position = 0;
        for (float f: SCALE_LEVELS) {
            if (currentScaleLevel == f) {
                break;
            }
            position++;
        }
        float result;
        if(++position <= 0) {
            result = SCALE_LEVELS[0];
        }else if(position >= SCALE_LEVELS.length){
            result = SCALE_LEVELS[SCALE_LEVELS.length -1];
        }
        else{
            result = SCALE_LEVELS[position];
        }

        return result;
    }

    /**
     * Snaps up to a level, then steps one index lower, stopping at index 0. Example: 1.3 snaps to
     * 1.5 at index 3 and returns 1.25; 1.05 snaps to 1.1 at index 1 and returns 1.0.
     */
    public static float getPrevLevelScale(float scale) {
        float currentScaleLevel = WebSourceManager.getScaleLevel(scale);
        int position = 0;
        for (float f: SCALE_LEVELS) {
            if (currentScaleLevel == f) {
                break;
            }
            position++;
        }
        float result;
        if(--position <= 0) {
            result = SCALE_LEVELS[0];
        }else if(position >= SCALE_LEVELS.length){
            result = SCALE_LEVELS[SCALE_LEVELS.length -1];
        }
        else{
            result = SCALE_LEVELS[position];
        }

        return result;
    }

    /**
     * Rounds up to the smallest level not below the input, e.g. 2.5 gives 3. Inputs at or below 1
     * give 1, and anything above 4 gives 5.
     */
    public static float getScaleLevel(float scale) {
        if (scale <= 1) {
            return 1;
        } else if (scale <= 1.1f) {
            return 1.1f;
        } else if (scale <= 1.25f) {
            return 1.25f;
        } else if (scale <= 1.5f) {
            return 1.5f;
        } else if (scale <= 1.75f) {
            return 1.75f;
        } else if (scale <= 2f) {
            return 2f;
        } else if (scale <= 3f) {
            return 3f;
        } else if (scale <= 4f) {
            return 4f;
        } else {
            return 5f;
        }
    }

    /**
     * Gson targets whose fields are filled from JSON keys of the same names. Only httpStatus and
     * sourceInfo are read in this class.
     */
    public static class NotifyImportWebSource {
        int result;
        int httpStatus;
        String url;
        ResourceProtocol.ResourceInfo sourceInfo;
    }

    public static class NotifyWebSourceChanged {
        ResourceProtocol.ResourceInfo info;
    }

    /**
     * info carries the new canGoBack, canGoForward and currentScale from a browser status
     * notification.
     */
    public static class NotifyWebBrowser {
        public SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser info;
    }
}
