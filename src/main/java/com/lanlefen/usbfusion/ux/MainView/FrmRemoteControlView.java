/*
 * Manages a draggable floating remote-control button, built with EasyFloat under the tag TAG, that
 * expands into a vertical list of HID actions. Tapping a list item sends requestHidAction through
 * the command manager, together with the main view when the host is a MainActivity. HID update
 * events, login-role events and scene freeze changes each rerun isFloatToShown, then call shown or
 * hide. shown builds the float on its first call and only re-shows it afterwards, while dismiss
 * clears that state so the next shown rebuilds it. setBoardView must come before any build,
 * because the drag bounds come from the board view, and onCreate and onDestroy pair the EventBus
 * and scene-listener registration.
 */
package com.lanlefen.usbfusion.ux.MainView;

import android.app.Activity;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.interfaces.OnFloatCallbacks;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.ClassCastUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;
import com.lanlefen.usbfusion.ux.MainView.bean.Position;
import com.lanlefen.usbfusion.ux.adapter.RemoteControlListAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrmRemoteControlView extends FrameHelper.AbsFrame implements SceneManager.FTBOrFrozenChangedListener {
    private static final String TAG = "FrmRemoteControlView";
    private ImageView mRemoteControlView;
    private View mRootViewBg;
    private View mBoardView;
    /**
     * True while the action list is visible; every collapse path resets it.
     */
    private boolean isExpanded;
    private RecyclerView mRemoteMenuList;
    private float startX;
    private float startY;
    /**
     * Set once the float has been built and cleared by dismiss; shown reads it to choose between
     * building and merely showing.
     */
    private boolean mHasBuildHid;
    /**
     * Static, so it applies to every instance; while it is true, isFloatToShown always returns
     * false.
     */
    private static boolean hideFlag = false;

    @Override
    public void onFTBOrFrozenChanged(boolean ftbChanged, boolean frozenChanged) {
        // Both flags are only logged; whatever changed, visibility is recomputed from the current
        // state.
        Logger.d(TAG, "onFTBOrFrozenChanged ftb:" + ftbChanged + " frozen:" + frozenChanged);
        if (isFloatToShown()) {
            shown();
        } else {
            hide();
        }
    }

    public interface HidActionType {
        int PREVIOUS_PAGE = 1;
        int NEXT_PAGE = 2;
        int FULL_SCREEN = 3;
        int BLACK_SCREEN = 4;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public static void setHideFlag(boolean hide) {
        FrmRemoteControlView.hideFlag = hide;
    }
    public FrmRemoteControlView(Activity activity) {
        super(activity);
    }

    public FrmRemoteControlView(Activity activity, Position position) {
        // The position argument is ignored here; startX and startY are set only through
        // parseWithDate.
        super(activity);
    }

    @Override
    protected <T> void parseWithDate(T date) {
        if (date instanceof Position) {
            Position p = (Position) date;
            startX = p.x;
            startY = p.y;
        }
    }


    @Override
    protected void setupStrings() {

    }

    @Override
    public void onCreate() {
        Logger.d("debug_hid_show", TAG, "onCreate");
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        MainManager.getInstance().getSceneManager().registerFTBOrFrozenChangedListener(this);
    }

    @Override
    public void onDestroy() {
        Logger.d("debug_hid_show", TAG, "onDestroy");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        MainManager.getInstance().getSceneManager().unregistrerFTBOrFrozenChangedListener(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateHidView(EventMessage.HidUpdateMessage event) {
        int state = 0;
        if (event != null) {
            state = event.getState();
        }
        Logger.d("debug_hid_show", TAG, "onUpdateHidView state " + state);
        // A null event counts as state 0. State 100 always hides, and any other state recomputes
        // visibility.
        if (state == 100) {
            hide();
        } else {
            if (isFloatToShown()) {
                shown();
            } else {
                hide();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleLoginRoleChanged(EventMessage.LoginRoleChangedMessage event) {
        if (isFloatToShown()) {
            shown();
        } else {
            hide();
        }
    }

    public void setBoardView(View boardView) {
        this.mBoardView = boardView;
    }

    @Override
    protected void setupUiHandlers() {
        // The float is built here only if the conditions already hold; otherwise shown builds it
        // later.
        if (isFloatToShown()) {
            buildEasyFloat();
        }
    }

    @Override
    protected void setupUiEvents() {
    }

    private void initView(View view) {
        Log.d(TAG, "initView.");
        mRootViewBg = view.findViewById(R.id.remote_group);
        mRemoteMenuList = view.findViewById(R.id.remote_item_list);
        mRemoteControlView = view.findViewById(R.id.remote_iv);
    }

    private void bindView(View view) {
        Log.d(TAG, "bindView.");
        // Each newly built float starts collapsed, with a transparent background and the list
        // gone.
        setCollapse();
        mRemoteControlView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isExpanded) {
                    setCollapse();
                } else {
                    setExpanded();
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false);
        mRemoteMenuList.setLayoutManager(layoutManager);
        RemoteControlListAdapter mAdapter = new RemoteControlListAdapter();
        mRemoteMenuList.setAdapter(mAdapter);
        mAdapter.setMOnItemClickListener(new FrmHeaderToolItem.OnClickListener() {
            @Override
            public void onClick(int type, View root) {
                Log.d(TAG, "click item type :" + type);
                // The cast falls back to null, and in that case the action is requested without
                // the main view.
                MainActivity mainActivity = ClassCastUtils.cast(mActivity, MainActivity.class, null);
                if (mainActivity == null) {
                    MainManager.getInstance().getCommandManager().requestHidAction(type);
                } else {
                    MainManager.getInstance().getCommandManager().requestHidAction(type, mainActivity.getMainView());
                }
            }
        });
    }

    private void setExpanded() {
        isExpanded = true;
        mRootViewBg.setBackgroundResource(R.drawable.bg_round_30_black70);
        mRemoteMenuList.setVisibility(View.VISIBLE);
        // The list adapter is refreshed each time the menu opens.
        mRemoteMenuList.getAdapter().notifyDataSetChanged();
        mRemoteControlView.setBackgroundResource(R.drawable.remote_control_ic_selected);
    }

    private void setCollapse() {
        isExpanded = false;
        mRootViewBg.setBackgroundResource(R.color.transparent);
        mRemoteMenuList.setVisibility(View.GONE);
        mRemoteControlView.setBackgroundResource(R.drawable.remote_control_ic);
    }

    public void buildEasyFloat() {
        // Reads the board view, so setBoardView must have run first. The drag border runs from the
        // board's left edge to 32 px short of the screen width, and from 0 down to 80 px above the
        // board's top. For example, a 1080 px screen with a board at left 0 and top 1500 gives x
        // from 0 to 1048 and y from 0 to 1420.
        int mTopViewBottom = mBoardView.getTop();
        int mTopViewLeft = mBoardView.getLeft();
        Point screen = UIHelper.getScreenPoint(mActivity);
        EasyFloat.with(mActivity)
                // 设置浮窗xml布局文件，并可设置详细信息，必传
                .setLayout(R.layout.remote_control_layout, new OnInvokeView() {
                    @Override
                    public void invoke(View view) {
                        initView(view);
                        bindView(view);
                    }
                }).setLocation(getLocationX(), getLocationY())
                .setGravity(Gravity.END, -32, 500)
                .setBorder(mTopViewLeft, 0, screen.x - 32, mTopViewBottom - 80)
                .setTag(TAG)
                // 浮窗回调监听
                .registerCallbacks(new OnFloatCallbacks() {
                    // 创建结果
                    public void createdResult(boolean isCreated, String msg, View view) {
                    }

                    @Override
                    // 显示回调
                    public void show(View view) {
                    }

                    // 隐藏回调
                    @Override
                    public void hide(View view) {
                    }

                    // 浮窗销毁
                    @Override
                    public void dismiss() {
                    }

                    @Override
                    // 触摸事件回调
                    public void touchEvent(View view, MotionEvent event) {
                    }

                    @Override
                    // 拖拽事件回调
                    public void drag(View view, MotionEvent event) {
                        Log.d("TAG_yw", "drag top:" + view.getTop() + "  bottom:" + view.getBottom());
                    }

                    @Override
                    //拖动结束回调
                    public void dragEnd(View view){
                    }
                }).show();
        // The float is hidden right after it is shown when the user is not an operator, though it
        // still counts as built.
        if (!ObserverManager.getInstance().isOperator()) {
            EasyFloat.hide(TAG);
        }
        mHasBuildHid = true;
    }

    private int getLocationY() {
        // 88 × 0.5 + 10 = 54 dp; at a density of 2 this is 108 px from the top.
        return SizeUtils.dp2px(88*0.5f  + 10f);
    }

    private int getLocationX() {
        // Screen width minus 82 dp; for example, 1080 px at a density of 3 gives 1080 − 246 = 834
        // px.
        return ScreenUtils.getAppScreenWidth() - SizeUtils.dp2px(64f+18f);
    }

    public void shown() {
        if (!mHasBuildHid) {
            buildEasyFloat();
        } else {
            EasyFloat.show(TAG);
        }
    }

    public void hide() {
        Logger.d("debug_hid_show", TAG, "hide");
        // This returns early when the float is not showing. Otherwise an open list is collapsed
        // first, so the next show starts closed.
        if (!EasyFloat.isShow(TAG)) {
            Logger.i("debug_hid_show", TAG, "hide, but remote control view is not show.");
            return;
        }
        if (isExpanded) {
            setCollapse();
        }
        EasyFloat.hide(TAG);
    }

    public void dismiss() {
        // Clearing the flag makes the next shown call rebuild the float from scratch.
        mHasBuildHid = false;
        EasyFloat.dismiss(TAG);
    }

    /**
     * Each check below returns false as soon as it fails. The order is hideFlag, login, role 2,
     * the stored HID setting, an existing current scene, a layer of source type 3 or 4, board mode
     * 2, and FTB disabled.
     */
    private boolean isFloatToShown() {
        if (hideFlag) {
            Logger.d("debug_hid_show", TAG, "isFloatToShown isLogin true ");
            return false;
        }
        boolean isLogin = MainManager.getInstance().getDeviceControlManager().isLogin();
        Logger.d("debug_hid_show", TAG, "DeviceConnectManager isLogin " + isLogin);
        if (!isLogin) {
            return false;
        }
        // role 2 is the operator
        boolean isOperator = ObserverManager.getInstance().getCurrentRole() == 2;
        Logger.d("debug_hid_show", TAG, "isOperator " + isOperator);
        if (!isOperator) {
            return false;
        }
        boolean spConfig = SharedPreferencesUtils.getHidControlResult(mActivity);
        Logger.d("debug_hid_show", TAG, "spConfig " + spConfig);
        if (!spConfig) {
            // When the stored setting is off, an open list is also collapsed as a side effect of
            // this check.
            if (isExpanded) {
                setCollapse();
            }
            return false;
        }

        SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (sceneInfo == null) {
            Logger.d("debug_hid_show", TAG, "sceneInfo is null. ");
            return false;
        }
        boolean isLayerShown = false;
        // The loop skips null layers and does not stop early; a single layer of type 3 or 4 is
        // enough.
        for (SceneProtocol.LayerInfo layerInfo : sceneInfo.getLayerList()) {
            if (layerInfo == null) {
                continue;
            }
            int sourceType = layerInfo.getSourceType();
            Logger.d(TAG, "isFloatToShown layerInfo sourceType " + sourceType);
            if (sourceType == 3 || sourceType == 4) {
                isLayerShown = true;
            }
        }
        if (!isLayerShown) {
            return false;
        }
        int boardMode = MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().boardMode;
        Logger.d(TAG, "isFloatToShown boardMode " + boardMode);
        if (boardMode != 2) {
            return false;
        }
        boolean currentFTBEnable= MainManager.getInstance().getSceneManager().isFTBEnable();
        Logger.d(TAG, "isFloatToShown ftbEnable " + currentFTBEnable);
        // An enabled FTB keeps the float hidden even when every other condition holds.
        if (currentFTBEnable) {
            return false;
        }
        return true;
    }
}
