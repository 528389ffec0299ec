/*
 * A RecyclerView holder that shows a note scene's preview image. bindInfo ties it to a bean and
 * creates a fresh DecodeHolder for that scene's id. When a thumbnail-command response arrives in
 * handleReceive, the holder asks BitmapManager for the bitmap and passes that DecodeHolder as the
 * decode listener. onDecode then draws the bitmap and marks the holder loaded unless the
 * DecodeHolder was destroyed. destroy cancels the pending request by scene id and resets the
 * loaded flag. A response that arrives before any bind, or after destroy, is dropped.
 */
package com.lanlefen.usbfusion.ux.Note.Model;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.BitmapManager;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.NoteProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Log;

import java.lang.ref.WeakReference;

public class NotePreviewHolder extends BaseViewHolder implements Receiver {

    public NotePreviewBean bindInfo;
    private ImageView imageView;

    public BitmapDrawable smallThumb;

    public int noteId;
    public BitmapDrawable bigThumb;
    public long timeStamp;
    /**
     * Reset to false on every bind and destroy; only a DecodeHolder that has not been destroyed
     * sets it to true.
     */
    private boolean loaded=false;

    public NotePreviewHolder(View view) {
        super(view);
    }

    public void bindInfo(NotePreviewBean bean) {
        bindInfo = bean;
        imageView = getView(R.id.ivPreview);
        loaded=false;
        // Destroying the previous DecodeHolder means a late decode for the old scene neither draws
        // into the recycled ImageView nor marks this holder loaded.
        if(mDecodeHolder!=null){
            mDecodeHolder.destroy();
            mDecodeHolder=null;
        }
        // Weak references mean a pending decode callback does not keep the ImageView or this
        // holder reachable.
        mDecodeHolder=new DecodeHolder(imageView,bean.scene.getId(),new WeakReference<>(this));
    }

    public NotePreviewBean getInfo() {
        return bindInfo;
    }

    @Override
    public void handleReceive(int cmd, String data, Command command) {

        // CMD_NOTE_REQUEST_GET_THUMBNAIL
        if(cmd == SceneProtocol.CMD_NOTE_REQUEST_GET_THUMBNAIL){

            NoteProtocol.ResponseNoteThumbType responseNoteThumbType = GsonUtils.fromJson(data, NoteProtocol.ResponseNoteThumbType.class);
            LogUtils.d("handleReceive CMD_NOTE_REQUEST_GET_THUMBNAIL mDecodeHolder=" + mDecodeHolder);
            if(responseNoteThumbType != null){
                // Without a live DecodeHolder the response is ignored.
                if(mDecodeHolder==null)return;
                // Only the flag value 1 requests the thumbnail variant; any other value requests
                // the full bitmap.
                boolean thumb = responseNoteThumbType.isThumbnail() == 1;
                int sceneId = responseNoteThumbType.getSceneId();
                if(thumb) {
                    // response() records the responding scene id on the same DecodeHolder and
                    // returns it, so the bound listener receives the decode; that id is only
                    // logged.
                    MainManager.getInstance().getBitmapManager().requestBitmap(sceneId, true, mDecodeHolder.response(sceneId));
                }else {
                    MainManager.getInstance().getBitmapManager().requestBitmap(sceneId, false, mDecodeHolder.response(sceneId));
                }
            }
        }
    }

    private DecodeHolder mDecodeHolder;
    public static class DecodeHolder implements BitmapManager.OnDecodeListener{
        public int sceneId;
        public int responseId;
        public WeakReference<ImageView> weakImage;
        public boolean destroyed;
        public WeakReference<NotePreviewHolder> weakHolder;

        public DecodeHolder(ImageView imageView,int sceneId,WeakReference<NotePreviewHolder> weakHolder) {
            weakImage=new WeakReference<>(imageView);
            this.weakHolder=weakHolder;
            this.sceneId=sceneId;
            this.destroyed=false;
        }

        public DecodeHolder response(int responseId){
            this.responseId=responseId;
            return this;
        }

        @Override
        public void onDecode(Bitmap bitmap) {
            Log.d("debug_preview_holder","CMD_NOTE_REQUEST_GET_THUMBNAIL sceneId="+sceneId+" response sceneId="+responseId+ " onDecode destroyed="+destroyed+" weakImage="+ weakImage +" weakImage.get()=" + weakImage.get()+" bitmap=" + bitmap+" this="+this);

            // Draws only when the ImageView is still reachable, the bitmap exists and is not
            // recycled, and destroy() has not run.
            if (weakImage != null && weakImage.get() != null &&bitmap != null&&!bitmap.isRecycled() &&!destroyed) {
                weakImage.get().setImageBitmap(bitmap);
                Log.d("debug_preview_holder","CMD_NOTE_REQUEST_GET_THUMBNAIL sceneId="+sceneId+" response sceneId="+responseId+" setImageBitmap");
            }
            // Loaded is set whenever a decode arrives before destroy(), even if nothing was drawn.
            if(!destroyed&&weakHolder!=null&&weakHolder.get()!=null){
                weakHolder.get().setLoaded(true);
            }
        }
        /**
         * Marks the holder destroyed and drops the image reference so later decodes are ignored;
         * it does not cancel the bitmap request itself.
         */
        public void destroy(){
            Log.d("debug_preview_holder","DecodeHolder destroy sceneId="+sceneId);

            if(weakImage!=null){
                weakImage.clear();
            }
            destroyed=true;
        }
    }

    public void destroy() {
        if (mDecodeHolder != null) {
            // The pending BitmapManager request is removed by the bound scene id before the
            // listener is marked destroyed.
            MainManager.getInstance().getBitmapManager().removeRequest(mDecodeHolder.sceneId);
            mDecodeHolder.destroy();
            mDecodeHolder = null;
        }
        loaded=false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public static class PreBindInfo {
        int width;
        int height;
        Drawable mPlaceholder;
        int sceneId;
        RecyclerView.ViewHolder mViewHolder;

        /**
         * The ViewHolder field is not set here, and the other fields are package-private.
         */
        public PreBindInfo(int width, int height, Drawable placeholder, int sceneId) {
            this.width = width;
            this.height = height;
            mPlaceholder = placeholder;
            this.sceneId = sceneId;
        }
    }

}
