/*
 * Keeps the client's copy of the device's scenes and the state around them. That state covers the
 * full scene list and lists filtered from it by type, the current scene id, the scene-edit,
 * note-edit and cropping flags, freeze and FTB flags, record status and annotation settings.
 * Replies and notifications arrive through handleReceive, which forwards each command to five
 * sub-managers and then updates this state by command id. It pushes changes on to the show
 * manager, audio manager, observer manager, Dispatcher and EventBus. UI code reads the active
 * scene through getCurrentScene, which returns the edit copy while scene edit mode is on. A
 * Handler bound to the constructing thread clears the quick-create flag shortly after it is read.
 */
package com.lanlefen.usbfusion.controller;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.response.FreezeResponse;
import com.lanlefen.usbfusion.controller.response.ObserverStatusResponse;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.NoteProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：场景相关
 */
public class SceneManager extends DeviceStatusObserver implements Receiver, Handler.Callback {
    private static final String TAG = "SceneManager";

    // 是否离线模式；不会更新场景列表；用于测试场景合成界面
    public boolean TEST = false;
    /**
     * Full scene list as received from the device or passed to setSceneList; null until the first
     * list arrives and again after clearSceneInfo, and the accessors below treat null as not
     * loaded.
     */
    private List<SceneProtocol.SceneInfo> mSceneList;
    /**
     * Built lazily by getSceneList from mSceneList, keeping scenes not of type 4 whose id is at
     * least 100; setSceneList drops it and rebuilds it at once, and add/remove calls then keep it
     * in step.
     */
    private List<SceneProtocol.SceneInfo> mPreviewList;
    /**
     * Type 4 scenes, built lazily by getNoteSceneList; callers get this live list, so later
     * addScene and removeScene changes show through it.
     */
    private List<SceneProtocol.SceneInfo> mNoteSceneList;
    /**
     * Type 3 scenes plus one trailing SCENE_TYPE_GOTO_EDITOR placeholder; once built it is reused,
     * and only clearSceneInfo sets it back to null.
     */
    private List<SceneProtocol.SceneInfo> mComposeSceneList;
    /**
     * Created on first use by getTestScene and returned by getCurrentScene whenever TEST is set,
     * in or out of edit mode.
     */
    private SceneProtocol.SceneInfo mTestScene;
    // 本地默认黑色 scene
    private SceneProtocol.SceneInfo mNoneScene;
    private int mCurrentSceneIndex = 0;
    /**
     * Sub-managers are created once in the constructor and never replaced; the note, OSD,
     * background-layer, PDF and web managers also see every command that handleReceive does not
     * drop.
     */
    private AudioManager mAudioManager;
    private NoteManager mNoteManager;
    private OSDManager mOSDManager;
    private BgLayerManager mBgLayerManager;
    private PdfSourceManager mPdfSourceManager;
    private WebSourceManager mWebSourceManager;
    private WorkingStatusManager mWorkingStatusManager;
    /**
     * Raw FTB value from the device status reply or setFTBEnable; any nonzero value counts as
     * enabled in isFTBEnable and in listener callbacks.
     */
    private int mFTBEnable = 0;
    /**
     * Listener lists refuse duplicates on register and are called in order on the thread that
     * calls setFTBEnable, setFrozen or the thumbnail callback.
     */
    private List<FTBOrFrozenChangedListener> mFtbOrFrozenChangedListeners;
    private List<SourceThumbChangedListener> mSourceThumbChangedListeners;
    // 这里只维护当前scene的状态
    private int mCurrentSceneId;
    // 标记框架层是否进入场景编辑或笔记编辑模式，用于客户端显示时参考
    private boolean mInEditMode = false;
    /**
     * Set from the device status reply and toggled locally by startCropper and cancelCropper; the
     * reply also supplies mCroppingLayerId.
     */
    private boolean mInCropping = false;
    private int mCroppingLayerId;
    /**
     * Local flag: set by startNoteEdit, cleared by cancelNoteEdit and by each device status reply;
     * while it is true isEditing returns false even if mInEditMode is true.
     */
    private boolean mNoteEditing = false;
    /**
     * The device status reply writes this directly without calling listeners; only setFrozen
     * notifies them.
     */
    private boolean mIsFrozen = false;//冻图状态
    /**
     * Replaced wholesale by enter-edit and get-edit-scene replies or setEditScene, otherwise
     * updated in place by updateEditScene and setSceneList; getCurrentScene returns it while
     * mInEditMode is true.
     */
    private SceneProtocol.SceneInfo mEditSceneInfo;//框架层中编辑中的场景
    private boolean mIsVideoPolicyEdit = false;//是否为video_policy在编辑中
    /**
     * Both values come from the scene status block of the device status reply and are only read
     * back through their getters.
     */
    private int videoRangeSetting;
    private int videoRangeSettingLayerId;

    /**
     * Copy of the previous edit scene taken when an enter-edit reply replaces mEditSceneInfo; the
     * next updateEditScene copies it back into mEditSceneInfo and sets it to null, so it is used
     * once.
     */
    private SceneProtocol.SceneInfo mTempEditScene;//编辑场景的保存

    private boolean mEverEnterNoteEdit = false;//曾进入笔记编辑模式
    /**
     * Set by cancelSceneEdit or cancelNoteEdit before the exit takes effect; the exit-edit reply
     * reads it to decide whether the edit copy is merged into the scene list, and then clears it.
     */
    private boolean mCancelWithSave = false;//用于保存框架层引起的退出编辑请求

    private int mLastSceneId;//上次使用的场景ID
    private int mLastNoteId;//上次使用的笔记ID
    /**
     * Outcome of the last exit-edit reply: mEditWithSave is true when the edit was kept, and
     * mEditWithCreate is true when keeping it added a scene that was not yet in the list.
     */
    private boolean mEditWithCreate = false;
    private boolean mEditWithSave = false;
    /**
     * SRT entries from the device status reply; findSrtPort searches them by srtId.
     */
    private List<SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.SrtStatus> mSrtStatus;
    /**
     * Placeholder types for entries appended to UI lists; they are negative, so they fall outside
     * the 0 to 4 types that the filters below test.
     */
    public static final int SCENE_TYPE_ADD_NEW = -1;
    public static final int SCENE_TYPE_GOTO_EDITOR = -2;
    public static final int SCENE_TYPE_CREATE_NOTE = -3;

    /**
     * Read from local preferences on each device status reply rather than from the reply itself,
     * then patched by handleCompatColor; inWhiteBoardMode treats null as false.
     */
    private AnnotationProtocol.AnnotationStatus mAnnotationStatus;
    /**
     * Scenes with id below 100, copied out of mSceneList by getInnerScene after each list fetch;
     * getScene and getCurrentScene search here after mSceneList.
     */
    private List<SceneProtocol.SceneInfo> mInnerScene;

    /**
     * Used both as the Handler message id and as the flag name for the delayed clear of
     * mQuickCreateScene.
     */
    public static final int DISCORD_QUCIK_CREATE_FLAG = 1;
    private boolean mQuickCreateScene = false;
    private String mFirmwareVersion;
    /**
     * Handler(Callback) binds to the constructing thread's Looper, so SceneManager has to be built
     * on a thread that has one; messages come back to handleMessage below.
     */
    private Handler mHandler;

    /**
     * Builds the sub-managers, the empty inner-scene and listener lists, and the handler;
     * mSceneList stays null until a scene list is set.
     */
    public SceneManager() {
        mAudioManager = new AudioManager();
        mNoteManager = new NoteManager();
        mOSDManager = new OSDManager();
        mBgLayerManager = new BgLayerManager();
        mPdfSourceManager = new PdfSourceManager();
        mWebSourceManager = new WebSourceManager();
        mWorkingStatusManager = new WorkingStatusManager();
        mInnerScene = new ArrayList<>();
        mFtbOrFrozenChangedListeners = new ArrayList<>();
        mSourceThumbChangedListeners = new ArrayList<>();
        mHandler = new Handler(this);
        if (TEST) {
            mSceneList = SceneInfoHelper.getDefaultSceneList();
        }
    }

    public void setMIsVideoPolicyEdit(boolean mIsVideoPolicyEdit) {
        this.mIsVideoPolicyEdit = mIsVideoPolicyEdit;
    }
    public boolean isMIsVideoPolicyEdit() {
        return this.mIsVideoPolicyEdit;
    }
    public int getVideoRangeSetting() {
        return videoRangeSetting;
    }

    public int getVideoRangeSettingLayerId() {
        return videoRangeSettingLayerId;
    }

    /**
     * Only the PDF sub-manager takes server info; the null check guards a call made before
     * construction has finished.
     */
    public void initServerInfo() {
        if (mPdfSourceManager != null) {
            mPdfSourceManager.initServerInfo();
        }
    }

    public AudioManager getAudioManager() {
        return mAudioManager;
    }

    public NoteManager getNoteManager() {
        return mNoteManager;
    }

    public WebSourceManager getWebSourceManager() {
        return mWebSourceManager;
    }

    /**
     * Adds a copy, not the passed object: a default scene is filled with copyFrom and given the
     * same id. Scenes not of type 4 lose their name here. The copy goes to mSceneList if it is
     * loaded, then to the show manager, then to the preview or note list. addSuitableSceneList
     * iterates those lists directly, so a scene list must have been set before this is called.
     */
    public void addScene(SceneProtocol.SceneInfo sceneInfo) {
        LogUtils.d("addScene type=" + sceneInfo.getType());
        SceneProtocol.SceneInfo newSceneInfo = SceneInfoHelper.getDefaultScene();
        newSceneInfo.copyFrom(sceneInfo);
        // The id is set explicitly after copyFrom; every copy site in this class does the same.
        newSceneInfo.setId(sceneInfo.getId());
        if (sceneInfo.getType() != 4) {
            newSceneInfo.setName("");
        }
        if (mSceneList != null) {
            mSceneList.add(newSceneInfo);
        }
        MainManager.getInstance().getShowManager().addScene(newSceneInfo);
        addSuitableSceneList(newSceneInfo);
    }

    /**
     * 把scene存到相应的id后
     */
    public void addSceneAfterId(SceneProtocol.SceneInfo sceneInfo, int id) {
        // Same copy rule as addScene, but the name is kept whatever the type.
        SceneProtocol.SceneInfo newSceneInfo = SceneInfoHelper.getDefaultScene();
        newSceneInfo.copyFrom(sceneInfo);
        newSceneInfo.setId(sceneInfo.getId());
        if (mSceneList == null) {
            Assertions.checkState(false, "mSceneList null");
        }
        // 先查找新场景放在svnlist中的index，没问题后调用show的addScene
        int index = -1;
        for (SceneProtocol.SceneInfo scene : mSceneList) {
            if (scene.getId() == id) {
                index = mSceneList.indexOf(scene);
                break;
            }
        }
        // Example: with mSceneList [A id 5, B id 7] and id 5, index becomes 1 and the copy goes
        // between A and B; with id 7, index becomes 2, which equals the size, so it is appended.
        // If no scene has that id, nothing is added anywhere.
        if (index != -1) {
            index += 1;
            if (index >= mSceneList.size()) {
                mSceneList.add(newSceneInfo);
            } else {
                mSceneList.add(index, newSceneInfo);
            }
            // The show manager gets the same insert position as mSceneList, so the two stay in the
            // same order.
            MainManager.getInstance().getShowManager().addScene(newSceneInfo, index);
            addSuitableSceneList(newSceneInfo, id);
        }
    }

    /**
     * Removes by id, not by reference, so any object with the same id works. If the removed scene
     * is current, the current id moves to a neighbouring note page for type 4 and to 0 for other
     * types. The show manager and the filtered lists are updated last.
     */
    public synchronized void removeScene(SceneProtocol.SceneInfo sceneInfo) {
        LogUtils.d("removeScene type=" + sceneInfo.getType());
        if (mSceneList != null) {
            for (SceneProtocol.SceneInfo scene : mSceneList) {
                if (scene.getId() == sceneInfo.getId()) {
                    // The break right after remove is required: carrying on with the for-each
                    // after a removal would throw ConcurrentModificationException.
                    mSceneList.remove(scene);
                    break;
                }
            }
        }
        if (sceneInfo.getId() == mCurrentSceneId) {
            if (sceneInfo.getType() == 4) {
                int index = -1;
                // The scene is still in mNoteSceneList at this point, because
                // removeSuitableSceneList runs only at the end; that is what lets its position,
                // and so its neighbour, be found.
                for (SceneProtocol.SceneInfo scene : mNoteSceneList) {
                    if (sceneInfo.getId() == scene.getId()) {
                        index = mNoteSceneList.indexOf(scene);
                    }
                }
                // 删除的是当前笔记页时，切到相邻的笔记页
                if (index == 0 && mNoteSceneList.size() > 1) {
                    // Example: notes [10, 11, 12]. Removing current 10 gives index 0 and size 3,
                    // so 11 becomes current. Removing 12 gives index 2, so 11 becomes current.
                    // Removing the only note gives index 0 and size 1, so the id becomes 0.
                    mCurrentSceneId = mNoteSceneList.get(index + 1).getId();
                } else if (index > 0) {
                    mCurrentSceneId = mNoteSceneList.get(index - 1).getId();
                } else {
                    mCurrentSceneId = 0;
                }
            } else {
                mCurrentSceneId = 0;
            }
        }
        MainManager.getInstance().getShowManager().removeScene(sceneInfo.getId());
        removeSuitableSceneList(sceneInfo);
    }

    /**
     * Sets all four lists to null, so list getters return null until setSceneList runs again.
     * mInnerScene, mCurrentSceneId, the edit-copy snapshot, and the freeze and FTB state are left
     * as they are, and the edit copy is set to null.
     */
    public void clearSceneInfo() {
        if (mSceneList != null) {
            mSceneList.clear();
            mSceneList = null;
        }
        if (mNoteSceneList != null) {
            mNoteSceneList.clear();
            mNoteSceneList = null;
        }
        if (mComposeSceneList != null) {
            mComposeSceneList.clear();
            mComposeSceneList = null;
        }
        if (mPreviewList != null) {
            mPreviewList.clear();
            mPreviewList = null;
        }
        mEditSceneInfo = null;
        mInEditMode = false;
        mInCropping = false;
        mNoteEditing = false;
        mIsVideoPolicyEdit = false;
    }

    /**
     * Types 0 to 3 go to the preview list unless a scene with the same id is already there. Type 4
     * is appended to the note list with no duplicate check. Any other type is ignored.
     */
    public void addSuitableSceneList(SceneProtocol.SceneInfo sceneInfo) {
        int sceneInfoType = sceneInfo.getType();
        if (sceneInfoType == 0 || sceneInfoType == 1 || sceneInfoType == 2 || sceneInfoType == 3) {
            boolean hasContains = false;
            for (SceneProtocol.SceneInfo info : mPreviewList) {
                if (info.getId() == sceneInfo.getId()) {
                    hasContains = true;
                    break;
                }
            }
            if (!hasContains) {
                mPreviewList.add(sceneInfo);
            }
        } else if (sceneInfoType == 4) {
            mNoteSceneList.add(sceneInfo);
        }
    }

    /**
     * Inserts just after the scene whose id equals the given id. Nothing is added when that anchor
     * is absent from the target list or when the scene's id is already present.
     */
    public void addSuitableSceneList(SceneProtocol.SceneInfo sceneInfo, int id) {
        int sceneInfoType = sceneInfo.getType();
        if (sceneInfoType == 0 || sceneInfoType == 1 || sceneInfoType == 2 || sceneInfoType == 3) {
            boolean hasContains = false;
            int index = -1;
            // Both checks run on every element with no break, so the whole list is scanned and the
            // last anchor match wins.
            for (SceneProtocol.SceneInfo info : mPreviewList) {
                if (info.getId() == sceneInfo.getId()) {
                    hasContains = true;
                }
                if (info.getId() == id) {
                    index = mPreviewList.indexOf(info);
                }
            }
            if (!hasContains && index != -1) {
                index += 1;
                if (index >= mSceneList.size()) {
                    mPreviewList.add(sceneInfo);
                } else {
                    mPreviewList.add(index, sceneInfo);
                }
            }
        } else if (sceneInfoType == 4) {
            boolean hasContains = false;
            int index = -1;
            for (SceneProtocol.SceneInfo info : mNoteSceneList) {
                if (info.getId() == sceneInfo.getId()) {
                    hasContains = true;
                }
                if (info.getId() == id) {
                    index = mNoteSceneList.indexOf(info);
                }
            }
            if (!hasContains && index != -1) {
                index += 1;
                if (index >= mSceneList.size()) {
                    mNoteSceneList.add(sceneInfo);
                } else {
                    mNoteSceneList.add(index, sceneInfo);
                }
            }
        }
    }

    /**
     * Removes the first entry with a matching id; for type 4, NoteManager is told to drop the id
     * even when no entry was found.
     */
    public void removeSuitableSceneList(SceneProtocol.SceneInfo sceneInfo) {
        int sceneInfoType = sceneInfo.getType();
        if (sceneInfoType == 0 || sceneInfoType == 1 || sceneInfoType == 2 || sceneInfoType == 3) {
            for (SceneProtocol.SceneInfo info : mPreviewList) {
                if (info.getId() == sceneInfo.getId()) {
                    mPreviewList.remove(info);
                    break;
                }
            }
        } else if (sceneInfoType == 4) {
            for (SceneProtocol.SceneInfo info : mNoteSceneList) {
                if (info.getId() == sceneInfo.getId()) {
                    mNoteSceneList.remove(info);
                    break;
                }
            }
            mNoteManager.removeScene(sceneInfo.getId());
        }
    }

    public void switchScene(int index) {
        mCurrentSceneIndex = index;
    }

    public List<SceneProtocol.SceneInfo> getCurrentSceneList() {
        return mSceneList;
    }


    /**
     * Returns a new list on each call: type 0 scenes in list order plus a trailing placeholder
     * with id -1 and SCENE_TYPE_ADD_NEW, or null when no list is loaded.
     */
    public List<SceneProtocol.SceneInfo> getPresetSceneList() {
        if (mSceneList != null) {
            List<SceneProtocol.SceneInfo> presetList = new ArrayList<>();
            for (SceneProtocol.SceneInfo scene : mSceneList) {
                if (0 == scene.getType()) {
                    presetList.add(scene);
                }
            }
            // 添加一个添加类型
            SceneProtocol.SceneInfo sceneAdd = new SceneProtocol.SceneInfo();
            sceneAdd.setType(SCENE_TYPE_ADD_NEW);
            sceneAdd.setId(-1);
            sceneAdd.setName("添加");
            presetList.add(sceneAdd);
            return presetList;
        } else {
            return null;
        }
    }

    /**
     * Types 1 and 2 in list order; a new list on each call, or null when no list is loaded.
     */
    public List<SceneProtocol.SceneInfo> getCaptureSceneList() {
        if (mSceneList != null) {
            List<SceneProtocol.SceneInfo> captureList = new ArrayList<>();
            for (SceneProtocol.SceneInfo scene : mSceneList) {
                if (1 == scene.getType() || 2 == scene.getType()) {
                    captureList.add(scene);
                }
            }
            return captureList;
        } else {
            return null;
        }
    }

    /**
     * Type 2 only; a new list on each call, or null when no list is loaded.
     */
    public List<SceneProtocol.SceneInfo> getCameraSceneList() {
        if (mSceneList != null) {
            List<SceneProtocol.SceneInfo> captureList = new ArrayList<>();
            for (SceneProtocol.SceneInfo scene : mSceneList) {
                if (2 == scene.getType()) {
                    captureList.add(scene);
                }
            }
            return captureList;
        } else {
            return null;
        }
    }

    /**
     * Every type except 3 and 4, with no id threshold, so entries with id below 100 are included
     * as well.
     */
    public List<SceneProtocol.SceneInfo> getSourceSceneList() {
        if (mSceneList != null) {
            List<SceneProtocol.SceneInfo> sourceList = new ArrayList<>();
            for (SceneProtocol.SceneInfo scene : mSceneList) {
                if (3 != scene.getType() && 4 != scene.getType()) {
                    sourceList.add(scene);
                }
            }
            return sourceList;
        } else {
            return null;
        }
    }

    /**
     * Rebuilds mInnerScene from the current mSceneList; when the list is null the previous
     * contents are kept.
     */
    private void getInnerScene() {
        if (mSceneList != null) {
            mInnerScene.clear();
            for (SceneProtocol.SceneInfo scene : mSceneList) {
                if (scene.getId() < 100) {
                    mInnerScene.add(scene);
                }
            }
        }
    }

    /**
     * The first call with a loaded list builds and caches the list, and later calls return that
     * same instance with its placeholder. Callers that change it change the cache. The names are
     * logged on every call.
     */
    public List<SceneProtocol.SceneInfo> getComposeSceneList() {
        if (mSceneList != null && mComposeSceneList == null) {
            mComposeSceneList = new ArrayList<>();
            for (SceneProtocol.SceneInfo scene : mSceneList) {
                if (3 == scene.getType()) {
                    mComposeSceneList.add(scene);
                }
            }
            SceneProtocol.SceneInfo sceneAdd = new SceneProtocol.SceneInfo();
            sceneAdd.setType(SCENE_TYPE_GOTO_EDITOR);
            sceneAdd.setId(-1);
            sceneAdd.setName("添加");
            mComposeSceneList.add(sceneAdd);
        }
        if (mComposeSceneList == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (SceneProtocol.SceneInfo scene : mComposeSceneList) {
            sb.append(scene.getName()).append(" ");
        }
        Log.d("debug_type_list", "getComposeSceneList 1 size=" + mComposeSceneList.size() + " toString=" + sb.toString());
        return mComposeSceneList;
    }

    /**
     * Built only when missing, so after setSceneList drops it the next call rebuilds it from the
     * new list.
     */
    public List<SceneProtocol.SceneInfo> getNoteSceneList() {
        if (mSceneList != null && mNoteSceneList == null) {
            mNoteSceneList = new ArrayList<>();
            for (SceneProtocol.SceneInfo scene : mSceneList) {
                if (4 == scene.getType()) {
                    mNoteSceneList.add(scene);
                }
            }
        }
        return mNoteSceneList;
    }

    /**
     * Excludes type 4 and ids below 100; returns the cached live list, or null when no list has
     * been loaded.
     */
    public List<SceneProtocol.SceneInfo> getSceneList() {
        if (mSceneList != null && mPreviewList == null) {
            mPreviewList = new ArrayList<>();
            for (SceneProtocol.SceneInfo scene : mSceneList) {
                if (4 != scene.getType() && scene.getId() >= 100) {
                    mPreviewList.add(scene);
                }
            }
        }
        return mPreviewList;
    }

    /**
     * 切换成功返回True
     * 供界面层主动发起
     *
     * @param sceneInfo
     */
    public boolean setRequestSwitchScene(SceneProtocol.SceneInfo sceneInfo) {
        // Returns false when the id is already current or when getCurrentScene gives null.
        // Otherwise it switches the id, loads the new scene's audio items and refreshes the edit
        // copy from the new scene.
        if (mCurrentSceneId != sceneInfo.getId() && getCurrentScene() != null) {
            mCurrentSceneId = sceneInfo.getId();
            mAudioManager.configureAudioItem(getCurrentScene().getAudioList());
            updateEditScene();
            return true;
        }
        return false;
    }

    /**
     * The id reported here can differ from mCurrentSceneId: in edit mode it is the edit copy's id,
     * or 0 when there is no edit copy.
     */
    public int getCurrentSceneId() {
        if (mInEditMode) {
            if (mEditSceneInfo != null) {
                // 编辑时返回EditScene的ID
                return mEditSceneInfo.getId();
            } else {
                return 0;
            }
        } else {
            return mCurrentSceneId;
        }
    }

    public SceneProtocol.SceneInfo getTestScene() {
        if (mTestScene == null) {
            mTestScene = SceneInfoHelper.getDefaultScene();
        }
        return mTestScene;
    }

    /**
     * The none scene is built once and then reused.
     */
    public SceneProtocol.SceneInfo getNoneScene() {
        if (mNoneScene == null) {
            mNoneScene = SceneInfoHelper.getNoneScene();
        }
        return mNoneScene;
    }

    /**
     * Searches mSceneList first, then mInnerScene, and returns the first id match. It returns null
     * when mSceneList is null, even if mInnerScene still holds entries.
     */
    public synchronized SceneProtocol.SceneInfo getScene(int sceneId) {
        if (mSceneList == null) {
            return null;
        }
        for (SceneProtocol.SceneInfo scene : mSceneList) {
            if (scene != null && sceneId == scene.getId()) {
                return scene;
            }
        }
        for (SceneProtocol.SceneInfo scene : mInnerScene) {
            if (scene != null && sceneId == scene.getId()) {
                return scene;
            }
        }
        return null;
    }

    /**
     * Outside edit mode the lookup goes: exact id in mSceneList, then in mInnerScene; if nothing
     * matches and the id is above 0 with a non-empty list, the first scene; otherwise the none
     * scene. It returns null only when no list is loaded, or in edit mode when the edit copy is
     * null. Each call writes a debug log line.
     */
    public SceneProtocol.SceneInfo getCurrentScene() {
        Log.d(TAG, "getCurrentScene mInEditMode=" + mInEditMode + " mNoteEditing=" + mNoteEditing + " mCurrentSceneId=" + mCurrentSceneId);
        if (!mInEditMode) {
            if (TEST) {
                return getTestScene();
            }
            if (mSceneList == null) {
                return null;
            }
            for (SceneProtocol.SceneInfo scene : mSceneList) {
                if (mCurrentSceneId == scene.getId()) {
                    return scene;
                }
            }
            // 内置场景在innerScene中
            for (SceneProtocol.SceneInfo scene : mInnerScene) {
                if (mCurrentSceneId == scene.getId()) {
                    return scene;
                }
            }
            // Example: id 0 with no match gives the none scene; id 150 that is no longer in a
            // non-empty list gives mSceneList.get(0).
            if (mCurrentSceneId > 0 && mSceneList.size() != 0) {
                // 当前id获得空--容错处理，获得场景列表第一项
                return mSceneList.get(0);
            } else {
                return getNoneScene();
            }
        } else {
            if (TEST) {
                return getTestScene();
            }
            return mEditSceneInfo;
        }
    }

    public SceneProtocol.SceneInfo getEditScene() {
        return mEditSceneInfo;
    }

    /**
     * Returns the first layer of the current scene whose source type matches, or null when nothing
     * matches or there is no current scene.
     */
    public SceneProtocol.LayerInfo findLayerInCurrent(int layerType) {
        // 当前scene
        SceneProtocol.SceneInfo currentScene = getCurrentScene();
        if (currentScene == null) {
            return null;
        }
        for (SceneProtocol.LayerInfo layerInfo : currentScene.getLayerList()) {
            if (layerInfo.getSourceType() == layerType) {
                return layerInfo;
            }
        }
        return null;
    }

    /**
     * Returns null when the index is not below the layer count or when there is no layer list.
     */
    public SceneProtocol.LayerInfo getLayerInCurrent(int layerIndex) {
        // 当前scene
        SceneProtocol.SceneInfo currentScene = getCurrentScene();
        if (currentScene == null) {
            return null;
        }
        if (currentScene.getLayerList() != null && currentScene.getLayerList().size() > layerIndex) {
            return currentScene.getLayerList().get(layerIndex);
        } else {
            return null;
        }
    }

    /**
     * The same search as findLayerInCurrent, but for a given scene, and static so it can be used
     * without an instance.
     */
    public static SceneProtocol.LayerInfo findLayer(SceneProtocol.SceneInfo scene, int layerType) {
        if (scene == null) {
            return null;
        }
        for (SceneProtocol.LayerInfo layerInfo : scene.getLayerList()) {
            if (layerInfo.getSourceType() == layerType) {
                return layerInfo;
            }
        }
        return null;
    }

    public AnnotationProtocol.AnnotationStatus getCurrentAnnotationStatus() {
        return mAnnotationStatus;
    }

    /**
     * True only when a status is loaded and its boardMode is anything other than 2.
     */
    public boolean inWhiteBoardMode() {
        return mAnnotationStatus != null && mAnnotationStatus.boardMode != 2;
    }

    public List<SceneProtocol.AudioInfo> obtainInputAudioInfo() {
        SceneProtocol.SceneInfo scene = getCurrentScene();
        if (scene != null) {
            return scene.getAudioList();
        }
        return null;
    }

    /**
     * Listeners are notified on every call, even when the value has not changed, and each gets
     * both the FTB and the frozen flag.
     */
    public void setFTBEnable(int enable) {
        this.mFTBEnable = enable;
        for (FTBOrFrozenChangedListener listener : mFtbOrFrozenChangedListeners) {
            listener.onFTBOrFrozenChanged(mFTBEnable != 0, mIsFrozen);
        }
    }

    public boolean isFTBEnable() {
        return this.mFTBEnable != 0;
    }

    @Override
    public void handleReceive(int commandId, String response, Command command) {
        // 1012 不处理
        if (commandId == SceneProtocol.CMD_AVPLAYER_NOTIFY_STATUS) {
            return;
        }
        if (commandId != SceneProtocol.CMD_REQUEST_FTB && commandId != SceneProtocol.CMD_VOLUME_NOTIFY_DB && commandId != SceneProtocol.CMD_SCENE_NOTIFY_EFFECTIVE_FRAME_TIMESTAMP) {
            LogUtils.d("SceneManager handleReceive commandId=" + commandId);
        }
        // Each command except the one dropped above reaches these five sub-managers first,
        // whatever its id, before this class's own handling below.
        mNoteManager.handleReceive(commandId, response, command);
        mOSDManager.handleReceive(commandId, response, command);
        mBgLayerManager.handleReceive(commandId, response, command);
        mPdfSourceManager.handleReceive(commandId, response, command);
        mWebSourceManager.handleReceive(commandId, response, command);
        // The order matters. The new list must be in place before getInnerScene copies from it,
        // and both must be done before getCurrentScene resolves the current id for the audio
        // items. The show manager gets the raw reply list. Dispatcher is signalled even when
        // parsing gave null.
        if (commandId == SceneProtocol.CMD_SCENE_REQUEST_GET_SCENE_LIST) {
            SceneProtocol.ResponseGetSceneList responseScene = com.blankj.utilcode.util.GsonUtils.fromJson(response, SceneProtocol.ResponseGetSceneList.class);
            if (responseScene != null) {
                LogUtils.d("SceneManager onRequestResponse toString" + responseScene.toString());
                setSceneList(responseScene.getSceneList());
                getInnerScene();
                mAudioManager.configureOutput(responseScene.getOutputAudioList());
                if (getCurrentScene() != null) {
                    mAudioManager.configureAudioItem(getCurrentScene().getAudioList());
                }
                MainManager.getInstance().getShowManager().updateScene(responseScene.getSceneList());
            }
            Dispatcher.getInstance().send(2, null);
        } else if (commandId == SceneProtocol.CMD_REQUEST_GET_DEVICE_STATUS) {
            // CMD_REQUEST_GET_DEVICE_STATUS
            Logger.dex(TAG, " SceneManager CMD_REQUEST_GET_DEVICE_STATUS toString " + response);
            SceneProtocol.ResponseGetDeviceStatus responseStatus = com.blankj.utilcode.util.GsonUtils.fromJson(response,
                    SceneProtocol.ResponseGetDeviceStatus.class);
            if (responseStatus != null) {
                // The current id is set before any getCurrentScene call, so audio and the edit
                // copy follow the device's scene rather than the old local one.
                mCurrentSceneId = responseStatus.getCurrentSceneID();
                mOSDManager.setCurrentId(responseStatus.getOSDId());
                if (getCurrentScene() != null) {
                    mAudioManager.configureAudioItem(getCurrentScene().getAudioList());
                }
                // The device's edit, crop, video-range and frozen flags overwrite local state.
                // Both note-edit flags are cleared whatever the reply says.
                mInEditMode = responseStatus.isSceneEditing();
                mInCropping = responseStatus.isSceneCropping();
                mIsVideoPolicyEdit = responseStatus.isVideoRangeSetting();
                mIsFrozen = responseStatus.isFrozen();//冻图状态
                mNoteEditing = false;
                mEverEnterNoteEdit = false;
                mCroppingLayerId = responseStatus.getSceneCroppingLayerId();
                // 画笔、箭头、高亮的颜色、线宽设置从本地配置读取
                mAnnotationStatus = GsonUtils.fromJson(SharedPreferencesUtils.getAnnotationConfig(), AnnotationProtocol.AnnotationStatus.class);
                handleCompatColor(mAnnotationStatus);
                Logger.d(TAG, "debug_annotation mAnnotationStatus " + mAnnotationStatus);
                mFTBEnable = responseStatus.getFTBEnable();
                mLastSceneId = responseStatus.getLastSceneId();
                mLastNoteId = responseStatus.getLastNoteId();
                initRecordStatus(responseStatus.getRecordStatus());
                mSrtStatus = responseStatus.getSrtStatus();
                mWebSourceManager.setWebBrowser(responseStatus.getWebBrowser());
                mPdfSourceManager.setPdfConfig(responseStatus.getPdfConfig());
                mFirmwareVersion = responseStatus.getFirmwareVersion();
                mWorkingStatusManager.setWorkingStatus(responseStatus.getWorkingStatus());

                initEncodeMode(responseStatus.getEncodeMode());
                videoRangeSetting = responseStatus.getSceneStatus().getVideoRangeSetting();
                videoRangeSettingLayerId = responseStatus.getSceneStatus().getVideoRangeSettingLayerId();
                // 音频播放状态记录
                MainManager.getInstance().getMusicStateManager().initData(responseStatus.getMusicStatus());
                MainManager.getInstance().getAnnotationManager().updateStatus(mAnnotationStatus);
                // 登录逻辑-保证维护operatorId当前值
                if (null != responseStatus.getObserverStatus()) {
                    String operatorClientId = responseStatus.getObserverStatus().operatorClientId;
                    // Because mNoteEditing was just cleared, isEditing() here equals the edit flag
                    // from the reply. An empty operator id makes this client take role 2 and call
                    // operatorLogin. An operator id equal to this client's id leads to adminLogin.
                    // Any other id changes nothing here.
                    if (isEditing() && ObserverManager.getInstance().getCurrentRole() != 1) {
                        if (TextUtils.isEmpty(operatorClientId)) {
                            // 当前自己被维护成operator
                            Logger.d(TAG, "CMD_REQUEST_GET_DEVICE_STATUS operator login 1.");
                            ObserverManager.getInstance().setCurrentRole(2);
                            ObserverManager.getInstance().operatorLogin();
                        } else if (StringUtils.equals(operatorClientId, Common.getUniqueId())) {
                            Logger.d(TAG, "CMD_REQUEST_GET_DEVICE_STATUS admin login 2.");
                            ObserverManager.getInstance().adminLogin();
                        }
                    }
                    ObserverManager.getInstance().setWatcherSceneEditing(mInEditMode);
                } else {
                    // With no observer status block in the reply, this client always takes the
                    // admin login path.
                    ObserverManager.getInstance().adminLogin();
                }
                // Called whether or not the observer block was present, so it can receive null.
                ObserverManager.getInstance().updateObserverStatus(responseStatus.getObserverStatus(), commandId);
                MainManager.getInstance().getShowManager().setDefaultNoteBgId(responseStatus.getDefaultNoteBgId());
                // The audio items are set a second time, now only when no edit of either kind is
                // active; the earlier call above runs unconditionally.
                if (!mInEditMode && !mNoteEditing && getCurrentScene() != null) {
                    mAudioManager.configureAudioItem(getCurrentScene().getAudioList());
                }
                KeyConfigManager.getInstance().readDeviceStatus(responseStatus);
                // 更新本地的编辑场景
                updateEditScene();
                EventBus.getDefault().post(new EventMessage.HidUpdateMessage());
            }
        } else if (commandId == SceneProtocol.CMD_SCENE_REQUEST_ENTER_SCENE_EDIT) {
            LogUtils.d("SceneManager CMD_SCENE_REQUEST_ENTER_SCENE_EDIT toString" + response);
            SceneProtocol.ResponseGetEditScene responseEdit =
                    com.blankj.utilcode.util.GsonUtils.fromJson(response, SceneProtocol.ResponseGetEditScene.class);
            if (responseEdit != null) {
                mInEditMode = true;
                // The previous edit copy is saved before the reply replaces it, so updateEditScene
                // can restore it later. With no previous copy, nothing is saved and mTempEditScene
                // keeps whatever it already held.
                if (mEditSceneInfo != null) {
                    mTempEditScene = SceneInfoHelper.getDefaultScene();
                    mTempEditScene.copyFrom(mEditSceneInfo);
                    mTempEditScene.setId(mEditSceneInfo.getId());
                }
                mEditSceneInfo = responseEdit.info;
            }
        } else if (commandId == SceneProtocol.CMD_SCENE_REQUEST_EXIT_SCENE_EDIT) {
            // Edit mode is cleared first so that getScene and the later getCurrentScene calls use
            // the normal lookup and not the edit copy.
            mInEditMode = false;
            LogUtils.d("SceneManager CMD_SCENE_REQUEST_EXIT_SCENE_EDIT mCancelWithSave " + mCancelWithSave);
            Log.d("video_policy_debug", "SceneManager CMD_SCENE_REQUEST_EXIT_SCENE_EDIT mCancelWithSave" + mCancelWithSave);
            if (mCancelWithSave) {
                LogUtils.d("SceneManager CMD_SCENE_REQUEST_EXIT_SCENE_EDIT mEditSceneInfo.getId=" + mEditSceneInfo.getId()
                        + " type=" + mEditSceneInfo.getType()
                        + " before add mPreviewList size=" + mPreviewList.size() + " mSceneList size=" + mSceneList.size()
                        + " getScene=" + getScene(mEditSceneInfo.getId()));
                LogUtils.d("SceneManager CMD_SCENE_REQUEST_EXIT_SCENE_EDIT mEditSceneInfo layerInfo:" + mEditSceneInfo.getLayerList());
                // A saved edit whose id is not yet known is added as a new scene through addScene.
                // An existing scene is overwritten in place with copyFrom, so code holding that
                // object sees the edited content.
                if (getScene(mEditSceneInfo.getId()) == null) {
                    addScene(mEditSceneInfo);
                    mEditWithCreate = true;
                } else {
                    getScene(mEditSceneInfo.getId()).copyFrom(mEditSceneInfo);
                    mEditWithCreate = false;
                }
                LogUtils.d("SceneManager CMD_SCENE_REQUEST_EXIT_SCENE_EDIT after add size=" + mPreviewList.size() +
                        " mEditWithCreate=" + mEditWithCreate);
                mCancelWithSave = false;
                mEditWithSave = true;
            } else {
                // Without a save request both result flags are false; mCancelWithSave is already
                // false on this path.
                mEditWithSave = false;
                mEditWithCreate = false;
            }
            // 因为exit中没有id了，统一在这里处理
            updateEditScene();
        } else if (commandId == SceneProtocol.CMD_SCENE_REQUEST_GET_EDIT_SCENE) {
            // 返回的场景数据，为编辑对象
            LogUtils.d("SceneManager CMD_SCENE_REQUEST_GET_EDIT_SCENE toString" + response);
            SceneProtocol.ResponseGetEditScene responseEdit =
                    com.blankj.utilcode.util.GsonUtils.fromJson(response, SceneProtocol.ResponseGetEditScene.class);
            if (responseEdit != null) {
                // Replaces the edit copy without taking a snapshot, unlike the enter-edit reply
                // above.
                mEditSceneInfo = responseEdit.info;
                Assertions.checkState(mEditSceneInfo != null);
            }
        } else if (commandId == SceneProtocol.CMD_SCENE_NOTIFY_CURRENT_CHANGED) {
            // Only logged here; handlerNotifySceneChanged is what moves mCurrentSceneId from a
            // NotifySceneCurrentChanged payload.
            LogUtils.d("SceneManager CMD_SCENE_NOTIFY_CURRENT_CHANGED toString" + response);
        } else if (commandId == SceneProtocol.CMD_SCENE_REQUEST_IMPORT_SOURCE) {
            // 无需处理
        } else if (commandId == SceneProtocol.CMD_NOTE_REQUEST_ADD) {
            // 新建笔记的通知--到场景列表里
            NoteProtocol.ResponseAddNote res = com.blankj.utilcode.util.GsonUtils.fromJson(response,
                    NoteProtocol.ResponseAddNote.class);
            if (res != null) {
                // The new note scene goes through addScene, which copies it and adds it to the
                // note or preview list according to its type.
                addScene(res.getNewNoteScene());
            }
        } else if (commandId == SceneProtocol.CMD_ALBUM_REQUEST_START_RECORD) {
            SceneProtocol.ResponseHeader header = com.blankj.utilcode.util.GsonUtils.fromJson(response, SceneProtocol.ResponseHeader.class);
            if (header != null && header.isSuccess()) {
                // mRecordStatus belongs to DeviceStatusObserver; start marks recording only on a
                // successful reply, while stop below clears it whatever the reply.
                mRecordStatus.recording = 1;
            }
        } else if (commandId == SceneProtocol.CMD_ALBUM_REQUEST_STOP_RECORD) {
            mRecordStatus.recording = 0;
        } else if (commandId == SceneProtocol.CMD_SCENE_REQUEST_COPY) {
            SceneProtocol.ResponseCopyScene res = com.blankj.utilcode.util.GsonUtils.fromJson(response,
                    SceneProtocol.ResponseCopyScene.class);
            if (res != null && res.info != null) {
                // The anchor id travels with the original request in its bundle value, so the copy
                // is placed right after the scene it was copied from.
                int id = command.getBundleValue();
                addSceneAfterId(res.info, id);
            }
        } else if (commandId == SceneProtocol.CMD_DEVICE_NOTIFY_STATUS_CHANGED) {
            // 根据不同的type更新界面
            Logger.d("scene_notify", "CMD_DEVICE_NOTIFY_STATUS_CHANGED response " + response);
            SceneProtocol.NotifyDeviceStatusType baseType = com.blankj.utilcode.util.GsonUtils.fromJson(response,
                    SceneProtocol.NotifyDeviceStatusType.class);
            if (baseType == null)
                return;
            if (baseType.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_THUMB) {
                // 源预览图变化
                try {
                    // The cached thumbnail is cleared before a new one is requested. The mixer and
                    // the thumbnail listeners are told only in the request's callback, with the
                    // sourceId captured from this notification.
                    JSONObject jsonObjectType = new JSONObject(response);
                    JSONObject jsonObjectInfo = jsonObjectType.getJSONObject("info");
                    int sourceId = jsonObjectInfo.getInt("id");
                    MainManager.getInstance().clearThumb(sourceId);
                    MainManager.getInstance().requestPdfThumb(sourceId, 0, false, new Receiver() {
                        @Override
                        public void handleReceive(int commandId, String response, Command command) {
                            MainManager.getInstance().getOpenglMixer().setThumbChangedSourceId(sourceId);
                            for (SourceThumbChangedListener listener : mSourceThumbChangedListeners) {
                                listener.onSourceThumbChanged(sourceId);
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (baseType.type == SceneProtocol.DEVICE_CHANGED_TYPE_DEVICE_WORKING_STATUS) {
                mWorkingStatusManager.handleStatusNotify(response);
            } else if (baseType.type == SceneProtocol.DEVICE_CHANGED_TYPE_APP_PREVIEW_ENCODEMODE) {
                int encodeMode = 0;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jsonInfo = jsonObject.getJSONObject("info");
                    encodeMode = jsonInfo.getInt("encodeMode");
                    setEncodeMode(encodeMode);
                } catch (JSONException e) {
                    if (CustomApplication.isSupportDebug()) {
                        throw new RuntimeException(e);
                    }
                }
            } else if (baseType.type == SceneProtocol.DEVICE_CHANGED_TYPE_SCENE_OF_BUTTON_CONFIG) {
                // 按键配置change通知
                Log.d("key_debug", "keyConfigNotifyData response " + response);
                KeyConfigManager.getInstance().pushKeyConfig(response);
            } else if (baseType.type == SceneProtocol.DEVICE_CHANGED_TYPE_PTZ_CALL_PRESET) {
                // ptz 调用预置位
                Log.d("ptz_debug", "response ptz call preset :" + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jsonObject1 = jsonObject.getJSONObject("info");
                    int index = jsonObject1.getInt("presetIndex");
                    EventBus.getDefault().post(new EventMessage.PtzNotifyMessage(1, index));
                } catch (JSONException e) {
                    if (CustomApplication.isSupportDebug()) {
                        throw new RuntimeException(e);
                    }
                }

            } else if (baseType.type == SceneProtocol.DEVICE_CHANGED_TYPE_PTZ_FOCUS_CHANGED) {
                // ptz 对焦状态
                Log.d("ptz_debug", "response ptz audio focus state: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jsonObject1 = jsonObject.getJSONObject("info");
                    int focusState = jsonObject1.getInt("focusState");
                    boolean isFocused = focusState == 1;
                    EventBus.getDefault().post(new EventMessage.PtzNotifyMessage(2, isFocused));
                } catch (JSONException e) {
                    if (CustomApplication.isSupportDebug()) {
                        throw new RuntimeException(e);
                    }
                }
            } else if (baseType.type == SceneProtocol.DEVICE_CHANGED_TYPE_OBSERVER_STATUS) {
                Logger.d("debug_observer", "DEVICE_CHANGED_TYPE_OBSERVER_STATUS response " + response);
                // While this client has role 0, the notification is ignored, because the full
                // observer state arrives with the next device status reply.
                if (ObserverManager.getInstance().getCurrentRole() == 0) {
                    // 当前未登录，等待GET_DEVICE_STATUS
                    Logger.d("debug_observer", "DEVICE_CHANGED_TYPE_OBSERVER_STATUS waite GET_DEVICE_STATUS");
                    return;
                }
                ObserverStatusResponse observerStatusResponse = com.blankj.utilcode.util.GsonUtils.fromJson(response,
                        ObserverStatusResponse.class);
                if (observerStatusResponse == null || observerStatusResponse.info == null || observerStatusResponse.info.observerStatus == null) {
                    Logger.d("debug_observer", "observerStatusResponse is null. ");
                    return;
                }
                // The old count has to be read before updateObserverStatus replaces the stored
                // status; the comparison below is used only for logging.
                int oldCount = ObserverManager.getInstance().getObserverStatus().observerCount;
                int newCount = observerStatusResponse.info.observerStatus.observerCount;
                ObserverManager.getInstance().updateObserverStatus(observerStatusResponse.info.observerStatus, commandId);
                if (oldCount == 0 && newCount > 0) {
                    Logger.d("debug_observer", "observerCount changed 0->n ");
                } else if (oldCount > 0 && newCount == 0) {
                    Logger.d("debug_observer", "observerCount changed n->0 ");
                }
                EventBus.getDefault().post(new EventMessage.ObserverStatusMessage());
            } else if (baseType.type == SceneProtocol.DEVICE_CHANGED_TYPE_FREEZE) {
                //更新冻图状态
                FreezeResponse freezeResponse = com.blankj.utilcode.util.GsonUtils.fromJson(response, FreezeResponse.class);
                if (freezeResponse == null) {
                    return;
                }
                FreezeResponse.FreezeInfo freezeInfo = freezeResponse.info;
                if (freezeInfo == null) {
                    return;
                }
                Logger.d("debug_freeze", "freezeInfo isFrozen " + freezeInfo.isFrozen);
                boolean isFreeze = freezeInfo.isFrozen == 1;
                // Only an event is posted; mIsFrozen is left unchanged here and changes only
                // through setFrozen or a device status reply.
                EventBus.getDefault().post(new EventMessage.FreezeMessage(isFreeze));
            } else if (baseType.type == SceneProtocol.DEVICE_CHANGED_TYPE_SCENE_EDIT) {
                // 场景编辑状态改变通知
                Logger.d(TAG, "DEVICE_CHANGED_TYPE_SCENE_EDIT start");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject jsonObjectInfo = jsonObject.getJSONObject("info");
                    // A missing isSceneEditing key reads as false. mInEditMode is not changed
                    // here; only the observer manager and EventBus subscribers are updated.
                    boolean isEditing = jsonObjectInfo.optBoolean("isSceneEditing", false);
                    // 维护同步
                    ObserverManager.getInstance().setWatcherSceneEditing(isEditing);
                    Logger.d(TAG, "DEVICE_CHANGED_TYPE_SCENE_EDIT post SceneEditStateEvent");
                    EventBus.getDefault().post(new EventMessage.SceneEditStateEvent(isEditing));
                } catch (JSONException e) {
                    if (CustomApplication.isSupportDebug()) {
                        throw new RuntimeException(e);
                    }
                    Logger.d(TAG, "DEVICE_CHANGED_TYPE_SCENE_EDIT JSONException");
                }
            } else if (baseType.type == SceneProtocol.DEVICE_CHANGED_TYPE_ANNOTATION_STATUS) {
                //保证标注工具的同步
                Logger.d(TAG, "DEVICE_CHANGED_TYPE_ANNOTATION_STATUS");
                try {
                    JSONObject statusJSONObject = new JSONObject(response);
                    JSONObject jsonObject = statusJSONObject.getJSONObject("info");
                    JSONObject jsonObjectInfo = jsonObject.getJSONObject("annotationStatus");
                    int shapeType = jsonObjectInfo.getInt("shapeType");
                    Logger.d(TAG, "DEVICE_CHANGED_TYPE_ANNOTATION_STATUS shapeType:" + shapeType);
                    // Only shapeType is passed on; the rest of annotationStatus in the
                    // notification is not read.
                    EventBus.getDefault().post(new EventMessage.AnnotationChangedMessage(shapeType, false));
                } catch (JSONException e) {
                    if (CustomApplication.isSupportDebug()) {
                        throw new RuntimeException(e);
                    }
                }
            }
        } else if (commandId == SceneProtocol.CMD_ALBUM_RECORDING_NOTIFY) {
            //设备发起的状态变化
            SceneProtocol.RecordStatus status = com.blankj.utilcode.util.GsonUtils.fromJson(response, SceneProtocol.RecordStatus.class);
            if (status != null) {
                // setRecordStatus comes from DeviceStatusObserver and takes the whole status
                // parsed from the device.
                setRecordStatus(status);
            }
        } else if (commandId == SceneProtocol.CMD_ALBUM_THUMBNAIL_CHANGED) {
            Logger.d("debug_album", TAG, "rec capture notify.");
            // Watcher clients skip the album refresh event.
            if (ObserverManager.getInstance().isWatcher()) {
                // watcher端不做处理
                Logger.i(TAG, "debug_album", "current is watcher, not captureScreen");
                return;
            }
            EventBus.getDefault().post(new EventMessage.AlbumChangedMessage());
        }
    }

    /**
     * Zero means unset: each zero specific field falls back to the general strokeColor or
     * lineWidth. Example: pathColor 0 and strokeColor X gives pathColor X, while a nonzero
     * pathColor is kept. highlighterColor gets a colour fallback only, with no width fallback.
     */
    private void handleCompatColor(AnnotationProtocol.AnnotationStatus mAnnotationStatus) {
        if (mAnnotationStatus == null) return;
        if (mAnnotationStatus.pathColor == 0) {
            mAnnotationStatus.pathColor = mAnnotationStatus.strokeColor;
        }
        if (mAnnotationStatus.pathWidth == 0) {
            mAnnotationStatus.pathWidth = mAnnotationStatus.lineWidth;
        }
        if (mAnnotationStatus.arrowpathColor == 0) {
            mAnnotationStatus.arrowpathColor = mAnnotationStatus.strokeColor;
        }
        if (mAnnotationStatus.arrowpathWidth == 0) {
            mAnnotationStatus.arrowpathWidth = mAnnotationStatus.lineWidth;
        }
        if (mAnnotationStatus.highlighterColor == 0) {
            mAnnotationStatus.highlighterColor = mAnnotationStatus.strokeColor;
        }
    }

    /**
     * Makes sure an edit copy exists, then fills it. A saved pre-edit snapshot is restored once
     * and dropped. Failing that, the copy takes the current scene and id; in edit mode
     * getCurrentScene is mEditSceneInfo itself, so the source is the copy itself. Dispatcher is
     * signalled on every call.
     */
    private void updateEditScene() {
        if (mEditSceneInfo == null) {
            mEditSceneInfo = SceneInfoHelper.getDefaultScene();
        }
        if (getCurrentScene() != null) {
            LogUtils.d("updateEditScene getCurrentScene=" + getCurrentScene().toString()
                    + " getCurrentSceneId=" + getCurrentSceneId());
        }
        if (mTempEditScene != null) {
            mEditSceneInfo.copyFrom(mTempEditScene);
            mEditSceneInfo.setId(mTempEditScene.getId());
            mTempEditScene = null;
        } else if (getCurrentScene() != null) {
            mEditSceneInfo.copyFrom(getCurrentScene());
            mEditSceneInfo.setId(getCurrentSceneId());
        }
        LogUtils.d("updateEditScene mEditSceneInfo=" + mEditSceneInfo);
        Log.d("debug_editSceneInfo", "updateEditScene " + mEditSceneInfo.toString());
        Dispatcher.getInstance().send(4, null);
    }

    /**
     * Moves the current id to the one in the notification, then reloads audio items and refreshes
     * the edit copy in that order, so both follow the new scene.
     */
    public void handlerNotifySceneChanged(String response) {
        SceneProtocol.NotifySceneCurrentChanged res = com.blankj.utilcode.util.GsonUtils.fromJson(response,
                SceneProtocol.NotifySceneCurrentChanged.class);
        mCurrentSceneId = res.currentID;
        // 刷新当前场景的音频信息
        if (getCurrentScene() != null) {
            mAudioManager.configureAudioItem(getCurrentScene().getAudioList());
        }
        // 更新编辑场景
        updateEditScene();
    }

    /**
     * Only records the choice; the exit-edit reply in handleReceive applies it.
     */
    public void cancelSceneEdit(boolean needSave) {
        mCancelWithSave = needSave;//保存以便通知退出编辑用
    }

    /**
     * Also ends local note editing at once, while the save choice waits for the exit-edit reply.
     */
    public void cancelNoteEdit(boolean needSave) {
        mCancelWithSave = needSave;
        mNoteEditing = false;
    }

    /**
     * Local only; the next device status reply or exit-edit reply overwrites it.
     */
    public void startSceneEdit() {
        mInEditMode = true;
    }

    public void startNoteEdit() {
        mNoteEditing = true;
    }

    public void setEditScene(SceneProtocol.SceneInfo sceneInfo) {
        mEditSceneInfo = sceneInfo;
    }

    public void startCropper() {
        mInCropping = true;
    }

    public void cancelCropper() {
        mInCropping = false;
    }

    /**
     * Scene edit only: an active note edit makes this false even while mInEditMode is true.
     */
    public boolean isEditing() {
        return !mNoteEditing && mInEditMode;
    }

    public boolean isCropping() {
        return mInCropping;
    }

    public boolean isNoteEditing() {
        return mNoteEditing;
    }

    public boolean everEnterNoteEdit() {
        return mEverEnterNoteEdit;
    }

    public int getCroppingLayerId() {
        return mCroppingLayerId;
    }

    public int getLastSceneId() {
        return mLastSceneId;
    }

    public int getLastNoteId() {
        return mLastNoteId;
    }

    public void setLastSceneId(int id) {
        mLastSceneId = id;
    }

    public void setLastNoteId(int id) {
        mLastNoteId = id;
    }

    /**
     * Stores the given list object itself, so later addScene and removeScene calls change the
     * caller's list too. The note and preview lists are dropped and rebuilt, while the compose
     * list is kept. If an edit copy exists, it is refreshed from the scene with the same id before
     * the preview list is rebuilt.
     */
    public void setSceneList(List<SceneProtocol.SceneInfo> sceneList) {
        mSceneList = sceneList;
        if (mNoteSceneList != null) {
            mNoteSceneList.clear();
            mNoteSceneList = null;
        }
        getNoteSceneList();
        if (CustomApplication.isSupportDebug()) {
            UIHelper.dumpStackTrace("setSceneList size=" + mSceneList.size());
        }
        // 更新编辑场景
        if (mEditSceneInfo != null) {
            for (SceneProtocol.SceneInfo sceneInfo : mSceneList) {
                if (sceneInfo.getId() == mEditSceneInfo.getId()) {
                    // In edit mode, or for template 2, the whole incoming scene is copied. In the
                    // other case only scene-level fields are taken, and then layers are updated
                    // one by one.
                    if (mInEditMode) {
                        mEditSceneInfo.copyFrom(sceneInfo);
                    } else {
                        LogUtils.d("debug_show_list", sceneInfo.toString());
                        if (sceneInfo.getTemplate() == 2) {
                            mEditSceneInfo.copyFrom(sceneInfo);
                        } else {
                            mEditSceneInfo.shallowCopy(sceneInfo);
                            // 只更新同一源的图层信息
                            for (SceneProtocol.LayerInfo editLayerInfo : mEditSceneInfo.getLayerList()) {
                                // Only layers that share a nonzero source id are updated. Example:
                                // edit layers with source ids [3, 0] and incoming layers [3, 5]
                                // update only the first edit layer, and a source id of 0 never
                                // matches.
                                for (SceneProtocol.LayerInfo showLayerInfo : sceneInfo.getLayerList()) {
                                    if (editLayerInfo.getSourceId() == showLayerInfo.getSourceId() &&
                                            editLayerInfo.getSourceId() != 0) {
                                        editLayerInfo.shallowCopy(showLayerInfo);
                                    }
                                }
                            }
                        }
                        Log.d("debug_editSceneInfo", "setSceneList " + mEditSceneInfo.toString());
                    }
                    break;
                }
            }
        }
        if (mPreviewList != null) {
            mPreviewList.clear();
            mPreviewList = null;
        }
        getSceneList();
    }

    /**
     * Renames the scene found here and the scene the show manager finds for the same id; when both
     * are the same object, the name is simply set twice.
     */
    public void renameScene(String newName, int sceneId) {
        SceneProtocol.SceneInfo scene = getScene(sceneId);
        if (scene != null) {
            scene.setName(newName);
        }
        SceneProtocol.SceneInfo currentScene = MainManager.getInstance().getShowManager()
                .findSceneInCurrentShow(sceneId);
        if (currentScene != null) {
            currentScene.setName(newName);
        }
    }

    /**
     * False until a record status exists; recording counts only when the value is exactly 1.
     */
    public boolean isRecording() {
        return mRecordStatus != null && mRecordStatus.recording == 1;
    }

    /**
     * Creates the status object on demand, so it can be called before any device status or record
     * notification has arrived.
     */
    public void setRecording(boolean recording) {
        if (mRecordStatus == null) {
            mRecordStatus = new SceneProtocol.RecordStatus();
        }
        mRecordStatus.recording = recording ? 1 : 0;
    }

    public boolean isEditWithCreate() {
        return mEditWithCreate;
    }

    public boolean isEditWithSave() {
        return mEditWithSave;
    }

    public boolean isFrozen() {
        return mIsFrozen;
    }

    /**
     * Unlike the device status reply, this setter notifies every listener with the current FTB and
     * frozen flags.
     */
    public void setFrozen(boolean isFrozen) {
        this.mIsFrozen = isFrozen;
        for (FTBOrFrozenChangedListener listener : mFtbOrFrozenChangedListeners) {
            listener.onFTBOrFrozenChanged(mFTBEnable != 0, this.mIsFrozen);
        }
    }

    /**
     * Runs the same steps as the list-fetch reply, except that it neither rebuilds mInnerScene nor
     * signals Dispatcher.
     */
    public void replaceSceneList(List<SceneProtocol.SceneInfo> sceneList, List<SceneProtocol.AudioInfo> audios) {
        setSceneList(sceneList);
        mAudioManager.configureOutput(audios);
        if (getCurrentScene() != null) {
            mAudioManager.configureAudioItem(getCurrentScene().getAudioList());
        }
        MainManager.getInstance().getShowManager().updateScene(sceneList);
    }

    public void updateAudioList(SceneProtocol.SceneInfo scene) {
        getAudioManager().configureAudioItem(scene.getAudioList());
    }

    public List<SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.SrtStatus> getSrtStatus() {
        return mSrtStatus;
    }

    // 按srtId查找端口，未找到返回0
    public int findSrtPort(int srtId) {
        // Also returns 0 before any device status reply has filled mSrtStatus; the first matching
        // srtId wins.
        if (mSrtStatus != null) {
            for (SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.SrtStatus srtStatus : mSrtStatus) {
                if (srtStatus.srtId == srtId) {
                    return srtStatus.port;
                }
            }
        }
        return 0;
    }

    public OSDManager getOSDManager() {
        return mOSDManager;
    }

    public BgLayerManager getBgLayerManager() {
        return mBgLayerManager;
    }

    public PdfSourceManager getPdfSourceManager() {
        return mPdfSourceManager;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    /**
     * Called from setFTBEnable and setFrozen with both current flags, whichever of them changed.
     */
    public interface FTBOrFrozenChangedListener {
        void onFTBOrFrozenChanged(boolean isFtb, boolean isFrozen);
    }

    /**
     * contains uses equals, so a listener already present by equality is not added a second time.
     */
    public void registerFTBOrFrozenChangedListener(FTBOrFrozenChangedListener listener) {
        if (!mFtbOrFrozenChangedListeners.contains(listener)) {
            mFtbOrFrozenChangedListeners.add(listener);
        }
    }

    public void unregistrerFTBOrFrozenChangedListener(FTBOrFrozenChangedListener listener) {
        mFtbOrFrozenChangedListeners.remove(listener);
    }

    /**
     * Called from the thumbnail request's callback, after the OpenGL mixer has been told which
     * source changed.
     */
    public interface SourceThumbChangedListener {
        void onSourceThumbChanged(int sourceId);
    }

    public void registerSourceThumbChangedListener(SourceThumbChangedListener listener) {
        if (!mSourceThumbChangedListeners.contains(listener)) {
            mSourceThumbChangedListeners.add(listener);
        }
    }

    public void unregisterSourceThumbChangedListener(SourceThumbChangedListener listener) {
        mSourceThumbChangedListeners.remove(listener);
    }

    /**
     * Idle means the working status value is exactly 0.
     */
    public boolean isDeviceWorkingIdle() {
        return mWorkingStatusManager.getWorkingStatus() == 0;
    }

    public WorkingStatusManager getWorkingStatusManager() {
        return mWorkingStatusManager;
    }

    /**
     * 标记当前为快速创建场景
     */
    public void quickCreateScene() {
        // Cancels a pending clear so that a clear scheduled by an earlier read cannot wipe the new
        // flag.
        mHandler.removeMessages(DISCORD_QUCIK_CREATE_FLAG);
        mQuickCreateScene = true;
    }

    /**
     * 查看当前场景是否是快速创建的
     */
    public boolean isQuickCreateScene() {
        boolean quick = mQuickCreateScene;
        // 获取完后延时清除状态值
        mHandler.removeMessages(DISCORD_QUCIK_CREATE_FLAG);
        mHandler.sendEmptyMessageDelayed(DISCORD_QUCIK_CREATE_FLAG, 100L);
        return quick;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == DISCORD_QUCIK_CREATE_FLAG) {
            mQuickCreateScene = false;
        }
        // Returning false lets the Handler's own handleMessage run as well; a plain Handler like
        // this one does nothing there.
        return false;
    }
}
