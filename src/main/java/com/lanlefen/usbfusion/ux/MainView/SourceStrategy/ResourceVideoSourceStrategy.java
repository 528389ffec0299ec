/*
 * Builds the preview cell for a video resource, reusing every lifecycle callback of
 * VideoSourceStrategy and replacing only onCreate. The difference is the time label, which shows
 * the length of the whole source rather than the trimmed play range. The parent constructor runs
 * implicitly, so each instance also registers itself as a notify receiver. Play progress and
 * scene-switch handling therefore come from the inherited handleReceive and depend on onVideoPlay
 * having been called on the holder.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.core.composer.TexturePreview;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;

/**
 * 视频资源的预览策略，时长按整个视频源显示
 */
public class ResourceVideoSourceStrategy extends VideoSourceStrategy {

    private static final String TAG = "ResourceVideoSourceStrategy";
    @Override
    public void onCreate(SceneProtocol.SceneInfo sceneInfo, Receiver receiver, ScenePreviewHolder holder) {
        RelativeLayout relativeLayout = holder.getView(R.id.layoutAddNew);
        relativeLayout.setVisibility(View.GONE);
        ImageView imageView = holder.getView(R.id.ivPreview);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(null);
        ProgressBar progressBar = holder.getView(R.id.progress);
        progressBar.setVisibility(View.GONE);
        TextureView glSurfaceView = holder.getView(R.id.glSurfaceView);
        // A holder without a texture view gets only the image preview, with no mixer and no time
        // label.
        if (glSurfaceView == null) {
            return ;
        }
        TexturePreview texturePreview = holder.getTexturePreview();
        // A holder that already owns a TexturePreview is rebound to a 480x270 thumbnail mixer for
        // this scene and the method returns here. The time label, mirror icon and thumbnail
        // request below are therefore set only when a new TexturePreview is created.
        if (texturePreview != null) {
            MainManager.getInstance().getOpenglMixer().obtainThumbMixer(texturePreview.getSurfaceTexture(), 480, 270, 30000, sceneInfo);
            return;
        }else {
            glSurfaceView.setVisibility(View.VISIBLE);
            holder.setTexturePreview(new TexturePreview(glSurfaceView, new TexturePreview.Callback() {
                // Runs later, once the texture's surface exists, and uses the sceneInfo captured
                // from this onCreate call. Playback starts at once only when that scene is the
                // current scene and its id is not 0.
                @Override
                public void surfaceCreated(SurfaceTexture surfaceTexture) {
                    LogUtils.d("GLSurfacePreview surfaceCreated " + this);
                    MainManager.getInstance().getOpenglMixer().obtainThumbMixer(surfaceTexture, 480, 270, 30000, sceneInfo);
                    if (MainManager.getInstance().getSceneManager().getCurrentSceneId() == sceneInfo.getId() && sceneInfo.getId() != 0) {
                        MainManager.getInstance().getOpenglMixer().startVideoPlay(surfaceTexture,false);
                    }
                }

                @Override
                public void surfaceDestroyed(Surface original) {
                    LogUtils.d("GLSurfacePreview surfaceDestroyed");
                }

                @Override
                public void surfaceSizeChanged(int w, int h) {
                    LogUtils.d("GLSurfacePreview surfaceSizeChanged w=" + w + " h" + h);
                }
            }));
        }

        LogUtils.d("VideoSourceStrategy onCreate");
        // The layer list must hold at least one layer, and only the first is read.
        SceneProtocol.LayerInfo layerInfo = sceneInfo.getLayerList().get(0);
        TextView timeTxt = holder.getView(R.id.tvTime);
        // The source duration is divided by 1000 and rounded, so 90500 becomes 91 before
        // formatting.
        int secondTime = Math.round(layerInfo.getSourceDuration() / 1000.0f);
        String timeStr = UIHelper.formatTime(secondTime);
        timeTxt.setText(timeStr);//时间展示
        if(layerInfo.getSourceId() == 0){
            timeTxt.setVisibility(View.GONE);
        }else{
            timeTxt.setVisibility(View.VISIBLE);
        }
        ImageView screenMirrorView = holder.getView(R.id.ivScreenMirror);
        screenMirrorView.setVisibility(View.GONE);
        MainManager.getInstance().requestPicThumb(layerInfo.getSourceId(), 0, true, null);
    }


}
