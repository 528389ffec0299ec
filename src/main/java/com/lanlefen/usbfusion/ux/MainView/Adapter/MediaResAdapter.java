/*
 * Shows resource previews in a BaseQuickAdapter list. convert sizes, labels and marks each cell,
 * and the bind step stores the item on its holder. When a holder is attached, it is kept in
 * mViewHolders and passed to every SourceStrategy in the static algs list through onCreate, with
 * this adapter as the Receiver. handleReceive then matches replies to tracked holders by resource
 * id and sets the preview bitmap. On detach, each strategy's onDestroy runs and the holder is
 * dropped. mSelectedIndex marks one highlighted row, with -1 meaning none.
 */
package com.lanlefen.usbfusion.ux.MainView.Adapter;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.CustomCommand;
import com.lanlefen.usbfusion.controller.Command.RequestCommand;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ResourceManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.ResourceProtocol.ResourceInfo;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.ResourceStrategy;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.SourceContext;
import com.lanlefen.usbfusion.ux.MainView.SourceStrategy.SourceStrategy;

import java.util.ArrayList;
import java.util.List;

public class MediaResAdapter extends BaseQuickAdapter<ResourceInfo, ScenePreviewHolder> implements Receiver {
    private static final String TAG = "MediaResAdapter";
    /**
     * Static, so every instance shares these strategies; the static block fills it with a single
     * ResourceStrategy keyed 2.
     */
    private static List<SourceContext> algs = new ArrayList<>();
    private int mSelectedResBg = R.drawable.selector_border_transparent_blue;
    public int leftMargin;
    public int topMargin;
    public int rightMargin;
    public int bottomMargin;
    /**
     * Default preview size in pixels, converted from dp; setSize replaces it, and convert applies
     * it to layoutPreview on each bind.
     */
    public int width = SizeUtils.dp2px(154f);
    public int height = SizeUtils.dp2px(87f);
    /**
     * Chooses whether mColorRes is read as a color state list or as a single color in convert.
     */
    private boolean useStateList = true;
    private int mColorRes = R.color.selector_a8a8a8_1b9dff;

    static {
        algs.add(new SourceContext(2, new ResourceStrategy()));
    }

    /**
     * Adapter data index of the highlighted row, or -1 when none is highlighted.
     */
    private int mSelectedIndex = -1;

    /**
     * Holders that are attached and carry a resource; onResume and handleReceive walk this list.
     */
    private List<ScenePreviewHolder> mViewHolders = new ArrayList<>();


    public MediaResAdapter(int layoutResId, List<ResourceProtocol.ResourceInfo> data) {
        super(layoutResId, data);
    }

    /**
     * Runs onCreate again for each tracked holder, so strategies restart work for the rows still
     * on screen.
     */
    public void onResume() {
        for (ScenePreviewHolder holder : mViewHolders) {
            ResourceInfo resourceInfo = holder.getResourceInfo();
            if (resourceInfo == null) {
                continue;
            }
            LogUtils.d("onResume resourceInfo=" + resourceInfo.getId());
            for (SourceContext sourceContext : algs) {
                SourceStrategy deal = sourceContext.getDeal();
                if (deal == null) {
                    continue;
                }
                deal.onCreate(resourceInfo, this, holder);
            }
        }
    }

    public void setSelectedResBg(int resBg) {
        mSelectedResBg = resBg;
    }

    /**
     * Every item whose id matches moves the selection to its index and refreshes both the new and
     * the old row. For example, with row 3 selected and the id found at index 5, rows 5 and 3 are
     * redrawn. If ids repeat, the last match wins.
     */
    public void setSelectedBg(int resourceId) {
        for (ResourceInfo data : getData()) {
            if (data.getId() == resourceId) {
                int oldPosition = mSelectedIndex;
                mSelectedIndex = getData().indexOf(data);
                notifyItemChanged(mSelectedIndex);
                notifyItemChanged(oldPosition);
            }
        }
        // An id of -1 clears the highlight and refreshes only the previously selected row.
        if (resourceId == -1) {
            int oldPosition = mSelectedIndex;
            mSelectedIndex = -1;
            notifyItemChanged(oldPosition);
        }
    }

    /**
     * Switches convert to a single color; setTextColorStateList switches back to a state list.
     */
    public void setTextColor(int colorRes) {
        useStateList = false;
        mColorRes = colorRes;
    }

    public void setTextColorStateList(int colorRes) {
        mColorRes = colorRes;
        useStateList = true;
    }

    public void setSize(int realWidth, int realHeight) {
        width = realWidth;
        height = realHeight;
    }

    @Override
    public void onBindViewHolder(ScenePreviewHolder holder, int position, List<Object> payloads) {
        Log.d(TAG, "onBindViewHolder 1 position=" + position);
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * super binds the cell through convert; the item is then stored on the holder so attach and
     * handleReceive can read its id. Header and footer rows carry no item.
     */
    @Override
    public void onBindViewHolder(ScenePreviewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Log.d(TAG, "onBindViewHolder 2 position=" + position);
        int itemViewType = holder.getItemViewType();
        if (itemViewType == BaseQuickAdapter.HEADER_VIEW || itemViewType == BaseQuickAdapter.FOOTER_VIEW)
            return;
        holder.setResourceInfo(getItem(position));
    }

    /**
     * Binding runs before attach, so the holder already has its resource here; holders without one
     * are neither tracked nor passed to the strategies.
     */
    @Override
    public void onViewAttachedToWindow(ScenePreviewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int position = holder.getAdapterPosition();
        int itemViewType = holder.getItemViewType();
        if (itemViewType == BaseQuickAdapter.HEADER_VIEW || itemViewType == BaseQuickAdapter.FOOTER_VIEW)
            return;
        LogUtils.d("onViewAttachedToWindow position=" + position);
        ResourceInfo resourceInfo = holder.getResourceInfo();
        if (resourceInfo == null) {
            return;
        }
        LogUtils.d("onViewAttachedToWindow resourceInfo=" + resourceInfo.getId());
        mViewHolders.add(holder);
        for (SourceContext sourceContext : algs) {
            SourceStrategy deal = sourceContext.getDeal();
            if (deal == null) {
                continue;
            }
            deal.onCreate(resourceInfo, this, holder);
        }
    }

    /**
     * Strategies are told to stop for this resource before the holder leaves mViewHolders, so
     * later replies no longer reach it.
     */
    @Override
    public void onViewDetachedFromWindow(ScenePreviewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        int adapterPosition = holder.getAdapterPosition();
        int itemViewType = holder.getItemViewType();
        if (itemViewType == BaseQuickAdapter.HEADER_VIEW || itemViewType == BaseQuickAdapter.FOOTER_VIEW)
            return;

        ResourceInfo resourceInfo = holder.getResourceInfo();
        if (resourceInfo == null) {
            return;
        }
        LogUtils.d("onViewDetachedFromWindow resourceInfo=" + resourceInfo.getId());
        for (SourceContext sourceContext : algs) {
            SourceStrategy deal = sourceContext.getDeal();
            if (deal == null) {
                continue;
            }
            deal.onDestroy(resourceInfo, holder);
        }
        mViewHolders.remove(holder);
    }


    @Override
    protected void convert(ScenePreviewHolder helper, ResourceInfo info) {
        // indexOf returns the first equal item, and that index is what gets compared with
        // mSelectedIndex below.
        int position = getData().indexOf(info);
        RecyclerView.LayoutParams layoutRootParams =
                (RecyclerView.LayoutParams) helper.getView(R.id.layoutRoot).getLayoutParams();
        // The cast assumes layoutRoot sits directly in the RecyclerView; the margins come from the
        // public fields.
        layoutRootParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        RelativeLayout.LayoutParams layoutPreviewParams =
                (RelativeLayout.LayoutParams) helper.getView(R.id.layoutPreview).getLayoutParams();
        layoutPreviewParams.width = width;
        layoutPreviewParams.height = height;
        if (info != null) {
            TextView tvName = helper.getView(R.id.tvName);
            if (info.getType() == 14 && info.getName() != null && info.getName().length() >= 2) {
                String name = info.getName();
                if (name.startsWith("https://")) {
                    name = name.substring(name.indexOf("//") + 2);
                }
                helper.setText(R.id.tvName, name);
            } else {
                helper.setText(R.id.tvName, info.getName());
            }

            if (useStateList) {
                ColorStateList stateList = ContextCompat.getColorStateList(mContext, mColorRes);
                tvName.setTextColor(stateList);
            } else {
                int color = ContextCompat.getColor(mContext, mColorRes);
                tvName.setTextColor(color);
            }
            // The name is hidden right after its text and color are set, so no cell shows its
            // label.
            tvName.setVisibility(View.GONE);
            // Type -4 cells show only layoutAddNew, hiding progress, time, surface, selection mark
            // and preview. Every other cell reverses this.
            if (info.getType() == -4) {
                helper.setVisible(R.id.progress, false);
                helper.setVisible(R.id.tvTime, false);
                helper.setVisible(R.id.glSurfaceView, false);
                helper.setVisible(R.id.layoutAddNew, true);
                helper.getView(R.id.ivSelected).setVisibility(View.GONE);
                helper.setVisible(R.id.ivPreview, false);
            } else {
                helper.setVisible(R.id.layoutAddNew, false);
                helper.getView(R.id.ivSelected).setVisibility(View.VISIBLE);
                helper.setVisible(R.id.ivPreview, true);
            }

            // The mark's selected state must be set both ways, because holders are reused across
            // positions.
            if (position == mSelectedIndex) {
                helper.getView(R.id.ivSelected).setSelected(true);
            } else {
                helper.getView(R.id.ivSelected).setSelected(false);
            }
        }
        // Applied even when info is null, so every cell gets the configured selection background.
        helper.getView(R.id.ivSelected).setBackgroundResource(mSelectedResBg);
        // Taps on layoutRoot go to the adapter's child-click listener instead of a listener set
        // here.
        helper.addOnClickListener(R.id.layoutRoot);
    }

    /**
     * The bundle value is the resource id. A CustomCommand carries its own bitmap. Any other
     * command is cast to RequestCommand, so it must be one. With cover equal to 1 the web home
     * thumbnail is looked up; otherwise the resource thumbnail is found using the "arg" bundle
     * value.
     */
    @Override
    public void handleReceive(int cmd, String response, Command command) {
        int resourceId = command.getBundleValue();
        LogUtils.d("handleReceive resourceId=" + resourceId);
        for (ScenePreviewHolder holder : mViewHolders) {
            // There is no break, so every tracked holder showing this resource is updated.
            if (holder.getResourceInfo().getId() == resourceId) {
                ImageView imageView = holder.getView(R.id.ivPreview);
                Bitmap bitmap = null;
                boolean cover = command.getBundleValue("cover") == 1;
                if (command instanceof CustomCommand) {
                    LogUtils.d("CustomCommand" + command.getBundleValue() + " cover=" + cover);
                    imageView.setImageBitmap(((CustomCommand) command).getBitmap());
                } else if (cover) {
                    ResourceManager resourceManager = MainManager.getInstance().getResourceManager();
                    RequestCommand requestCommand = (RequestCommand) command;
                    bitmap = resourceManager.findWebHomeThumb(requestCommand.getSourceId());
                    LogUtils.d("RequestCommand " + requestCommand.getSourceId() + " bitmap " + bitmap + " cover=" + cover);
                    imageView.setImageBitmap(bitmap);
                } else {
                    ResourceManager resourceManager = MainManager.getInstance().getResourceManager();
                    RequestCommand requestCommand = (RequestCommand) command;
                    bitmap = resourceManager.findResourceThumb(requestCommand.getSourceId(), requestCommand.getBundleValue("arg"));
                    LogUtils.d("RequestCommand " + requestCommand.getSourceId() + " bitmap " + bitmap + " cover=" + cover);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

}
