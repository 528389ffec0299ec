/*
 * Shows a grid of overlay entries that begins with a "none" cell, and applies the chosen entry
 * either to the current scene's gfx or as the global OSD id, depending on mGfxType. In SCENE_GFX
 * mode the view is hosted in a BaseDialog opened by showGfxDialog. Otherwise addToParent adds it
 * to a parent layout with an entry animation, and removeFromParent removes it with a leave
 * animation. Both paths call requestGetData, whose callback rebuilds the rows from the OSD
 * manager's list and marks the current selection. mGfxType must already be SCENE_GFX when
 * setupUiHandlers runs, because that is the only place the dialog is created.
 */
package com.lanlefen.usbfusion.ux.MainView.Popup;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.OSDManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ThumbRecycleAdapter;
import com.lanlefen.usbfusion.ux.MainView.Model.ScenePreviewHolder;
import com.lanlefen.usbfusion.ux.Note.FrmNoteBgSelectorView;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;
import com.lanlefen.usbfusion.ux.Utils.MovedRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class FrmOSDPreviewPopup extends FrameHelper.AbsFrame implements OSDManager.IOSDObserver {

    private MovedRecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;

    private OSDPreviewAdapter mAdapter;
    private ImageView mIvClose;

    /**
     * True while the leave animation runs, so a second removeFromParent does not start another
     * one. Cleared when the animation ends and by quickClose.
     */
    private boolean mInAnimation = false;
    private RelativeLayout mParent;
    private DialogInterface.OnDismissListener mListener;
    /**
     * Set by offset and read only by the next addToParent. The bottom margin is reduced by 5dp
     * there.
     */
    private int mLeftMargin = 0, mBottomMargin = 0;
    private RelativeLayout mLayoutEmpty;
    private int mGfxType;
    private FrmNoteBgSelectorView.OnItemClickListener mItemClickListener;
    private BaseDialog mDialog;

    public interface GfxType {
        int GLOBAL_GFX = 0;
        int SCENE_GFX = 1;
    }

    public FrmOSDPreviewPopup(Activity activity) {
        super(activity);
    }

    public FrmOSDPreviewPopup(Activity activity, int type) {
        super(activity, type);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.capture_osd_preview, null);
    }

    @Override
    protected void setupType(int extra) {
        // Stores the extra as the gfx type, which later selects dialog or parent-layout behavior.
        mGfxType = extra;
    }

    @Override
    public void onCreate() {
        MainManager.getInstance().getSceneManager().getOSDManager().registerObserver(this);
    }

    /**
     * Called by showGfxDialog. removeGfxListener undoes it, and quickClose calls that only when a
     * dismiss listener is set.
     */
    public void addGfxListener(){
        MainManager.getInstance().getSceneManager().getOSDManager().addGfxObserver(this);
    }

    public void removeGfxListener(){
        MainManager.getInstance().getSceneManager().getOSDManager().removeGfxObserver(this);
    }

    public void setGfxType(int gfxType){
        mGfxType = gfxType;
    }

    @Override
    public void onDestroy() {
        MainManager.getInstance().getSceneManager().getOSDManager().unregisterObserver();
    }

    @Override
    protected void setupUiHandlers() {
        mLayoutEmpty = (RelativeLayout) findView(R.id.layoutEmpty);
        mRecyclerView = (MovedRecyclerView) mView.findViewById(R.id.recyclerView);
        // Three columns, scrolling vertically.
        mLayoutManager = new GridLayoutManager(mActivity, 3, GridLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setItemViewCacheSize(-1);
        mAdapter = new OSDPreviewAdapter(R.layout.item_osd_preview, null);
        mAdapter.bindToRecyclerView(mRecyclerView);
        // In SCENE_GFX mode the close button dismisses the dialog. Otherwise it plays the leave
        // animation, but only if the view is attached.
        mIvClose = (ImageView) findView(R.id.ivClose,view -> {
            if (mGfxType == GfxType.SCENE_GFX) {
                dismissDialog();
            } else {
                if (hasParent()) {
                    removeFromParent();
                }
            }
        });
        // An empty listener makes the panel clickable, so taps on its background are consumed
        // rather than passed to views underneath.
        mView.setOnClickListener(v -> {});
        if (mGfxType == GfxType.SCENE_GFX) {
            mDialog = new BaseDialog(mActivity);
            // The dialog is 448x508dp, matching getWidth, getHeight and the size used in
            // addToParent.
            mDialog.animType(BaseDialog.AnimInType.BOTTOM).canceledOnTouchOutside(true).dimAmount(0.2f).gravity(Gravity.CENTER).contentView(mView, new ViewGroup.LayoutParams(SizeUtils.dp2px(448), SizeUtils.dp2px(508)));
            // Every way the dialog closes (outside tap, close button, item choice) notifies
            // mListener with a null dialog.
            mDialog.setOnDismissListener(dialog -> {
                if (mListener != null) {
                    mListener.onDismiss(null);
                }
            });
        }
    }

    @Override
    protected void setupUiEvents() {
        mRecyclerView.setDispatch(true);
        mRecyclerView.setOnMovementListener(new MovedRecyclerView.OnMovementListener() {
            @Override
            public void onMove(int dx, int dy) {

            }

            @Override
            public void onAbort(float startImgleft, float startImgTop) {

            }

            @Override
            public void onClick() {

            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                SceneProtocol.SceneInfo item = (SceneProtocol.SceneInfo) adapter.getItem(position);
                int osdId = 0;
                // The placeholder (type -5) or a missing item sends id 0. For example, the first
                // cell sends 0, and an entry with id 7 sends 7.
                if (item != null && item.getType()!=-5) {
                    osdId = item.getId();
                }
                if(mGfxType==GfxType.SCENE_GFX) {
                    // The scene path updates the local scene's gfx id before sending it for the
                    // current scene id, then closes the dialog. The global path sets the OSD id
                    // and animates out.
                    MainManager.getInstance().getSceneManager().getCurrentScene().setSceneGfxInfo(osdId);
                    int sceneId = MainManager.getInstance().getSceneManager().getCurrentSceneId();
                    MainManager.getInstance().getSceneManager().getOSDManager().setSceneGfx(sceneId, osdId,null);
                    dismissDialog();
                }else {
                    MainManager.getInstance().getSceneManager().getOSDManager().setOSDId(osdId, null);
                    removeFromParent();
                }
            }
        });
    }

    public void setItemClickListener(FrmNoteBgSelectorView.OnItemClickListener itemClickListener){
        mItemClickListener = itemClickListener;
    }

    public boolean hasParent() {
        return mView.getParent() != null;
    }

    public void offset(int leftMargin, int bottomMargin) {
        mLeftMargin = leftMargin;
        mBottomMargin = bottomMargin;
    }

    /**
     * The callback ignores cmd and response and rebuilds from the manager's cached list in
     * updateData.
     */
    public void requestGetData() {
        MainManager.getInstance().getSceneManager().getOSDManager().getOSDList(new Receiver() {
            @Override
            public void handleReceive(int cmd, String response, Command command) {
                updateData();
            }
        });
    }

    /**
     * Puts a placeholder with type -5 and id 0 at index 0, then appends the manager's list. With
     * three entries the list holds 4 rows and layoutEmpty is hidden; with a null list it holds 1
     * row and layoutEmpty is shown.
     */
    private void updateData() {
        List<SceneProtocol.SceneInfo> data = new ArrayList<>();
        SceneProtocol.SceneInfo emptyScene = SceneInfoHelper.getDefaultScene();
        emptyScene.setType(-5);
        emptyScene.setId(0);
        data.add(0, emptyScene);
        List<SceneProtocol.SceneInfo> osdList = MainManager.getInstance().getSceneManager().getOSDManager().getOSDList();
        if (osdList != null) {
            data.addAll(osdList);
        }
        mAdapter.setNewData(data);
        if(mGfxType==GfxType.SCENE_GFX){
            // Scene mode marks the scene's gfx id as selected, and global mode marks the current
            // OSD id. setSelectedId falls back to 0 if that id is absent.
            mAdapter.setSelectedId(MainManager.getInstance().getSceneManager().getCurrentScene().getSceneGfxInfo().sceneGfxId);
        }else {
            int osdId = MainManager.getInstance().getSceneManager().getOSDManager().getCurrentId();
            mAdapter.setSelectedId(osdId);
        }
        mLayoutEmpty.setVisibility(data.size() == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Only acts while the view is detached. The data request starts before the view is added, and
     * onResume runs right after. The overshoot layout animation plays the entry, and the caller's
     * listener observes it.
     */
    public void addToParent(RelativeLayout parent, Animation.AnimationListener listener) {
        if (mView.getParent() == null) {
            requestGetData();
            mParent = parent;
            int width = SizeUtils.dp2px(448);
            int height = SizeUtils.dp2px(508);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.rightMargin = SizeUtils.dp2px(16);
            params.leftMargin = mLeftMargin;
            params.bottomMargin = mBottomMargin - SizeUtils.dp2px(5);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.option_entry_from_bottom);
            LayoutAnimationController controller = new LayoutAnimationController(animation, 0);
            controller.setInterpolator(new OvershootInterpolator());
            mView.setLayoutAnimation(controller);
            mView.setLayoutAnimationListener(listener);
            mParent.addView(mView, params);
            onResume();
        }
    }

    /**
     * Same as the two-argument overload, with a listener that ignores every animation callback.
     */
    public void addToParent(RelativeLayout parent) {
        addToParent(parent, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    public void onDismiss(DialogInterface.OnDismissListener listener) {
        mListener = listener;
    }

    /**
     * Detaches only when the leave animation ends, then clears mInAnimation. mListener is notified
     * even if the view was already removed in the meantime.
     */
    public void removeFromParent() {
        if (mInAnimation) {
            return;
        }

        Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.option_leave_from_bottom);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Guards against quickClose having detached the view while the animation was still
                // running.
                if (mView.getParent() != null) {
                    onPause();
                    mParent.removeView(mView);
                }

                mInAnimation = false;

                if (mListener != null) {
                    mListener.onDismiss(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mView.startAnimation(animation);
        mInAnimation = true;
    }

    /**
     * Closes at once with no animation. Clearing mInAnimation lets a later removeFromParent run
     * again.
     */
    public void quickClose() {

        if (mGfxType == GfxType.SCENE_GFX) {
            dismissDialog();
        } else {
            if (mView.getParent() != null) {
                onPause();
                mParent.removeView(mView);
            }
            mInAnimation = false;
            if (mListener != null) {
                mListener.onDismiss(null);
                removeGfxListener();
            }
        }
    }

    @Override
    public void onOSDListChanged(List<SceneProtocol.SceneInfo> list) {
        // Any change to the list triggers a full re-fetch instead of using the list passed in.
        requestGetData();
    }

    @Override
    public void onSetOSD(int noteResId) {
        Log.d("debug_osd", "onSetOSD id=" + noteResId);
        // Only moves the selection mark; the rows are not rebuilt.
        mAdapter.setSelectedId(noteResId);
    }

    private class OSDPreviewAdapter extends ThumbRecycleAdapter {
        private int mSelectedId;

        public OSDPreviewAdapter(int layoutResId, List<SceneProtocol.SceneInfo> data) {
            super(layoutResId, data);
        }

        // Falls back to "none" (0) when the selected id is not in the list
        public void setSelectedId(int selectedId) {
            mSelectedId = selectedId;
            // 0 counts as present because the placeholder row carries id 0. For example, selecting
            // 9 when no row has id 9 stores 0, so the "none" cell shows as selected.
            boolean isContains = mSelectedId == 0 ? true : false;
            for (SceneProtocol.SceneInfo sceneInfo : mData) {
                if (sceneInfo.getId() == selectedId) {
                    isContains = true;
                }
            }
            if (!isContains) {
                mSelectedId = 0;
            }

            // Rebinds every cell so each ivSelected reflects the new id.
            notifyDataSetChanged();
        }

        @Override
        protected void convert(ScenePreviewHolder helper, SceneProtocol.SceneInfo item) {
            // The placeholder cell spans the full width and hides the add and preview views.
            // Registering layoutRoot as a child click is what lets the item-child listener receive
            // taps on it.
            if (item.getType() == -5) {
                RelativeLayout layoutRoot = helper.getView(R.id.layoutRoot);
                ViewGroup.LayoutParams lp = layoutRoot.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                helper.setVisible(R.id.layoutAddNew, false);
                helper.setVisible(R.id.glSurfaceView, false);
                helper.setVisible(R.id.ivPreview, false);
                helper.setVisible(R.id.ivSelected, true);
                helper.setText(R.id.tvName, R.string.strNone);
                helper.addOnClickListener(R.id.layoutRoot);
            } else {
                LogUtils.d(item.toString());
                super.convert(helper, item);
                // Names real entries by their index in mData, padded to three digits. The
                // placeholder sits at index 0, so the first real entry reads "001".
                helper.setText(R.id.tvName, String.format("%03d", mData.indexOf(item)));
            }
            // Runs for every cell, placeholder included, so exactly the cell whose id equals
            // mSelectedId shows the mark.
            helper.getView(R.id.ivSelected).setSelected(item.getId() == mSelectedId);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int resId);
    }

    public int getWidth(){
        return SizeUtils.dp2px(448);
    }

    public int getHeight(){
        return SizeUtils.dp2px(508);
    }

    /**
     * Does nothing unless the dialog exists, which means SCENE_GFX mode. The gfx observer is
     * registered before the dialog shows and the list is requested.
     */
    public void showGfxDialog(){
        if(mDialog!=null) {
            addGfxListener();
            mDialog.show();
            requestGetData();
        }
    }

    public void dismissDialog() {
        // Skips dismissal when the dialog is not showing, so repeated close paths are harmless.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
