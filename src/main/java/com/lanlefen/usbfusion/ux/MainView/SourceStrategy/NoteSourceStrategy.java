/*
 * Binds a note card. It resets the progress bar, hides the texture view, time label and mirror
 * icon, and then has the holder request the note thumbnail using the caller's receiver. onDestroy
 * hands all cleanup to holder.destroy(), and the other callbacks do nothing.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Utils.VerticalProgressBar;

public class NoteSourceStrategy implements SourceStrategy<SceneProtocol.SceneInfo> {

    @Override
    public void onCreate(SceneProtocol.SceneInfo sceneInfo, Receiver lister, ScenePreviewHolder holder) {

        VerticalProgressBar verticalProgressBar = (VerticalProgressBar) holder.getView(R.id.vProgressBar);
        verticalProgressBar.setProgress(0);
        verticalProgressBar.setVisibility(View.GONE);

        LogUtils.d("NoteSourceStrategy onCreate");
        holder.getAdapterPosition();

        TextureView textureView = (TextureView) holder.getView(R.id.glSurfaceView);
        // Without a texture view the method returns before hiding the time label and mirror icon
        // and before requesting the thumbnail, so the card gets no note image.
        if (textureView == null)
            return;

        textureView.setVisibility(View.GONE);

        TextView textView = (TextView) holder.getView(R.id.tvTime);
        textView.setVisibility(View.GONE);
        ((ImageView) holder.getView(R.id.ivScreenMirror)).setVisibility(View.GONE);

        // The caller's receiver goes straight to the holder, which makes the request; no position
        // check wraps it here.
        holder.requestNoteThumb(lister);
    }

    @Override
    public void onExpand(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {

    }

    @Override
    public void onDestroy(SceneProtocol.SceneInfo sceneInfo, ScenePreviewHolder holder) {
        // Unlike the other strategies, this resets none of the card's views itself and leaves all
        // teardown to the holder.
        holder.destroy();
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
