/*
 * Shows a popup that lists note previews in a four-column grid, inside a transparent full-size
 * root that covers the parent. setupUiHandlers must run before setupUiEvents, because the second
 * uses the views found by the first. In normal mode, tapping an item selects only that item and
 * forwards the tap to the listener set by onItemClick. After the select text is tapped, taps
 * instead mark items in select mode, and the close button leaves select mode rather than closing.
 * Scroll state changes go to the adapter so that it can defer thumbnail loading. addToParent sizes
 * the popup from MainActivity's preview rectangle.
 */
package com.lanlefen.usbfusion.ux.Note.Component;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Note.Adapter.NotePreviewAdapter;
import com.lanlefen.usbfusion.ux.Note.Model.NotePreviewBean;
import com.lanlefen.usbfusion.ux.Utils.NpaGridLayoutManager;

import java.util.List;

public class FrmNotePreviewPopup extends FrameHelper.AbsFrame implements View.OnClickListener {

    /**
     * Grid column count; setupUiEvents sets it again to 4 before building the layout manager.
     */
    private int mSpanSize = 4;
    private NotePreviewAdapter mAdapter;
    private NpaGridLayoutManager mLayoutManager;

    private RelativeLayout mRoot;
    private RelativeLayout mParent;

    private ImageView mIvClose;
    private TextView mTvSelect;
    private RecyclerView mRecyclerView;

    /**
     * True after tvSelect is tapped, false again after ivClose cancels it; it decides how item
     * taps and the close button act.
     */
    private boolean mSelectMode = false;
    private View.OnClickListener mCloseListener;
    private BaseQuickAdapter.OnItemChildClickListener mOnItemListener;

    public FrmNotePreviewPopup(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_note_preview, null);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiHandlers() {
        mIvClose = mView.findViewById(R.id.ivClose);
        mTvSelect = mView.findViewById(R.id.tvSelect);
        mRecyclerView = mView.findViewById(R.id.recyclerView);

        // The root is built in code rather than inflated; addToParent stretches it over the whole
        // parent and places mView inside it.
        mRoot = new RelativeLayout(mActivity);
        mRoot.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));
    }

    @Override
    protected void setupUiEvents() {
        mIvClose.setOnClickListener(this);
        mTvSelect.setOnClickListener(this);
        // onClick has no branch for the root, so a tap on the empty area is consumed with no
        // action and does not reach views below.
        mRoot.setOnClickListener(this);

        mSpanSize = 4;
        mLayoutManager = new NpaGridLayoutManager(mActivity, mSpanSize);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new NotePreviewAdapter(R.layout.item_note_preview, null);
        mAdapter.bindToRecyclerView(mRecyclerView);
        mAdapter.setContentBgRes(R.drawable.bg_note_preview);
        mAdapter.showName(true);
        mAdapter.setTopMargin(SizeUtils.dp2px(26));
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Normal mode keeps a single selection and notifies the outside listener; select
                // mode only updates the adapter and sends nothing out.
                if (!mSelectMode) {
                    mAdapter.setSelectedForOne(position);
                    if (mOnItemListener != null) {
                        mOnItemListener.onItemChildClick(adapter, view, position);
                    }
                } else {
                    mAdapter.setSelected(position);
                }
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LogUtils.d("onScrollStateChanged handleScrollState newState=" + newState);
                // Passes the new state on with the first visible position and the visible child
                // count.
                mAdapter.handleScrollState(newState, mLayoutManager.findFirstVisibleItemPosition(),
                        mLayoutManager.getChildCount());
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
    }

    public void onClose(View.OnClickListener listener) {
        mCloseListener = listener;
    }

    public void onItemClick(BaseQuickAdapter.OnItemChildClickListener listener) {
        mOnItemListener = listener;
    }

    @Override
    public void onClick(View v) {
        // In select mode, close first cancels selection; only a close tap in normal mode reaches
        // mCloseListener.
        if (v == mIvClose) {
            if (!mSelectMode) {
                if (mCloseListener != null) {
                    mCloseListener.onClick(v);
                }
            } else {
                mAdapter.cancelSelectMode();
                mSelectMode = false;
            }
        } else if (v == mTvSelect) {
            mAdapter.convertSelectMode();
            mSelectMode = true;
        }
    }

    /**
     * The scene list is converted to preview beans and replaces the adapter's data.
     */
    public void setData(List<SceneProtocol.SceneInfo> list) {
        mAdapter.setNewData(NotePreviewBean.translationPreviewBean(list));
    }

    public void addToParent(RelativeLayout parent) {
        // Does nothing if the root is already attached. mView is added to the root only the first
        // time, so later calls re-attach the same root with the popup inside it.
        if (mRoot.getParent() == null) {
            mParent = parent;
            parent.addView(mRoot, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (mView.getParent() == null) {
                // 计算高度
                Rect previewRect = ((MainActivity) mActivity).getMainView().getPreviewRect();
                // Example at density 1: a 1000 x 1600 px preview gives a height of 1000 − 14 − 24
                // = 962 and a width of 1600 − 20 = 1580.
                int rootHeight = previewRect.height() - SizeUtils.dp2px(14) - SizeUtils.dp2px(24);
                int rootWidth = previewRect.width() - SizeUtils.dp2px(20);
                mAdapter.setWidth(rootWidth);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(rootWidth, rootHeight);
                // Centers the popup in the screen height below the top 104 dp, keeping 10 dp more.
                // For a 1200 px screen: (1200 − 104 − 962 − 10) / 2 + 104 = 62 + 104 = 166.
                params.topMargin = (UIHelper.getScreenHeight(mActivity) - SizeUtils.dp2px(104) -
                        rootHeight - SizeUtils.dp2px(10)) / 2 +
                        SizeUtils.dp2px(104);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                mRoot.addView(mView, params);
            }
        }
    }

    public void removeFromParent() {
        // Needs a previous addToParent, which sets mParent.
        if (mRoot.getParent() != null && mParent != null) {
            mParent.removeView(mRoot);
        }
    }

}
