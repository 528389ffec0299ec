/*
 * Shows a popup grid of page thumbnails for the first PDF layer in the current scene, and picking
 * a page moves that layer to it and closes the popup. setData reads the layer's page count and
 * current page from the scene, then fills the adapter with page indices 0 to total minus 1.
 * addToParent and removeFromParent attach and detach the view, and they register and unregister
 * the PDF observer along with it. The inner adapter asks for a thumbnail each time a cell attaches
 * to the window and hands each reply to the attached cells whose page matches. Page values sent to
 * and read from the managers are scaled by 100.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.lanlefen.usbfusion.controller.PdfSourceManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.MainView.Model.PdfSourceHolder;
import com.lanlefen.usbfusion.ux.Utils.NpaGridLayoutManager;
import com.lanlefen.usbfusion.ux.Utils.RcWidget.RCRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class FrmPreviewPdfView extends FrameHelper.AbsFrame implements View.OnClickListener, Receiver, PdfSourceManager.IPdfSourceObserver {
    private TextView mTvClose;
    private RecyclerView mRecyclerView;
    private NpaGridLayoutManager mLayoutManager;
    private PdfSourceAdapter mAdapter;
    private ViewGroup mParent;
    private TextView mTvTitle;
    /**
     * Index of the PDF layer within the scene's layer list, not a layer identifier; it is passed
     * back to setPdfPosition when a page is picked.
     */
    private int mLayerId;
    private int mSourceId;
    /**
     * Zero-based page index, taken from the scaled layer position: a stored 700 becomes page 7.
     */
    private int mPosition;
    private int mTotal;
    private OnEventListener mListener;

    public FrmPreviewPdfView(Activity activity) {
        super(activity);
    }

    @Override
    public void onResume() {
        MainManager.getInstance().getSceneManager().getPdfSourceManager().registerObserver(this);
    }

    @Override
    public void onPause() {
        MainManager.getInstance().getSceneManager().getPdfSourceManager().unregisterObserver(this);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup)mFlater.inflate(R.layout.presenter_pdf_preview, null);
    }

    @Override
    protected void setupUiHandlers() {
        mTvClose = mView.findViewById(R.id.tvClose);
        mRecyclerView = mView.findViewById(R.id.recyclerView);
        mTvTitle = mView.findViewById(R.id.tvTitle);
    }

    @Override
    protected void setupUiEvents() {
        // Returning true consumes every touch on the popup background, so taps do not fall through
        // to the views beneath it.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mTvClose.setOnClickListener(this);
        // Six columns, matching mSpanSize in the adapter, whose row arithmetic assumes this span
        // count.
        mLayoutManager = new NpaGridLayoutManager(mActivity, 6);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setItemViewCacheSize(-1);

        mAdapter = new PdfSourceAdapter(R.layout.item_note_preview, null);
        mAdapter.bindToRecyclerView(mRecyclerView);
        // The click listener is registered per cell on layoutContent in convert, so position here
        // is the adapter index, which equals the page index because the data is 0..total-1.
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                MainManager.getInstance().getSceneManager().getPdfSourceManager().setPdfPosition(mLayerId, position);
                removeFromParent();
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }

    /**
     * Returns true only when a layer of type 13 exists in the current scene; the first such layer
     * wins because of the break. The adapter is refilled and the selection reset whether or not
     * one was found.
     */
    public boolean setData() {
        boolean result = false;
        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (sceneInfo != null) {
            for (SceneProtocol.LayerInfo layerInfo : sceneInfo.getLayerList()) {
                // 13 marks a PDF source layer
                if (layerInfo.getSourceType() == 13) {
                    mLayerId = sceneInfo.getLayerList().indexOf(layerInfo);
                    mSourceId = layerInfo.getSourceId();
                    mTotal = layerInfo.getSourceTotalPageNumber();
                    mPosition = layerInfo.getPdfPosition() / 100;
                    ResourceProtocol.ResourceInfo resourceInfo = MainManager.getInstance().getResourceManager().findResource(mSourceId);
                    if (resourceInfo != null) {
                        mTvTitle.setText(resourceInfo.getName());
                    } else {
                        mTvTitle.setText(R.string.pdf_preview);
                    }
                    result = true;
                    break;
                }
            }
        }
        // Builds one Integer per page, so a total of 3 gives [0, 1, 2]; a total of zero or less
        // leaves the grid empty.
        ArrayList<Integer> data = new ArrayList<>();
        for (int i = 0; i < mTotal; i++) {
            data.add(i);
        }
        mAdapter.setNewData(data);
        mAdapter.setSelected(mPosition);
        return result;
    }

    /**
     * Guarded on the view having no parent, so repeated calls neither add the view twice nor
     * register the observer twice.
     */
    public void addToParent(ViewGroup parent) {
        if (mView.getParent() == null) {
            parent.addView(mView);
            onResume();
            mParent = parent;
        }
    }

    /**
     * Needs both a parent and a remembered mParent; the view is only ever added through
     * addToParent, which sets mParent, so the observer registered there is unregistered here.
     */
    public void removeFromParent() {
        if (mView.getParent() != null && mParent != null) {
            mParent.removeView(mView);
            onPause();
        }
    }

    public boolean isVisible() {
        return mView.getParent() != null ? true : false;
    }

    @Override
    public void onClick(View v) {
        if (v == mTvClose) {
            removeFromParent();
        }
    }

    public void closeVisible() {
        removeFromParent();
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        if (cmd == SceneProtocol.CMD_SCENE_NOTIFY_CURRENT_CHANGED) {
            removeFromParent();
        }
    }

    @Override
    public boolean onBackKeyDown() {
        if (isVisible()) {
            removeFromParent();
            return true;
        }
        return false;
    }

    private class PdfSourceAdapter extends BaseQuickAdapter<Integer, PdfSourceHolder> implements Receiver {
        private int mSpanSize = 6;
        private int mTopMargin = SizeUtils.dp2px(17);
        private int mLeftMargin = SizeUtils.dp2px(17);
        private int mSelected;
        /**
         * Holders currently attached to the window; thumbnail replies are delivered only to these.
         */
        private ArrayList<PdfSourceHolder> mViewHolders = new ArrayList<>();

        public PdfSourceAdapter(int layoutResId, List<Integer> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(PdfSourceHolder holder, Integer item) {
            ImageView ivSelected = holder.getView(R.id.ivSelected);
            ivSelected.setBackgroundResource(R.drawable.selector_bg_note_preview);
            RelativeLayout layoutItem = holder.getView(R.id.layoutItem);
            RecyclerView.LayoutParams layoutParams1 = (RecyclerView.LayoutParams) layoutItem.getLayoutParams();
            // Items in the first row (index 0 to 5, since 5 / 6 == 0) get no top margin, and later
            // rows get 17dp; for example, item 6 starts row 1 and is pushed down. Every item gets
            // the 17dp left margin.
            layoutParams1.setMargins(mLeftMargin, item / mSpanSize == 0 ? 0 : mTopMargin, 0, 0);
            RCRelativeLayout layoutContent = holder.getView(R.id.layoutContent);
            RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) layoutContent.getLayoutParams();
            layoutParams2.width = SizeUtils.dp2px(183);
            layoutParams2.height = SizeUtils.dp2px(102);

            // The selected page gets the blue border and a selected background; every other page
            // gets the normal border, so a rebind is needed to move the highlight.
            if (item == mSelected) {
                ivSelected.setSelected(true);
                layoutContent.setStrokeColor(ContextCompat.getColor(mContext, R.color.blue4));
            } else {
                ivSelected.setSelected(false);
                layoutContent.setStrokeColor(ContextCompat.getColor(mContext, R.color.note_preview_border));
            }

            holder.setVisible(R.id.tvName, true);
            holder.setText(R.id.tvName, String.valueOf(item + 1));
            holder.addOnClickListener(R.id.layoutContent);
        }

        public void setSelected(Integer position) {
            this.mSelected = position;
        }

        @Override
        public void onBindViewHolder(PdfSourceHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Hands the page index to the holder after the base bind; the page value that the
            // holder later reports is used both to request and to match thumbnails.
            holder.bindInfo(getItem(position));
        }

        @Override
        public void onViewAttachedToWindow(PdfSourceHolder holder) {
            super.onViewAttachedToWindow(holder);
            mViewHolders.add(holder);
            // Requests a thumbnail with the page value scaled by 100 and this adapter as the
            // receiver, so the reply comes back to handleReceive below.
            MainManager.getInstance().requestPdfThumb(mSourceId, holder.getPdfPosition() * 100, true, this);
        }

        @Override
        public void onViewDetachedFromWindow(PdfSourceHolder holder) {
            super.onViewDetachedFromWindow(holder);
            // Releases the holder and drops it from the attached list, so a late thumbnail reply
            // for it is not applied.
            holder.destroy();
            mViewHolders.remove(holder);
        }

        @Override
        public void handleReceive(int cmd, String response, Command command) {
            int arg;
            Bitmap bitmap;
            // A CustomCommand carries its bitmap directly, while any other command is cast to
            // RequestCommand and its bitmap is looked up by source id and the scaled page value.
            if (command instanceof CustomCommand) {
                arg = command.getBundleValue("arg");
                bitmap = ((CustomCommand)command).getBitmap();
                LogUtils.d("PdfSourceAdapter CustomCommand position=" + arg);
            } else {
                arg = command.getBundleValue("arg");
                bitmap = MainManager.getInstance().getResourceManager().findResourceThumb(((RequestCommand)command).getSourceId(), ((RequestCommand)command).getBundleValue("arg"));
                LogUtils.d("PdfSourceAdapter RequestCommand " + ((RequestCommand)command).getSourceId() + " bitmap " + bitmap + " position=" + arg);
            }
            // Undoes the scaling applied at request time, so an arg of 300 matches holders on page
            // 3. Every attached holder with that page receives the bitmap.
            int position = arg / 100;
            for (PdfSourceHolder holder : mViewHolders) {
                if (holder.getPdfPosition() == position) {
                    holder.setImageBitmap(bitmap);
                }
            }
        }
    }

    public interface OnEventListener {
        void onEvent(int type, int value);
    }

    @Override
    public void onPdfImport(PdfSourceManager.PdfSourceImportBean bean, boolean status) {}

    @Override
    public void onPdfPositionChanged(int position, int sourceId) {
        mPosition = position;
        mAdapter.setSelected(position);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPdfScaleChanged(int scale) {}

    @Override
    protected void setupStrings() {
    }
}
