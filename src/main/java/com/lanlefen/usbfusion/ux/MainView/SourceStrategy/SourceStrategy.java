/*
 * Defines the lifecycle calls that fill a preview holder from an item of type T. Because it
 * extends Receiver, every strategy can also be handed command responses through handleReceive.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;

public interface SourceStrategy<T> extends Receiver {
    void onCreate(T sceneInfo, Receiver receiver, ScenePreviewHolder holder);

    void onVideoPlay(T sceneInfo, ScenePreviewHolder holder, boolean start);

    void onDestroy(T sceneInfo, ScenePreviewHolder holder);

    void onPause(T sceneInfo, ScenePreviewHolder holder);

    void onResume(T sceneInfo, ScenePreviewHolder holder);

    void onHidden(T sceneInfo, ScenePreviewHolder holder);

    void onExpand(T sceneInfo, ScenePreviewHolder holder);
}
