/*
 * Fills a scene preview cell for an image resource: onCreate rotates the preview image by the
 * resource's rotation, hides the time label and asks MainManager for a thumbnail, and onDestroy
 * drops the displayed drawable. The thumbnail result goes to the Receiver passed into onCreate,
 * not to this strategy. Its own handleReceive and its play, pause, resume, hide and expand
 * callbacks do nothing.
 */
package com.lanlefen.usbfusion.ux.MainView.SourceStrategy;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;

/**
 * 图片资源的预览策略
 */
public class ResourceStrategy implements SourceStrategy<ResourceProtocol.ResourceInfo> {

    public ResourceStrategy() {
    }

    @Override
    public void onCreate(ResourceProtocol.ResourceInfo resourceInfo, Receiver receiver, ScenePreviewHolder holder) {
        LogUtils.d("PicSourceStrategy onCreate");
        ImageView imageView = holder.getView(R.id.ivPreview);
        imageView.setRotation(resourceInfo.getRotation());
        TextView textView = holder.getView(R.id.tvTime);
        textView.setVisibility(View.GONE);
        // Holders flagged to show the home URL get a web-home thumbnail, and all others get a
        // picture thumbnail for the same resource id. Both requests pass 0 and true along with the
        // caller's receiver.
        if(holder.isShowHomeUrl()) {
            MainManager.getInstance().requestWebHomeThumb(resourceInfo.getId(), 0, true, receiver);
        }else {
            MainManager.getInstance().requestPicThumb(resourceInfo.getId(), 0, true, receiver);
        }
    }

    @Override
    public void onVideoPlay(ResourceProtocol.ResourceInfo resourceInfo, ScenePreviewHolder holder, boolean start) {

    }

    @Override
    public void onDestroy(ResourceProtocol.ResourceInfo resourceInfo, ScenePreviewHolder holder) {
        ImageView imageView = holder.getView(R.id.ivPreview);
        // Clearing the drawable keeps a reused holder from showing this item's old thumbnail.
        imageView.setImageDrawable(null);
    }

    @Override
    public void onPause(ResourceProtocol.ResourceInfo sceneInfo, ScenePreviewHolder holder) {

    }

    @Override
    public void onResume(ResourceProtocol.ResourceInfo sceneInfo, ScenePreviewHolder holder) {

    }

    @Override
    public void onHidden(ResourceProtocol.ResourceInfo sceneInfo, ScenePreviewHolder holder) {

    }

    @Override
    public void onExpand(ResourceProtocol.ResourceInfo sceneInfo, ScenePreviewHolder holder) {

    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {

    }
}
