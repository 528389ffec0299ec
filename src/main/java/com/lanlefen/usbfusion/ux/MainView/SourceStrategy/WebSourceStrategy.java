/*
 * Shows a still thumbnail on a scene preview card. onCreate hides the texture, time, progress and
 * mirror views and requests a thumbnail for the scene's first layer through MainManager. It then
 * sizes and places the image view from that layer's fractional window. The bitmap arrives through
 * a local receiver that first checks the holder still sits at the same adapter position. onDestroy
 * resets the rotation and the vertical progress bar so a reused holder starts clean.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import android.graphics.Bitmap;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.CustomCommand;
import com.lanlefen.usbfusion.controller.Command.RequestCommand;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ResourceManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol.LayerInfo;
import com.lanlefen.usbfusion.model.SceneProtocol.SceneInfo;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.VerticalProgressBar;

public class WebSourceStrategy implements SourceStrategy<SceneInfo> {

    /**
     * Does nothing; the thumbnail result goes to the local receiver created in onCreate instead.
     */
    @Override
    public void handleReceive(int cmd, String response, Command command) {

    }

    @Override
    public void onCreate(SceneInfo sceneInfo, Receiver receiver, ScenePreviewHolder scenePreviewHolder) {
        // Reset first, since the holder can still show progress left from a previous bind.
        VerticalProgressBar vProgressBar = (VerticalProgressBar) scenePreviewHolder.getView(R.id.vProgressBar);
        vProgressBar.setProgress(0);
        vProgressBar.setVisibility(View.GONE);
        LogUtils.d("PicSourceStrategy onCreate");
        // Captured at bind time so the later callback can tell whether the holder was rebound in
        // the meantime.
        int position = scenePreviewHolder.getAdapterPosition();
        ImageView imageView = (ImageView) scenePreviewHolder.getView(R.id.ivPreview);
        Receiver previewReceiver = new Receiver() {
            @Override
            public void handleReceive(int cmd, String response, Command command) {
                // ignore results for a holder that has been rebound to another item
                if (position != scenePreviewHolder.getAdapterPosition()) {
                    return;
                }
                // A CustomCommand carries its own bitmap. Any other command is cast to
                // RequestCommand, so a different type would throw ClassCastException, and its
                // source id selects the thumbnail from ResourceManager.
                if (command instanceof CustomCommand) {
                    LogUtils.d("PicSourceStrategy CustomCommand");
                    imageView.setImageBitmap(((CustomCommand)command).getBitmap());
                } else {
                    ResourceManager resourceManager = MainManager.getInstance().getResourceManager();
                    RequestCommand requestCommand = (RequestCommand) command;
                    Bitmap bitmap = resourceManager.findResourceThumb(requestCommand.getSourceId());
                    LogUtils.d("PicSourceStrategy RequestCommand " + requestCommand.getSourceId() + " bitmap " + bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
        // Only type 0 scenes rotate the image, by 360 minus the layer rotation: a layer at 90
        // gives 270. Other types keep whatever rotation the view already had.
        if (sceneInfo.getType() == 0) {
            imageView.setRotation(360 - sceneInfo.getLayerList().get(0).getRotation());
        }
        ((TextureView) scenePreviewHolder.getView(R.id.glSurfaceView)).setVisibility(View.GONE);
        ((TextView) scenePreviewHolder.getView(R.id.tvTime)).setVisibility(View.GONE);
        ((ProgressBar) scenePreviewHolder.getView(R.id.progress)).setVisibility(View.GONE);
        ((ImageView) scenePreviewHolder.getView(R.id.ivScreenMirror)).setVisibility(View.GONE);
        // This line and the type 0 branch both read index 0, so the scene needs at least one
        // layer.
        LayerInfo layerInfo = sceneInfo.getLayerList().get(0);
        // The bitmap is set only through previewReceiver; the alpha and sizing below do not wait
        // for it.
        MainManager.getInstance().requestPdfThumb(layerInfo.getSourceId(), 0, true, previewReceiver);
        // A zero-length animation with fillAfter applies the layer alpha at once and keeps it,
        // without changing the view's own alpha property. For example, alpha 0.5 leaves the image
        // half transparent.
        AlphaAnimation alphaAnim = new AlphaAnimation(1, layerInfo.getAlpha());
        alphaAnim.setDuration(0);
        alphaAnim.setFillAfter(true);
        imageView.startAnimation(alphaAnim);
        // These come from layout params, not the measured size, so the preview layout must have
        // explicit pixel dimensions. MATCH_PARENT or WRAP_CONTENT would feed negative values into
        // the math below.
        int previewViewWidth = scenePreviewHolder.getView(R.id.layoutPreview).getLayoutParams().width;
        int previewViewHeight = scenePreviewHolder.getView(R.id.layoutPreview).getLayoutParams().height;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView
                .getLayoutParams();
        // Window values are fractions of the preview. With a 400x300 preview and a window 0.5
        // wide, 0.5 high, x 0.25 and y 0.1, the image is 200x150 at left 100 and top
        // 300-150-30=120.
        params.width = Math.round(previewViewWidth * layerInfo.getWindow().getFloatWidth());
        params.height = Math.round(previewViewHeight * layerInfo.getWindow().getFloatHeight());
        params.leftMargin = Math.round(previewViewWidth * layerInfo.getWindow().getFloatX());
        // window Y is measured from the bottom edge
        params.topMargin = previewViewHeight - params.height
                - Math.round(previewViewHeight * layerInfo.getWindow().getFloatY());
    }

    @Override
    public void onExpand(SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder) {

    }

    @Override
    public void onVideoPlay(SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder, boolean autoPlay) {

    }

    @Override
    public void onResume(SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder) {

    }

    @Override
    public void onHidden(SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder) {

    }

    @Override
    public void onPause(SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder) {

    }

    /**
     * Undoes the rotation set in onCreate and the progress bar state, since the holder may next be
     * bound to another scene.
     */
    @Override
    public void onDestroy(SceneInfo sceneInfo, ScenePreviewHolder scenePreviewHolder) {
        ImageView imageView = (ImageView) scenePreviewHolder.getView(R.id.ivPreview);
        if (imageView != null) {
            imageView.setRotation(0);
        }
        scenePreviewHolder.setTexturePreview(null);
        VerticalProgressBar vProgressBar = (VerticalProgressBar) scenePreviewHolder.getView(R.id.vProgressBar);
        vProgressBar.setProgress(0);
        vProgressBar.setVisibility(View.GONE);
        scenePreviewHolder.releaseAnim();
    }
}
