/*
 * Drives a live video thumbnail inside a scene preview holder through the shared OpenGL mixer.
 * onCreate binds the holder's TextureView to a 480x270 thumbnail mixer, onVideoPlay starts or
 * stops playback, and the remaining callbacks stop, restore, pause, resume or tear down that
 * mixer. Each instance registers itself for notifications and remembers the last holder it started
 * playing in mSceneId, resumeVideo, mGlobalProgressBar and previewHolder. Play status
 * notifications then move that holder's progress bar, and a scene-switch notification restarts its
 * playback once.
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

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.core.composer.TexturePreview;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.VerticalProgressBar;

import java.lang.ref.WeakReference;

/**
 * 加载视频控件
 */
public class VideoSourceStrategy implements SourceStrategy<SceneProtocol.SceneInfo>{
    private static final String TAG = "VideoSourceStrategy";
    private HdmiSourceStrategy hdmiSourceStrategy;

    /**
     * Set when playback starts and cleared when it stops. A scene-switch notification consumes it,
     * so playback is restarted at most once per start.
     */
    private boolean resumeVideo = false;

    /**
     * Stored in mSceneId when playback stops or when the playing holder is destroyed.
     */
    private static final int SCENE_ID_NULL = -10000;
    /**
     * Id of the scene last started by onVideoPlay; it holds 0 until the first start.
     */
    private int mSceneId;

    /**
     * Each instance, subclasses included, registers itself as a notify receiver on the command
     * manager when it is constructed.
     */
    public VideoSourceStrategy() {
        hdmiSourceStrategy = new HdmiSourceStrategy();
        MainManager.getInstance().getCommandManager().regNotifyReceiver(this);
    }

    @Override
    public void onCreate(SceneProtocol.SceneInfo sceneInfo, Receiver notifyReceiver, ScenePreviewHolder holder) {
        RelativeLayout relativeLayout = holder.getView(R.id.layoutAddNew);
        relativeLayout.setVisibility(View.GONE);
        ImageView imageView = holder.getView(R.id.ivPreview);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(null);
        ProgressBar progressBar = holder.getView(R.id.progress);
        progressBar.setVisibility(View.GONE);
        TextureView glSurfaceView = holder.getView(R.id.glSurfaceView);
        // Without a texture view, only the image preview is reset.
        if (glSurfaceView == null) {
            return ;
        }
        TexturePreview texturePreview = holder.getTexturePreview();
        // A holder that already owns a TexturePreview is only rebound to the thumbnail mixer for
        // this scene. Returning here skips the time label and thumbnail request, which are set
        // only when the preview is first built.
        if (texturePreview != null) {
            MainManager.getInstance().getOpenglMixer().obtainThumbMixer(texturePreview.getSurfaceTexture(), 480, 270, 30000, sceneInfo);
            return;
        }else {
            // The new TexturePreview is stored on the holder, and later calls here and in the
            // other callbacks reuse it until onDestroy clears it.
            glSurfaceView.setVisibility(View.VISIBLE);
            holder.setTexturePreview(new TexturePreview(glSurfaceView, new TexturePreview.Callback() {
                // Called once the texture's surface exists, with the sceneInfo captured from this
                // onCreate call. If that scene is already current and its id is nonzero, playback
                // starts right away with false, whereas onVideoPlay passes true.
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
        // Requires at least one layer, and only the first layer's range and source are used.
        SceneProtocol.LayerInfo layerInfo = sceneInfo.getLayerList().get(0);
        TextView timeTxt = holder.getView(R.id.tvTime);
        long videoRangeStart = layerInfo.getVideoRangeStart();
        long videoRangeEnd = layerInfo.getVideoRangeEnd();
        long rangeDuration = videoRangeEnd - videoRangeStart;
        // A range of 0 to 0 means the whole source duration is shown. For example, start 5000 and
        // end 65000 give 60000, which becomes 60 after dividing by 1000 and rounding.
        if(videoRangeStart == 0 && videoRangeEnd == 0){
            rangeDuration = layerInfo.getSourceDuration();
        }
        //side_tool_debug
        Logger.d(TAG,"side_tool_debug", "sceneInfo name:"+sceneInfo.getName()+ " rangeStart =" + videoRangeStart +"  rangeEnd =" + videoRangeEnd + " rangeDuration=" + rangeDuration);
        int secondTime = Math.round(rangeDuration / 1000.0f);
        String timeStr = UIHelper.formatTime(secondTime);
        timeTxt.setText(timeStr);//时间展示
        // A layer whose source id is 0 shows no time label.
        if(layerInfo.getSourceId() == 0){
            timeTxt.setVisibility(View.GONE);
        }else{
            timeTxt.setVisibility(View.VISIBLE);
        }
        ImageView screenMirrorView = holder.getView(R.id.ivScreenMirror);
        screenMirrorView.setVisibility(View.GONE);
        // Passes a null receiver rather than the notifyReceiver given to this method.
        MainManager.getInstance().requestPicThumb(layerInfo.getSourceId(), 0, true, null);
    }

    /**
     *
     * @param sceneInfo
     * @param holder
     * @param start true 播放 false 停止播放
     */
    @Override
    public void onVideoPlay(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder, boolean start) {
        // Starting records the scene id, resets and shows the holder's progress bar, and makes
        // this holder the one that notifications update. The weak reference does not stop a
        // discarded holder from being collected.
        if(start){
            if(sceneInfo == null){
                return;
            }
            mSceneId = sceneInfo.getId();

            ProgressBar progressBar = holder.getView(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            mGlobalProgressBar = progressBar;

            TextureView glSurfaceView = holder.getView(R.id.glSurfaceView);
            resumeVideo = true;
            previewHolder = new WeakReference<>(holder);
            TexturePreview texturePreview = holder.getTexturePreview();
            // If the holder has no TexturePreview yet, nothing is played, but the fields above are
            // still set.
            if(texturePreview != null) {
                //播放循环
                MainManager.getInstance().getOpenglMixer().startVideoPlay(texturePreview.getSurfaceTexture(),true);
                LogUtils.d("VideoSourceStrategy onVideoPlay " + texturePreview.getSurfaceTexture());
            }
        }else{
            // Resetting mSceneId and resumeVideo keeps a later scene switch from restarting this
            // video.
            mSceneId = SCENE_ID_NULL;
            resumeVideo = false;
            ProgressBar progressBar = holder.getView(R.id.progress);
            progressBar.setVisibility(View.GONE);
            TextureView glSurfaceView = holder.getView(R.id.glSurfaceView);
            TexturePreview texturePreview = holder.getTexturePreview();
            if(texturePreview != null) {
                MainManager.getInstance().getOpenglMixer().stopVideoPlay(texturePreview.getSurfaceTexture());
            }
        }
    }

    /**
     * Stops both playback and the thumbnail mixer on this texture. It then sets the holder's
     * TexturePreview to null, so the next onCreate builds a new one.
     */
    @Override
    public void onDestroy(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        VerticalProgressBar verticalProgressBar = holder.getView(R.id.vProgressBar);
        verticalProgressBar.setProgress(0);
        verticalProgressBar.setVisibility(View.GONE);
        TextView timeTxt = holder.getView(R.id.tvTime);
        timeTxt.setVisibility(View.GONE);
        TexturePreview texturePreview = holder.getTexturePreview();
        if(texturePreview != null) {
            MainManager.getInstance().getOpenglMixer().stopVideoPlay(texturePreview.getSurfaceTexture());
            MainManager.getInstance().getOpenglMixer().stopThumbMixer(texturePreview.getSurfaceTexture());
        }
        TextureView glSurfaceView = holder.getView(R.id.glSurfaceView);
        if(glSurfaceView != null) {
            glSurfaceView.setVisibility(View.GONE);
        }
        // Shared playback state is cleared only when this holder is the one last started, so
        // destroying another cell leaves the playing video's id and progress bar alone.
        boolean playingHere = previewHolder != null && previewHolder.get() == holder;
        if (playingHere) {
            mSceneId = SCENE_ID_NULL;
        }
        LogUtils.d("VideoSourceStrategy onDestroy " + holder);

        if (playingHere) {
            mGlobalProgressBar = null;
        }
        holder.setTexturePreview(null);
        ProgressBar progressBar = holder.getView(R.id.progress);
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        holder.releaseAnim();
    }

    /**
     * Pause stops both playback and the thumbnail mixer. onResume restores only the mixer, so
     * playback stays stopped until onVideoPlay starts it again.
     */
    @Override
    public void onPause(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        TexturePreview texturePreview = holder.getTexturePreview();
        if(texturePreview != null) {
            MainManager.getInstance().getOpenglMixer().stopVideoPlay(texturePreview.getSurfaceTexture());
            MainManager.getInstance().getOpenglMixer().stopThumbMixer(texturePreview.getSurfaceTexture());
        }
    }

    @Override
    public void onResume(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        TexturePreview texturePreview = holder.getTexturePreview();
        if(texturePreview != null) {
            // The scene comes from the holder, not from the sceneInfo argument.
            MainManager.getInstance().getOpenglMixer().obtainThumbMixer(texturePreview.getSurfaceTexture(), 480, 270, 30000, holder.getSceneInfo());
        }
    }

    /**
     * Hiding only pauses the thumbnail mixer and keeps it bound; onExpand shows the view and
     * resumes the mixer.
     */
    @Override
    public void onHidden(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        TextureView glSurfaceView = holder.getView(R.id.glSurfaceView);
        if(glSurfaceView != null) {
            glSurfaceView.setVisibility(View.GONE);
        }
        TexturePreview texturePreview = holder.getTexturePreview();
        if(texturePreview != null) {
            MainManager.getInstance().getOpenglMixer().pauseThumbMixer(texturePreview.getSurfaceTexture());
        }
    }

    @Override
    public void onExpand(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        TextureView glSurfaceView = holder.getView(R.id.glSurfaceView);
        if(glSurfaceView != null) {
            glSurfaceView.setVisibility(View.VISIBLE);
        }
        TexturePreview texturePreview = holder.getTexturePreview();
        if(texturePreview != null) {
            MainManager.getInstance().getOpenglMixer().resumeThumbMixer(texturePreview.getSurfaceTexture());
        }
    }

    /**
     * A play status notification carries a JSON array, and its converted percentage goes to the
     * progress bar of the last started holder, if one is set.
     */
    @Override
    public void handleReceive(int cmd, String response, Command command) {
        if(cmd == SceneProtocol.CMD_AVPLAYER_NOTIFY_STATUS){
            int progress = transformProgress(response);
            Log.d("debug_video_progress", "VideoSourceStrategy handleReceive progress=" + progress);

            if(mGlobalProgressBar != null){
                mGlobalProgressBar.setProgress(progress);
            }
        }else if(cmd == SceneProtocol.CMD_SCENE_REQUEST_SWITCH_SCENE){
            //切换场景后，如果当前场景就是正在播放的场景，则重新开启播放
            if(resumeVideo){
                // Cleared before the id check, so the restart is tried once per onVideoPlay start
                // even when the scene ids differ.
                resumeVideo = false;
                LogUtils.d("VideoSourceStrategy handleReceive CMD_SCENE_REQUEST_SWITCH_SCENE " + 0);
                if(MainManager.getInstance().getSceneManager().getCurrentSceneId() == mSceneId){
                    // previewHolder was set together with resumeVideo, but the holder it points to
                    // may already have been collected.
                    ScenePreviewHolder holder = previewHolder.get();
                    if(holder != null){
                        TexturePreview texturePreview = holder.getTexturePreview();
                        if(texturePreview != null){
                            // A released texture is skipped, and playback restarts with true, as
                            // in onVideoPlay.
                            if(!texturePreview.getSurfaceTexture().isReleased()) {
                                LogUtils.d("VideoSourceStrategy handleReceive CMD_SCENE_REQUEST_SWITCH_SCENE " + 1
                                        + " isReleased=" + texturePreview.getSurfaceTexture().isReleased());
                                MainManager.getInstance().getOpenglMixer().startVideoPlay(texturePreview.getSurfaceTexture(), true);
                            }
                        }
                    }else{
                        Assertions.checkState(false,"SurfaceTexture isReleased");
                    }
                }
            }
        }


    }

    /**
     * Progress bar of the holder last started. Notifications update it, and it is cleared when
     * that holder is destroyed.
     */
    private ProgressBar mGlobalProgressBar;
    private WeakReference<ScenePreviewHolder> previewHolder;
    /**
     * Turns a status array into a 0 to 100 percentage of the play range. Each element overwrites
     * the result, so the last element wins and an empty array gives 0.
     */
    private int transformProgress(String response) {
        float transProgress = 0;
        SceneProtocol.NotifyVideoStatus[] statusList = GsonUtils.fromJson(response,
                GsonUtils.getArrayType(SceneProtocol.NotifyVideoStatus.class));
        for (SceneProtocol.NotifyVideoStatus status : statusList) {
            Log.d("debug_video_progress", "VideoSourceStrategy handleReceive response:" + response);

            int sourceDuration = status.sourceDuration;
            // progress is scaled by 1000000 of the source length. For example, progress 500000
            // with source 60000 gives a position of 30000.
            float playStart = (float)status.progress / 1000000f * sourceDuration;
            Log.d("debug_video_progress", "VideoSourceStrategy handleReceive playStart:" + playStart);

            long videoRangeStart = status.videoRangeStart;
            long videoRangeEnd = status.videoRangeEnd;
            long rangeDuration = videoRangeEnd - videoRangeStart;

            if(videoRangeStart == 0 && videoRangeEnd == 0){
                rangeDuration = sourceDuration;
            }
            Log.d("debug_video_progress", "VideoSourceStrategy handleReceive rangeDuration:" + rangeDuration);

            // A position before the range start counts as 0. With range 10000 to 50000, a position
            // of 30000 is 20000 of 40000, giving 0.5. A 0 to 0 range uses the whole source, so the
            // same position is 30000 of 60000, also 0.5.
            float alreadyPlayed = Math.max(playStart - videoRangeStart, 0);
            Log.d("debug_video_progress", "VideoSourceStrategy handleReceive alreadyPlayed:" + alreadyPlayed);

            transProgress = alreadyPlayed / rangeDuration;
            Log.d("debug_video_progress", "VideoSourceStrategy handleReceive transProgress=" + transProgress);
        }
        // The cast truncates, so 0.999 becomes 99 and 0.5 becomes 50.
        return (int)(transProgress * 100);
    }

    private static class VideoSourceSession {
        TextureView textureView;
        TexturePreview texturePreview;
        int sceneId;
    }


}
