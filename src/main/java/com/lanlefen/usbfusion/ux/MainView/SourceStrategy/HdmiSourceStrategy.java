/*
 * Drives a preview card whose first layer has source type 3, 4, 5 or 9, and shows it as a live
 * thumbnail that the shared OpenGL mixer renders into the card's TextureView. onCreate resets the
 * card's overlays, shows the vertical progress bar, shows the mirror icon only for type 9, and
 * binds the holder's TexturePreview surface to a thumbnail mixer, creating that TexturePreview on
 * first use. The other callbacks all work on that same SurfaceTexture. onHidden pauses the mixer
 * and onExpand resumes it. onPause stops it and onResume obtains it again. onDestroy stops it and
 * drops the preview from the holder.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.core.composer.TexturePreview;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.VerticalProgressBar;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Keeps no per-card fields; all card state is read from and stored in the ScenePreviewHolder
 * passed to each callback.
 */
public class HdmiSourceStrategy implements SourceStrategy<SceneProtocol.SceneInfo> {

    private static final String TAG = "HdmiSourceStrategy";

    /**
     * Requires a non-empty layer list, because the source type of layer 0 decides which overlays
     * are shown.
     */
    @Override
    public void onCreate(SceneProtocol.SceneInfo sceneInfo, Receiver receiver, ScenePreviewHolder holder) {

        LogUtils.d(TAG, "HdmiSourceStrategy onVisible " + holder);

        holder.getView(R.id.layoutAddNew).setVisibility(View.GONE);
        ImageView ivPreview = (ImageView) holder.getView(R.id.ivPreview);
        // Clears any bitmap the preview image still holds from earlier use.
        ivPreview.setImageBitmap(null);

        TextView textView = (TextView) holder.getView(R.id.tvTime);
        textView.setVisibility(View.GONE);
        ProgressBar pgbLoading = (ProgressBar) holder.getView(R.id.progress);
        pgbLoading.setVisibility(View.GONE);

        // All four accepted types get the vertical bar reset to zero and shown; onDestroy hides it
        // again.
        if (sceneInfo.getLayerList().get(0).getSourceType() == 4
                || sceneInfo.getLayerList().get(0).getSourceType() == 5
                || sceneInfo.getLayerList().get(0).getSourceType() == 3
                || sceneInfo.getLayerList().get(0).getSourceType() == 9) {
            VerticalProgressBar verticalProgressBar = (VerticalProgressBar) holder.getView(R.id.vProgressBar);
            verticalProgressBar.setProgress(0);
            verticalProgressBar.setVisibility(View.VISIBLE);
        }

        // Page indicator for a document layer
        SceneProtocol.LayerInfo pdfLayer = SceneManager.findLayer(sceneInfo, 13);
        if (pdfLayer != null) {
            textView.setVisibility(View.VISIBLE);
            // Integer division runs first, and the +1 is numeric because Java adds the two ints
            // before it reaches the string. A position of 250 with 10 total pages gives 250/100 =
            // 2, plus 1, so the label reads "3/10".
            textView.setText((pdfLayer.getPdfPosition() / 100) + 1 + "/" + pdfLayer.getSourceTotalPageNumber());
            // A zero source id hides the indicator again, overriding the visibility set just
            // above.
            if (pdfLayer.getSourceId() == 0) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }
        }

        ImageView imageView = ((ImageView) holder.getView(R.id.ivScreenMirror));
        if (sceneInfo.getLayerList().get(0).getSourceType() == 9) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Requests the background layer's thumbnail with no receiver, so nothing in this method
        // applies the result.
        if (sceneInfo.getBgLayer() != null && sceneInfo.getBgLayer().getSourceType() == 11) {
            MainManager.getInstance().requestPicThumb(sceneInfo.getBgLayer().getSourceId(), 0, true, null);
        }

        TextureView textureView = (TextureView) holder.getView(R.id.glSurfaceView);
        // Without a texture view the card gets no live preview and the mixer is never bound.
        if (textureView == null)
            return;

        TexturePreview preview = holder.getTexturePreview();
        // Reuses the holder's existing surface, so a rebind does not build a second
        // TexturePreview; the mixer is given the new sceneInfo.
        if (preview != null) {
            MainManager.getInstance().getOpenglMixer().obtainThumbMixer(preview.getSurfaceTexture(), 480, 270, 30 * 1000, sceneInfo);
        } else {
            LogUtils.d(TAG, "HdmiSourceStrategy new GLSurfacePreview " + holder);

            textureView.setVisibility(View.VISIBLE);
            // The mixer can only be bound once the SurfaceTexture exists, so binding waits for
            // surfaceCreated. The preview is stored on the holder at once so that onPause,
            // onHidden and the other callbacks can find it.
            holder.setTexturePreview(new TexturePreview(textureView, new TexturePreview.Callback() {
                @Override
                public void surfaceCreated(SurfaceTexture surfaceTexture) {
                    LogUtils.d("GLSurfacePreview surfaceCreated " + this);

                    // Uses the same 480 by 270 size and other arguments as the reuse branch and
                    // onResume, so every path sets up the mixer the same way.
                    MainManager.getInstance().getOpenglMixer().obtainThumbMixer(surfaceTexture, 480, 270, 30 * 1000, sceneInfo);
                }

                @Override
                public void surfaceDestroyed(Surface surface) {
                    LogUtils.d("GLSurfacePreview surfaceDestroyed");
                }

                @Override
                public void surfaceSizeChanged(int w, int h) {
                    LogUtils.d("GLSurfacePreview surfaceSizeChanged w=" + w + " h" + h);
                }
            }));
        }
    }

    /**
     * Stops both video play and the thumbnail mixer on this surface; onResume restarts the mixer
     * but not video play.
     */
    @Override
    public void onPause(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        TexturePreview preview = holder.getTexturePreview();
        if (preview != null) {
            MainManager.getInstance().getOpenglMixer().stopVideoPlay(preview.getSurfaceTexture());
            MainManager.getInstance().getOpenglMixer().stopThumbMixer(preview.getSurfaceTexture());
        }
    }

    @Override
    public void onResume(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {

        TexturePreview preview = holder.getTexturePreview();
        if (preview != null) {
            // Takes the scene from the holder rather than from the parameter, so it rebinds
            // whatever scene the holder currently shows.
            MainManager.getInstance().getOpenglMixer().obtainThumbMixer(preview.getSurfaceTexture(), 480, 270, 30 * 1000, holder.getSceneInfo());
        }
    }

    /**
     * Pauses rather than stops the mixer; onExpand is the matching resume.
     */
    @Override
    public void onHidden(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {

        if (holder == null) {
            return;
        }
        ImageView ivScreenMirror = (ImageView) holder.getView(R.id.ivScreenMirror);
        ivScreenMirror.setVisibility(View.GONE);

        TextureView textureView = (TextureView) holder.getView(R.id.glSurfaceView);
        if (textureView != null) {
            textureView.setVisibility(View.GONE);
        }
        TexturePreview preview = holder.getTexturePreview();
        if (preview != null) {
            MainManager.getInstance().getOpenglMixer().pauseThumbMixer(preview.getSurfaceTexture());
        }

        LogUtils.d(TAG, "HdmiSourceStrategy onHidden " + holder);
    }

    /**
     * Unlike onHidden, this does not check holder for null, so callers must pass a holder. Both
     * branches stop the mixer and hide the texture view; a null sceneInfo only changes the log
     * line.
     */
    @Override
    public void onDestroy(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {

        LogUtils.d(TAG, "HdmiSourceStrategy onDestroy sceneInfo=" + sceneInfo + " " + holder);

        VerticalProgressBar verticalProgressBar = (VerticalProgressBar) holder.getView(R.id.vProgressBar);
        verticalProgressBar.setProgress(0);
        verticalProgressBar.setVisibility(View.GONE);
        if (sceneInfo == null) {
            TexturePreview preview = holder.getTexturePreview();
            if (preview != null) {
                MainManager.getInstance().getOpenglMixer().stopThumbMixer(preview.getSurfaceTexture());
            }
            TextureView textureView = (TextureView) holder.getView(R.id.glSurfaceView);
            if (textureView != null) {
                textureView.setVisibility(View.GONE);
            }
            LogUtils.d(TAG, "HdmiSourceStrategy onDestroy clear");
        } else {
            TexturePreview preview = holder.getTexturePreview();
            if (preview != null) {
                MainManager.getInstance().getOpenglMixer().stopThumbMixer(preview.getSurfaceTexture());
            }
            TextureView textureView = (TextureView) holder.getView(R.id.glSurfaceView);
            if (textureView != null) {
                textureView.setVisibility(View.GONE);
            }
            LogUtils.d(TAG, "HdmiSourceStrategy onDestroy remove");
        }
        // Dropping the preview makes the next onCreate on this holder build a fresh TexturePreview
        // instead of reusing the stopped surface.
        holder.setTexturePreview(null);
        holder.releaseAnim();
    }

    @Override
    public void onExpand(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        if (holder == null) {
            return;
        }
        LogUtils.d(TAG, "HdmiSourceStrategy onExpand " + holder);

        TextureView textureView = (TextureView) holder.getView(R.id.glSurfaceView);
        if (textureView != null) {
            textureView.setVisibility(View.VISIBLE);
        }
        TexturePreview preview = holder.getTexturePreview();
        if (preview != null) {
            MainManager.getInstance().getOpenglMixer().resumeThumbMixer(preview.getSurfaceTexture());
        }

    }

    @Override
    public void onVideoPlay(SceneProtocol.SceneInfo info, ScenePreviewHolder holder, boolean isPlay) {
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {

    }

    /**
     * Reads the first two bytes as a little-endian signed short: {0x34, 0x12} gives 0x1234 = 4660.
     * An array of fewer than two bytes throws BufferUnderflowException.
     */
    public short toShort(byte[] src) {
        return ByteBuffer.wrap(src)
                .order(ByteOrder.LITTLE_ENDIAN)
                .getShort();
    }

}
