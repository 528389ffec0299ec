/*
 * Shows a centered panel listing music sources over a full-screen transparent layer, and lets the
 * user delete an entry or pass other item taps to a listener supplied by the caller.
 * setupUiHandlers depends on mView from setupViewGroup, and setupUiEvents depends on the views
 * found there. addToParent then nests mView inside mRoot and attaches that layer to a parent
 * layout. A tap on delete runs a status check on the media delete manager, then a confirmation
 * dialog whose message and button state depend on the result. While the panel is attached,
 * source-change device events trigger a new source-list request, and handleReceive replaces the
 * list with the response.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.MediaFileDeleteManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.ClassCastUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.ux.MainView.Adapter.MusicInfoAdapter;
import com.lanlefen.usbfusion.ux.MainView.Dialog.SampleDialog;
import com.lanlefen.usbfusion.ux.Utils.NpaGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrmMusicPreviewPopup extends FrameHelper.AbsFrame implements View.OnClickListener, Receiver {
    private static final String TAG = "FrmMusicPreviewPopup";
    /**
     * Transparent full-screen layer that is attached to mParent, with mView nested inside it.
     * Clicks on it reach onClick but match neither branch, so taps outside the panel are consumed
     * without closing it.
     */
    private RelativeLayout mRoot;
    private RelativeLayout mParent;

    private NpaGridLayoutManager mLayoutManager;

    /**
     * Replaced with 1 in setupUiEvents before the layout manager is built, so the grid has one
     * column.
     */
    private int mSpanSize = 4;

    public final static int ADD_FROM_LOCAL = -1;

    private ImageView mIvClose;
    private TextView mTvUpload;
    private RecyclerView mRecyclerView;
    private View.OnClickListener mCloseListener, mUploadListener;

    /**
     * Receives every item-child click except swipeDelete. Set through onItemClick and may be null.
     */
    private BaseQuickAdapter.OnItemChildClickListener mOnItemListener;

    public FrmMusicPreviewPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void onCreate() {
        // Paired with the unregister in onDestroy. Without it, handleDeviceStatusChanged would get
        // no events.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // mAdapter is created in setupUiEvents, so onDestroy assumes the UI setup has already run.
        mAdapter.destroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.dialog_music_preview, null);
    }

    @Override
    protected void setupUiHandlers() {
        mIvClose = mView.findViewById(R.id.ivClose);
        mRecyclerView = mView.findViewById(R.id.recyclerView);
        // Passes this popup as the listener, which matches the mTvUpload branch of onClick.
        mTvUpload = (TextView) findView(R.id.tvUpload, this);

        // Built in code rather than inflated. It stays empty until addToParent places mView inside
        // it.
        mRoot = new RelativeLayout(mActivity);
        mRoot.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.transparent));

    }

    @Override
    protected void setupUiEvents() {
        mIvClose.setOnClickListener(this);
        mRoot.setOnClickListener(this);
        mSpanSize = 1;
        mLayoutManager = new NpaGridLayoutManager(mActivity, mSpanSize);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemViewCacheSize(-1);
        // Starts with an empty list. Rows arrive through setData, handleReceive or addMusicSource.
        mAdapter = new MusicInfoAdapter(R.layout.item_music_preview_long, new ArrayList<>());
        mAdapter.bindToRecyclerView(mRecyclerView);
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // A swipeDelete child starts the delete flow for that row's id. Any other child id
                // is forwarded unchanged to mOnItemListener.
                if (view.getId() == R.id.swipeDelete) {
                    ResourceProtocol.MusicInfo item = (ResourceProtocol.MusicInfo) adapter.getItem(position);
                    // getItem can return null for a position with no row; in that case the tap is
                    // ignored.
                    if(item == null){
                        return;
                    }
                    handleDeleteFile(item.id);
                } else {
                    Log.d(TAG, "onItemChildClick add music");
                    if(mOnItemListener != null){
                        mOnItemListener.onItemChildClick(adapter,view,position);
                    }
                }
            }
        });

    }
    /**
     * Declared here but assigned in setupUiEvents. Every method that touches it needs that setup
     * first.
     */
    private MusicInfoAdapter mAdapter;

    private void handleDeleteFile(int sourceId) {
        // The same value 6 is passed to deleteMediaSource in showDeleteDialog, so the check and
        // the delete use matching arguments. A non-zero result stops the flow without showing a
        // dialog.
        MainManager.getInstance().getMediaFileDeleteManager().checkResourceStatus(sourceId, 6, new MediaFileDeleteManager.CheckStatusCallBack() {
            @Override
            public void call(int result, int useStatus) {
                Log.d(TAG, "result :" + result + " useStatus:" + useStatus);
                if (result != 0) {
                    return;
                }
                showDeleteDialog(sourceId, useStatus);
            }
        });
    }

    /**
     * useStatus 1 selects confirm_2, and 2 selects confirm_3 with the positive button disabled;
     * any other value selects confirm. A system resource then overrides both the message and the
     * button. For example, useStatus 1 with a system id ends with confirm_4 and a disabled button.
     */
    private void showDeleteDialog(int sourceId, int useStatus) {
        // Returns null when mActivity is not an AppCompatActivity. That cast is needed for
        // getSupportFragmentManager below.
        FragmentActivity activity = ClassCastUtils.cast(mActivity, AppCompatActivity.class, null);
        if (activity == null) {
            LogUtils.e("showDeleteDialog activity is null.");
            return;
        }

        SampleDialog sampleDialog = new SampleDialog();
        String title = activity.getString(R.string.resource_delete);
        String msg = null;
        if (useStatus == 1) {
            msg = activity.getString(R.string.resource_delete_confirm_2);
        } else if (useStatus == 2) {
            msg = activity.getString(R.string.resource_delete_confirm_3);
            sampleDialog.setPositiveEnable(false);
        } else {
            msg = activity.getString(R.string.resource_delete_confirm);
        }
        if (MediaFileDeleteManager.isSystemRes(sourceId)) {
            msg = activity.getString(R.string.resource_delete_confirm_4);
            sampleDialog.setPositiveEnable(false);
        }
        Log.d(TAG, "title :" + title + "  message:" + msg);
        sampleDialog.setTitle(title).setMessage(msg);
        sampleDialog.setPositiveClickListener(new SampleDialog.PositiveClickListener() {
            @Override
            public void positiveOnClick() {
                // Deletion runs only from the positive button, so it cannot happen when the button
                // was disabled above.
                MainManager.getInstance().getMediaFileDeleteManager().deleteMediaSource(sourceId, 6);
            }
        });
        sampleDialog.setDismissListener(new SampleDialog.DismissListener() {
            @Override
            public void dismiss() {
                Log.d(TAG, "showDeleteDialog dismiss.");
            }
        });
        sampleDialog.show(activity.getSupportFragmentManager(),"deleteDialog");
    }

    /**
     * Runs before the popup detaches itself in onClick. Each call replaces the previous listener.
     */
    public void onClose(View.OnClickListener listener) {
        mCloseListener = listener;
    }

    public void onUpload(View.OnClickListener listener) {
        mUploadListener = listener;
    }

    public void onItemClick(BaseQuickAdapter.OnItemChildClickListener uploadListener){
        mOnItemListener = uploadListener;
    }

    @Override
    public void onClick(View v) {
        if (v == mIvClose) {
            if (mCloseListener != null) {
                mCloseListener.onClick(v);
            }
            // Detaches even when no close listener is set.
            removeFromParent();
        } else if (v == mTvUpload) {
            if (mUploadListener != null) {
                mUploadListener.onClick(v);
            }
        }
    }

    public void setData(List<ResourceProtocol.MusicInfo> data) {
        mAdapter.setNewData(data);
    }

    /**
     * True only after addToParent has stored a parent and the root layer is attached.
     */
    public boolean hasParent() {
        return mParent != null && mRoot.getParent() != null;
    }

    /**
     * Acts only while mRoot is detached, so repeated calls never add it twice. mView is placed
     * only on the first attach, and later attaches reuse it: 644dp wide, full height minus 40dp
     * top and bottom, centered horizontally.
     */
    public void addToParent(RelativeLayout parent) {
        if (mRoot.getParent() == null) {
            mParent = parent;
            mParent.addView(mRoot, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (mView.getParent() == null) {
                ((MainActivity) mActivity).getMainView().getPreviewRect();
                int width = SizeUtils.dp2px(644);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.topMargin = SizeUtils.dp2px(40);
                params.bottomMargin = SizeUtils.dp2px(40);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                mRoot.addView(mView, params);
            }
        }
    }

    /**
     * Removes mRoot with mView still inside, so hasParent turns false and the next addToParent
     * re-attaches the same layer.
     */
    public void removeFromParent() {
        if (mRoot.getParent() != null) {
            if (mParent != null) {
                mParent.removeView(mRoot);
            }
        }
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        switch (cmd) {
            // Parses the JSON response and replaces all rows with the returned music list.
            case SceneProtocol.CMD_SCENE_REQUEST_GET_MUSIC_SOURCE_LIST:
                ResourceProtocol.ResponseGetMusicSourceList responseGetMusicList = GsonUtils.fromJson(response, ResourceProtocol.ResponseGetMusicSourceList.class);
                List<ResourceProtocol.MusicInfo> musicInfoList = responseGetMusicList.getMusicList();
                mAdapter.replaceData(musicInfoList);
                LogUtils.d("FrmMusicPreviewPopup CMD_MUSIC_REQUEST_GET_MUSIC_LIST responseGetMusicList.getMusicList()=" + responseGetMusicList.getMusicList().size());
                break;
        }
    }

    public void addMusicSource(ResourceProtocol.MusicInfo musicInfo) {
        // The thumbnail is requested first. The item is appended only when the callback fires,
        // whatever its cmd or response.
        MainManager.getInstance().requestPicThumb(musicInfo.id, 0, true, new Receiver() {
            @Override
            public void handleReceive(int cmd, String response, Command command) {
                mAdapter.addData(musicInfo);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceStatusChanged(EventMessage.DeviceStatusChanged e) {
        Log.d("debug_device", "FrmMusicPreviewPopup handleDeviceStatusChanged");
        // Refreshes only for the four source-change types and only while attached. Passing this as
        // the receiver routes the reply to handleReceive.
        if ((e.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_LIST || e.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_ADD || e.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_REMOVE
                || e.type == SceneProtocol.DEVICE_CHANGED_TYPE_SOURCE_RENAME) && hasParent()) {
            MainManager.getInstance().getCommandManager().requestMusicSourceList(this);
        }
    }
}
