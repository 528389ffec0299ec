/*
 * Builds JSON requests for a remote scene, show, media and device service and hands them to a
 * NetworkSender. It also exposes a NetworkReceiver that registered Receivers use to get
 * notifications. Each public method fills a protocol object with Gson, a JSONObject or a format
 * string, then calls one of the private send helpers. The helpers wrap the command id, the
 * payload, an optional scene id, source id or one or two integer bundle entries, and the caller's
 * receivers into a RequestCommand, or into a NotifyCommand that has no receivers. init must run
 * before receivers are registered. Sends made while the sender is null are dropped without error.
 * Edit commands also attach editReceiver, which posts an EventBus event when the reply reports
 * success.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.NetworkReceiver;
import com.lanlefen.usbfusion.controller.Command.NetworkSender;
import com.lanlefen.usbfusion.controller.Command.NotifyCommand;
import com.lanlefen.usbfusion.controller.Command.RequestCommand;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.ControlProtocol;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.NoteProtocol;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.ShowProtocol;
import com.lanlefen.usbfusion.model.WebBrowserProtocol;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;

import java.util.AbstractMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one sender and one notification receiver for the whole manager. Every public method
 * returns void at once, and the outcome of a request reaches the caller only through the Receiver
 * instances it passed in.
 */
public class CommandManager {

    private final static String TAG = "CommandManager";

    // 命令发送器
    private NetworkSender mNetworkSender;

    // 通知接收器
    private NetworkReceiver mNetworkReceiver;

    // 处理编辑命令返回的接收器
    private Receiver editReceiver = new Receiver() {
        // Shared reply handler that sendRequestEditCommand appends after the caller's own
        // receivers, so every edit request gets it. It reads only the common response header and
        // ignores the rest of the reply body.
        @Override
        public void handleReceive(int cmd, String json, Command command) {
            // The reply is parsed as a bare ResponseHeader. A reply that Gson cannot turn into an
            // object yields null, and the method then returns without posting anything. Only a
            // header whose isSuccess() is true produces the RequestEditEvent; failures are left to
            // the caller's receivers.
            SceneProtocol.ResponseHeader response = GsonUtils.fromJson(json, SceneProtocol.ResponseHeader.class);
            if (response == null) return;
            // 编辑成功
            if (response.isSuccess()) {
                // 通知编辑请求已完成
                EventBus.getDefault().post(new EditorMessage.RequestEditEvent());
            }
        }
    };

    /**
     * 初始化命令管理器
     */
    public void init() {
        // Creates new sender and receiver instances on every call. Calling init a second time
        // without deInit replaces the old instances without de-initialising them.
        mNetworkSender = new NetworkSender();
        mNetworkSender.init();

        mNetworkReceiver = new NetworkReceiver();
        mNetworkReceiver.init();
    }

    /**
     * 反初始化
     */
    public void deInit() {
        // The null checks let deInit run safely before init. The fields are not cleared
        // afterwards, so later sends still reach the de-initialised sender object rather than
        // being dropped by the null guards.
        if (mNetworkSender != null) {
            mNetworkSender.deInit();
        }
        if (mNetworkReceiver != null) {
            mNetworkReceiver.deInit();
        }
    }

    /**
     * 注册通知接收器
     *
     * @param receiver
     */
    public void regNotifyReceiver(Receiver receiver) {
        // There is no null guard here, so init must have run first, or this call throws a
        // NullPointerException on mNetworkReceiver.
        mNetworkReceiver.regReceiver(receiver);
    }

    /**
     * 反注册通知接收器
     *
     * @param receiver
     */
    public void unregNotifyReceiver(Receiver receiver) {
        // Same precondition as regNotifyReceiver: init must already have created mNetworkReceiver.
        mNetworkReceiver.unregReceiver(receiver);
    }

    /**
     * 清除请求/通知队列
     */
    public void clearCommands() {
        // Delegates to the sender's own queue clearing. Before init this is a no-op.
        if (mNetworkSender != null) {
            mNetworkSender.clearCommands();
        }
    }

    /// 发送请求命令

    /**
     * 请求场景列表
     *
     * @param receivers
     */
    public void requestSceneList(Receiver... receivers) {

        // Always asks for the first page of at most 50 entries of type "preset"; no further pages
        // are requested here.
        SceneProtocol.RequestGetSceneList requestJson = new SceneProtocol.RequestGetSceneList();
        requestJson.type = "preset";
        requestJson.pageIndex = 0;
        requestJson.pageSize = 50;
        String json = GsonUtils.toJson(requestJson);

        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_GET_SCENE_LIST, json, receivers);
    }

    /**
     * 请求新增场景
     *
     * @param res
     * @param receivers
     */
    public void requestAddScene(ResourceProtocol.ResourceInfo res, Receiver... receivers) {
        // Name and source id come from the resource. The command id is the literal 3 and not a
        // SceneProtocol constant, so a change to the protocol constants does not affect this call.
        SceneProtocol.RequsetAddScene requestJson = new SceneProtocol.RequsetAddScene();
        requestJson.type = Common.SCENE_TYPE_PRESET;
        requestJson.name = res.getName();
        requestJson.sourceId = res.getId();
        String json = GsonUtils.toJson(requestJson);

        sendRequestCommand(3, json, receivers);
    }

    /**
     * 请求新增带资源的场景
     *
     * @param srcId
     * @param receivers
     */
    public void requestAddSceneWithSource(int srcId, Receiver... receivers) {
        // A JSONException is rethrown as an unchecked RuntimeException, so no request is sent if
        // the put fails.
        JSONObject json = new JSONObject();
        try {
            json.put("sourceId", srcId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_CREATE_SCENE_WITH_SOURCE, json.toString(), receivers);
    }


    //增加空Web页面Scene
    public void requestAddEmptyWebpageScene(Receiver... receivers) {
        // Sends an empty string as the payload, with no body fields at all.
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_CREATE_SCENE_WITH_EMPTY_WEBPAGE, "", receivers);
    }

    /**
     * @param scene 请求删除场景信息
     */
    public void requestRemoveScene(SceneProtocol.SceneInfo scene, Receiver... receivers) {
        // The show id is read from the ShowManager at call time, so the request targets whichever
        // show is current when the method runs. The scene's type is attached as the "sceneType"
        // bundle entry, which selects the one-entry sendRequestCommand overload.
        SceneProtocol.RequestRemoveScene json = new SceneProtocol.RequestRemoveScene();
        json.sceneId = scene.getId();
        json.showId = MainManager.getInstance().getShowManager().getCurrentShowId();
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_REMOVE_SCENE, GsonUtils.toJson(json),
                new AbstractMap.SimpleEntry<String, Integer>("sceneType", scene.getType()),
                receivers);
    }

    /**
     * Despite its name, this sends a request command with an empty payload; the given receivers
     * handle its reply like any other request.
     */
    public void registerNotifyCurrentChangedListener(Receiver... receivers) {
        sendRequestCommand(SceneProtocol.CMD_SCENE_NOTIFY_CURRENT_CHANGED, "", receivers);
    }

    /**
     * 请求删除场景列表
     *
     * @param ids
     * @param receivers
     */
    public void requestRemoveScenes(String ids, Receiver... receivers) {
        // ids is placed in the payload exactly as given, with no parsing. This uses the same
        // command as single-scene removal but always bundles "sceneType" as the fixed value 4
        // instead of a value taken from a scene.
        SceneProtocol.RequestRemoveScenes json = new SceneProtocol.RequestRemoveScenes();
        json.sceneIds = ids;
        json.showId = MainManager.getInstance().getShowManager().getCurrentShowId();
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_REMOVE_SCENE, GsonUtils.toJson(json),
                new AbstractMap.SimpleEntry<String, Integer>("sceneType", 4),
                receivers);
    }

    /**
     * 请求场景重命名
     *
     * @param id
     * @param name
     * @param receivers
     */
    public void requestRenameScene(int showId, int id, String name, Receiver... receivers) {
        // Unlike the removal methods, the show id is supplied by the caller and not read from the
        // ShowManager.
        SceneProtocol.RequestRenameScene json = new SceneProtocol.RequestRenameScene();
        json.name = name;
        json.sceneId = id;
        json.showId = showId;
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_RENAME, GsonUtils.toJson(json), receivers);
    }

    /**
     * 调整场景的顺序
     *
     * @param id       场景id
     * @param position 场景顺序
     * @param receivers
     */
    public void requestChangeScenePosition(int id, int position, Receiver... receivers) {
        // Sends the scene id and its new position as given; no range check is made on position
        // here.
        SceneProtocol.RequestChangePosition json = new SceneProtocol.RequestChangePosition();
        json.sceneId = id;
        json.position = position;
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_CHANGE_POSITION, GsonUtils.toJson(json), receivers);
    }

    /**
     * Only the scene's id is copied into the request; the rest of the SceneInfo is not sent.
     */
    public void requestSwitchScene(SceneProtocol.SceneInfo scene, Receiver... receivers) {
        SceneProtocol.RequestSwitchScene json = new SceneProtocol.RequestSwitchScene();
        json.id = scene.getId();
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_SWITCH_SCENE, GsonUtils.toJson(json), receivers);
    }

    /**
     * 场景冻结
     *
     * @param sceneId
     * @param receivers
     */
    public void requestFrozenScene(int sceneId, Receiver... receivers) {
        // Carries only the scene id.
        SceneProtocol.RequestSceneFrozen requestJson = new SceneProtocol.RequestSceneFrozen();
        requestJson.sceneId = sceneId;

        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_FROZEN, GsonUtils.toJson(requestJson), receivers);
    }

    /**
     * 请求复制场景
     *
     * @param sceneId
     * @param receivers
     */
    public void requestCopyScene(int sceneId, String name, int sceneType, Receiver... receivers) {
        // The source scene id is sent in the payload and is also attached as the "sceneId" bundle
        // entry with the command.
        SceneProtocol.RequestCopyScene requestJson = new SceneProtocol.RequestCopyScene();
        requestJson.sceneId = sceneId;
        requestJson.name = name;
        requestJson.sceneType = sceneType;

        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_COPY, GsonUtils.toJson(requestJson),
                new AbstractMap.SimpleEntry<String, Integer>("sceneId", sceneId), receivers);
    }

    /**
     * Sends an empty payload.
     */
    public void requestServerAoPrimitiveSet(Receiver... receivers) {
        sendRequestCommand(SceneProtocol.CMD_ANNOTATION_REQUEST_PRIMITIVE_SET, "", receivers);
    }


    //请求源列表
    public void requestResourceList(Receiver... receivers) {
        // Uses the literal command 1003 with fixed query values: parent "root", type 7, first
        // page, page size 50.
        ResourceProtocol.RequestGetResourceList requestJson = new ResourceProtocol.RequestGetResourceList();
        requestJson.parentId = "root";
        requestJson.type = 7;
        requestJson.pageIndex = 0;
        requestJson.pageSize = 50;
        String json = GsonUtils.toJson(requestJson);

        sendRequestCommand(1003, json, receivers);
    }

    public void requestPicThumb(int srcId, int arg, Receiver... receivers) {
        // mediaProgress takes arg and pdfPosition is fixed at 0. For example, requestPicThumb(12,
        // 3000) sends sourceId 12 and mediaProgress 3000, and bundles sourceId=12 and arg=3000
        // through the two-entry overload.
        SceneProtocol.RequestResourceThumb requestJson = new SceneProtocol.RequestResourceThumb();
        requestJson.sourceId = srcId;
        requestJson.mediaProgress = arg;
        requestJson.pdfPosition = 0;
        String json = GsonUtils.toJson(requestJson);

        sendRequestCommand(SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC, json, new AbstractMap.SimpleEntry<String, Integer>("sourceId", srcId),
                new AbstractMap.SimpleEntry<String, Integer>("arg", arg), receivers);
    }

    public void requestPdfCover(int srcId, Receiver... receivers) {
        // Same command and payload type as requestPicThumb with both positions at 0. The second
        // bundle entry is "cover"=1 instead of "arg".
        SceneProtocol.RequestResourceThumb requestJson = new SceneProtocol.RequestResourceThumb();
        requestJson.sourceId = srcId;
        requestJson.mediaProgress = 0;
        requestJson.pdfPosition = 0;
        String json = GsonUtils.toJson(requestJson);

        sendRequestCommand(SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC, json,
                new AbstractMap.SimpleEntry<String, Integer>("sourceId", srcId),
                new AbstractMap.SimpleEntry<String, Integer>("cover", 1),
                receivers);
    }

    public void requestPdfThumb(int srcId, int page, Receiver... receivers) {
        // The show id is filled in before serialisation because the early return below depends on
        // it.
        SceneProtocol.RequestPdfThumb requestJson = new SceneProtocol.RequestPdfThumb();
        requestJson.sourceId = srcId;
        requestJson.mediaProgress = 0;
        requestJson.pdfPosition = page;
        requestJson.showId = MainManager.getInstance().getShowManager().getCurrentShowId();
        // When the current show id is 0, the method returns and nothing is sent. The receivers are
        // then never called.
        if (requestJson.showId == 0) {
            return;
        }
        String json = GsonUtils.toJson(requestJson);

        sendRequestCommand(SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC, json,
                new AbstractMap.SimpleEntry<String, Integer>("sourceId", srcId),
                new AbstractMap.SimpleEntry<String, Integer>("arg", page),
                receivers);
    }

    public void requestWebHomeThumb(int srcId, Receiver... receivers) {
        // homePage is fixed at 1. The bundle marks the request with "cover"=1, like
        // requestPdfCover, so replies for web and PDF covers carry the same bundle shape.
        SceneProtocol.RequestWebHomeThumb requestJson = new SceneProtocol.RequestWebHomeThumb();
        requestJson.sourceId = srcId;
        requestJson.homePage = 1;
        String json = GsonUtils.toJson(requestJson);

        sendRequestCommand(SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC, json,
                new AbstractMap.SimpleEntry<String, Integer>("sourceId", srcId),
                new AbstractMap.SimpleEntry<String, Integer>("cover", 1),
                receivers);
    }

    public void requestStartSrtStream(int type, Receiver... receivers) {
        // The payload is formatted by hand as a single "id" field holding type. The same value is
        // also attached as the "type" bundle entry.
        String json = String.format(Locale.getDefault(), "{\"id\": %d}", type);
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_START_SRT, json, new AbstractMap.SimpleEntry<String, Integer>("type", type), receivers);
    }

    public void notifyBoardMode(int type) {
        // Sent as a NotifyCommand, so no receivers are involved and no reply is routed back to
        // this caller.
        ControlProtocol.NotifyBoardMode json = new ControlProtocol.NotifyBoardMode();
        json.setBoardMode(type);
        String request = GsonUtils.toJson(json);
        sendNotifyCommand(SceneProtocol.CMD_ANNOTATION_REQUEST_SWITCH_BOARD, request);
    }

    public void notifyAnnotation(AnnotationProtocol.Annotation ann) {
        // The whole Annotation object is serialised as is and sent as a notification without
        // receivers.
        String request = GsonUtils.toJson(ann);
        sendNotifyCommand(SceneProtocol.CMD_ANNOTATION_NOTIFY, request);
    }

    public void requestDeviceStatus(Receiver... receivers) {
        // Empty payload; the status arrives through the given receivers.
        sendRequestCommand(SceneProtocol.CMD_REQUEST_GET_DEVICE_STATUS, "", receivers);
    }

    public void requestForceIFrame(int srtId) {
        // This request is sent with no receivers, so any reply has no per-request handler here.
        String json = String.format(Locale.getDefault(), "{\"srtId\": %d}", srtId);
        sendRequestCommand(SceneProtocol.CMD_REQUEST_FORCE_I_FRAME, json);
    }

    /// 场景连接命令

    /**
     * 设置视频播放状态
     *
     * @param layer
     * @param sourceId
     * @param playState
     * @param receivers
     */
    public void requestSetVideoState(int layer, int sourceId, int playState, Receiver... receivers) {
        // Builds the playback-control request from the three arguments. The values are passed
        // through unchanged, without validation.
        SceneProtocol.RequestSetVideoState requestJson = new SceneProtocol.RequestSetVideoState();
        requestJson.layerId = layer;
        requestJson.sourceId = sourceId;
        requestJson.status = playState;
        // Debug log of the three values before sending.
        Logger.d("debug_video_progress", TAG, " layerId:" + layer + "  sourceID:" + sourceId + "  playState:" + playState);

        sendRequestCommand(SceneProtocol.CMD_AVPLAYER_REQUEST_CONTROL, GsonUtils.toJson(requestJson), receivers);
    }

    /**
     * 设置视频指定播放进度
     *
     * @param layer
     * @param sourceId
     * @param progress
     * @param receivers
     */
    public void requestSeekVideo(int layer, int sourceId, int progress, Receiver... receivers) {
        // The request is serialised twice, once for the log and once for sending. Both calls work
        // on the same unchanged object, so the two JSON strings are equal.
        SceneProtocol.RequestSeekVideo requestJson = new SceneProtocol.RequestSeekVideo();
        requestJson.layerId = layer;
        requestJson.sourceId = sourceId;
        requestJson.progress = progress;
        Logger.d("seek_debug", TAG, "GsonUtils.toJson(requestSeekVideo) :" + GsonUtils.toJson(requestJson));

        sendRequestCommand(SceneProtocol.CMD_AVPLAYER_REQUEST_SEEK, GsonUtils.toJson(requestJson), receivers);
    }

    /**
     * Takes a request the caller has already filled. It uses the same command as
     * requestSetVideoPolicy, which builds its request from separate arguments.
     */
    public void requestSetVideoPolicyV2P3(SceneProtocol.RequestVideoPolicy requestJson, Receiver... receivers) {
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_SET_VIDEO_POLICY, GsonUtils.toJson(requestJson), receivers);
    }

    /**
     * 设置视频播放策略
     *
     * @param sceneId
     * @param policyType
     * @param layerID
     * @param sourceId
     * @param receivers
     */
    public void requestSetVideoPolicy(int sceneId, int policyType, int layerID, int sourceId, Receiver... receivers) {
        // Builds the policy request field by field; layerID and sourceId go into the request
        // exactly as passed.
        SceneProtocol.RequestVideoPolicy requestJson = new SceneProtocol.RequestVideoPolicy();
        requestJson.sceneId = sceneId;
        requestJson.layerId = layerID;
        requestJson.sourceId = sourceId;
        requestJson.videoPolicy = policyType;

        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_SET_VIDEO_POLICY, GsonUtils.toJson(requestJson), receivers);
    }

    /**
     * The HID request carries only an actionType field.
     */
    public void requestHidAction(int action, Receiver... receivers) {
        JSONObject json = new JSONObject();
        try {
            // If the put fails, the stack trace is printed and the method goes on to send the
            // object as it stands.
            json.put("actionType", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d("hi_debug", "CMD_HID_REQUEST_ACTION json " + json.toString());

        // 没有接收器时以通知方式发送
        if (receivers == null || receivers.length == 0) {
            // A call with no receiver arguments gets an empty varargs array, not null. That case
            // is sent as a notification; an explicit null array also takes this path.
            sendNotifyCommand(SceneProtocol.CMD_HID_REQUEST_ACTION, json.toString());
        } else {
            // With at least one receiver, the same command and payload go out as a request so that
            // the reply can be delivered.
            sendRequestCommand(SceneProtocol.CMD_HID_REQUEST_ACTION,
                    json.toString(), receivers);
        }
    }

    public void requestPtzControl(String request, Receiver... receivers) {
        // The caller's string is forwarded unchanged as the payload, so the caller is responsible
        // for its JSON form.
        sendRequestCommand(SceneProtocol.CMD_PTZ_REQUEST_CONTROL_DEVICE, request, receivers);
    }

    public void requestSetPtzBean(int sceneId, int layerId, SceneProtocol.PtzBean packet, Receiver... receivers) {
        // The PTZ data is wrapped with the scene and layer ids and sent through the edit path, so
        // editReceiver is attached as well. The editType 16384 is passed as given.
        SceneProtocol.RequestPtzInfo request = new SceneProtocol.RequestPtzInfo(packet);
        request.sceneId = sceneId;
        request.layerId = layerId;
        request.editType = 16384;
        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    public void requestSetSelectPtzSource(int sceneId, int layerId, Receiver... receivers) {
        // Uses editType -1 but goes through the plain request path, so editReceiver is not
        // attached.
        SceneProtocol.RequestPtzInfo request = new SceneProtocol.RequestPtzInfo();
        request.sceneId = sceneId;
        request.layerId = layerId;
        request.editType = -1;
        sendRequestCommand(SceneProtocol.CMD_SCENE_SET_SELECTED_PTZ_SOURCE, GsonUtils.toJson(request), receivers);
    }

    public void requestGetSelectPtzSource(Receiver... receivers) {
        // Empty payload; the selected PTZ source comes back through the receivers.
        sendRequestCommand(SceneProtocol.CMD_SCENE_GET_SELECTED_PTZ_SOURCE, "", receivers);
    }

    /**
     * 请求音乐列表
     *
     * @param receivers
     */
    public void requestGetMusicList(Receiver... receivers) {
        // Empty payload.
        sendRequestCommand(SceneProtocol.CMD_MUSIC_REQUEST_GET_MUSIC_LIST, "", receivers);
    }

    /**
     * 切换背景音乐
     *
     * @param musicId   音乐id
     * @param receivers
     */
    public void requestSwitchMusic(int musicId, Receiver... receivers) {
        // Carries only the music id.
        ResourceProtocol.RequestSwitchMusic requestJson = new ResourceProtocol.RequestSwitchMusic();
        requestJson.musicId = musicId;

        sendRequestCommand(SceneProtocol.CMD_MUSIC_REQUEST_SWITCH_MUSIC, GsonUtils.toJson(requestJson), receivers);
    }

    /**
     * 播放，暂停，继续播放
     *
     * @param status
     * @param receivers
     */
    public void requestControlMusic(int status, Receiver... receivers) {
        // status is forwarded without mapping. The method comment lists play, pause and resume,
        // but the values accepted are defined by the protocol.
        ResourceProtocol.RequestMusicControl requestJson = new ResourceProtocol.RequestMusicControl();
        requestJson.status = status;

        sendRequestCommand(SceneProtocol.CMD_MUSIC_REQUEST_CONTROL, GsonUtils.toJson(requestJson), receivers);
    }

    /**
     * 指定音乐播放进度
     *
     * @param progress
     * @param receivers
     */
    public void requestSeekMusic(int progress, Receiver... receivers) {
        // progress is forwarded as given; no clamping is done here.
        ResourceProtocol.RequestMusicSeek requestJson = new ResourceProtocol.RequestMusicSeek();
        requestJson.progress = progress;

        sendRequestCommand(SceneProtocol.CMD_MUSIC_REQUEST_SEEK, GsonUtils.toJson(requestJson), receivers);
    }

    /**
     * 设置音乐播放策略
     *
     * @param policy
     * @param receivers
     */
    public void requestSetMusicPolicy(int policy, Receiver... receivers) {
        // Carries only the policy value.
        ResourceProtocol.RequestMusicSetPolicy requestJson = new ResourceProtocol.RequestMusicSetPolicy();
        requestJson.musicPolicy = policy;

        sendRequestCommand(SceneProtocol.CMD_MUSIC_REQUEST_SET_POLICY, GsonUtils.toJson(requestJson), receivers);
    }

    /**
     * 播放下一首音乐
     *
     * @param receivers
     */
    public void requestPlayMusicNext(Receiver... receivers) {
        // Empty payload, like requestPlayMusicPrev.
        sendRequestCommand(SceneProtocol.CMD_MUSIC_REQUEST_NEXT, "", receivers);
    }

    public void requestPlayMusicPrev(Receiver... receivers) {
        sendRequestCommand(SceneProtocol.CMD_MUSIC_REQUEST_PREVIOUS, "", receivers);
    }

    /**
     * 请求音乐资源列表
     *
     * @param receivers
     */
    public void requestMusicSourceList(Receiver... receivers) {
        // Sends a default-constructed request object, so only field defaults from
        // RequestGetMusicList are serialised.
        ResourceProtocol.RequestGetMusicList request = new ResourceProtocol.RequestGetMusicList();
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_GET_MUSIC_SOURCE_LIST, GsonUtils.toJson(request), receivers);
    }

    public void requestAddMusic(ResourceProtocol.MusicInfo info, Receiver... receivers) {

        ResourceProtocol.RequestAddMusic requestJson = new ResourceProtocol.RequestAddMusic();
        // Copies id, title, artist and duration from the MusicInfo. No other fields of the info
        // reach the request.
        requestJson.musicId = info.id;
        requestJson.title = info.title;
        requestJson.artist = info.artist;
        requestJson.duration = info.duration;

        sendRequestCommand(SceneProtocol.CMD_MUSIC_REQUEST_ADD, GsonUtils.toJson(requestJson), receivers);
    }

    public void requestRemoveMusic(int musicId, Receiver... receivers) {
        ResourceProtocol.RequestRemoveMusic requestJson = new ResourceProtocol.RequestRemoveMusic();
        requestJson.musicId = musicId;

        sendRequestCommand(SceneProtocol.CMD_MUSIC_REQUEST_REMOVE, GsonUtils.toJson(requestJson), receivers);
    }

    public void requestMusicChangePosition(int mediaId, int position, Receiver... receivers) {
        // mediaId is stored in the request's musicId field together with the new position.
        ResourceProtocol.RequestMusicChangePosition requestJson = new ResourceProtocol.RequestMusicChangePosition();
        requestJson.musicId = mediaId;
        requestJson.position = position;

        sendRequestCommand(SceneProtocol.CMD_MUSIC_REQUEST_CHANGE_POSITION, GsonUtils.toJson(requestJson), receivers);
    }

    public void requestFTB(int ftbEnable, Receiver... receivers) {
        // ftbEnable is sent as given.
        SceneProtocol.RequestFTB request = new SceneProtocol.RequestFTB();
        request.ftbEnable = ftbEnable;

        sendRequestCommand(SceneProtocol.CMD_REQUEST_FTB, GsonUtils.toJson(request), receivers);
    }

    /**
     * 更新音频声音
     *
     * @param sceneId
     * @param layerId
     * @param audioType
     * @param volume
     * @param muted
     * @param receivers
     */
    public void requestVolumeUpdate(int sceneId, int layerId,
                                    int audioType, int volume, int muted, Receiver... receivers) {
        // Copies all five values into one update request. muted is an int flag, not a boolean.
        SceneProtocol.RequestVolumeUpdate requestJson = new SceneProtocol.RequestVolumeUpdate();
        requestJson.sceneId = sceneId;
        requestJson.layerId = layerId;
        requestJson.audioType = audioType;
        requestJson.volume = volume;
        requestJson.muted = muted;

        sendRequestCommand(SceneProtocol.CMD_VOLUME_REQUEST_UPDATE, GsonUtils.toJson(requestJson), receivers);
    }

    /**
     * 切换资源更新通知
     *
     * @param switchStatus
     * @param receivers
     */
    public void requestSwitchDBNotify(int switchStatus, Receiver... receivers) {
        // Carries only the switch status value.
        ResourceProtocol.RequestUpdateDBNotifySwitch request = new ResourceProtocol.RequestUpdateDBNotifySwitch();
        request.switchStatus = switchStatus;

        sendRequestCommand(SceneProtocol.CMD_VOLUME_REQUEST_UPDATE_DB_NOTIFY_SWITCH, GsonUtils.toJson(request), receivers);
    }

    public void requestSetAppPreviewEncodeParam(int encodeMode, Receiver... receivers) {
        // As in requestAddSceneWithSource, a JSONException aborts the send by rethrowing it as a
        // RuntimeException.
        JSONObject json = new JSONObject();
        try {
            json.put("encodeMode", encodeMode);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        sendRequestCommand(SceneProtocol.CMD_REQUEST_SET_APP_PREVIEW_ENCODE_PARAM, json.toString(), receivers);
    }

    public void requestChangeAppPreviewEncodeLevel(int operationType, Receiver... receivers) {
        // Same shape as requestSetAppPreviewEncodeParam, with the single field operationType.
        JSONObject json = new JSONObject();
        try {
            json.put("operationType", operationType);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        sendRequestCommand(SceneProtocol.CMD_REQUEST_CHANGE_APP_PREVIEW_ENCODE_LEVEL, json.toString(), receivers);
    }

    /// 开启编辑命令
    /**
     * 请求开启编辑
     *
     * @param sceneId
     * @param type
     * @param receivers
     */
    public void requestEnterSceneEdit(int sceneId, int type, Receiver... receivers) {
        // The type argument goes into the template field. The helper below also stores sceneId on
        // the command itself, not only in the JSON.
        SceneProtocol.RequestEnterSceneEdit requestJson = new SceneProtocol.RequestEnterSceneEdit();
        requestJson.sceneId = sceneId;
        requestJson.template = type;

        // Uses the scene-id helper. Unlike the plain helper, it loops over receivers without a
        // null check, so it relies on the varargs array being present.
        sendRequestCommandWithSceneId(SceneProtocol.CMD_SCENE_REQUEST_ENTER_SCENE_EDIT, GsonUtils.toJson(requestJson), sceneId, receivers);
    }

    /**
     * 请求退出编辑
     *
     * @param sceneId
     * @param apply
     * @param receivers
     */
    public void requestExitSceneEdit(int sceneId, boolean apply, Receiver... receivers) {
        // apply is sent as 1 or 0 rather than as a JSON boolean. The scene id is also bundled
        // under "sceneId".
        SceneProtocol.RequestExitSceneEdit json = new SceneProtocol.RequestExitSceneEdit();
        json.sceneId = sceneId;
        json.apply = apply ? 1 : 0;
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_EXIT_SCENE_EDIT, GsonUtils.toJson(json),
                new AbstractMap.SimpleEntry<String, Integer>("sceneId", sceneId),
                receivers);
    }

    /**
     * 请求在编辑中回退到初始状态
     *
     * @param sceneId
     * @param receivers
     */
    public void requestResetEditScene(int sceneId, Receiver... receivers) {
        // The request carries the scene id in its JSON body.
        SceneProtocol.RequestResetEditScene request = new SceneProtocol.RequestResetEditScene();
        request.sceneId = sceneId;

        // The command is the literal 10003, and sceneId is passed into the source-id slot of the
        // command builder, not the scene-id slot.
        sendRequestCommandWithSourceId(10003, GsonUtils.toJson(request), sceneId, receivers);
    }

    /// 修改命令
    /**
     * 请求更新场景图层区域
     *
     * @param sceneId
     * @param layerId
     * @param layer
     */
    public void requestUpdateLayer(int sceneId, int layerId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        // Wraps the whole layer and sends it through the edit path with editType 255.
        // requestUpdateBackground builds an identical request.
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.editType = 255;
        request.sceneId = sceneId;
        request.layerId = layerId;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }


    /**
     * Same construction as requestUpdateLayer, differing only in editType 16.
     */
    public void requestUpdateFrame(int sceneId, int layerId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.editType = 16;
        request.sceneId = sceneId;
        request.layerId = layerId;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * Same construction as requestUpdateLayer, with editType 40.
     */
    public void requestUpdateFlip(int sceneId, int layerId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.editType = 40;
        request.sceneId = sceneId;
        request.layerId = layerId;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * Same construction as requestUpdateLayer, with editType 76.
     */
    public void requestUpdateRotation(int sceneId, int layerId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.editType = 76;
        request.sceneId = sceneId;
        request.layerId = layerId;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * Same construction as requestUpdateLayer, with editType 4.
     */
    public void requestUpdateWindow(int sceneId, int layerId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.editType = 4;
        request.sceneId = sceneId;
        request.layerId = layerId;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * Same construction as requestUpdateLayer, with editType 8.
     */
    public void requestUpdateSrcWindow(int sceneId, int layerId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.editType = 8;
        request.sceneId = sceneId;
        request.layerId = layerId;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * 请求更新分割线
     *
     * @param sceneId
     * @param scene
     */
    public void requestUpdateDivider(int sceneId, SceneProtocol.SceneInfo scene, Receiver... receivers) {
        // A scene-level edit with editType 4104. Besides the divider, the full layer list of the
        // scene is sent in the same request.
        SceneProtocol.RequestSceneEdit request = new SceneProtocol.RequestSceneEdit();
        request.editType = 4104;
        request.sceneId = sceneId;

        // The divider is wrapped in a new DividerInfo built from the scene's divider, whereas
        // requestUpdateTemplate assigns scene.getDividerLine() directly.
        request.info.dividerLine = new SceneProtocol.DividerInfo(scene.getDividerLine());
        request.info.layerList = scene.getLayerList();

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * 请求更新模板
     *
     * @param sceneId
     * @param templateType
     * @param scene
     */
    public void requestUpdateTemplate(int sceneId, int templateType, SceneProtocol.SceneInfo scene, Receiver... receivers) {
        // layerId is a separate counter and not the loop index. It is advanced only on the
        // requestUpdateLayer branch.
        int layerId = 0;
        for (SceneProtocol.LayerInfo layer : scene.getLayerList()) {
            // Once templateType is 2 and the counter reaches 1, it stops increasing. With three
            // layers, layer 0 goes to requestUpdateLayer with id 0, and layers 1 and 2 both go to
            // requestUpdateSceneSource with id 1. For any other template, layers get ids 0, 1, 2
            // in order.
            if (templateType == 2 && layerId == 1) {
                // 图层序号在此不递增
                requestUpdateSceneSource(sceneId, layerId, layer);
            } else {
                // The per-layer requests in this loop pass no receivers, so only editReceiver
                // handles their replies.
                requestUpdateLayer(sceneId, layerId++, layer);
            }
        }

        // After the per-layer edits, a single scene-level edit with editType 6144 carries the
        // template, the full layer list and the divider. Only this final request gets the caller's
        // receivers.
        SceneProtocol.RequestSceneEdit request = new SceneProtocol.RequestSceneEdit();
        request.sceneId = sceneId;
        request.info.template = templateType;
        request.info.layerList = scene.getLayerList();
        request.info.dividerLine = scene.getDividerLine();
        request.editType = 6144;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * 请求更换场景数据
     *
     * @param sceneId
     * @param layerId
     * @param layer
     */
    public void requestUpdateSceneSource(int sceneId, int layerId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        // Same layer wrapping as requestUpdateLayer but with editType 254. requestUpdateTemplate
        // calls it for the layer that keeps id 1.
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.sceneId = sceneId;
        request.layerId = layerId;
        request.editType = 254;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    public void requestUpdateBgLayer(int sceneId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        // The background layer is addressed with layerId -1 and editType 131072, not a normal
        // layer index.
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.sceneId = sceneId;
        request.layerId = -1;
        request.editType = 131072;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * 修改场景背景图形
     *
     * @param sceneId
     * @param bgResId
     */
    public void requestUpdateSceneGfx(int sceneId, int bgResId, Receiver... receivers) {
        // A scene-level edit with layerId -1 and editType 8192, in which only the graphic id is
        // set on the scene info.
        SceneProtocol.RequestSceneEdit request = new SceneProtocol.RequestSceneEdit();
        request.sceneId = sceneId;
        request.layerId = -1;
        request.editType = 8192;
        request.info.sceneGfxId = bgResId;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * 请求修改单个图层背景
     *
     * @param sceneId
     * @param layerId
     * @param layer
     */
    public void requestUpdateBackground(int sceneId, int layerId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        // Builds exactly the same request as requestUpdateLayer, with editType 255 and the full
        // layer.
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.sceneId = sceneId;
        request.layerId = layerId;
        request.editType = 255;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    public void requestGetEditScene(Receiver... receivers) {
        // Sends a default-constructed request; the edit scene comes back through the receivers.
        SceneProtocol.RequestGetEditScene request = new SceneProtocol.RequestGetEditScene();
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_GET_EDIT_SCENE, GsonUtils.toJson(request), receivers);
    }

    /**
     * 进入裁切
     *
     * @param sceneId
     * @param layerId
     * @param receivers
     */
    public void requestEnterLayerCrop(int sceneId, int layerId, Receiver... receivers) {
        // Entering crop uses the plain request path, so editReceiver is not attached and no
        // RequestEditEvent follows.
        SceneProtocol.RequestEnterLayerCrop request = new SceneProtocol.RequestEnterLayerCrop();
        request.sceneId = sceneId;
        request.layerId = layerId;

        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_ENTER_LAYER_CROP, GsonUtils.toJson(request), receivers);
    }

    /**
     * 退出裁切
     *
     * @param sceneId
     * @param layerId
     * @param receivers
     */
    public void requestExitLayerCrop(int sceneId, int layerId, Receiver... receivers) {
        // Same plain path as requestEnterLayerCrop.
        SceneProtocol.RequestExitLayerCrop request = new SceneProtocol.RequestExitLayerCrop();
        request.sceneId = sceneId;
        request.layerId = layerId;

        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_EXIT_LAYER_CROP, GsonUtils.toJson(request), receivers);
    }

    /**
     * 更改裁切类型
     *
     * @param sceneId
     * @param layerId
     * @param layer
     * @param receivers
     */
    public void requestUpdateCropType(int sceneId, int layerId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        // A layer edit with editType 128. The crop window from the layer is replaced before
        // sending, as follows.
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.editType = 128;
        request.sceneId = sceneId;
        request.layerId = layerId;
        // The request's crop window is set to SceneInfoHelper's default, so the serialised request
        // carries the default window instead of the one the caller's layer held.
        request.info.setCropWindow(SceneInfoHelper.getDefaultCropWindow());

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * 更改裁切尺寸
     *
     * @param sceneId
     * @param layerId
     * @param layer
     * @param receivers
     */
    public void requestUpdateCropWindow(int sceneId, int layerId, SceneProtocol.LayerInfo layer, Receiver... receivers) {
        // Sends the layer, including its current crop window, with editType 236. Unlike
        // requestUpdateCropType, no default is applied.
        SceneProtocol.RequestLayerEdit request = new SceneProtocol.RequestLayerEdit(layer);
        request.editType = 236;
        request.sceneId = sceneId;
        request.layerId = layerId;

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    public void requestExchangePosition(int sceneId, SceneProtocol.SceneInfo scene, Receiver... receivers) {
        // A scene-level edit with editType 512 that sends only the reordered layer list from the
        // scene.
        SceneProtocol.RequestSceneEdit request = new SceneProtocol.RequestSceneEdit();
        request.editType = 512;
        request.sceneId = sceneId;
        request.info.layerList = scene.getLayerList();

        sendRequestEditCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT, GsonUtils.toJson(request), receivers);
    }

    /// Note相关命令

    public void requestGetNoteBgSources(Receiver... receivers) {
        // Uses the same request class as requestGetBgLayerSources but a different command.
        sendRequestCommand(SceneProtocol.CMD_NOTE_REQUEST_GET_BG_SOURCES, GsonUtils.toJson(new NoteProtocol.RequestGetBgResource()), receivers);
    }

    /**
     * 请求背景图层列表
     *
     * @param receivers
     */
    public void requestGetBgLayerSources(Receiver... receivers) {
        // Same default-constructed RequestGetBgResource as the note background query, under the
        // background-layer list command.
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_GET_BG_LAYER_SOURCE_LIST, GsonUtils.toJson(new NoteProtocol.RequestGetBgResource()), receivers);
    }

    /**
     * 获取osd的资源列表
     *
     * @param receivers
     */
    public void requestGetOSDSources(Receiver... receivers) {
        // The payload is passed as null, not an empty string.
        sendRequestCommand(SceneProtocol.CMD_OSD_REQUEST_GET_OSD_LIST, null, receivers);
    }

    /**
     * 设置osd
     *
     * @param sourceId
     * @param receivers
     */
    public void requestSetOSD(int sourceId, Receiver... receivers) {
        // The payload is formatted by hand with the single field osdId.
        String json = String.format(Locale.getDefault(), "{\"osdId\":%d}", sourceId);
        sendRequestCommand(SceneProtocol.CMD_OSD_REQUEST_SET_OSD, json, receivers);
    }

    /**
     * 开启Note编辑
     *
     * @param sceneId
     * @param newItem
     * @param hasSrcId
     * @param receivers
     */
    public void requestEnterNoteEdit(int sceneId, boolean newItem, boolean hasSrcId, Receiver... receivers) {
        // For a new note the scene id is forced to 0 and the caller's sceneId is ignored.
        NoteProtocol.RequestEnterNodeEdit request = new NoteProtocol.RequestEnterNodeEdit();
        request.sceneId = newItem ? 0 : sceneId;
        // bgSourceId is 0 when hasSrcId is true and the literal 1006 otherwise, which is the
        // reverse of what the flag name suggests. Keep this mapping as written unless the protocol
        // changes.
        request.bgSourceId = hasSrcId ? 0 : 1006;

        sendRequestCommand(SceneProtocol.CMD_NOTE_REQUEST_ENTER_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * 退出Note编辑
     *
     * @param sceneId
     * @param apply
     * @param receivers
     */
    public void requestExitNoteEdit(int sceneId, boolean apply, Receiver... receivers) {
        // apply is sent as 1 or 0.
        NoteProtocol.RequestExitNodeEdit request = new NoteProtocol.RequestExitNodeEdit();
        request.sceneId = sceneId;
        request.apply = apply ? 1 : 0;

        sendRequestCommand(SceneProtocol.CMD_NOTE_REQUEST_EXIT_EDIT, GsonUtils.toJson(request), receivers);
    }

    /**
     * 获取Note注释配置列表
     *
     * @param receivers
     */
    public void requestGetNoteAnnotationConfig(Receiver... receivers) {
        NoteProtocol.RequestGetAnnotationConfig request = new NoteProtocol.RequestGetAnnotationConfig();
        sendRequestCommand(SceneProtocol.CMD_NOTE_REQUEST_GET_ANNOTATION_CONFIG, GsonUtils.toJson(request), receivers);
    }

    /**
     * 获取笔记缩略图
     *
     * @param sceneId
     * @param thumbnail
     * @param timestamp
     * @param receivers
     */
    public void requesetNoteThumb(int sceneId, boolean thumbnail, long timestamp, Receiver... receivers) {
        // The thumbnail flag becomes 1 or 0. timestamp is the modification time that goes into the
        // request, and the scene id is also bundled under "sceneId".
        NoteProtocol.RequestGetNoteThumb request = new NoteProtocol.RequestGetNoteThumb();
        request.isThumbnail = thumbnail ? 1 : 0;
        request.sceneId = sceneId;
        request.modificationTime = timestamp;    // 文件修改时间

        sendRequestCommand(SceneProtocol.CMD_NOTE_REQUEST_GET_THUMBNAIL, GsonUtils.toJson(request),
                new AbstractMap.SimpleEntry<String, Integer>("sceneId", sceneId),
                receivers);
    }

    /**
     * sceneIds is logged and forwarded as one string, without being split.
     */
    public void requestNotePreloading(String sceneIds, Receiver... receivers) {
        LogUtils.d("requestNotePreloading sceneIds=" + sceneIds);
        SceneProtocol.RequestNotePreloading request = new SceneProtocol.RequestNotePreloading();
        request.sceneIds = sceneIds;

        sendRequestCommand(SceneProtocol.CMD_NOTE_REQUEST_PRELOADING, GsonUtils.toJson(request), receivers);
    }

    public void requestAddNote(int srcId, Receiver... receivers) {
        // srcId is sent as bgSourceId and also bundled under "sourceId".
        NoteProtocol.RequestAddNote request = new NoteProtocol.RequestAddNote();
        request.bgSourceId = srcId;

        sendRequestCommand(SceneProtocol.CMD_NOTE_REQUEST_ADD, GsonUtils.toJson(request),
                new AbstractMap.SimpleEntry<String, Integer>("sourceId", srcId),
                receivers);
    }

    /**
     * 是否存在资源文件
     *
     * @param cmd       命令号
     * @param fileName  文件名称
     * @param md5       md5
     * @param fileSize  文件大小
     * @param receivers
     */
    public void requestFindSource(int cmd, String fileName, String md5, long fileSize, Receiver... receivers) {
        // sourceType starts at 2 and is replaced according to cmd or the file name. fileName is
        // used only for this choice and is not sent.
        SceneProtocol.RequestFindSource request = new SceneProtocol.RequestFindSource();
        int sourceType = 2;
        // Command ids 10002, 10004 and 10007 map directly to source types 7, 11 and 13.
        if (cmd == 10002) {
            sourceType = 7;
        } else if (cmd == 10004) {
            sourceType = 11;
        } else if (cmd == 10007) {
            sourceType = 13;
        } else {
            // For any other cmd the file extension decides, checked in the order audio, image,
            // video. Audio gives 6 and image gives 1. For example, cmd 1 with a name matching none
            // of the three keeps 2.
            if (UIHelper.supportAudio(fileName)) {
                sourceType = 6;
            } else if (UIHelper.supportImage(fileName)) {
                sourceType = 1;
            } else if (UIHelper.supportVideo(fileName)) {
                sourceType = 2;
            }
        }
        // The chosen type is sent in the payload and is also bundled under "sourceType", so the
        // reply handler can tell what kind of file was looked up.
        request.sourceType = sourceType;
        request.md5 = md5;
        request.fileSize = fileSize;

        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_FIND_SOURCE, GsonUtils.toJson(request),
                new AbstractMap.SimpleEntry<String, Integer>("sourceType", sourceType), receivers);
    }

    /**
     * 媒体文件导入
     *
     * @param fileName    文件名称
     * @param md5         md5值
     * @param sourceType  资源类型
     * @param receivers   接收器
     */
    public void requestImportSource(String fileName, String md5,
                                    int sourceType, Receiver... receivers) {

        // fileName, md5 and sourceType go into the payload, and sourceType is also bundled.
        SceneProtocol.RequestImportSource request = new SceneProtocol.RequestImportSource();
        request.md5 = md5;
        request.fileName = fileName;
        request.sourceType = sourceType;
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_IMPORT_SOURCE, GsonUtils.toJson(request),
                new AbstractMap.SimpleEntry<String, Integer>("sourceType", sourceType), receivers);

    }

    //取消pdf导入
    public void requestCancelPdfImport() {
        // Sent with a null payload and no receivers, so nothing handles the reply here.
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_CANCEL_IMPORT_TASK, null);
    }

    /**
     * 设置pdf页数
     *
     * @param showId
     * @param sceneId
     * @param layerId
     * @param pageNo
     * @param receivers
     */
    public void requestSetPdfPosition(int showId, int sceneId, int layerId, int pageNo, Receiver... receivers) {
        // On JSONException the stack trace is printed and whatever fields were already put are
        // still sent.
        JSONObject json = new JSONObject();
        try {
            json.put("showId", showId);
            json.put("sceneId", sceneId);
            json.put("layerId", layerId);
            // The page number goes into the JSON under the key spelled "posititon". The bundle
            // below uses "position" instead, so the two keys differ and both must be kept as they
            // are.
            json.put("posititon", pageNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_SET_PDF_POSITION, json.toString(),
                new AbstractMap.SimpleEntry<String, Integer>("position", pageNo),
                new AbstractMap.SimpleEntry<String, Integer>("sceneId", sceneId),
                receivers);
    }

    /**
     * Uses the same request class as requestImportBgLayer but the note background import command.
     */
    public void requestImportBgSource(String fileName, String md5, Receiver... receivers) {
        SceneProtocol.RequestImportBgSource requestJson = new SceneProtocol.RequestImportBgSource();
        requestJson.md5 = md5;
        requestJson.fileName = fileName;

        sendRequestCommand(SceneProtocol.CMD_NOTE_REQUEST_IMPORT_BG_SOURCE, GsonUtils.toJson(requestJson), receivers);
    }


    /**
     * 获取网页资源
     *
     * @param receivers
     */
    public void requestGetWebSource(Receiver... receivers) {
        // The payload is formatted without an explicit locale and always asks for source type 14.
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_GET_SERVER_SOURCE_BY_TYPE, String.format("{\"sourceType\":%d}", 14), receivers);
    }

    /**
     * 导入网址
     *
     * @param url
     * @param receivers
     */
    public void requestImportWebSource(String url, Receiver... receivers) {
        // Only the url is sent; a failed put leaves the object without it and the request is still
        // sent.
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_IMPORT_WEB_SOURCE, json.toString(), receivers);
    }

    /**
     * 删除资源文件
     *
     * @param sourceId
     * @param sourceType
     * @param receivers
     */
    public void requestDeleteSource(int sourceId, int sourceType, Receiver... receivers) {
        // Sends the source id and type; a JSONException is printed and the send still happens.
        JSONObject json = new JSONObject();
        try {
            json.put("sourceId", sourceId);
            json.put("sourceType", sourceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_DELETE_SOURCE, json.toString(), receivers);
    }

    /**
     * 检查resource状态
     *
     * @param sourceId
     * @param sourceType
     * @param receivers
     */
    public void requestCheckSourceStatus(int sourceId, int sourceType, Receiver... receivers) {
        // Same payload shape as requestDeleteSource, under the status-check command.
        JSONObject json = new JSONObject();
        try {
            json.put("sourceId", sourceId);
            json.put("sourceType", sourceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_CHECK_SOURCE_STATUS, json.toString(), receivers);
    }

    /**
     * Sends the scene and layer ids to enter range configuration.
     */
    public void requestEnterVideoRangeConfig(int sceneId, int layerId, Receiver... receivers) {
        JSONObject json = new JSONObject();
        try {
            json.put("sceneId", sceneId);
            json.put("layerId", layerId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_ENTER_VIDEO_RANGE_CONFIG, json.toString(), receivers);
    }

    /**
     * status is put under the key "apply" unchanged.
     */
    public void requestExitVideoRangeConfig(int sceneId, int layerId, int status, Receiver... receivers) {
        JSONObject json = new JSONObject();
        try {
            json.put("sceneId", sceneId);
            json.put("layerId", layerId);
            json.put("apply", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_EXIT_VIDEO_RANGE_CONFIG, json.toString(), receivers);
    }

    /**
     * The start and end times are put as longs without checking that start is before end. The
     * payload is logged before it is sent.
     */
    public void requestSetVideoPlayRangeConfig(int layerId, int sourceId, int sceneId, long startTime, long endTime, Receiver... receivers) {
        JSONObject json = new JSONObject();
        try {
            json.put("layerId", layerId);
            json.put("sourceId", sourceId);
            json.put("sceneId", sceneId);
            json.put("videoRangeStart", startTime);
            json.put("videoRangeEnd", endTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.d("range_seek_debug", TAG, "requestSetVideoPlayRangeConfig json： " + json.toString());
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_SET_VIDEO_PLAY_RANGE, json.toString(), receivers);
    }


    /**
     * 编辑网址
     *
     * @param id
     * @param url
     * @param receivers
     */
    public void requestEditWebSource(int id, String url, Receiver... receivers) {
        // The payload holds the new url and the source id of the web source being edited.
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("sourceId", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_EDIT_WEB_SOURCE, json.toString(), receivers);
    }


    /**
     * 浏览器操作
     *
     * @param request
     * @param receivers
     */
    public void requestUpdateWebBrowser(WebBrowserProtocol.WebBrowserRequest request, Receiver... receivers) {
        // The request is serialised with its explicit class. Its actionType and scale are also
        // bundled as "type" and "scale", which selects the two-entry overload.
        sendRequestCommand(SceneProtocol.CMD_SCENE_LAYER_CONGROL_NOTIFY,
                GsonUtils.toJson(request, WebBrowserProtocol.WebBrowserRequest.class),
                new AbstractMap.SimpleEntry<String, Integer>("type", request.actionType),
                new AbstractMap.SimpleEntry<String, Integer>("scale", request.scale),
                receivers);
    }

    /**
     * 请求远程操作
     *
     * @param layerId
     * @param text
     * @param action
     * @param receivers
     */
    public void requestRemoteInput(int layerId, String text, String action, Receiver... receivers) {
        // The show and scene ids are read from MainManager at call time, so the input goes to
        // whatever show and scene are current when the call runs.
        JSONObject json = new JSONObject();
        try {
            json.put("showId", MainManager.getInstance().getShowManager().getCurrentShowId());
            json.put("sceneId", MainManager.getInstance().getSceneManager().getCurrentSceneId());
            json.put("layerId", layerId);
            json.put("text", text);
            json.put("event", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_REMOTE_INPUT, json.toString(), receivers);
    }

    /**
     * 请求导入资源
     *
     * @param fileName 文件名称
     * @param md5      图片md5
     * @param receivers
     */
    public void requestImportBgLayer(String fileName, String md5, Receiver... receivers) {
        // Same request class and fields as requestImportBgSource, sent under the background-layer
        // import command.
        SceneProtocol.RequestImportBgSource requestJson = new SceneProtocol.RequestImportBgSource();
        requestJson.md5 = md5;
        requestJson.fileName = fileName;

        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_IMPORT_BG_LAYER_SOURCE, GsonUtils.toJson(requestJson), receivers);
    }


    /**
     * 从服务器获取更新后的源列表
     *
     * @param receivers
     */
    public void requestGetServerSourceList(Receiver... receivers) {
        // Empty payload.
        sendRequestCommand(SceneProtocol.CMD_SCENE_REQUEST_GET_SERVER_SOURCE_LIST, "", receivers);
    }

    /**
     * 请求切换操作端
     *
     * @param receivers
     */
    public void requestChangeToOperator(Receiver... receivers) {
        // The client id comes from Common.getUniqueId() and is the only field set in the request.
        SceneProtocol.ToOperateRequest request = new SceneProtocol.ToOperateRequest();
        request.clientId = Common.getUniqueId();
        sendRequestCommand(SceneProtocol.CMD_OSD_REQUEST_CHANGE_TO_OPERATOR, GsonUtils.toJson(request), receivers);
    }


    /// show相关命令

    /**
     * 请求演示列表
     *
     * @param receivers
     */
    public void requestGetShowList(Receiver... receivers) {
        // Sends a default-constructed request.
        ShowProtocol.RequestGetShowList request = new ShowProtocol.RequestGetShowList();
        sendRequestCommand(SceneProtocol.CMD_SHOW_REQUEST_GET_LIST, GsonUtils.toJson(request), receivers);
    }

    /**
     * 请求演示添加
     *
     * @param name
     * @param receivers
     */
    public void requestAddShow(String name, Receiver... receivers) {
        // Carries only the new show name.
        ShowProtocol.RequestAddShow request = new ShowProtocol.RequestAddShow();
        request.name = name;
        sendRequestCommand(SceneProtocol.CMD_SHOW_REQUEST_ADD, GsonUtils.toJson(request), receivers);
    }

    /**
     * 请求删除演示
     *
     * @param id
     * @param receivers
     */
    public void requestRemoveShow(int id, Receiver... receivers) {
        // Carries only the show id.
        ShowProtocol.RequestRemoveShow request = new ShowProtocol.RequestRemoveShow();
        request.showId = id;
        sendRequestCommand(SceneProtocol.CMD_SHOW_REQUEST_REMOVE, GsonUtils.toJson(request), receivers);
    }

    /**
     * 重命名演示
     *
     * @param showId
     * @param name
     * @param receivers
     */
    public void requestRenameShow(int showId, String name, Receiver... receivers) {
        // Carries the show id and its new name.
        ShowProtocol.RequestRenameShow request = new ShowProtocol.RequestRenameShow();
        request.name = name;
        request.showId = showId;
        sendRequestCommand(SceneProtocol.CMD_SHOW_REQUEST_RENAME, GsonUtils.toJson(request), receivers);
    }

    /**
     * 切换当前演示
     *
     * @param id
     * @param receivers
     */
    public void requestSwitchShow(int id, Receiver... receivers) {
        // Carries only the id of the show to switch to.
        ShowProtocol.RequestSwitchShow request = new ShowProtocol.RequestSwitchShow();
        request.showId = id;
        sendRequestCommand(SceneProtocol.CMD_SHOW_REQUEST_SWITCH, GsonUtils.toJson(request), receivers);
    }

    /// 服务器命令相关

    public void requestGetAlbumItems(int pageIndex, int pageSize, Receiver... receivers) {
        // The caller chooses the page; type is fixed at 0 and no parent id is set.
        ResourceProtocol.RequestGetResourceList requestJson = new ResourceProtocol.RequestGetResourceList();
        requestJson.pageIndex = pageIndex;
        requestJson.pageSize = pageSize;
        requestJson.type = 0;

        sendRequestCommand(SceneProtocol.CMD_ALBUM_REQUEST_GET_ITEMS, GsonUtils.toJson(requestJson), receivers);
    }

    public void requestRemoveAlbumItems(String ids, boolean force, Receiver... receivers) {
        // ids is forwarded as one string, and force becomes 1 or 0.
        ResourceProtocol.RequestRemoveItems requestJson = new ResourceProtocol.RequestRemoveItems();
        requestJson.ids = ids;
        requestJson.force = force ? 1 : 0;
        sendRequestCommand(SceneProtocol.CMD_ALBUM_REQUEST_REMOVE_ITEMS, GsonUtils.toJson(requestJson), receivers);
    }

    public void requestStartRecord(Receiver... receivers) {
        // Default-constructed request with no fields set here.
        SceneProtocol.RequestStartRecord requestJson = new SceneProtocol.RequestStartRecord();
        sendRequestCommand(SceneProtocol.CMD_ALBUM_REQUEST_START_RECORD, GsonUtils.toJson(requestJson), receivers);
    }

    public void requestStopRecord(Receiver... receivers) {
        // Default-constructed request, paired with requestStartRecord.
        SceneProtocol.RequestStopRecord requestJson = new SceneProtocol.RequestStopRecord();
        sendRequestCommand(SceneProtocol.CMD_ALBUM_REQUEST_STOP_RECORD, GsonUtils.toJson(requestJson), receivers);
    }

    public void requestScreenShot(Receiver... receivers) {
        // Default-constructed request.
        SceneProtocol.RequestScreenShot requestJson = new SceneProtocol.RequestScreenShot();
        sendRequestCommand(SceneProtocol.CMD_ALBUM_REQUEST_SCREENSHOT, GsonUtils.toJson(requestJson), receivers);
    }

    public void requestDeviceInfo(Receiver... receivers) {
        // The payload is Gson's serialisation of a String value, not the raw empty text used by
        // other empty-payload calls.
        String json = GsonUtils.toJson("");
        sendRequestCommand(SceneProtocol.CMD_DEVICE_REQUEST_INFO, json, receivers);
    }

    public void requestFlushNote() {
        // Same Gson string payload as requestDeviceInfo, sent without receivers.
        String json = GsonUtils.toJson("");
        sendRequestCommand(SceneProtocol.CMD_NOTE_SAVE_CURRENT, json);
    }

    public void requestBlockSleep(boolean block) {
        // block is sent as 1 or 0, and a JSONException aborts the send by rethrowing it unchecked.
        JSONObject json = new JSONObject();
        try {
            json.put("block", block ? 1 : 0);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        sendRequestCommand(SceneProtocol.CMD_DEVICE_REQUEST_IBLOCK_SLEEPING, json.toString());
    }

    /// Private method
    private void sendRequestCommand(int command, String json, Receiver... receivers) {

        // Base helper without an extra scene id, source id or bundle. Every request is logged with
        // its command and payload first.
        Logger.d("print_request", "request: cmd :" + command + " json:" + json);

        RequestCommand.RequestCommandBuilder builder = RequestCommand.builder();
        builder.command(command).json(json);
        // Only this helper and sendRequestEditCommand tolerate a null receiver array. The other
        // helpers iterate it directly.
        if (receivers != null) {
            for (Receiver receiver : receivers) {
                builder.receiver(receiver);
            }
        }

        // Before init, or if the sender is otherwise null, the built command is dropped without
        // notice and its receivers are never called.
        if (mNetworkSender != null) {
            mNetworkSender.send(builder.build());
        }
    }

    /**
     * Stores the given id in the builder's source-id slot and needs a non-null receiver array.
     */
    private void sendRequestCommandWithSourceId(int command, String json, int sourceId, Receiver... receivers) {
        RequestCommand.RequestCommandBuilder builder = RequestCommand.builder();
        builder.sourceId(sourceId).command(command).json(json);
        for (Receiver receiver : receivers) {
            builder.receiver(receiver);
        }
        if (mNetworkSender != null) {
            mNetworkSender.send(builder.build());
        }
    }

    /**
     * Same as the source-id helper but fills the scene-id slot. It is reached only from
     * requestEnterSceneEdit.
     */
    private void sendRequestCommandWithSceneId(int command, String json, int sceneId, Receiver... receivers) {
        RequestCommand.RequestCommandBuilder builder = RequestCommand.builder();
        builder.sceneId(sceneId).command(command).json(json);
        for (Receiver receiver : receivers) {
            builder.receiver(receiver);
        }
        if (mNetworkSender != null) {
            mNetworkSender.send(builder.build());
        }
    }

    /**
     * Chosen by overload resolution when a single Map.Entry follows the payload. The entry's key
     * and integer value are attached to the command alongside the JSON.
     */
    private void sendRequestCommand(int command, String json,
                                    Map.Entry<String, Integer> bundle, Receiver... receivers) {
        Logger.d("print_request", "request: cmd :" + command + " json:" + json);

        RequestCommand.RequestCommandBuilder builder = RequestCommand.builder();
        builder.bundle(bundle.getKey(), bundle.getValue()).command(command).json(json);
        for (Receiver receiver : receivers) {
            builder.receiver(receiver);
        }
        if (mNetworkSender != null) {
            mNetworkSender.send(builder.build());
        }
    }

    /**
     * Two-entry version of the bundle helper, where both entries are attached in order. Unlike the
     * one-entry version, it does not log the request.
     */
    private void sendRequestCommand(int command, String json,
                                    Map.Entry<String, Integer> bundle0, Map.Entry<String, Integer> bundle1, Receiver... receivers) {
        RequestCommand.RequestCommandBuilder builder = RequestCommand.builder();
        builder.bundle(bundle0.getKey(), bundle0.getValue())
                .bundle(bundle1.getKey(), bundle1.getValue())
                .command(command)
                .json(json);
        for (Receiver receiver : receivers) {
            builder.receiver(receiver);
        }
        if (mNetworkSender != null) {
            mNetworkSender.send(builder.build());
        }
    }

    /**
     * Used by every scene-edit request. The caller's receivers are added first, then editReceiver.
     */
    private void sendRequestEditCommand(int command, String json, Receiver... receivers) {
        Logger.d("print_request", "sendRequestEditCommand request: cmd :" + command + " json:" + json);

        RequestCommand.RequestCommandBuilder builder = RequestCommand.builder();
        builder.command(command).json(json);
        if (receivers != null) {
            for (Receiver receiver : receivers) {
                builder.receiver(receiver);
            }
        }
        // editReceiver is always appended, even when the caller passed none. That is why every
        // successful edit posts a RequestEditEvent whoever sent it.
        builder.receiver(editReceiver);
        if (mNetworkSender != null) {
            mNetworkSender.send(builder.build());
        }
    }

    /**
     * A notification carries only the command and payload, with no receivers and no bundle, so no
     * reply is matched back to it.
     */
    private void sendNotifyCommand(int command, String json) {
        NotifyCommand.NotifyCommandBuilder builder = NotifyCommand.builder();
        builder.command(command).json(json);

        if (mNetworkSender != null) {
            mNetworkSender.send(builder.build());
        }
    }

    /**
     * Two named integer constants. requestExitVideoRangeConfig forwards its status argument into
     * the "apply" field unchanged, so it does not check the value against these constants.
     */
    public interface ExitVideoRange {
        int APPLY = 1;
        int CANCEL = 2;
    }

}
