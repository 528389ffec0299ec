/*
 * Binds a scene or show row: a thumbnail ImageView, a vertical bar that animates the audio level,
 * and a page counter for a PDF layer. setSceneInfo must run before the thumbnail methods; it swaps
 * in a fresh DecodeHolder, the object BitmapManager calls back with decoded bitmaps, so a recycled
 * row never paints an earlier scene's image. Thumbnail replies come through handleReceive or
 * handleGetThumb, which tag the decoder with the replying scene id and ask BitmapManager for the
 * bitmap. reset and destroy withdraw the pending request and kill the decoder, and destroy also
 * drops sceneInfo.
 */
package com.lanlefen.usbfusion.ux.MainView.Model;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.BitmapManager;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.CustomCommand;
import com.lanlefen.usbfusion.controller.Command.RequestCommand;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ResourceManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.core.composer.TexturePreview;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.NoteProtocol;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmVolumeControlItem;
import com.lanlefen.usbfusion.ux.Utils.VerticalProgressBar;

import java.lang.ref.WeakReference;

/**
 * 场景和演示视图的item视图管理器
 */

public class ScenePreviewHolder extends BaseViewHolder implements Receiver {

    /**
     * Current level-bar animation; null when none is running or after releaseAnim.
     */
    ValueAnimator animator;
    private ResourceProtocol.ResourceInfo resourceInfo;
    private SceneProtocol.SceneInfo sceneInfo;
    private ImageView imageView;
    private VerticalProgressBar vProgressBar;

    private WeakReference<Context> weakReference;
    private TexturePreview texturePreview = null;

    /**
     * Destroying the old decoder before creating the new one matters when the row is recycled: a
     * decode still pending for the old scene then finds destroyed set and a cleared image
     * reference, and does not overwrite this row.
     */
    public void setSceneInfo(SceneProtocol.SceneInfo sceneInfo) {
        this.sceneInfo = sceneInfo;
        if (mDecodeHolder != null) {
            Log.d("debug_preview_holder", "setSceneInfo destroy mDecodeHolder sceneId=" + mDecodeHolder.sceneId);
            mDecodeHolder.destroy();
            mDecodeHolder = null;
        }
        // Uses the imageView looked up in the constructor, so it targets this row's ivPreview.
        mDecodeHolder = new DecodeHolder(imageView, sceneInfo.getId());
        Log.d("debug_preview_holder", "setSceneInfo sceneId=" + sceneInfo.getId() + " decodeHolder=" + mDecodeHolder + " isDestroy=" + mDecodeHolder.destroyed);
        if (mReceiveHolder != null) {
            mReceiveHolder.destroy();
            mReceiveHolder = null;
        }
        mReceiveHolder = new ReceiveHolder(sceneInfo.getId(), mDecodeHolder);
    }

    public void setContext(WeakReference<Context> weakReference) {
        this.weakReference = weakReference;
    }

    public SceneProtocol.SceneInfo getSceneInfo() {
        return sceneInfo;
    }

    public ResourceProtocol.ResourceInfo getResourceInfo() {
        return resourceInfo;
    }

    public void setResourceInfo(ResourceProtocol.ResourceInfo resourceInfo) {
        this.resourceInfo = resourceInfo;
    }

    public TexturePreview getTexturePreview() {
        return texturePreview;
    }

    public void setTexturePreview(TexturePreview texturePreview) {
        this.texturePreview = texturePreview;
    }

    public VerticalProgressBar getVerticalProgressBar() {
        return getView(R.id.vProgressBar);
    }


    /**
     * @param view A view of itemView
     */
    public ScenePreviewHolder(View view) {
        super(view);
        imageView = getView(R.id.ivPreview);
        vProgressBar = getView(R.id.vProgressBar);
        if (vProgressBar != null) {
            vProgressBar.setProgress(0);
            // The maximum of 70 matches the 0..70 range that updateVolumeDB produces from clamped
            // decibel values.
            vProgressBar.setMax(70);
        }
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        // After destroy clears sceneInfo, or reset clears the decoder, replies are ignored.
        if (sceneInfo == null || mDecodeHolder == null) {
            return;
        }
        getAdapterPosition();
        switch (cmd) {
            // CMD_NOTE_REQUEST_GET_THUMBNAIL
            case SceneProtocol.CMD_NOTE_REQUEST_GET_THUMBNAIL: {
                NoteProtocol.ResponseNoteThumbType responseNoteThumbType = GsonUtils.fromJson(response,
                        NoteProtocol.ResponseNoteThumbType.class);
                if (responseNoteThumbType != null) {
                    // The reply marks a small thumbnail with isThumbnail 1; any other value is
                    // treated as a request for the full image.
                    boolean isThumb = responseNoteThumbType.isThumbnail() == 1;
                    if (isThumb) {
                        MainManager.getInstance().getBitmapManager().requestBitmap(
                                sceneInfo.getId(),
                                isThumb,
                                mDecodeHolder.response(responseNoteThumbType.getSceneId()));
                    } else {
                        boolean requestBitmap = MainManager.getInstance().getBitmapManager().requestBitmap(
                                sceneInfo.getId(),
                                isThumb,
                                mDecodeHolder.response(responseNoteThumbType.getSceneId()));
                        Log.d("debug_recyclerview", "CMD_NOTE_REQUEST_GET_THUMBNAIL sceneId="
                                + sceneInfo.getId() + " requestBitmap=" + requestBitmap);
                        Log.d("debug_set_note_bg", "CMD_NOTE_REQUEST_GET_THUMBNAIL sceneId="
                                + sceneInfo.getId() + " requestBitmap=" + requestBitmap);
                        // When BitmapManager reports false for the full image, the note thumbnail
                        // is requested again from MainManager, this time with no receiver
                        // attached.
                        if (requestBitmap == false) {
                            MainManager.getInstance().requestNoteThumb(sceneInfo.getId(), isThumb, null);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Loads a resource thumbnail straight into the row's ImageView. A CustomCommand reply carries
     * the bitmap itself; any other reply is cast to RequestCommand, and the bitmap is looked up
     * through ResourceManager by its source id and the "arg" bundle value.
     */
    public void requestPicThumb(int sourceId) {
        com.lanlefen.usbfusion.interfaces.Receiver receiver = new Receiver() {
            @Override
            public void handleReceive(int cmd, String response, Command command) {
                if (command instanceof CustomCommand) {
                    LogUtils.d("ScenePreviewHolder CustomCommand");
                    imageView.setImageBitmap(((CustomCommand) command).getBitmap());
                } else {
                    ResourceManager resourceManager = MainManager.getInstance().getResourceManager();
                    RequestCommand requestCommand = (RequestCommand) command;
                    Bitmap bitmap = resourceManager.findResourceThumb(requestCommand.getSourceId(), requestCommand.getBundleValue("arg"));
                    LogUtils.d("ScenePreviewHolder RequestCommand " + requestCommand.getSourceId() + " bitmap " + bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            }
        };
        MainManager.getInstance().requestPicThumb(sourceId, 0, true, receiver);
    }

    /**
     * Needs setSceneInfo first, since it reads sceneInfo and mDecodeHolder. It drops any pending
     * BitmapManager request for this scene, registers the decoder for the full image, then asks
     * MainManager for the note thumbnail, with the caller's receiver getting the reply.
     */
    public void requestNoteThumb(Receiver receiver) {
        Log.d("debug_preview_holder", "requestNoteThumb 1 sceneId=" + sceneInfo.getId());
        MainManager.getInstance().getBitmapManager().removeRequest(sceneInfo.getId());
        MainManager.getInstance().getBitmapManager().requestBitmap(sceneInfo.getId(), false, mDecodeHolder);
        MainManager.getInstance().requestNoteThumb(sceneInfo.getId(), false, receiver);
        Log.d("debug_preview_holder", "requestNoteThumb 2 sceneId=" + sceneInfo.getId());
    }

    /**
     * Does the same work as the thumbnail branch of handleReceive for a reply that is already
     * parsed. It skips the bitmap request when reset or destroy has already cleared the decoder,
     * and it keys the request by the scene id in the reply, not by sceneInfo.
     */
    public void handleGetThumb(NoteProtocol.ResponseNoteThumbType responseNoteThumbType) {
        if (responseNoteThumbType != null) {
            boolean isThumb = responseNoteThumbType.isThumbnail() == 1;
            int requestId = responseNoteThumbType.getSceneId();
            Log.d("debug_preview_holder", "CMD_NOTE_REQUEST_GET_THUMBNAIL sceneId=" + requestId + " response sceneId=" + responseNoteThumbType.getSceneId() + " isThumb=" + isThumb);
            if (isThumb) {
                if (mDecodeHolder != null) {
                    MainManager.getInstance().getBitmapManager().requestBitmap(
                            requestId,
                            isThumb,
                            mDecodeHolder.response(responseNoteThumbType.getSceneId()));
                }
            } else if (mDecodeHolder != null) {
                boolean requestBitmap = MainManager.getInstance().getBitmapManager().requestBitmap(
                        requestId,
                        isThumb,
                        mDecodeHolder.response(responseNoteThumbType.getSceneId()));
                Log.d("debug_preview_holder", "CMD_NOTE_REQUEST_GET_THUMBNAIL sceneId=" + requestId + " requestBitmap=" + requestBitmap + " DecodeHolder=" + mDecodeHolder);

                if (requestBitmap == false) {
                    MainManager.getInstance().requestNoteThumb(requestId, isThumb, null);
                }
            }
        }
    }

    /**
     * Clears the image and the decoder but keeps sceneInfo, so the row can be bound again to the
     * same scene.
     */
    public void reset() {
        imageView.setImageDrawable(null);
        if (mDecodeHolder != null) {
            int position = getAdapterPosition();
            // -1 is RecyclerView's NO_POSITION; the BitmapManager request is withdrawn only while
            // the row is still attached to an adapter position, and the decoder is destroyed
            // either way.
            if (position != -1) {
                MainManager.getInstance().getBitmapManager().removeRequest(mDecodeHolder.sceneId);
            }
            mDecodeHolder.destroy();
            mDecodeHolder = null;
        }
        if (mReceiveHolder != null) {
            mReceiveHolder.destroy();
            mReceiveHolder = null;
        }
    }

    /**
     * Same teardown as reset, and it also clears sceneInfo, which makes handleReceive ignore any
     * later reply.
     */
    public void destroy() {
        imageView.setImageDrawable(null);
        if (mDecodeHolder != null) {
            int position = getAdapterPosition();
            if (position != -1) {
                MainManager.getInstance().getBitmapManager().removeRequest(mDecodeHolder.sceneId);
            }
            mDecodeHolder.destroy();
            mDecodeHolder = null;
        }
        if (mReceiveHolder != null) {
            mReceiveHolder.destroy();
            mReceiveHolder = null;
        }
        sceneInfo = null;
    }

    /**
     * Hides the bar and stops its animation.
     */
    public void releaseAnim() {
        if (vProgressBar != null) {
            vProgressBar.setVisibility(View.GONE);
        }
        if (animator != null) {
            Log.d("debug_vProgressBar", "release animator " + this);
            // Listeners are removed before end(), so jumping to the final value does not push
            // another update into the hidden bar.
            animator.removeAllUpdateListeners();
            animator.removeAllListeners();
            animator.end();
            animator.cancel();
            animator = null;
        }
    }

    public void updateVolumeDB(ResourceProtocol.NotifyVolumeDB[] dbArray) {
        // Returns early while the bar is hidden.
        if (!UIHelper.isVisible(vProgressBar)) {
            return;
        }

        // Only scenes with template 2 or type 0, 1 or 2 show a level.
        boolean isAudioShow = sceneInfo.getTemplate() == 2
                || sceneInfo.getType() == 0
                || sceneInfo.getType() == 1
                || sceneInfo.getType() == 2;

        if (!isAudioShow) {
            return;
        }

        // Reads the first layer, so an empty layer list throws here.
        SceneProtocol.LayerInfo layerInfo = sceneInfo.getLayerList().get(0);
        int type = getSuitableAudioType(layerInfo.getSourceType());

        for (ResourceProtocol.NotifyVolumeDB volumeDB : dbArray) {
            // Type 512 is skipped, so a first layer of source type 2, which maps to 512, never
            // animates the bar.
            if ((volumeDB.type == type) && (volumeDB.type != 512)) {
                // clamp to -70 dB and shift into the 0..70 progress range
                int db = Math.round((int) (Math.max(FrmVolumeControlItem.linear2dB(volumeDB.left / 10000f), -70.0) + 70));
                setAnimation(db);
                break;
            }
        }
    }

    /**
     * Restarts only when the new level is above what the bar shows now, so louder peaks take over
     * while quieter ones let the bar keep falling. The bar drops from the peak to 0 at 40 ms per
     * step; a peak of 50 takes 2000 ms.
     */
    private void setAnimation(int progress) {
        if (vProgressBar != null && progress > vProgressBar.getProgress()) {
            // The old animator is cancelled and its listeners removed, so two animators never
            // write to the bar at the same time.
            if (animator != null) {
                animator.cancel();
                animator.removeAllUpdateListeners();
            }

            int duration = progress * 40;
            animator = ValueAnimator.ofInt(progress, 0).setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    LogUtils.d("debug_vProgressBar", "onAnimationUpdate " + ScenePreviewHolder.this);
                    vProgressBar.setProgress(((Integer) animation.getAnimatedValue()));
                }
            });
            animator.start();

        }
    }

    /**
     * Shows a one-based page counter when the scene has a layer of type 13; page index 0 of a
     * 12-page source reads "1/12". With no such layer, tvTime is left unchanged.
     */
    public void updatePdfPosition(int position) {
        SceneProtocol.LayerInfo layerInfo = SceneManager.findLayer(sceneInfo, 13);
        if (layerInfo != null) {
            TextView tvTime = getView(R.id.tvTime);
            tvTime.setText((position + 1) + "/" + layerInfo.getSourceTotalPageNumber());
            tvTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * BitmapManager listener that paints a decoded bitmap into a row's ImageView. It keeps the
     * view only through a weak reference, so a pending decode does not keep a discarded row alive.
     */
    public static class DecodeHolder implements BitmapManager.OnDecodeListener {
        public WeakReference<ImageView> weakImage;
        public int responseId;
        public int sceneId;
        public boolean destroyed;

        public DecodeHolder(ImageView imageView, int sceneId) {
            this.weakImage = new WeakReference<>(imageView);
            this.sceneId = sceneId;
            destroyed = false;
        }

        /**
         * Returns this so it can be passed inline to requestBitmap; responseId is used only for
         * logging.
         */
        public DecodeHolder response(int responseId) {
            this.responseId = responseId;
            return this;
        }

        public void destroy() {
            Log.d("debug_preview_holder", "DecodeHolder destroy sceneId=" + sceneId);
            if (weakImage != null) {
                weakImage.clear();
            }
            destroyed = true;
        }

        @Override
        public void onDecode(Bitmap bitmap) {
            Log.d("debug_preview_holder", "CMD_NOTE_REQUEST_GET_THUMBNAIL sceneId=" + sceneId +
                    " response sceneId=" + responseId +
                    " onDecode destroyed=" + destroyed
                    + " weakImage=" + weakImage
                    + " weakImage.get()=" + weakImage.get()
                    + " bitmap=" + bitmap
                    + " isrecycled=" + (bitmap != null ? bitmap.isRecycled() : "")
                    + " this=" + this);
            // The bitmap is drawn only while the view still exists, the bitmap is non-null and not
            // recycled, and destroy has not run.
            if (weakImage != null && weakImage.get() != null
                    && bitmap != null && !bitmap.isRecycled() && !destroyed) {
                weakImage.get().setImageBitmap(bitmap);
                Log.d("debug_preview_holder", "CMD_NOTE_REQUEST_GET_THUMBNAIL sceneId=" + sceneId + " response sceneId=" + responseId + " setImageBitmap");
                Log.d("debug_set_note_bg", "setImageBitmap sceneId=" + sceneId + " response sceneId=" + responseId);
            }
        }
    }

    /**
     * Pairs a scene id with a weak reference to that scene's decoder; its handleReceive ignores
     * every reply.
     */
    public static class ReceiveHolder implements Receiver {

        public WeakReference<DecodeHolder> weakDecoder;
        public int sceneId;

        public ReceiveHolder(int sceneId, DecodeHolder decodeHolder) {
            this.weakDecoder = new WeakReference<>(decodeHolder);
            this.sceneId = sceneId;
        }

        public void destroy() {
            weakDecoder.clear();
            weakDecoder = null;
        }

        @Override
        public void handleReceive(int cmd, String response, Command command) {

        }
    }

    /**
     * Decoder for the scene now bound; replaced by setSceneInfo and set to null by reset and
     * destroy, which the reply handlers check before using it.
     */
    private DecodeHolder mDecodeHolder;
    private ReceiveHolder mReceiveHolder;
    private boolean mShowHomeUrl = false;

    public void setShowHomeUrl(boolean b) {
        mShowHomeUrl = b;
    }

    public boolean isShowHomeUrl() {
        return mShowHomeUrl;
    }

    /**
     * Maps a layer's source type to the type code that volume notifications carry; for example,
     * source type 3 gives 256. Unknown types give -1.
     */
    private int getSuitableAudioType(int sourceType) {
        switch (sourceType) {
            case 2:
                return 512;
            case 3:
                return 256;
            case 4:
                return 768;
            case 5:
                return 1024;
            case 9:
                return 1536;
            case 14:
                return 1792;
            default:
                return -1;
        }
    }
}
