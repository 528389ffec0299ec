/*
 * Binds each show row: its name, the number of scenes that can take a preview slot, a current-show
 * badge, a delete button, and four preview slots, each holding an ImageView for a thumbnail and a
 * TextureView. Scenes of type 4, or with an id below 100, are skipped. The rest take slots 0 to 3
 * in list order, and needMixerScene decides for each one whether its slot gets a thumbnail
 * (assembleShowPreview) or a TextureView handed to the holder (mixerShowPreview). Thumbnails are
 * requested when a row binds, while TextureViews are assigned only once the row is attached and
 * are hidden on detach. Attached holders are kept in mHolders so the owner can pause, destroy or
 * rebuild them.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.ShowProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.ux.MainView.Model.ShowPreviewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShowInfoAdapter extends BaseQuickAdapter<ShowProtocol.ShowInfo, ShowPreviewHolder> {
    /**
     * Holders currently attached: added in onViewAttachedToWindow, removed on detach, and walked
     * by pauseHolders, destroyHolders and updatePreview.
     */
    private ArrayList<ShowPreviewHolder> mHolders = new ArrayList<>();

    public ShowInfoAdapter(int layoutResId, List<ShowProtocol.ShowInfo> data) {
        super(layoutResId, data);
    }

    /**
     * Only empties the tracked list without calling destroy on any holder; destroyHolders is the
     * method that does that.
     */
    public void destroy() {
        mHolders.clear();
    }

    /**
     * All eight slot views are set to GONE first, so a reused row shows nothing from its previous
     * show; assembleShowPreview then makes the thumbnail slots visible, and the TextureViews stay
     * hidden until onViewAttachedToWindow.
     */
    @Override
    protected void convert(final ShowPreviewHolder helper, ShowProtocol.ShowInfo item) {
        RelativeLayout layoutPreview1 = helper.getView(R.id.layoutPreview1);
        RelativeLayout layoutPreview2 = helper.getView(R.id.layoutPreview2);
        RelativeLayout layoutPreview3 = helper.getView(R.id.layoutPreview3);
        RelativeLayout layoutPreview4 = helper.getView(R.id.layoutPreview4);
        TextureView textureView1 = getTextureView(layoutPreview1);
        textureView1.setVisibility(View.GONE);
        TextureView textureView2 = getTextureView(layoutPreview2);
        textureView2.setVisibility(View.GONE);
        TextureView textureView3 = getTextureView(layoutPreview3);
        textureView3.setVisibility(View.GONE);
        TextureView textureView4 = getTextureView(layoutPreview4);
        textureView4.setVisibility(View.GONE);
        getPreview(layoutPreview1).setVisibility(View.GONE);
        getPreview(layoutPreview2).setVisibility(View.GONE);
        getPreview(layoutPreview3).setVisibility(View.GONE);
        getPreview(layoutPreview4).setVisibility(View.GONE);
        assembleShowPreview(item, new ImageView[]{getPreview(layoutPreview1), getPreview(layoutPreview2), getPreview(layoutPreview3), getPreview(layoutPreview4)});
        // Bitmaps are cleared by the raw size of sceneList, which must be non-null here: with 2
        // scenes the third and fourth slots lose their image, and with 4 or more nothing is
        // cleared.
        int scenes = item.sceneList.size();
        if (scenes == 0) {
            getPreview(layoutPreview1).setImageDrawable(null);
            getPreview(layoutPreview2).setImageDrawable(null);
            getPreview(layoutPreview3).setImageDrawable(null);
            getPreview(layoutPreview4).setImageDrawable(null);
        } else if (scenes == 1) {
            getPreview(layoutPreview2).setImageDrawable(null);
            getPreview(layoutPreview3).setImageDrawable(null);
            getPreview(layoutPreview4).setImageDrawable(null);
        } else if (scenes == 2) {
            getPreview(layoutPreview3).setImageDrawable(null);
            getPreview(layoutPreview4).setImageDrawable(null);
        } else if (scenes == 3) {
            getPreview(layoutPreview4).setImageDrawable(null);
        }

        RelativeLayout layoutRoot = helper.getView(R.id.layoutRoot);

        TextView tvName = helper.getView(R.id.tvShowName);
        // The name gets 190 dp when the current-show layout is visible (isCurrent == 1) and 270 dp
        // otherwise.
        tvName.setMaxWidth(SizeUtils.dp2px(item.isCurrent == 1 ? 190 : 270));
        TextView tvContains = helper.getView(R.id.tvScenesCount);

        tvName.setText(item.name);
        tvContains.setText(String.format(Locale.getDefault(), mContext.getString(R.string.scenes_count), calSceneCount(item)));

        LinearLayout layoutState = helper.getView(R.id.layoutCurrent);
        layoutState.setVisibility(item.isCurrent == 1 ? View.VISIBLE : View.GONE);

        TextView tvDelete = helper.getView(R.id.tvDelete);
        // The current show cannot be deleted: its delete button is disabled, gray and hidden,
        // while other shows get an enabled red one.
        tvDelete.setEnabled(item.isCurrent != 1);
        tvDelete.setBackgroundColor(ContextCompat.getColor(mContext, item.isCurrent == 1 ? R.color.editor_gray : R.color.red9));
        tvDelete.setVisibility(item.isCurrent == 1 ? View.GONE : View.VISIBLE);

        helper.addOnClickListener(R.id.layoutRoot);
        helper.addOnClickListener(R.id.tvRename);
        helper.addOnClickListener(R.id.tvDelete);
    }

    /**
     * Uses the same filter as the slot loops but with no cap of four; scenes with ids 5, 120 and
     * 130, plus a type 4 scene with id 140, count as 2.
     */
    private int calSceneCount(ShowProtocol.ShowInfo item) {
        int count = 0;
        for (SceneProtocol.SceneInfo scene : item.sceneList) {
            if (scene.getType() != 4 && scene.getId() >= 100) {
                count++;
            }
        }
        return count;
    }

    private ImageView getPreview(RelativeLayout layout) {
        return layout.findViewById(R.id.ivPreview);
    }

    private TextureView getTextureView(RelativeLayout layout) {
        return layout.findViewById(R.id.textureView);
    }

    /**
     * A slot index is the scene's position among qualifying scenes: for scenes A (type 4), B (id
     * 50), C, D and E where only D passes needMixerScene, C lands in slot 0, D keeps slot 1 for
     * mixerShowPreview and E takes slot 2.
     */
    private void assembleShowPreview(ShowProtocol.ShowInfo item, ImageView[] imageViews) {
        // Tags are cleared first, so a reply still pending from an earlier bind of these views
        // fails the token check and cannot overwrite the new image.
        for (ImageView imageView : imageViews) {
            imageView.setTag(null);
        }
        if (item == null || item.sceneList == null) {
            return;
        }
        int index = 0;
        for (SceneProtocol.SceneInfo scene : item.sceneList) {
            if (scene.getType() == 4 || scene.getId() < 100) {
                continue;
            }
            // Slots for scenes that needMixerScene accepts are hidden, but index still advances so
            // slot positions match mixerShowPreview; scenes past the fourth only advance index.
            if (needMixerScene(scene) || index >= 4) {
                if (needMixerScene(scene) && index < 4) {
                    imageViews[index].setVisibility(View.GONE);
                }
                index++;
                continue;
            }
            // The thumbnail comes from the first layer's source, so the layer list must be
            // non-empty. The image is turned by (360 - rotation) % 360: a layer rotation of 90
            // gives 270, and 0 stays 0.
            final int sourceId = scene.getLayerList().get(0).getSourceId();

            imageViews[index].setScaleType(ImageView.ScaleType.FIT_XY);
            imageViews[index].setVisibility(View.VISIBLE);
            imageViews[index].setRotation((360 - scene.getLayerList().get(0).getRotation()) % 360);
            final int finalI = index;
            // A fresh token ties the callback to this exact bind; if the view is rebound or
            // cleared meanwhile, its tag differs and the reply is dropped.
            final Object token = new Object();
            imageViews[index].setTag(token);
            MainManager.getInstance().requestPicThumb(sourceId, 0, true, new Receiver() {
                @Override
                public void handleReceive(int cmd, String response, Command command) {
                    if (finalI >= 4) {
                        Assertions.checkState(false, "error index");
                    }
                    if (imageViews[finalI].getTag() != token) {
                        return;
                    }
                    imageViews[finalI].setImageBitmap(MainManager.getInstance().getResourceManager().findResourceThumb(sourceId));
                }
            });
            index++;
        }
    }

    /**
     * super binds the row through convert; the show is then stored on non-header and non-footer
     * holders, and onViewAttachedToWindow and updatePreview read it back from there.
     */
    @Override
    public void onBindViewHolder(ShowPreviewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final int type = holder.getItemViewType();
        if (type == BaseQuickAdapter.HEADER_VIEW || type == BaseQuickAdapter.FOOTER_VIEW) {
            return;
        }
        if (holder != null) {
            holder.setShowInfo(getItem(position));
        }
    }

    /**
     * The holder stays non-recyclable while attached; detach makes it recyclable again only after
     * the preview teardown.
     */
    @Override
    public void onViewAttachedToWindow(ShowPreviewHolder holder) {
        super.onViewAttachedToWindow(holder);
        final int type = holder.getItemViewType();
        holder.setIsRecyclable(false);
        if (type == BaseQuickAdapter.HEADER_VIEW || type == BaseQuickAdapter.FOOTER_VIEW) {
            return;
        }
        RelativeLayout layoutPreview1 = holder.getView(R.id.layoutPreview1);
        RelativeLayout layoutPreview2 = holder.getView(R.id.layoutPreview2);
        RelativeLayout layoutPreview3 = holder.getView(R.id.layoutPreview3);
        RelativeLayout layoutPreview4 = holder.getView(R.id.layoutPreview4);
        TextureView[] textureViews = new TextureView[]{getTextureView(layoutPreview1), getTextureView(layoutPreview2), getTextureView(layoutPreview3), getTextureView(layoutPreview4)};
        // Re-shows the thumbnail slots that detach hid, reusing the bitmaps they still hold, then
        // hands each TextureView scene to the holder.
        showThumbSlots(holder.getShowInfo(), new ImageView[]{getPreview(layoutPreview1), getPreview(layoutPreview2), getPreview(layoutPreview3), getPreview(layoutPreview4)});
        mixerShowPreview(holder.getShowInfo(), textureViews, holder);
        mHolders.add(holder);
    }

    /**
     * Views are hidden and holder.destroy is called before the holder leaves mHolders and becomes
     * recyclable, so the teardown finishes before any reuse.
     */
    @Override
    public void onViewDetachedFromWindow(ShowPreviewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        final int type = holder.getItemViewType();
        if (type == BaseQuickAdapter.HEADER_VIEW || type == BaseQuickAdapter.FOOTER_VIEW) {
            return;
        }
        RelativeLayout layoutPreview1 = holder.getView(R.id.layoutPreview1);
        RelativeLayout layoutPreview2 = holder.getView(R.id.layoutPreview2);
        RelativeLayout layoutPreview3 = holder.getView(R.id.layoutPreview3);
        RelativeLayout layoutPreview4 = holder.getView(R.id.layoutPreview4);

        getTextureView(layoutPreview1).setVisibility(View.GONE);
        getTextureView(layoutPreview2).setVisibility(View.GONE);
        getTextureView(layoutPreview3).setVisibility(View.GONE);
        getTextureView(layoutPreview4).setVisibility(View.GONE);

        getPreview(layoutPreview1).setVisibility(View.GONE);
        getPreview(layoutPreview2).setVisibility(View.GONE);
        getPreview(layoutPreview3).setVisibility(View.GONE);
        getPreview(layoutPreview4).setVisibility(View.GONE);
        holder.destroy();
        mHolders.remove(holder);
        holder.setIsRecyclable(true);
    }

    /**
     * Only restores visibility, walking the same index as assembleShowPreview; it requests no
     * thumbnail.
     */
    private void showThumbSlots(ShowProtocol.ShowInfo item, ImageView[] imageViews) {
        if (item == null || item.sceneList == null) {
            return;
        }
        int index = 0;
        for (SceneProtocol.SceneInfo scene : item.sceneList) {
            if (scene.getType() == 4 || scene.getId() < 100) {
                continue;
            }
            if (index < 4 && !needMixerScene(scene)) {
                imageViews[index].setVisibility(View.VISIBLE);
            }
            index++;
        }
    }

    public void pauseHolders() {
        for (ShowPreviewHolder holder : mHolders) {
            holder.pause();
        }
    }

    /**
     * Destroys every attached holder but keeps them in mHolders, so later pauseHolders or
     * updatePreview calls still reach them.
     */
    public void destroyHolders() {
        for (ShowPreviewHolder holder : mHolders) {
            holder.destroy();
        }
    }

    /**
     * reason is matched against each attached row's show id; a matching row is torn down and
     * rebuilt, with fresh thumbnail requests and new TextureView assignments.
     */
    public void updatePreview(int reason) {
        for (ShowPreviewHolder holder : mHolders) {
            if (holder.getShowInfo().id == reason) {
                holder.destroy();
                RelativeLayout layoutPreview1 = holder.getView(R.id.layoutPreview1);
                RelativeLayout layoutPreview2 = holder.getView(R.id.layoutPreview2);
                RelativeLayout layoutPreview3 = holder.getView(R.id.layoutPreview3);
                RelativeLayout layoutPreview4 = holder.getView(R.id.layoutPreview4);
                getTextureView(layoutPreview1).setVisibility(View.GONE);
                getTextureView(layoutPreview2).setVisibility(View.GONE);
                getTextureView(layoutPreview3).setVisibility(View.GONE);
                getTextureView(layoutPreview4).setVisibility(View.GONE);
                getPreview(layoutPreview1).setVisibility(View.GONE);
                getPreview(layoutPreview2).setVisibility(View.GONE);
                getPreview(layoutPreview3).setVisibility(View.GONE);
                getPreview(layoutPreview4).setVisibility(View.GONE);
                assembleShowPreview(holder.getShowInfo(), new ImageView[]{getPreview(layoutPreview1), getPreview(layoutPreview2), getPreview(layoutPreview3), getPreview(layoutPreview4)});
                mixerShowPreview(holder.getShowInfo(), new TextureView[]{getTextureView(layoutPreview1), getTextureView(layoutPreview2), getTextureView(layoutPreview3), getTextureView(layoutPreview4)}, holder);
            }
        }
    }

    /**
     * Returns false only for a type 0 scene, or a type 3 scene with template 2, whose first layer
     * has source type 1 or 2; those scenes get thumbnails. For example, type 0 with source type 5
     * returns true. Short-circuiting means the first layer is read only for those two scene kinds.
     */
    private boolean needMixerScene(SceneProtocol.SceneInfo scene) {
        final boolean needCommonMixerScene = scene.getType() == 0 && (scene.getLayerList().get(0).getSourceType() == 1 || scene.getLayerList().get(0).getSourceType() == 2);
        final boolean needTemplateMixerScene = scene.getType() == 3 && scene.getTemplate() == 2 &&
                (scene.getLayerList().get(0).getSourceType() == 1 || scene.getLayerList().get(0).getSourceType() == 2);
        return !needCommonMixerScene && !needTemplateMixerScene;
    }

    /**
     * Walks the same qualifying scenes with the same index as assembleShowPreview, and gives each
     * accepted scene within the first four slots its TextureView through holder.setSceneInfo.
     */
    private void mixerShowPreview(ShowProtocol.ShowInfo item, TextureView[] textureViews, ShowPreviewHolder holder) {
        if (item == null || item.sceneList == null) {
            return;
        }
        int index = 0;
        for (SceneProtocol.SceneInfo scene : item.sceneList) {
            if (scene.getType() == 4 || scene.getId() < 100) {
                continue;
            }
            if (!needMixerScene(scene) || index >= 4) {
                index++;
                continue;
            }
            textureViews[index].setVisibility(View.VISIBLE);
            holder.setSceneInfo(textureViews[index], scene);
            index++;
        }
    }
}
