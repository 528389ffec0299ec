/*
 * Tracks the list of shows and which one is current, and keeps SceneManager's scene list in step
 * with the current show. The show list arrives as a JSON response through handleReceive, and the
 * current show is the entry whose isCurrent is 1. Scene edits act on the current show's sceneList,
 * and switchShow, swapScene and updateAudioInfo push that list to SceneManager. addShow marks that
 * a show is being added: the next list response then makes the last show in the list current, and
 * the switch response clears the mark.
 */
package com.lanlefen.usbfusion.controller;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.ShowProtocol;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Log;

import java.util.List;

public class ShowManager implements Receiver {

    /**
     * Null until the first list response, so removeShow, renameShow and switchShow need that
     * response to have arrived first.
     */
    private List<ShowProtocol.ShowInfo> mShowList;
    private ShowProtocol.ShowInfo mCurrentShowInfo;

    private int mCurrentShowId;
    /**
     * Set by addShow and cleared only by a CMD_SHOW_REQUEST_SWITCH response.
     */
    private boolean mAddShow = false;

    public int getDefaultNoteBgId() {
        return defaultNoteBgId;
    }

    public void setDefaultNoteBgId(int defaultNoteBgId) {
        this.defaultNoteBgId = defaultNoteBgId;
    }

    private int defaultNoteBgId = 1001;

    private SceneManager getSceneManager() {
        return MainManager.getInstance().getSceneManager();
    }

    public void addShow() {
        mAddShow = true;
    }

    /**
     * If several shows share the id, the last one is removed; an unknown id changes nothing.
     */
    public void removeShow(int id) {
        ShowProtocol.ShowInfo info = null;
        for (ShowProtocol.ShowInfo showInfo : mShowList) {
            if (showInfo.id == id) {
                info = showInfo;
            }
        }
        if (info != null) {
            mShowList.remove(info);
        }
    }

    public void renameShow(String newName, int currentEditShowId) {
        for (ShowProtocol.ShowInfo i : mShowList) {
            if (currentEditShowId == i.id) {
                i.name = newName;
                break;
            }
        }
    }

    /**
     * Returns false and changes nothing when the id is already current; the isCurrent flags move
     * in the same pass, and SceneManager gets the new scene list only when the selected show was
     * found.
     */
    public boolean switchShow(int selectedId) {
        boolean flag = false;
        if (selectedId != mCurrentShowId) {
            ShowProtocol.ShowInfo newInfo = null;
            StringBuilder sb = new StringBuilder();
            for (ShowProtocol.ShowInfo info : mShowList) {
                // 该id是 开启的Show的
                if (info.id == mCurrentShowId) {
                    info.isCurrent = 0;
                } else if (info.id == selectedId) {
                    info.isCurrent = 1;
                    newInfo = info;
                }
                sb.append(info.toString()).append('\n');
            }
            LogUtils.d("switchShow " + sb.toString());
            if (newInfo != null) {
                flag = true;
                mCurrentShowInfo = newInfo;
                mCurrentShowId = selectedId;
                getSceneManager().setSceneList(newInfo.sceneList);
            } else {
                Assertions.checkState(false, "switchShow error showId");
            }
        }
        return flag;
    }

    /**
     * The show is located by its isCurrent flag, not through mCurrentShowInfo, and the new list is
     * stored as given.
     */
    public void updateScene(List<SceneProtocol.SceneInfo> sceneList) {
        if (mShowList != null) {
            ShowProtocol.ShowInfo current = findCurrentInfo();
            if (current != null) {
                current.sceneList = sceneList;
            }
        }
    }

    /**
     * Duplicates, judged by equals, are ignored; a current show must already exist.
     */
    public void addScene(SceneProtocol.SceneInfo sceneInfo) {
        if (!mCurrentShowInfo.sceneList.contains(sceneInfo)) {
            mCurrentShowInfo.sceneList.add(sceneInfo);
        }
    }

    /**
     * Inserts after position index: with three scenes, index 0 places the new one second, while
     * index 2 or more appends it.
     */
    public void addScene(SceneProtocol.SceneInfo sceneInfo, int index) {
        if (!mCurrentShowInfo.sceneList.contains(sceneInfo)) {
            if (index >= mCurrentShowInfo.sceneList.size() - 1) {
                mCurrentShowInfo.sceneList.add(sceneInfo);
            } else {
                mCurrentShowInfo.sceneList.add(index + 1, sceneInfo);
            }
        }
    }

    public void removeScene(int id) {
        if (mCurrentShowInfo != null && mCurrentShowInfo.sceneList != null) {
            SceneProtocol.SceneInfo target = null;
            for (SceneProtocol.SceneInfo i : mCurrentShowInfo.sceneList) {
                if(i.getId() == id){
                    target = i;
                    break;
                }
            }
            if (target != null){
                mCurrentShowInfo.sceneList.remove(target);
            }
        }
    }

    /**
     * Moves the from scene next to the to scene and sends the result to SceneManager; an unknown
     * from id changes nothing.
     */
    public void swapScene(int fromSceneId, int toSceneId) {
        if (mCurrentShowInfo != null && mCurrentShowInfo.sceneList != null) {
            Log.d("debug_swap", "swapScene fromId=" + fromSceneId +" toId="+toSceneId);
            int toIndex = -1;
            int prevIndex = -1;
            SceneProtocol.SceneInfo oldInfo = null;
            for (SceneProtocol.SceneInfo i : mCurrentShowInfo.sceneList) {
                if (i.getId() == fromSceneId) {
                    prevIndex = mCurrentShowInfo.sceneList.indexOf(i);
                    // Removing during the loop is safe here only because break follows at once.
                    mCurrentShowInfo.sceneList.remove(i);
                    oldInfo = i;
                    break;
                }
            }
            if (oldInfo != null) {
                for (SceneProtocol.SceneInfo i : mCurrentShowInfo.sceneList) {
                    if (i.getId() == toSceneId) {
                        // This index is measured in the list that no longer holds the moved scene.
                        toIndex = mCurrentShowInfo.sceneList.indexOf(i);
                        break;
                    }
                }
            }
            if (toIndex != -1){
                Log.d("debug_swap", "swapScene success index="+toIndex+" prevIndex="+prevIndex);
                // After the removal, a target below sits at or after prevIndex, so the scene goes
                // after it.
                if(toIndex>=prevIndex){// 下移，index+1
                    toIndex++;
                }
                mCurrentShowInfo.sceneList.add(toIndex, oldInfo);
                getSceneManager().setSceneList(mCurrentShowInfo.sceneList);
            }
        }
    }

    public int getCurrentShowId() {
        return mCurrentShowId;
    }

    /**
     * Returns the first show flagged current; with none, Assertions.checkState(false) is called
     * and null is returned if that call returns.
     */
    private ShowProtocol.ShowInfo findCurrentInfo() {
        for (ShowProtocol.ShowInfo i : mShowList) {
            if (i.isCurrent == 1) {
                return i;
            }
        }
        Assertions.checkState(false, "not find Current Show");
        return null;
    }

    public ShowProtocol.ShowInfo getCurrentShowInfo() {
        return mCurrentShowInfo;
    }

    public List<ShowProtocol.ShowInfo> getShowList() {
        return mShowList;
    }

    public boolean isAddShow() {
        return mAddShow;
    }

    /**
     * Finds the current scene by id in both the show's list and SceneManager's list; the show's
     * list is pushed to SceneManager unless both lookups give the very same object.
     */
    public void updateAudioInfo() {
        if (mCurrentShowInfo != null) {
            SceneProtocol.SceneInfo flag = null;
            SceneProtocol.SceneInfo sameScene = null;
            boolean flagSame = false;
            for (SceneProtocol.SceneInfo info : mCurrentShowInfo.sceneList) {
                if (info.getId() == getSceneManager().getCurrentSceneId()) {
                    flag = info;
                    break;
                }
            }
            for (SceneProtocol.SceneInfo info : getSceneManager().getCurrentSceneList()) {
                if (info.getId() == getSceneManager().getCurrentSceneId()) {
                    sameScene = info;
                    break;
                }
            }
            // Reference equality, not equals, so this checks that SceneManager holds the same
            // instances as the show.
            if (sameScene != null && sameScene == flag) {
                flagSame = true;
            }
            if (!flagSame) {
                getSceneManager().setSceneList(mCurrentShowInfo.sceneList);
            }
            if (flag != null) {
                // The audio list is refreshed only when the current scene id exists in the current
                // show.
                getSceneManager().updateAudioList(flag);
            }
        }
    }


    @Override
    public void handleReceive(int cmd, String result, Command command) {
        switch (cmd) {
            case SceneProtocol.CMD_SHOW_REQUEST_GET_LIST:
                // A null parse result leaves the old list and the current show unchanged.
                ShowProtocol.ResponseGetShowList data = GsonUtils.fromJson(result, ShowProtocol.ResponseGetShowList.class);
                if (data != null) {
                    mShowList = data.showList;
                    mCurrentShowInfo = findCurrentInfo();
                    if (mCurrentShowInfo != null) {
                        mCurrentShowId = mCurrentShowInfo.id;
                    }
                    updateAudioInfo();
                }
                // This still runs when parsing failed and then uses the previous current show, if any.
                if (mCurrentShowInfo == null) {
                    break;
                }
                int currentSceneSize = ArrayUtils.size(mCurrentShowInfo.sceneList);
                LogUtils.d("debug_add_show", "CMD_SHOW_REQUEST_GET_LIST mAddShow=" + mAddShow + " new Show=" + mCurrentShowInfo.name + "  currentSceneSize=" + currentSceneSize);
                // In add mode the last entry of the new list becomes current, with its flag set
                // locally and its scenes sent to SceneManager; the mark stays set until the switch
                // response arrives.
                if (mAddShow) {
                    mCurrentShowInfo.isCurrent = 0;
                    mCurrentShowInfo = mShowList.get(mShowList.size() - 1);
                    mCurrentShowInfo.isCurrent = 1;
                    mCurrentShowId = mCurrentShowInfo.id;
                    getSceneManager().setSceneList(mCurrentShowInfo.sceneList);
                    StringBuilder sb = new StringBuilder("CMD_SHOW_REQUEST_GET_LIST scene size=" + mCurrentShowInfo.sceneList.size());
                    for (SceneProtocol.SceneInfo info : mCurrentShowInfo.sceneList) {
                        sb.append('\n').append(info.toString());
                    }
                    LogUtils.d("debug_add_show", sb.toString());
                }
                break;
            case SceneProtocol.CMD_SHOW_REQUEST_SWITCH:
                // Only this response clears the add mark, so every list response before it selects
                // the last show again.
                if (mAddShow) {
                    mAddShow = false;
                }
                break;
        }
    }

    /**
     * Returns null when there is no current show or no scene has that id.
     */
    public SceneProtocol.SceneInfo findSceneInCurrentShow(int sceneId) {
        if(mCurrentShowInfo != null) {
            for (SceneProtocol.SceneInfo i : mCurrentShowInfo.sceneList) {
                if (i.getId() == sceneId) {
                    return i;
                }
            }
        }
        return null;
    }
}
