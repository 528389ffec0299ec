/*
 * Receives server replies about resources and caches what they carry: the source list, the music
 * list, the last imported resource or music item, and the last found resource. Thumbnail replies
 * arrive as base64 text; after decoding they go into LruCacheManager's memory and disk caches
 * under keys built from the device serial, "source" or "cover", the id and "-0". A reply with
 * status 16 schedules a retry through a Handler, using the source id as the message code.
 * handleMessage then registers that id with PdfWorkAround and re-requests the thumbnail with
 * PdfWorkAround as receiver. Registered observers hear of each successful non-music import.
 */
package com.lanlefen.usbfusion.controller;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.RequestCommand;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 资源管理
 */
public class ResourceManager implements Receiver, Handler.Callback {
    public static final int PENDING_FOR_REQUEST_NOT_EXIST_THUMB = 1;
    public List<ResourceProtocol.MusicInfo> mMusicList;//所有的背景音乐
    private ResourceProtocol.ResourceInfo mImportResource;
    private ResourceProtocol.ResourceInfo mFindResource;
    private ResourceProtocol.MusicInfo mImportMusic;
    private ConcurrentHashMap<Integer, Bitmap> mThumbMap = new ConcurrentHashMap<>();

    /**
     * Null until the first source-list reply is handled, so addResource, removeResource and
     * findResource must not run before then.
     */
    private List<ResourceProtocol.ResourceInfo> mResourceList;

    public List<ResourceProtocol.ResourceInfo> getResourceList() {
        return mResourceList;
    }

    private ArrayList<IResourceChangedObserver> mObservers = new ArrayList<>();

    public List<ResourceProtocol.MusicInfo> getMusicList() {
        return mMusicList;
    }

    public void clearThumb(int sourceId) {
        // For a device serial "SN1" and source 7, the keys are "SN1source7-0" and "SN1cover7-0";
        // the suffix is always 0.
        String key = MainManager.getInstance().getDeviceInfoManager().getDeviceSN() + "source"
                + sourceId + "-" + 0;
        LruCacheManager.getInstance().removeCache(key);
        String keyCover = MainManager.getInstance().getDeviceInfoManager().getDeviceSN() + "cover"
                + sourceId + "-" + 0;
        LruCacheManager.getInstance().removeCache(keyCover);
    }

    public void addResource(ResourceProtocol.ResourceInfo resourceInfo) {
        if (resourceInfo == null) {
            return;
        }
        boolean contain = false;
        // Resources are unique by id, so a second add with an existing id is ignored.
        for (ResourceProtocol.ResourceInfo r : mResourceList) {
            if (r.getId() == resourceInfo.getId()) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            mResourceList.add(resourceInfo);
        }
    }

    public void removeResource(int sourceId) {
        for (ResourceProtocol.ResourceInfo r : mResourceList) {
            if (r.getId() == sourceId) {
                // Breaking right after remove stops the for-each before its iterator runs again,
                // which would otherwise throw ConcurrentModificationException.
                mResourceList.remove(r);
                break;
            }
        }
    }
    /**
     * Handler(Callback) binds to the looper of the thread that builds this manager, and delayed
     * messages are delivered to handleMessage below.
     */
    private Handler mHandler = new Handler(this);

    public ResourceManager() {
    }

    /**
     * Checks memory first, then disk, and returns null when neither cache holds the key.
     */
    private Bitmap findCache(String key) {
        Bitmap image = LruCacheManager.getInstance().getMemoryCache(key);
        if (image == null) {
            image = LruCacheManager.getInstance().getDiskCache(key);
        }
        return image;
    }

    /**
     * The width argument is not used; the key always ends in "-0", so every width maps to the same
     * cached bitmap.
     */
    public Bitmap findResourceThumb(int resourceId, int width) {
        String key = MainManager.getInstance().getDeviceInfoManager().getDeviceSN() + "source"
                + resourceId + "-" + 0;
        return findCache(key);
    }

    public Bitmap findResourceThumb(int resourceId) {
        return findResourceThumb(resourceId, 0);
    }

    public Bitmap findPDFCover(int resourceId){
        String key = MainManager.getInstance().getDeviceInfoManager().getDeviceSN() + "cover"
                + resourceId + "-" + 0;
        Log.d("requestPdfCover","SCENE_REQEUST_GET_THUBM_PIC key=" + key);
        return findCache(key);
    }

    public Bitmap findWebHomeThumb(int resourceId){
        // Builds the same "cover" key as findPDFCover, so both methods read the same cache entry
        // for a given id.
        String key = MainManager.getInstance().getDeviceInfoManager().getDeviceSN() + "cover"
                + resourceId + "-" + 0;
        Log.d("requestPdfCover", "SCENE_REQEUST_GET_THUBM_PIC key=" + key);
        return findCache(key);
    }


    public void removeResourceThumb(int resourceId) {
        clearThumb(resourceId);
    }

    /**
     * Linear scan by id that returns null when nothing matches.
     */
    public ResourceProtocol.ResourceInfo findResource(int sourceId) {
        for (ResourceProtocol.ResourceInfo r : mResourceList) {
            if (r.getId() == sourceId) {
                return r;
            }
        }
        return null;
    }

    public ResourceProtocol.MusicInfo findMusicInfo(int musicId) {
        // A music list that is null or empty yields null, just as an unmatched id does.
        if (mMusicList == null || mMusicList.size() == 0) {
            return null;
        }
        for (ResourceProtocol.MusicInfo info : mMusicList) {
            if (info.id == musicId) {
                return info;
            }
        }
        return null;
    }

    @Override
    public void handleReceive(int commandId, String data, Command command) {
        if (commandId == SceneProtocol.CMD_SCENE_REQUEST_GET_SERVER_SOURCE_LIST) {
            Logger.dex("debug_resource_data","response:" + data);
            ResourceProtocol.ResponseGetResourceList grl = GsonUtils.fromJson(data,
                    ResourceProtocol.ResponseGetResourceList.class);
            if (grl != null) {
                LogUtils.d("ResourceManager onRequestResponse toString" + grl.toString());
                // The whole list is replaced by the server's, and it can be null if the reply has
                // no source list.
                mResourceList = grl.getSourceList();
                mThumbMap.clear();
            }
        } else if (commandId == SceneProtocol.SCENE_REQEUST_GET_THUBM_PIC) {
            RequestCommand requestCommand = (RequestCommand) command;
            SceneProtocol.ResponseResourceThumb thumbResponse = GsonUtils.fromJson(data,
                    SceneProtocol.ResponseResourceThumb.class);
            // For a workaround id, a reply with showId 0 keeps the registration; any other showId
            // drops the cached thumbnail and unregisters the id. That removal must come before the
            // cache check below, otherwise the fresh data would be skipped as already cached.
            if(PdfWorkAround.getInstance().contain(thumbResponse.getSourceId())){
                if(thumbResponse.info.showId == 0){
                }else{
                    LruCacheManager.getInstance().removeCache(thumbResponse.getKey());
                    PdfWorkAround.getInstance().unregisterSourceId(thumbResponse.getSourceId());
                }
            }
            // A bundle value of 1 under "cover" selects the cover key; any other value selects the
            // ordinary thumbnail key.
            boolean cover = (command.getBundleValue("cover") == 1 ? true : false);
            if(cover){
                Log.d("requestPdfCover","SCENE_REQEUST_GET_THUBM_PIC souceId=" + thumbResponse
                .getSourceId());
            }
            // The reply is skipped when it failed, carries no data, or the chosen key is already
            // cached, so an existing bitmap is never decoded again.
            if (!thumbResponse.isSuccess() || TextUtils.isEmpty(thumbResponse.getData()) || ((cover == false &&
                    findCache(thumbResponse.getKey()) != null)
            || (cover == true && findCache(thumbResponse.getCoverKey()) != null))) {
                // Status 16 schedules a retry: any pending message for this source is removed
                // first, so only one stays queued, and it fires after 1500 ms with the source id
                // as msg.what.
                if (thumbResponse.getStatus() == 16) {//稍后重新请求缩略图
                    mHandler.removeMessages(requestCommand.getSourceId());
                    mHandler.sendEmptyMessageDelayed(requestCommand.getSourceId(), 1500);
                }
                return;
            }
            // Only status 0 is decoded; other statuses that carry data are ignored.
            if (thumbResponse.getStatus() == 0) {
                // Base64 output is never longer than its input, so a buffer of the input length is
                // large enough; outLen gives the real decoded length.
                int dataLen = thumbResponse.getData().getBytes().length;
                byte[] out = new byte[dataLen];
                int outLen = MainManager.getInstance().getMainworkJNIBinder()
                        .JNIJTCDecodeBase64Data(thumbResponse.getData()
                                .getBytes(), thumbResponse.getData().getBytes().length, out,
                                dataLen);
                if(!cover){
                    // The decoded bitmap's size is recorded for workaround ids before it is
                    // written to disk.
                    Bitmap bmp = LruCacheManager.getInstance().putMemoryCache(thumbResponse.getKey(), out, outLen);
                    if(PdfWorkAround.getInstance().contain(thumbResponse.getSourceId())){
                        PdfWorkAround.getInstance().setInfo(thumbResponse.getSourceId(),
                                bmp.getHeight(), bmp.getWidth());
                    }
                    LruCacheManager.getInstance().putDiskCache(thumbResponse.getKey(), bmp);
                }else{
                    Log.d("requestPdfCover","LruCacheManager putMemoryCache key=" + thumbResponse
                            .getCoverKey());
                    Bitmap coverBmp = LruCacheManager.getInstance().putMemoryCache(thumbResponse
                            .getCoverKey(), out,outLen);
                    LruCacheManager.getInstance().putDiskCache(thumbResponse.getCoverKey(),  coverBmp);
                }
                // A successful decode cancels any retry still queued for this source.
                mHandler.removeMessages(requestCommand.getSourceId());
            }
        } else if (commandId == SceneProtocol.CMD_MUSIC_REQUEST_GET_MUSIC_LIST) {
            ResourceProtocol.ResponseGetMusicList musicListResponse = GsonUtils.fromJson(data,
                    ResourceProtocol.ResponseGetMusicList.class);
            if (musicListResponse != null) {
                mMusicList = musicListResponse.getMusicList();
                // A reply with no list becomes an empty list; an unparsable reply leaves the
                // previous list in place.
                if (null == mMusicList) {
                    mMusicList = new ArrayList<>();
                }
            }
        } else if (commandId == SceneProtocol.CMD_SCENE_REQUEST_IMPORT_SOURCE) {
            LogUtils.d("sceneEdit CMD_SCENE_REQUEST_FIND_SOURCE commanId=" + commandId);
            // The reply is handled only when the command carries its bundle key, and value 6 marks
            // a music import.
            if(command.hasKey(SceneProtocol.getSuitableBundleKey(commandId))){
                if(command.getBundleValue() == 6){//music
                    SceneProtocol.ResponseImportMusic importResponse = GsonUtils.fromJson(data,
                            SceneProtocol.ResponseImportMusic.class);
                    if (importResponse != null) {
                        if (importResponse.isSuccess()) {
                            mImportMusic = importResponse.getResource();
                        } else {
                            mImportMusic = null;
                        }
                    }else{
                        mImportMusic = null;
                    }
                }else{
                    SceneProtocol.ResponseImportSource importResponse = GsonUtils.fromJson(data,
                            SceneProtocol.ResponseImportSource.class);
                    if (importResponse != null) {
                        // Result 0 means success. The resource is appended without addResource's
                        // duplicate check, and then each observer is told. A null reply leaves
                        // mImportResource unchanged, unlike the music branch, which clears it.
                        if (importResponse.result == 0) {
                            mImportResource = importResponse.getResource();
                            mResourceList.add(mImportResource);
                            for (IResourceChangedObserver observer : mObservers) {
                                observer.onResourceImported(mImportResource);
                            }
                        } else {
                            mImportResource = null;
                        }
                    }
                }
            }
        } else if (commandId == SceneProtocol.CMD_SCENE_REQUEST_FIND_SOURCE) {
            SceneProtocol.ResponseFindSource findSourceResponse = GsonUtils.fromJson(data,
                    SceneProtocol.ResponseFindSource.class);
            // An unparsable reply or a not-found result clears the previous find result.
            if (findSourceResponse != null && findSourceResponse.isFind()) {
                mFindResource = findSourceResponse.getSource();
            } else {
                mFindResource = null;
            }
        }
    }

    public ResourceProtocol.ResourceInfo getImportResource() {
        return mImportResource;
    }

    public ResourceProtocol.ResourceInfo getFindResource() {
        return mFindResource;
    }

    public ResourceProtocol.MusicInfo getImportMusic() {
        return mImportMusic;
    }

    public interface IResourceChangedObserver {
        void onResourceImported(ResourceProtocol.ResourceInfo importResource);
    }


    public void clearCache() {
        // Only mThumbMap is cleared; bitmaps in LruCacheManager stay until clearThumb removes
        // them.
        mThumbMap.clear();
    }

    public void registerResourceObserver(IResourceChangedObserver observer) {
        // A repeated registration is ignored, so each observer is notified once per import.
        if (!mObservers.contains(observer)) {
            mObservers.add(observer);
        }
    }

    public void unregisterResourceObserver(IResourceChangedObserver observer) {
        mObservers.remove(observer);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.what carries the source id that was scheduled on status 16.
        int sourceId = msg.what;
        PdfWorkAround.getInstance().registerSourceId(sourceId);
        MainManager.getInstance().requestPicThumb(sourceId, 0, false, PdfWorkAround.getInstance());
        // Returning false lets the Handler also call its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }
}
