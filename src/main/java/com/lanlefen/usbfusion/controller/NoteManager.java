/*
 * Caches note data fed by protocol replies: the list of note background resources, the annotation
 * status, and two sparse arrays of note thumbnail bitmaps keyed by scene id. handleReceive stores
 * the background list. It also reloads the annotation status from saved preferences and passes it
 * to the annotation manager. For thumbnail replies, it base64-decodes the data through the JNI
 * binder and hands the bytes to the bitmap manager. The scene-id lookup without a screen flag
 * prefers the full-size thumbnail array and falls back to the small one.
 */
package com.lanlefen.usbfusion.controller;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.NoteProtocol;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class NoteManager implements Receiver {

    /**
     * The raw array from the last background-source reply. It is null before any reply, or when a
     * reply carries no list.
     */
    private ResourceProtocol.ResourceInfo[] mNoteBgList;
    private SparseArray<NoteThumbInfo> mThumbArray = new SparseArray<>();
    private SparseArray<NoteThumbInfo> mThumbSmallArray = new SparseArray<>();
    /**
     * The marker type for the extra "add" entry appended to the end of every background list.
     */
    public static final int NOTE_BG_TYPE_ADD_NEW = -4;//添加最新的一个
    private AnnotationProtocol.AnnotationStatus mAnnotationStatus;

    /**
     * Builds a new list on each call, so callers can change it without touching the cache. With no
     * reply yet it holds only the add entry; with three backgrounds its size is 4.
     */
    public List<ResourceProtocol.ResourceInfo> getNoteBgList() {
        List<ResourceProtocol.ResourceInfo> list = new ArrayList<>();
        if (mNoteBgList != null) {
            for (ResourceProtocol.ResourceInfo resourceInfo : mNoteBgList) {
                list.add(resourceInfo);
            }
        }

        ResourceProtocol.ResourceInfo resourceInfo = new ResourceProtocol.ResourceInfo();
        resourceInfo.setType(NOTE_BG_TYPE_ADD_NEW);
        resourceInfo.setName(CustomApplication.getContext().getString(R.string.strAdd));
        list.add(resourceInfo);
        LogUtils.d("getNoteBgList list size=" + list.size());
        return list;
    }

    public AnnotationProtocol.AnnotationStatus getAnnotationStatus() {
        return mAnnotationStatus;
    }

    /**
     * @进行消息响应的分发
     * @param cmd_id rsp cmd id
     * @param json rsp json cmd
     */
    @Override
    public void handleReceive(int cmd_id, String json, Command command) {

        switch (cmd_id) {
            case SceneProtocol.CMD_NOTE_REQUEST_GET_ANNOTATION_CONFIG:
                // 批注配置取自本地保存的配置，而非响应内容
                mAnnotationStatus = GsonUtils.fromJson(SharedPreferencesUtils.getAnnotationConfig(), AnnotationProtocol.AnnotationStatus.class);
                if (mAnnotationStatus != null) {
                    LogUtils.d("CMD_NOTE_REQUEST_GET_ANNOTATION_CONFIG response=" + mAnnotationStatus);
                    MainManager.getInstance().getAnnotationManager().updateStatus(mAnnotationStatus);
                }
                break;
            case SceneProtocol.CMD_NOTE_REQUEST_GET_BG_SOURCES:
                NoteProtocol.ResponseGetBgResource responseGetBgResource = GsonUtils.fromJson(json, NoteProtocol.ResponseGetBgResource.class);
                if (responseGetBgResource != null) {
                    LogUtils.d("CMD_NOTE_REQUEST_GET_BG_SOURCES responseGetBgResource.sourceList size=" + (responseGetBgResource.getSourceList() == null ? 0 : responseGetBgResource.getSourceList().length));
                    // A reply with a null list replaces an earlier one, after which getNoteBgList
                    // returns only the add entry.
                    mNoteBgList = responseGetBgResource.getSourceList();
                }

                break;
            case SceneProtocol.CMD_NOTE_REQUEST_GET_THUMBNAIL:
                NoteProtocol.ResponseGetNoteThumb responseGetNoteThumb = GsonUtils.fromJson(json, NoteProtocol.ResponseGetNoteThumb.class);
                if (responseGetNoteThumb != null && responseGetNoteThumb.isSuccess()) {
                    // Only a flag value of 1 marks the data as a thumbnail. The flag is passed on
                    // to the bitmap manager.
                    boolean isThumbnail = responseGetNoteThumb.isThumbnail() == 1;
                    // The length is the encoded byte count. Base64 decoding yields fewer bytes
                    // than it reads, so an output buffer of the same size is large enough, and
                    // decodedLength says how much of it is filled. For example, 8 encoded
                    // characters decode to at most 6 bytes.
                    int len = TextUtils.isEmpty(responseGetNoteThumb.getData()) ? 0 : responseGetNoteThumb.getData().getBytes().length;
                    if (len == 0 || TextUtils.isEmpty(responseGetNoteThumb.getData())) {
                        break;
                    }

                    TimeUtils.getNowMills();
                    byte[] bytes = new byte[len];
                    int decodedLength = MainManager.getInstance().getMainworkJNIBinder()
                            .JNIJTCDecodeBase64Data(responseGetNoteThumb.getData().getBytes(), len, bytes, len);
                    MainManager.getInstance().getBitmapManager().decodeBytesArray(bytes, decodedLength, responseGetNoteThumb.getSceneId(), responseGetNoteThumb.getModifyTime(), isThumbnail);
                }
                break;
        }
    }

    /**
     * A scene with both images returns the full one. The small one is used only when no full entry
     * exists, and null is returned when neither exists.
     */
    public Bitmap findNoteThumb(int sceneId) {
        NoteThumbInfo noteThumbInfo = mThumbArray.get(sceneId);
        if (noteThumbInfo != null) {
            LogUtils.d("findNoteThumb not Thumbnail sceneId=" + sceneId);
            return noteThumbInfo.bitmap;
        }
        //找不到大图,就找小图处理
        LogUtils.d("findNoteThumb is Thumbnail sceneId=" + sceneId);
        noteThumbInfo = mThumbSmallArray.get(sceneId);
        return (noteThumbInfo == null) ? null : noteThumbInfo.bitmap;
    }

    /**
     * Vertical screens read only the small array and all others read only the full one, with no
     * fallback between them.
     */
    public Bitmap findNoteThumb(int id, boolean isVerticalScreen) {
        NoteThumbInfo noteThumbInfo = isVerticalScreen ? mThumbSmallArray.get(id) : mThumbArray.get(id);
        return (noteThumbInfo == null) ? null : noteThumbInfo.bitmap;
    }

    /**
     * Returns 0 when no full-size thumbnail is cached. The small array is not consulted.
     */
    public long findNoteThumbModify(int id) {
        NoteThumbInfo noteThumbInfo = mThumbArray.get(id);
        return (noteThumbInfo == null) ? 0 : noteThumbInfo.modifyTime;
    }

    public static class NoteThumbInfo {
        public Bitmap bitmap;
        public long modifyTime;
    }

    /**
     * Only the full-size entry is removed, so findNoteThumb(int) may still return a small
     * thumbnail for that scene.
     */
    public void removeScene(int id) {
        mThumbArray.remove(id);
    }
}
