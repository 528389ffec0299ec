/*
 * Shows the resources held by the resource manager as a five-column grid panel and reports which
 * one the user taps. The frame's setup hooks inflate the panel, find its grid and close button,
 * and bind an adapter to the current resource list. Taps on an item's child views pass the
 * position and item to the listener set with onChoose(). init() reloads the list, and show() and
 * hidden() switch the panel's visibility.
 */
package com.lanlefen.usbfusion.ux.MainView;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.MediaResAdapter;

import java.util.List;

public class FrmResourceGallery extends FrameHelper.AbsFrame implements View.OnClickListener {

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private MediaResAdapter mAdapter;
    private OnGalleryChooseListener mListener;
    private ImageView mIvClose;

    public interface OnGalleryChooseListener {
        void onChoose(int position, ResourceProtocol.ResourceInfo info);
    }

    public FrmResourceGallery(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.presenter_gallery, null);
    }

    @Override
    protected void setupUiHandlers() {
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);

    }

    public List<ResourceProtocol.ResourceInfo> getCurrentResourceList() {
        return MainManager.getInstance().getResourceManager().getResourceList();
    }

    @Override
    protected void setupUiEvents() {
        // Registering a click listener makes the root clickable, so taps on the panel background
        // are consumed here and do not reach views underneath, even though onClick does nothing.
        mView.setOnClickListener(this);
        mIvClose = (ImageView) mView.findViewById(R.id.ivClose);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new GridLayoutManager(mActivity, 5);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts with the list as it is at setup time; later changes in the resource
        // manager appear only after init() pushes a fresh list.
        mAdapter = new MediaResAdapter(R.layout.item_source_preview, getCurrentResourceList());
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only child-view clicks reported by the adapter land here; with no listener
                // registered the tap is ignored.
                if (mListener != null) {
                    mListener.onChoose(position, (ResourceProtocol.ResourceInfo) adapter.getItem(position));
                }
            }
        });
    }

    public void init() {
        // Replaces the adapter's data with the manager's current list, so call this before show()
        // when the resources may have changed.
        mAdapter.setNewData(getCurrentResourceList());
    }

    @Override
    public void onClick(View v) {

    }

    public FrmResourceGallery onChoose(OnGalleryChooseListener listener) {
        mListener = listener;
        return this;
    }

    public FrmResourceGallery onCancel(View.OnClickListener listener) {
        // mIvClose is assigned only in setupUiEvents, so this needs the UI events to be set up
        // first.
        mIvClose.setOnClickListener(listener);
        return this;
    }

    public void show() {
        mView.setVisibility(View.VISIBLE);
    }

    public void hidden() {
        // GONE also removes the panel from layout, so it takes no space while hidden.
        mView.setVisibility(View.GONE);
    }
}
