/*
 * Shows a full-screen list of shows over a parent ViewGroup, where the user can switch to, create,
 * rename or delete a show. Each choice is reported through OnItemEvent as an event code plus a
 * show id. The list is read from the show manager when addToParent attaches the popup, again after
 * a rename or delete, and whenever a list response (cmd 1003) reaches handleReceive while the
 * popup is attached. addToParent and removeFromParent pair attaching the view with EventBus
 * registration. A tap on the root view, a switch or a create detaches the popup. setupUiHandlers
 * uses mView and setupUiEvents uses the widgets it finds, so they need setupViewGroup and then
 * setupUiHandlers to have run first.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.KeyboardUtils;
import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.model.ShowProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ShowInfoAdapter;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmDeleteDialog;
import com.lanlefen.usbfusion.ux.MainView.Dialog.FrmRenameDialog;
import com.lanlefen.usbfusion.ux.Utils.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrmSelectShowPopup extends FrameHelper.AbsFrame implements View.OnClickListener, Receiver {
    /**
     * Event codes passed to OnItemEvent.onItemEvent. For CREATE the show id is 0; for the others
     * it is the id of the tapped show.
     */
    public static final int EVENT_SHOW_SWITCH = 1;
    public static final int EVENT_SHOW_CREATE = 2;
    public static final int EVENT_SHOW_RENAME = 3;
    public static final int EVENT_SHOW_DELETE = 4;

    /**
     * The parent the popup was last attached to. addToParent sets it and nothing clears it on
     * removal, so hasParent also checks the view's live parent.
     */
    private ViewGroup mParent;
    private RelativeLayout mLayoutContainer;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ShowInfoAdapter mAdapter;
    private LinearLayout mLayoutAdd;
    private OnItemEvent mListener;
    /**
     * Created lazily by getRenameDialog and then reused. Its dismiss hook hides the soft keyboard.
     */
    private FrmRenameDialog frmRenameDialog;

    /**
     * A fresh dialog replaces this one on every delete tap, and closeVisible dismisses whichever
     * one was made last.
     */
    private FrmDeleteDialog frmDeleteDialog;
    public FrmSelectShowPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        // Inflated without a parent. addToParent supplies MATCH_PARENT layout params when it
        // attaches the view.
        mView = (ViewGroup) mFlater.inflate(R.layout.layout_show_list, null);
    }

    @Override
    protected void setupUiHandlers() {
        mLayoutContainer = (RelativeLayout) findView(R.id.layoutContainer, this);
        mRecyclerView = mView.findViewById(R.id.recyclerView);
        mLayoutAdd = mView.findViewById(R.id.layoutCreate);
        // Clicks on the root, outside the rows and the create button, reach onClick and close the
        // popup.
        mView.setOnClickListener(this);
    }

    public FrmRenameDialog getRenameDialog() {
        if (frmRenameDialog == null) {
            frmRenameDialog = new FrmRenameDialog(mActivity);
            frmRenameDialog.onDismiss(dialog -> KeyboardUtils.hideSoftInputByToggle(mActivity));
        }
        return frmRenameDialog;
    }

    @Override
    protected void setupUiEvents() {
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(mActivity, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemViewCacheSize(-1);
        mAdapter = new ShowInfoAdapter(R.layout.item_show_info, new ArrayList<>());
        // The adapter starts empty. Rows are filled by setNewData from addToParent or updateData.
        mAdapter.bindToRecyclerView(mRecyclerView);

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Child clicks are ignored until a listener is set, and for positions that have no
                // item.
                if (mListener != null && mAdapter.getItem(position) != null) {
                    if (view.getId() == R.id.tvRename) {
                        ShowProtocol.ShowInfo info = mAdapter.getItem(position);
                        if (info == null) return;
                        getRenameDialog()
                                .onComplete(() -> {
                                    // The rename request is asynchronous. Its response only raises
                                    // a toast, for a status mismatch or changed info, and is
                                    // otherwise not used.
                                    MainManager.getInstance().requestRenameShow(frmRenameDialog.getText(), info.id, new Receiver() {
                                        @Override
                                        public void handleReceive(int cmd, String response, Command command) {
                                            SceneProtocol.ResponseHeader resObj = GsonUtils.fromJson(response, SceneProtocol.ResponseHeader.class);
                                            if (resObj.result == SceneProtocol.MW_STATUS_MISMATCH) {
                                                MainViewHelper.showTextToast(mActivity, MainViewHelper.getSuitableMismatchStr(2));
                                            } else if (resObj.result == SceneProtocol.MW_STATUS_INFO_CHANGED) {
                                                MainViewHelper.showTextToast(mActivity, R.string.info_changed);
                                            }
                                        }
                                    });
                                    // This runs as soon as the request is sent, not when the
                                    // response arrives, so the list shows what the show manager
                                    // holds at this moment. A later list response (cmd 1003)
                                    // refreshes it again.
                                    updateData();
                                    // The row's swipe view may be null when it is not bound, and
                                    // then no menu is closed.
                                    SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) mAdapter.getViewByPosition(position, R.id.layoutSwipe);
                                    if (swipeMenuLayout != null) {
                                        swipeMenuLayout.quickClose();
                                    }

                                    mListener.onItemEvent(EVENT_SHOW_RENAME, info.id);
                                })
                                .text(null)
                                .hint(info.name)
                                .show();
                    } else if(view.getId() == R.id.tvDelete) {
                        // A new dialog is built on each tap. The message uses the show's name, or
                        // the default name with the 1-based position when the item is null
                        // (position 0 gives number 1).
                        frmDeleteDialog = new FrmDeleteDialog(mActivity);
                        String title = mActivity.getString(R.string.whether_remove_show);
                        String content;
                        ShowProtocol.ShowInfo info = mAdapter.getItem(position);
                        String name;
                        if (info != null) {
                            name = info.name;
                        } else {
                            name = String.format(Locale.getDefault(), mActivity.getString(R.string.show_default_name), (position + 1));
                        }
                        content = String.format(Locale.getDefault(), mActivity.getString(R.string.ensure_remove_s), name);
                        // Captured now, so the confirm callback acts on the show that was tapped
                        // even if the adapter data changes before the user confirms.
                        ShowProtocol.ShowInfo removedInfo = mAdapter.getItem(position);
                        frmDeleteDialog.onDelete(() -> {
                            removeItem(position, removedInfo);
                        }).title(title).subscribe(content).show();

                    } else {
                        // Any other child view of a row counts as a switch to that show, after
                        // which the popup closes.
                        mListener.onItemEvent(EVENT_SHOW_SWITCH, mAdapter.getItem(position).id);
                        removeFromParent();
                    }
                }
            }
        });
        // Create sends id 0 and closes the popup. With no listener set, the tap does nothing.
        mLayoutAdd.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemEvent(EVENT_SHOW_CREATE, 0);
                removeFromParent();
            }
        });
    }

    /**
     * Closes the row's swipe menu, reports the delete to the listener, then reloads the list from
     * the show manager. The row disappears once the manager's list no longer holds that show.
     */
    private void removeItem(int position, ShowProtocol.ShowInfo info) {
        SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) mAdapter.getViewByPosition(position, R.id.layoutSwipe);
        if (swipeMenuLayout != null) {
            swipeMenuLayout.quickClose();
        }
        if (mListener != null) {
            mListener.onItemEvent(EVENT_SHOW_DELETE, info.id);
        }

        updateData();
    }

    /**
     * Replaces the adapter data with the manager's current list. A null list leaves the rows as
     * they are.
     */
    public void updateData() {
        List<ShowProtocol.ShowInfo> list = MainManager.getInstance().getShowManager().getShowList();
        if (list != null) {
            mAdapter.setNewData(list);
        }
    }

    public void onItemEvent(OnItemEvent listener) {
        mListener = listener;
    }

    public interface OnItemEvent {
        void onItemEvent(int event, int showId);
    }

    public void onCreateShow(View.OnClickListener listener) {

    }

    /**
     * Replaces the child-click handler set in setupUiEvents. The built-in rename, delete and
     * switch handling then stops, and every child click goes only to the given listener.
     */
    public void onItemClick(BaseQuickAdapter.OnItemChildClickListener listener) {
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                listener.onItemChildClick(adapter, view, position);
            }
        });
    }

    /**
     * True only while the popup is attached. mParent is kept after removal, so the view's own
     * parent decides.
     */
    public boolean hasParent() {
        return mParent != null && mView.getParent() != null;
    }

    /**
     * Does nothing if the view already has a parent, so EventBus registration happens at most once
     * per attach.
     */
    public void addToParent(ViewGroup parent) {
        if (mView.getParent() == null) {
            parent.addView(mView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mParent = parent;

            List<ShowProtocol.ShowInfo> list = MainManager.getInstance().getShowManager().getShowList();
            if (list != null) {
                mAdapter.setNewData(list);
            }
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Clears the rows and view holders before detaching, then unregisters from EventBus. Its guard
     * makes a second call a no-op, so unregister pairs with the single register in addToParent.
     */
    public void removeFromParent() {
        if (mView.getParent() != null && mParent != null) {
            mAdapter.setNewData(null);
            mAdapter.destroyHolders();
            mParent.removeView(mView);
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * The rename dialog is dismissed only if it is showing. The last delete dialog is dismissed
     * whenever one exists.
     */
    public void closeVisible() {
        if (frmRenameDialog != null && frmRenameDialog.isShowing()) {
            frmRenameDialog.dismiss();
        }
        if (frmDeleteDialog != null) {
            frmDeleteDialog.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleDeviceStatusChanged(EventMessage.DeviceStatusChanged message) {
        Log.d("debug_device", "FrmSelectShowPopup handleDeviceStatusChanged");
    }

    @Override
    public void handleReceive(int cmd, String response, Command command) {
        // 1003: show list request
        if (cmd == 1003) {
            LogUtils.d("handleReceive CMD_SHOW_REQUEST_GET_LIST hasParent=" + hasParent());
            // While the popup is detached the list is left alone, because addToParent loads it
            // fresh on the next attach.
            if (hasParent()) {
                updateData();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mView) {
            removeFromParent();
        }
    }
}
