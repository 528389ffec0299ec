/*
 * Binds show rows: name, count of scenes other than type 4, a current-state marker, and four
 * ImageView thumbnails filled from the first four scenes of type 0 or 3. Thumbnails arrive
 * asynchronously, and each slot is tagged with its requested source id so that late replies for
 * other sources are dropped. A touch listener records the press time so the owner can tell a short
 * tap through isShortClick.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.ShowProtocol;
import com.lanlefen.usbfusion.utils.Assertions;

import java.util.List;
import java.util.Locale;

@Deprecated
public class ShowPreviewAdapter extends BaseQuickAdapter<ShowProtocol.ShowInfo, BaseViewHolder> {
    /**
     * Time of the latest ACTION_DOWN on any row, shared by all rows.
     */
    private long mTouchDownPts;

    /**
     * 标记 按下时间，以判断是否是 短时间点击操作
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mTouchDownPts = TimeUtils.getNowMills();
            }
            // Returning the view's own onTouchEvent result keeps the normal click and long-click
            // handling; the listener only observes the press.
            return v.onTouchEvent(event);
        }
    };

    public ShowPreviewAdapter(int layoutResId, List<ShowProtocol.ShowInfo> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final ShowProtocol.ShowInfo item) {
        ImageView ivPreview1 = helper.getView(R.id.ivPreview1);
        ImageView ivPreview2 = helper.getView(R.id.ivPreview2);
        ImageView ivPreview3 = helper.getView(R.id.ivPreview3);
        ImageView ivPreview4 = helper.getView(R.id.ivPreview4);
        RelativeLayout layoutPreview = helper.getView(R.id.layoutPreview);
        RelativeLayout.LayoutParams lpPreview = (RelativeLayout.LayoutParams) layoutPreview.getLayoutParams();
        // The first item gets a 20 dp top margin and the rest 6 dp; indexOf finds the first equal
        // item, so a repeated item gets its first occurrence's margin.
        lpPreview.topMargin = SizeUtils.dp2px(getData().indexOf(item) == 0 ? 20 : 6);
        assembleShowPreview(item, new ImageView[]{ivPreview1, ivPreview2, ivPreview3, ivPreview4});
        // Slots past the filled ones lose their bitmap.
        int scenes = 0;
        // Counts the same type 0 and 3 scenes that fill slots: three such scenes clear only the
        // fourth slot, while five or more leave all four.
        for (SceneProtocol.SceneInfo scene : item.sceneList) {
            if (scene.getType() == 0 || scene.getType() == 3) {
                scenes++;
            }
        }
        if (scenes == 0) {
            ivPreview1.setImageDrawable(null);
            ivPreview2.setImageDrawable(null);
            ivPreview3.setImageDrawable(null);
            ivPreview4.setImageDrawable(null);
        } else if (scenes == 1) {
            ivPreview2.setImageDrawable(null);
            ivPreview3.setImageDrawable(null);
            ivPreview4.setImageDrawable(null);
        } else if (scenes == 2) {
            ivPreview3.setImageDrawable(null);
            ivPreview4.setImageDrawable(null);
        } else if (scenes == 3) {
            ivPreview4.setImageDrawable(null);
        }

        LinearLayout layoutState = helper.getView(R.id.layoutState);
        layoutState.setVisibility(item.isCurrent == 1 ? View.VISIBLE : View.GONE);

        TextView tvName = helper.getView(R.id.tvName);
        TextView tvContains = helper.getView(R.id.tvContains);

        tvName.setText(item.name);
        tvContains.setText(String.format(Locale.getDefault(), mContext.getString(R.string.scenes_count), calSceneCount(item)));
        helper.addOnClickListener(R.id.layoutRoot);
        helper.addOnLongClickListener(R.id.layoutRoot);
        helper.setOnTouchListener(R.id.layoutRoot, mTouchListener);

    }


    /**
     * Counts every scene except type 4, with no id filter and no cap, so the number shown can
     * exceed the four thumbnails.
     */
    private int calSceneCount(ShowProtocol.ShowInfo item) {
        int count = 0;
        for (SceneProtocol.SceneInfo scene : item.sceneList) {
            if (scene.getType() != 4) {
                count++;
            }
        }
        return count;
    }

    private void assembleShowPreview(ShowProtocol.ShowInfo item, ImageView[] imageViews) {
        if (item == null || item.sceneList == null) {
            return;
        }
        // Clearing tags makes replies for a previous bind fail the id check, unless this bind tags
        // the same id again.
        for (ImageView imageView : imageViews) {
            imageView.setTag(null);
        }
        int index = 0;
        for (SceneProtocol.SceneInfo scene : item.sceneList) {
            if ((scene.getType() == 0 || scene.getType() == 3) && index < 4) {
                final int sourceId = scene.getLayerList().get(0).getSourceId();

                imageViews[index].setScaleType(ImageView.ScaleType.FIT_XY);
                // The reply applies its bitmap only while the slot's tag still equals this id; two
                // binds with the same source id both accept it.
                imageViews[index].setTag(sourceId);
                final int finalI = index;
                MainManager.getInstance().requestPicThumb(sourceId, 0, true, new Receiver() {
                    @Override
                    public void handleReceive(int cmd, String response, Command command) {
                        if (finalI >= 4) {
                            Assertions.checkState(false, "error index");
                        }
                        if (!Integer.valueOf(sourceId).equals(imageViews[finalI].getTag())) {
                            return;
                        }
                        imageViews[finalI].setImageBitmap(MainManager.getInstance().getResourceManager().findResourceThumb(sourceId));
                    }
                });
                index++;
            }
        }
    }


    /**
     * True when under 300 ms have passed since the last press on any row: a press at 1000 ms
     * checked at 1250 ms gives true.
     */
    public boolean isShortClick() {
        return TimeUtils.getNowMills() - mTouchDownPts < 300;
    }

    /**
     * The model name and the visible TextView change together, and only when both the row's view
     * and its item are found; otherwise the model is left unchanged too.
     */
    public void updateName(int position, String content) {
        TextView tvName = (TextView) getViewByPosition(position, R.id.tvName);
        ShowProtocol.ShowInfo info = getItem(position);
        if (tvName != null && info != null) {
            info.name = content;

            tvName.setText(content);
        }
    }

}
