/*
 * Fills a video card with a static thumbnail instead of a live texture. It hides the texture view
 * and mirror icon, shows the duration, requests the layer's thumbnail, and places the image at the
 * layer's window inside the preview area. The thumbnail arrives later through a Receiver built in
 * onCreate, which ignores replies once the holder has moved to another adapter position. onDestroy
 * resets the rotation and progress bar and releases the holder's animation; the remaining
 * callbacks do nothing.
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
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.VerticalProgressBar;

public class MediaVideoStrategy implements SourceStrategy<SceneProtocol.SceneInfo> {

    @Override
    public void onCreate(SceneProtocol.SceneInfo info, Receiver lister, ScenePreviewHolder viewHolder) {

        VerticalProgressBar verticalProgressBar = (VerticalProgressBar) viewHolder.getView(R.id.vProgressBar);
        verticalProgressBar.setProgress(0);
        verticalProgressBar.setVisibility(View.GONE);

        LogUtils.d("MediaVideoStrategy onCreate");

        // Captured at bind time so the receiver can tell whether the holder still shows this card
        // when the thumbnail arrives.
        int position = viewHolder.getAdapterPosition();
        ImageView imageView = (ImageView) viewHolder.getView(R.id.ivPreview);


        Receiver receiver = new Receiver() {
            @Override
            public void handleReceive(int cmd, String response, Command command) {
                if (position != viewHolder.getAdapterPosition()) {
                    return;
                }

                // A CustomCommand carries its own bitmap. Any other command is cast to
                // RequestCommand and its thumbnail is looked up through ResourceManager by source
                // id, so a reply of any other command type would throw ClassCastException.
                if (command instanceof CustomCommand) {
                    LogUtils.d("PicSourceStrategy CustomCommand");
                    imageView.setImageBitmap(((CustomCommand) command).getBitmap());
                } else {
                    ResourceManager resourceManager = MainManager.getInstance().getResourceManager();

                    Bitmap bitmap = resourceManager.findResourceThumb(((RequestCommand) command).getSourceId());
                    LogUtils.d("PicSourceStrategy RequestCommand " + ((RequestCommand) command).getSourceId() + " bitmap " + bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }
        };

        // Only scenes of type 0 are counter-rotated: a layer rotation of 90 sets the image to 270
        // degrees. Other types keep whatever rotation the view already had.
        if (info.getType() == 0){
            imageView.setRotation(360 - info.getLayerList().get(0).getRotation());
        }

        TextureView textureView = (TextureView) viewHolder.getView(R.id.glSurfaceView);
        textureView.setVisibility(View.GONE);

        TextView textView = (TextView) viewHolder.getView(R.id.tvTime);
        // Divides by 1000 in float and rounds half up before formatting: 2500 gives 2.5f, which
        // rounds to 3.
        textView.setText(UIHelper.formatTime(Math.round(info.getVideoDuration() / 1000.0f)));
        textView.setVisibility(View.VISIBLE);

        ProgressBar pgbLoading = (ProgressBar) viewHolder.getView(R.id.progress);
        pgbLoading.setVisibility(View.GONE);

        ((ImageView) viewHolder.getView(R.id.ivScreenMirror)).setVisibility(View.GONE);

        SceneProtocol.LayerInfo layerInfo = info.getLayerList().get(0);

        MainManager.getInstance().requestPicThumb(layerInfo.getSourceId(), 0, true, receiver);
        // A zero-length animation with fillAfter applies the layer's alpha at once and keeps it
        // after the animation ends.
        AlphaAnimation aa = new AlphaAnimation(1, layerInfo.getAlpha());
        aa.setDuration(0);
        aa.setFillAfter(true);
        imageView.startAnimation(aa);

        // Reads the preview area's size from its layout params, so these must hold pixel sizes
        // rather than MATCH_PARENT or WRAP_CONTENT for the fractions below to give real sizes.
        int width = viewHolder.getView(R.id.layoutPreview).getLayoutParams().width;
        int height = viewHolder.getView(R.id.layoutPreview).getLayoutParams().height;

        // Layer window coordinates have their origin at the bottom
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        params.width = Math.round(width * layerInfo.getWindow().getFloatWidth());
        params.height = Math.round(height * layerInfo.getWindow().getFloatHeight());
        params.leftMargin = Math.round(width * layerInfo.getWindow().getFloatX());
        // With a preview height of 270, floatHeight 0.5 and floatY 0.25, the image height is 135
        // and the bottom offset 67.5 rounds to 68, so topMargin = 270 - 135 - 68 = 67.
        params.topMargin = height - params.height - Math.round(height * layerInfo.getWindow().getFloatY());
    }

    @Override
    public void onExpand(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {

    }

    /**
     * Resets the rotation that onCreate may have applied, so the next bind of this holder starts
     * upright.
     */
    @Override
    public void onDestroy(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        ImageView view = (ImageView) holder.getView(R.id.ivPreview);
        if (view != null){
            view.setRotation(0);
        }
        holder.setTexturePreview(null);
        VerticalProgressBar verticalProgressBar = (VerticalProgressBar) holder.getView(R.id.vProgressBar);
        verticalProgressBar.setProgress(0);
        verticalProgressBar.setVisibility(View.GONE);
        holder.releaseAnim();
    }

    @Override
    public void onVideoPlay(SceneProtocol.SceneInfo info, ScenePreviewHolder holder, boolean isPlay) {

    }

    @Override
    public void onPause(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {

    }

    @Override
    public void onResume(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {

    }

    @Override
    public void onHidden(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {

    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {

    }
}
