/*
 * Adapter for IOnEventListener in which every callback, including the interface's onEvent, has an
 * empty body. A subclass overrides only the events it cares about, and calls for all the others
 * are silently ignored.
 */
package com.lanlefen.usbfusion.model;

import android.view.View;

import com.lanlefen.usbfusion.interfaces.IOnEventListener;

public abstract class OnEventListener implements IOnEventListener {

    /**
     * Empty by default, so events dispatched through the interface are dropped unless a subclass
     * overrides this method.
     */
    @Override
    public void onEvent(int eventType, Object data){

    }

    public void onHeaderAnnotation(int actionType, int status){

    }
    public void onHeaderBarEvent(int actionType ,View view){

    }

    public void onSideBarEvent(int eventType, int channelIndex, int layerId, SceneProtocol.SceneInfo sceneInfo){

    }

    public void onBottomBarEvent(int eventType, boolean isDrawer){

    }

    public void onPopupLayoutEvent(int eventType, Object data){

    }

    public void onMovedEditTextEvent(int eventType, Object data){

    }

    public void onTextInputEvent(int actionType){

    }

    public void onCropperEvent(int eventType, int status){

    }

    public void onVideoControl(int eventType, int layerid){

    }

    public void onCameraControl(int eventType, int layerid){

    }

    public void onVideoPolicySelectEvent(int eventType, int arg){

    }

    //云笔记快捷工具条事件
    public void onNoteShortcutEvent(int eventType, int arg){

    }
    //排版设置事件
    public void onComposeSetting(int eventType, int status){

    }
    //场景编辑事件
    public void onSceneEditEvent(int eventType, int status){

    }
}
