/*
 * Plays live scene thumbnails in a show row by pointing the OpenGL mixer at TextureView surfaces.
 * arrayMap maps each SceneInfo to its TexturePreview, so the first setSceneInfo for a scene
 * creates a preview whose surfaceCreated callback starts a 112x68 dp thumb mixer, and a later call
 * for the same key restarts the mixer on the stored surface texture. pause pauses every stored
 * mixer and destroy stops them all and drops the map; the next setSceneInfo builds a fresh map.
 */
package com.lanlefen.usbfusion.ux.MainView.Model;

import android.graphics.SurfaceTexture;
import android.util.ArrayMap;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.core.composer.TexturePreview;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.ShowProtocol;

import java.util.Map;

/**
 * 演示列表item视图管理器
 */

public class ShowPreviewHolder extends BaseViewHolder {
    private  ArrayMap<SceneProtocol.SceneInfo, TexturePreview> arrayMap = new ArrayMap<>();
    private SceneProtocol.SceneInfo sceneInfo;
    private ResourceProtocol.ResourceInfo resourceInfo;

    private TexturePreview texturePreview;
    private ShowProtocol.ShowInfo showInfo;


    public void setSceneInfo(TextureView textureView, final SceneProtocol.SceneInfo sceneInfo) {
        this.sceneInfo = sceneInfo;
        // destroy sets the map to null, so it is rebuilt here when the row is bound again.
        if (arrayMap == null) {
            arrayMap = new ArrayMap<>();
        }
        // ArrayMap matches keys with equals and hashCode, so this branch depends on how SceneInfo
        // defines them; on this branch the textureView argument is not used.
        if (arrayMap.containsKey(sceneInfo)) {
            //continue播放
            int width = SizeUtils.dp2px(112);
            int height = SizeUtils.dp2px(68);
            MainManager.getInstance().getOpenglMixer().obtainThumbMixer(arrayMap.get(sceneInfo).getSurfaceTexture(), width, height, 30000, sceneInfo);
        } else {
            //开始播放
            texturePreview = new TexturePreview(textureView, new TexturePreview.Callback() {
                @Override
                public void surfaceCreated(SurfaceTexture surfaceTexture) {
                    int width = SizeUtils.dp2px(112);
                    int height = SizeUtils.dp2px(68);
                    MainManager.getInstance().getOpenglMixer().obtainThumbMixer(surfaceTexture, width, height, 30000, sceneInfo);
                }

                @Override
                public void surfaceSizeChanged(int width, int height) {

                }

                @Override
                public void surfaceDestroyed(Surface surface) {

                }
            });
            // texturePreview is replaced only here, so after a repeat bind it still refers to the
            // last newly created preview.
            arrayMap.put(sceneInfo, texturePreview);
        }

    }



    /**
     * @param view A view of itemView
     */
    public ShowPreviewHolder(View view) {
        super(view);
    }


    /**
     * Does nothing after destroy until setSceneInfo runs again.
     */
    public void pause(){
        if (arrayMap == null) {
            return;
        }

        for (Map.Entry<SceneProtocol.SceneInfo, TexturePreview> entry : arrayMap.entrySet()) {
            SceneProtocol.SceneInfo key = entry.getKey();
            TexturePreview value = entry.getValue();
            MainManager.getInstance().getOpenglMixer().pauseThumbMixer(value.getSurfaceTexture());
        }
    }

    /**
     * Stops the mixer for every stored surface, then clears and drops the map so a later pause or
     * destroy returns at once.
     */
    public void destroy() {
        if (arrayMap == null) {
            return;
        }

        for (Map.Entry<SceneProtocol.SceneInfo, TexturePreview> entry : arrayMap.entrySet()) {
            SceneProtocol.SceneInfo key = entry.getKey();
            TexturePreview value = entry.getValue();
            MainManager.getInstance().getOpenglMixer().stopThumbMixer(value.getSurfaceTexture());
        }

        arrayMap.clear();
        arrayMap = null;
    }

    public SceneProtocol.SceneInfo getSceneInfo() {
        return sceneInfo;
    }

    public TexturePreview getTexturePreview() {
        return texturePreview;
    }

    public ShowProtocol.ShowInfo getShowInfo() {
        return showInfo;
    }

    public void setShowInfo(ShowProtocol.ShowInfo showInfo) {
        this.showInfo = showInfo;
    }
}
