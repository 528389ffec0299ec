/*
 * Holds one shared instance that builds, wires and tears down the app's controller managers. It
 * exposes them through getters and offers a facade of request methods on top of them. initManager
 * creates the JNI binder, the network and SSDP managers, the state managers and the command
 * manager. It registers several managers as notify receivers of the command manager and registers
 * itself with the default EventBus. unInitManager reverses most of that setup. Many request
 * methods first change local state in a manager. They then pass the call to the command manager
 * along with the relevant manager and the caller's Receiver. Most methods read fields that stay
 * null until initManager has run.
 */
package com.lanlefen.usbfusion.controller;

import android.app.Activity;
import android.graphics.Bitmap;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.MainworkJNIBinder;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.CustomCommand;
import com.lanlefen.usbfusion.controller.ptz.PtzProcessStrategy;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.JNIMessage;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * All manager fields are set by initManager, except mTimerManager. It and, when still null,
 * mCommandManager are created lazily by their getters. No field is reset to null by unInitManager.
 */
public class MainManager {
    private final static String TAG = "MainManager";
    private OpenglMixer openglMixer;
    private CommandManager mCommandManager;
    private SSDPServiceListManager mServiceListManager;
    private MainworkJNIBinder mMainworkJNIBinder;
    private RecentServiceManager mRecentServiceManager;
    private ShowManager mShowManager;
    private SceneManager mSceneManager;
    private ResourceManager mResourceManager;
    private VideoStateManager mVideoStateManager;
    private MusicStateManager mMusicStateManager;
    private DeviceStatusManager mDeviceStatusManager;
    private MediaFileDeleteManager mMediaFileDeleteManager;
    private AnnotationManager mAnnotationManager;
    private TimerManager mTimerManager;
    private SrtManager mSrtManger;
    private FileManager mFileManager;
    private NetworkChangedMonitor mNetworkChangedMonitor;
    private DeviceConnectManager mDeviceConnectManager;
    private BitmapManager mBitmapManager;
    private DeviceInfoManager mDeviceInfoManager;

    /**
     * Private so that the holder class creates the only instance.
     */
    private MainManager() {
    }

    /**
     * Holder idiom: JVM class initialization runs on the first getInstance call, which gives lazy
     * creation that is thread-safe without locking.
     */
    private static class MainManagerHolder {
        private static final MainManager INSTANCE = new MainManager();
    }

    public static MainManager getInstance() {
        return MainManagerHolder.INSTANCE;
    }

    /**
     * @param activity 初始化
     */
    public void initManager(Activity activity) {
        // Enables utilcode logging only when the app is a debug build.
        LogUtils.getConfig().setLogSwitch(AppUtils.isAppDebug());
        // Registers for the @Subscribe handler below; unInitManager unregisters. EventBus rejects
        // a second registration of the same subscriber, so initManager must not run twice without
        // unInitManager in between.
        EventBus.getDefault().register(this);
        // The JNI layer is initialized before any other manager is built. unInitManager shuts it
        // down only after the command manager, SRT manager and mixer have been released.
        mMainworkJNIBinder = new MainworkJNIBinder();
        mMainworkJNIBinder.InitJNI();

        mRecentServiceManager = new RecentServiceManager(activity);

        mServiceListManager = new SSDPServiceListManager();
        mServiceListManager.init();

        mDeviceConnectManager = new DeviceConnectManager();
        mDeviceConnectManager.init();

        mShowManager = new ShowManager();
        mSceneManager = new SceneManager();
        mResourceManager = new ResourceManager();

        mVideoStateManager = new VideoStateManager();
        mMusicStateManager = new MusicStateManager();
        mDeviceStatusManager = new DeviceStatusManager();
        mMediaFileDeleteManager = new MediaFileDeleteManager();

        // This replaces any CommandManager that getCommandManager created lazily before
        // initialization. The receivers are registered only after init().
        mCommandManager = new CommandManager();
        mCommandManager.init();

        // These state managers, and openglMixer below, are registered with regNotifyReceiver so
        // the command manager can deliver its notifications to them.
        mCommandManager.regNotifyReceiver(mVideoStateManager);
        mCommandManager.regNotifyReceiver(mMusicStateManager);
        mCommandManager.regNotifyReceiver(mSceneManager);
        mCommandManager.regNotifyReceiver(mDeviceStatusManager);

        mSrtManger = new SrtManager();
        mSrtManger.init();

        openglMixer = new OpenglMixer();
        mCommandManager.regNotifyReceiver(openglMixer);

        // The monitor is bound to this activity; unInitManager must be given the same activity to
        // unregister it.
        mNetworkChangedMonitor = new NetworkChangedMonitor();
        mNetworkChangedMonitor.register(activity);
        NetworkInfoManger.getInstance().registerNetworkCallback();

        mFileManager = new FileManager();
        mFileManager.init();

        mAnnotationManager = new AnnotationManager();
        // ObserverManager and NetworkInfoManger are singletons of their own. They are initialized
        // here and torn down unconditionally in unInitManager.
        ObserverManager.getInstance().init();

        mBitmapManager = new BitmapManager();
        // Started here and stopped at the end of unInitManager.
        mBitmapManager.start();

        mDeviceInfoManager=new DeviceInfoManager();
        PtzProcessStrategy.initPtzProcess();
    }

    /**
     * @param activity 反初始化
     */
    public void unInitManager(Activity activity) {
        // Each manager is checked for null before release, so this can run after a partial or
        // skipped initManager. The recent-service, show, scene, resource and state managers are
        // not released, and every field keeps its object.
        EventBus.getDefault().unregister(this);
        if (mServiceListManager != null) {
            mServiceListManager.unInit();
        }
        if (mDeviceConnectManager != null) {
            mDeviceConnectManager.unInit();
        }
        if (mCommandManager != null) {
            mCommandManager.deInit();
        }
        ObserverManager.getInstance().deInit();
        if (mNetworkChangedMonitor != null) {
            mNetworkChangedMonitor.unregister(activity);
        }
        NetworkInfoManger.getInstance().unRegisterNetworkCallback();

        if (mSrtManger != null) {
            mSrtManger.deInit();
        }
        if(openglMixer!=null){
            openglMixer.destroy();
        }
        if (mMainworkJNIBinder != null) {
            mMainworkJNIBinder.UnInitJNI();
        }
        if (mFileManager != null) {
            mFileManager.deInit();
        }
        if (mAnnotationManager != null) {
            mAnnotationManager.deInit();
        }
        if (mBitmapManager != null) {
            mBitmapManager.stop();
        }
    }

    public SSDPServiceListManager getServiceListManager() {
        return mServiceListManager;
    }

    public DeviceConnectManager getDeviceControlManager() {
        return mDeviceConnectManager;
    }

    public MainworkJNIBinder getMainworkJNIBinder() {
        return mMainworkJNIBinder;
    }

    public ShowManager getShowManager() {
        return mShowManager;
    }

    public SceneManager getSceneManager() {
        return mSceneManager;
    }

    public ResourceManager getResourceManager() {
        return mResourceManager;
    }

    public CommandManager getCommandManager() {
        // Lazily creates a bare CommandManager if none exists yet. That instance gets neither
        // init() nor registered receivers.
        if (mCommandManager == null) {
            mCommandManager = new CommandManager();
        }
        return mCommandManager;
    }

    public RecentServiceManager getRecentServiceHelper() {
        return mRecentServiceManager;
    }

    public VideoStateManager getVideoStateManager() {
        return mVideoStateManager;
    }

    public MusicStateManager getMusicStateManager() {
        return mMusicStateManager;
    }

    public AudioManager getAudioManager() {
        // Delegates to the scene manager, so it needs initManager to have run.
        return mSceneManager.getAudioManager();
    }

    public AnnotationManager getAnnotationManager() {
        return mAnnotationManager;
    }

    public MediaFileDeleteManager getMediaFileDeleteManager() {
        return mMediaFileDeleteManager;
    }

    public TimerManager getTimerManager() {
        // The TimerManager is created on first use and kept for the life of this singleton.
        // initManager never creates it.
        if (mTimerManager == null) {
            mTimerManager = new TimerManager();
        }
        return mTimerManager;
    }

    public SrtManager getSrtManger() {
        return mSrtManger;
    }

    public OpenglMixer getOpenglMixer(){
        return openglMixer;
    }

    public FileManager getFileManager() {
        return mFileManager;
    }

    public BitmapManager getBitmapManager() {
        return mBitmapManager;
    }

    public DeviceInfoManager getDeviceInfoManager() {
        return mDeviceInfoManager;
    }

    public void addNetworkChangedListener(NetworkChangedMonitor.OnConnectivityListener onConnectivityListener) {
        // Requires initManager; mNetworkChangedMonitor is null before it.
        mNetworkChangedMonitor.addOnConnectivityListener(onConnectivityListener);
    }

    public void removeNetworkChangedListener(NetworkChangedMonitor.OnConnectivityListener onConnectivityListener) {
        mNetworkChangedMonitor.removeOnConnectivityListener(onConnectivityListener);
    }

    public void login(String ip, int port, String devUUID, String sn) {
        mDeviceConnectManager.login(ip, port, devUUID, sn);
    }

    public void loginWithPW(String ip, String password, int port, String devUUID, String sn) {
        mDeviceConnectManager.loginWithPW(ip, password, port, devUUID, sn);
    }

    public void loginWithPair(String ip, String password, int port, String devUUID, String sn) {
        mDeviceConnectManager.loginWithPairing(ip, password, port, devUUID, sn);
    }

    public void logout() {
        // The HidUpdateMessage is posted first, with the argument 100 that the log line calls
        // "hide". The preview detector, LRU cache, bitmap cache and resource cache are all cleared
        // before the device connection is dropped last.
        Logger.d(TAG, "logout post HidUpdateMessage hide.");
        EventBus.getDefault().post(new EventMessage.HidUpdateMessage(100));
        AutoPreviewQualityDetector.getInstance().stopDetect();
        LruCacheManager.getInstance().clearAllCache();

        mBitmapManager.clearBitmapCache();
        mResourceManager.clearCache();
        mDeviceConnectManager.logout();
    }

    public void initServerInfo(Receiver cb) {
        // The music list request sits inside the callback passed to requestSceneList, so it is
        // issued only when that callback runs. The show list and source list requests go out at
        // once, without waiting.
        mCommandManager.requestSceneList(mSceneManager, cb, (code, messages, command) -> {
            mCommandManager.requestGetMusicList(mResourceManager, cb);
        });
        mCommandManager.requestGetShowList(mShowManager, cb);
        mCommandManager.requestGetServerSourceList(mResourceManager, cb);
        mSceneManager.initServerInfo();
    }

    public void notifyAnnotation(AnnotationProtocol.Annotation annotation, boolean isNote) {
        // nodeMode is 1 only when a current scene exists and its type is 4. A type-2 scene or no
        // scene gives 0.
        annotation.nodeMode = (mSceneManager.getCurrentScene() != null && mSceneManager.getCurrentScene().getType() == 4) ? 1 : 0;

        // For shape_type 6 the caller's line width is overwritten with the eraser width from the
        // annotation manager's current status.
        if (annotation.shape_type == 6) {
            annotation.line_width = MainManager.getInstance().getAnnotationManager().getCurrentStatus().eraserWidth;
        }
        // If onAnnotationEvent returns true, the annotation is consumed: it is neither forwarded
        // nor passed to afterAnnotationEvent.
        if (mAnnotationManager.onAnnotationEvent(annotation))
            return;
        // The annotation is forwarded only when isNote is set and the annotation manager reports
        // it is initialized. afterAnnotationEvent runs whether or not it was forwarded.
        if (isNote && mAnnotationManager.getmInit())
            mCommandManager.notifyAnnotation(annotation);
        mAnnotationManager.afterAnnotationEvent(annotation);
    }

    public void requestSceneList(Receiver cb) {
        mCommandManager.requestSceneList(mSceneManager, cb);
    }

    public void requestShowList(Receiver cb) {
        mCommandManager.requestGetShowList(mShowManager, cb);
    }

    public void requestResourceList(Receiver cb) {
        mCommandManager.requestResourceList(mResourceManager, cb);
    }

    public void requestSwitchShow(int id, Receiver cb) {
        // Nothing is sent when switchShow returns false. On success the bitmap and file caches are
        // cleared. The scene list, device status and music list are then requested back to back
        // with the same cb, without waiting for the switch reply.
        if (mShowManager.switchShow(id)) {
            mCommandManager.requestSwitchShow(id, mShowManager, cb);
            mBitmapManager.clearBitmapCache();
            mFileManager.clearCache();
            mCommandManager.requestSceneList(mSceneManager, cb);
            mCommandManager.requestDeviceStatus(mSceneManager, cb);
            mCommandManager.requestGetMusicList(mResourceManager, cb);
        }
    }

    public void requestAddShow(String name, Receiver cb) {
        // Local show state is changed before each request goes out, and cb is passed to the
        // command manager unchanged.
        mShowManager.addShow();
        mCommandManager.requestAddShow(name, mShowManager, cb);
    }

    public void requestRemoveShow(int id, Receiver cb) {
        mShowManager.removeShow(id);
        mCommandManager.requestRemoveShow(id, mShowManager, cb);
    }

    public void requestRenameShow(String name, int id, Receiver cb) {
        mShowManager.renameShow(name, id);
        mCommandManager.requestRenameShow(id, name, mShowManager, cb);
    }

    public void requestSwitchScene(SceneProtocol.SceneInfo sceneInfo, Receiver cb) {
        // The mixer's frame timestamp for the new scene id is reset only when the scene manager
        // accepts the switch.
        if (mSceneManager.setRequestSwitchScene(sceneInfo)) {
            mCommandManager.requestSwitchScene(sceneInfo, mSceneManager, cb);
            openglMixer.resetFrameTimeStamp(sceneInfo.getId());
        }
    }

    public void requestAddScene(ResourceProtocol.ResourceInfo resourceInfo, Receiver cb) {
        mCommandManager.requestAddScene(resourceInfo, mResourceManager, cb);
    }

    public void requestRemoveScene(SceneProtocol.SceneInfo sceneInfo, Receiver cb) {
        // A null sceneInfo sends no request and goes to Assertions.checkState(false). Otherwise
        // the scene is removed locally before the request.
        if (sceneInfo != null) {
            mSceneManager.removeScene(sceneInfo);
            mCommandManager.requestRemoveScene(sceneInfo, mResourceManager, cb);
        } else {
            Assertions.checkState(false);
        }
    }

    public void requestRenameScene(String name, int id, Receiver cb) {
        mSceneManager.renameScene(name, id);
        // The request carries the current show id together with the scene id.
        mCommandManager.requestRenameScene(mShowManager.getCurrentShowId(), id, name, mShowManager, cb);
    }

    public void requestPicThumb(int sourceId, int fileId, boolean useCache, Receiver cb) {
        // When not logged in, the method returns without a request and cb is never called.
        if (!mDeviceConnectManager.isLogin()) {

            return;
        }
        // sourceId 0 is rejected: a stack trace is dumped and cb is never called.
        if (sourceId == 0) {
            UIHelper.dumpStackTrace("requestPicThumb error");
            return;
        }
        // A cache hit calls cb synchronously with SCENE_REQEUST_GET_THUBM_PIC, a null message and
        // a command carrying the bitmap and "sourceId". A miss, or useCache false, falls through
        // to the network request.
        if (useCache) {
            Bitmap bitmap = mResourceManager.findResourceThumb(sourceId, fileId);
            if (bitmap != null) {
                if (cb != null) {
                    Log.d("debug_recyclerview", "requestPicThumb from cache map");
                    cb.handleReceive(SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC, null, CustomCommand.builder().bitmap(bitmap).bundle("sourceId", sourceId).build());
                }
                return;
            }
        }
        Log.d("debug_recyclerview", "requestPicThumb from network request");
        mCommandManager.requestPicThumb(sourceId, fileId, mResourceManager, cb);
    }

    public void clearThumb(int file_id) {
        mResourceManager.clearThumb(file_id);
    }

    public void requestWebHomeThumb(int resId, int chapter, boolean useCache, Receiver cb) {
        // Unlike requestPicThumb, there is no login check here. A cache hit is looked up by resId
        // alone and the reply adds "cover"=1 to the bundle.
        if (resId == 0) {
            UIHelper.dumpStackTrace("requestWebHomeThumb error");
            return;
        }
        if (useCache) {
            Bitmap bitmap = mResourceManager.findWebHomeThumb(resId);
            if (bitmap != null) {
                if (cb != null) {
                    Log.d("debug_requestPdfThumb", "requestWebHomeThumb from cache map position " + 0);
                    cb.handleReceive(SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC, null, CustomCommand.builder().bitmap(bitmap).bundle("sourceId", resId).bundle("cover", 1).build());
                }
                return;
            }
        }
        Log.d("debug_requestPdfThumb", "requestWebHomeThumb from network request position " + 0);
        mCommandManager.requestWebHomeThumb(resId, mResourceManager, cb);
    }

    public void requestPdfThumb(int resId, int chapter, boolean useCache, Receiver cb) {
        // The thumbnail is always looked up and requested with file index 0, and a cache hit adds
        // "arg"=0 to the bundle.
        if (resId == 0) {
            UIHelper.dumpStackTrace("requestPdfThumb error");
            return;
        }
        if (useCache) {
            Bitmap bitmap = mResourceManager.findResourceThumb(resId, 0);
            if (bitmap != null) {
                if (cb != null) {
                    Log.d("debug_requestPdfThumb", "requestPdfThumb from cache map position " + 0);
                    cb.handleReceive(SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC, null, CustomCommand.builder().bitmap(bitmap).bundle("sourceId", resId).bundle("arg", 0).build());
                }
                return;
            }
        }
        Log.d("debug_requestPdfThumb", "requestPdfThumb from network request position " + 0);
        mCommandManager.requestPdfThumb(resId, 0, mResourceManager, cb);
    }

    public void requestPdfCover(int resId, boolean useCache, Receiver cb) {
        // It uses its own cover cache (findPDFCover), but a cache hit replies with the same bundle
        // keys as requestPdfThumb.
        if (resId == 0) {
            UIHelper.dumpStackTrace("requestPdfThumb error");
            return;
        }
        if (useCache) {
            Bitmap bitmap = mResourceManager.findPDFCover(resId);
            if (bitmap != null) {
                if (cb != null) {
                    Log.d("debug_requestPdfThumb", "requestPdfCover from cache sourceId=" + resId);
                    cb.handleReceive(SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC, null, CustomCommand.builder().bitmap(bitmap).bundle("sourceId", resId).bundle("arg", 0).build());
                }
                return;
            }
        }
        Log.d("debug_requestPdfThumb", "requestPdfCover from network request sourceId=" + resId);
        mCommandManager.requestPdfCover(resId, mResourceManager, cb);
    }

    public boolean requestNoteThumb(int sceneId, boolean isThumbnail, Receiver cb) {
        // Scene ids below 100 return false with no request.
        if (sceneId < 100) return false;
        boolean request = false;
        BitmapManager.ThumbInfo thumbInfo = mBitmapManager.findThumbInfo(sceneId);
        // The local-cache flag is cleared even when no request is sent below.
        if (thumbInfo != null)
            thumbInfo.localCacheDone = false;
        // A scene with no ThumbInfo sends modifyTime 0.
        long modifyTime = thumbInfo == null ? 0 : thumbInfo.modifyTime;
        // A request already waiting for the same sceneId and isThumbnail is not sent again.
        // Example: if 150 with isThumbnail true is queued, the call returns false; otherwise it
        // sends and returns true.
        if (!mBitmapManager.inWaitQueue(sceneId, isThumbnail)) {
            mCommandManager.requesetNoteThumb(sceneId, isThumbnail, modifyTime, mSceneManager, cb);
            request = true;
        }
        return request;
    }

    public void requestSrtStream(int id, Receiver cb) {
        mCommandManager.requestStartSrtStream(id, mResourceManager, cb);
    }

    public void requestDeviceStatus(Receiver cb) {
        mCommandManager.requestDeviceStatus(mSceneManager, cb);
    }

    public void notifyBoardMode(int state) {
        // The mode is sent first, then mirrored into the current annotation status when one
        // exists. A HidUpdateMessage built with no arguments is then posted.
        mCommandManager.notifyBoardMode(state);
        if (mSceneManager.getCurrentAnnotationStatus() != null)
            mSceneManager.getCurrentAnnotationStatus().boardMode = state;
        EventBus.getDefault().post(new EventMessage.HidUpdateMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServiceOnline(JNIMessage.SSDPServiceOnlineInfo info) {
    }

    public void requestForceIFrame(int srtId) {
        Log.d("debug_forceIFrame", "requestForceIFrame");
        mCommandManager.requestForceIFrame(srtId);
    }

    public void requestSetVideoState(int layerId, int sourceId, int playState, Receiver receiver) {
        mCommandManager.requestSetVideoState(layerId, sourceId, playState, receiver);
    }

    public void requestSetVideoPlayRangeConfig(int layerId, int sourceId, int sceneId, long startTime, long endTime, Receiver cb) {
        mCommandManager.requestSetVideoPlayRangeConfig(layerId, sourceId, sceneId, startTime, endTime, cb);
    }

    public void requestSeekVideo(int layerId, int sourceId, int progress, Receiver cb) {
        mCommandManager.requestSeekVideo(layerId, sourceId, progress, cb);
    }

    /**
     * layerIndex is an index into the current scene's layer list, so a missing current scene or an
     * out-of-range index throws here. Local state changes before the request is sent.
     */
    public void requestSetVideoPolicy(int sceneId, int policy, int layerIndex, int sourceId, Receiver cb) {
        SceneProtocol.LayerInfo layerInfo = mSceneManager.getCurrentScene().getLayerList().get(layerIndex);
        layerInfo.setVideoPolicy(policy);
        mCommandManager.requestSetVideoPolicy(sceneId, policy, layerIndex, sourceId, cb);
    }

    public void requestFTB(int enable, Receiver cb) {
        // Local FTB state is set before the request goes out.
        mSceneManager.setFTBEnable(enable);
        mCommandManager.requestFTB(enable, mSceneManager, cb);
    }

    public void updateVolume(
            int layerId, int audioType, int volume, int muted, Receiver cb) {
        // Unlike most setters here, the request is sent with the current scene id before the audio
        // manager applies the volume locally.
        mCommandManager.requestVolumeUpdate(mSceneManager.getCurrentSceneId(),
                layerId, audioType, volume, muted, getAudioManager(), cb);
        getAudioManager().changeVolume(audioType, volume, muted);
    }

    public void requestSwitchDBNotify(int enable, Receiver cb) {
        mCommandManager.requestSwitchDBNotify(enable, cb);
    }

    public void requestSetAppPreviewEncodeMode(int mode) {
        // Local state is updated first; neither request takes a Receiver.
        mSceneManager.setEncodeMode(mode);
        mCommandManager.requestSetAppPreviewEncodeParam(mode);
    }

    public void requestSetMusicPolicy(int policy) {
        mMusicStateManager.setPolicy(policy);
        mCommandManager.requestSetMusicPolicy(policy);
    }

    public void startSceneEdit(int sceneId, int template, Receiver cb) {
        mCommandManager.requestEnterSceneEdit(sceneId, template, mSceneManager, cb);
    }

    public void cancelSceneEdit(int sceneId, boolean apply, Receiver cb) {
        // Nothing happens when no scene edit is active. Otherwise the local edit is cancelled with
        // the same apply flag before the exit request goes out.
        if (mSceneManager.isEditing()) {
            mSceneManager.cancelSceneEdit(apply);
            mCommandManager.requestExitSceneEdit(sceneId, apply, mSceneManager, cb);
        }
    }

    public void requestEditingScene(Receiver cb) {
        mCommandManager.requestGetEditScene(mSceneManager, cb);
    }

    /**
     * Only the rotation of layer 0 is mirrored locally, and only when a scene is found for sceneId.
     * The request is sent either way, and its reply is just logged.
     */
    public void requestUpdateBackground(int sceneId, int layerId, SceneProtocol.LayerInfo layer) {
        SceneProtocol.SceneInfo scene = mSceneManager.getScene(sceneId);
        if (scene != null) {

            // The scene's layer list must be non-empty, or get(0) throws.
            scene.getLayerList().get(0).setRotation(layer.getRotation());
        }
        mCommandManager.requestUpdateBackground(sceneId, layerId, layer, new Receiver() {
            @Override
            public void handleReceive(int what, String msg, Command cmd) {
                Log.d("debug_set_note_bg", "request response");
            }
        });
    }

    /**
     * layerId identifies the layer in the current scene. When no such layer exists the method returns
     * without a request and cb is never called.
     */
    public void requestUpdateScene(int editType, int sceneId, int layerId, Receiver cb) {
        SceneProtocol.LayerInfo layerInCurrent = mSceneManager.getLayerInCurrent(layerId);
        if (layerInCurrent == null) return;
        Log.d("requestUpdateScene", "onScroll getLayerInCurrent=" + layerInCurrent + " x=" + layerInCurrent.getSrcWindow().getX() + " y=" + layerInCurrent.getSrcWindow().getY());

        // Each editType is a single bit value that picks one update: 4 window, 8 source window, 16
        // frame, 32 flip, 64 rotation, 4096 divider. Any other value, including a combined one
        // such as 12 (4|8), sends nothing and cb is never called.
        switch (editType) {
            case 4:
                mCommandManager.requestUpdateWindow(sceneId, layerId, layerInCurrent, mSceneManager, cb);
                break;
            case 8:
                mCommandManager.requestUpdateSrcWindow(sceneId, layerId, layerInCurrent, mSceneManager, cb);
                break;
            case 16:
                mCommandManager.requestUpdateFrame(sceneId, layerId, layerInCurrent, mSceneManager, cb);
                break;
            case 32:
                mCommandManager.requestUpdateFlip(sceneId, layerId, layerInCurrent, mSceneManager, cb);
                break;
            case 64:
                mCommandManager.requestUpdateRotation(sceneId, layerId, layerInCurrent, mSceneManager, cb);
                break;
            case 4096:
                // The divider update uses the current scene's id and object rather than the
                // sceneId argument, and takes no layer.
                mCommandManager.requestUpdateDivider(mSceneManager.getCurrentSceneId(), mSceneManager.getCurrentScene(), mSceneManager, cb);
                break;
            default:
                break;
        }
    }

    public void requestGetNoteBgResources(Receiver cb) {
        mCommandManager.requestGetNoteBgSources(mSceneManager, cb);
    }

    public void requestAddNote(int mode, boolean isOpen, Receiver cb) {
        // An open note passes 0 as the background id; otherwise the show's default note background
        // id is sent.
        mCommandManager.requestAddNote(isOpen ? 0 : mShowManager.getDefaultNoteBgId(), mSceneManager, cb);
    }

    public void requestAddSceneWithSource(int resourceId, Receiver... cbs) {
        // A placeholder scene is created locally before the request, and all receivers are
        // forwarded as given.
        mSceneManager.quickCreateScene();
        mCommandManager.requestAddSceneWithSource(resourceId, cbs);
    }

    public void requestAddEmptyWebpageScene(Receiver... cbs) {
        mSceneManager.quickCreateScene();
        mCommandManager.requestAddEmptyWebpageScene(cbs);
    }

    public void startEnterNoteEdit(int sceneId, boolean newItem, boolean hasSrcId, Receiver cb) {
        // The guard stops a second enter while a note edit is active. The local flag is set only
        // after the request has been handed off.
        if (!mSceneManager.isNoteEditing()) {
            mCommandManager.requestEnterNoteEdit(sceneId, newItem, hasSrcId, mSceneManager, cb);
            mSceneManager.startNoteEdit();
        }
    }

    public void cancelNoteEdit(int sceneId, boolean apply, Receiver cb) {
        // Nothing happens when no note edit is active. Otherwise local state is updated before the
        // exit request.
        if (mSceneManager.isNoteEditing()) {
            mSceneManager.cancelNoteEdit(apply);
            mCommandManager.requestExitNoteEdit(sceneId, apply, mSceneManager, cb);
        }
    }

    public void requestGetNoteAnnotationConfig(Receiver cb) {
        mCommandManager.requestGetNoteAnnotationConfig(mSceneManager, cb);
    }

    /**
     * Encoding to UTF-8 and decoding again gives back an equal string. Every JVM supports UTF-8,
     * so s is never left null in practice; a null fileName becomes "".
     */
    public void requestImportSource(String fileName, String md5, int sourceType, Receiver cb) {
        String s = null;
        if (fileName != null) {
            try {
                String text = fileName.toString();
                byte[] bytes = text.getBytes("UTF-8");
                int length = bytes.length;
                s = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else s = new String("");
        mCommandManager.requestImportSource(s, md5, sourceType, mSceneManager, mResourceManager, cb);
    }

    public void requestImportBgSource(String fileName, String md5, Receiver cb) {
        mCommandManager.requestImportBgSource(fileName, md5, mSceneManager, cb);
    }

    public void requestImportBgLayerSource(String fileName, String md5, Receiver cb) {
        mCommandManager.requestImportBgLayer(fileName, md5, mSceneManager, cb);
    }

    public void requestStartRecord(Receiver cb) {
        // getCommandManager is used here, so a bare CommandManager is created if none exists yet.
        getCommandManager().requestStartRecord(mSceneManager, cb);
    }

    public void requestStopRecord(Receiver cb) {
        getCommandManager().requestStopRecord(mSceneManager, cb);
    }

    public void saveCurrentToNote(int id, Receiver cb) {
        // The enter and exit requests, with apply true, are issued back to back with the same cb.
        // The scene manager's note-edit state is not touched, unlike startEnterNoteEdit.
        mCommandManager.requestEnterNoteEdit(id, true, true, mSceneManager, cb);
        mCommandManager.requestExitNoteEdit(id, true, mSceneManager, cb);
    }

    public void requestCopyScene(int sceneId, String name, int sceneType, Receiver cb) {
        // Passes the source scene id, new name and scene type straight to the command manager,
        // with the scene manager for the reply.
        mCommandManager.requestCopyScene(sceneId, name, sceneType, mSceneManager, cb);
    }
}
