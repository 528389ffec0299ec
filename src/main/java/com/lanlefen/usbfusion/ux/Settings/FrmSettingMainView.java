/*
 * Shows the device settings page as a full-screen dialog listing eight information rows, two of
 * which open bundled license and warranty pages. Setup creates the rows in the order of the
 * SETTING_ITEM constants, styles them into rounded groups and builds the dialog, so it must run
 * before show or dismiss. update requests device info from the connected device and, when the
 * reply parses, fills each row's status text. Row clicks go first to the listener set with
 * setOnItemClick; license and warranty also push one shared web view into a frame over the list,
 * which the back key or the web view's own back button removes.
 */
package com.lanlefen.usbfusion.ux.Settings;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.common.Common;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SSDPServiceInfo;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;
import com.lanlefen.usbfusion.ux.Utils.DrawableHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FrmSettingMainView extends FrameHelper.AbsFrame implements View.OnClickListener {

    /**
     * Row ids double as list positions: setupUiEvents creates rows in this order and numbers each
     * by its index. SETTING_ITEM_LOGOUT has no row; the logout text reports it.
     */
    public static final int SETTING_ITEM_DEVICE = 0;
    public static final int SETTING_ITEM_SERIALNUM = 1;
    public static final int SETTING_ITEM_IP = 2;
    public static final int SETTING_ITEM_FIRMWARE = 3;
    public static final int SETTING_ITEM_SPACE = 4;
    public static final int SETTING_ITEM_VERSION = 5;
    public static final int SETTING_ITEM_LICENSE = 6;
    public static final int SETTING_ITEM_WARRANTY = 7;
    public static final int SETTING_ITEM_LOGOUT = 8;

    private FrameLayout mFrameLayout;

    private BaseDialog mDialog;

    private List<ItemSession> mData;
    private List<FrmSettingItem> mItems;
    private FrmSettingItem.OnItemClickListener mListener;
    private SceneProtocol.DeviceInfo mDeviceInfo;
    private LinearLayout mLayoutInfo;
    private int pressedColor;
    private int normalColor;
    private TextView mIvBack;
    private TextView mTvDeviceName;
    private TextView mTvLogout;
    private FrmGeneralWebView mFrmGeneralWebView;


    public FrmSettingMainView(Activity activity) {
        super(activity);
    }

    /**
     * Holds a row's title; constructing one appends it to the given list, so creation order
     * defines the row index.
     */
    private static class ItemSession {
        public String name;
        public int resId;
        //This id always unique
        public int id;
        private static int UNIQUE_ID = 0;

        public ItemSession(String name, List<ItemSession> list) {
            this.name = name;
            this.resId = resId;
            list.add(this);
            // The counter is static and never reset, so this id keeps growing across setups; rows
            // are numbered by list index instead.
            id = UNIQUE_ID++;
        }
    }

    @Override
    public void setupViewGroup() {
        mView = (ViewGroup) mFlater.inflate(R.layout.presenter_setting, null);
    }

    @Override
    protected void setupUiHandlers() {
        mIvBack = (TextView) mView.findViewById(R.id.ivBack);
        mTvDeviceName = (TextView)mView.findViewById(R.id.tvDeviceName);
        mLayoutInfo = (LinearLayout) mView.findViewById(R.id.layoutInfo);
        mTvLogout = (TextView) mView.findViewById(R.id.tvLogout);
        mFrameLayout = findView(R.id.frameLayout);

        // One web view instance is reused for both the license and the warranty page.
        mFrmGeneralWebView = new FrmGeneralWebView(mActivity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    protected void setupUiEvents() {
        mData = new ArrayList<>();
        new ItemSession(mActivity.getString(R.string.setting_item_device), mData);
        new ItemSession(mActivity.getString(R.string.setting_item_serial), mData);
        new ItemSession(mActivity.getString(R.string.setting_item_ip), mData);
        new ItemSession(mActivity.getString(R.string.setting_item_firmware), mData);
        new ItemSession(mActivity.getString(R.string.setting_item_space), mData);
        new ItemSession(mActivity.getString(R.string.setting_item_version), mData);
        new ItemSession(mActivity.getString(R.string.setting_item_license), mData);
        new ItemSession(mActivity.getString(R.string.setting_item_warranty), mData);

        normalColor = Color.WHITE;
        pressedColor = mResource.getColor(R.color.gray22);
        mItems = new ArrayList<>();
        for (int i = 0; i < mData.size(); i++) {
            FrmSettingItem item = new FrmSettingItem(mActivity, i);
            item.tittle(mData.get(i).name)
                    .titleMarginStart(28)
                    .hideNextIcon(true)
                    .hideStatus(false)
                    .hideBottomDivider(false)
                    .statusRightMargin(22)
                    .hideTopDivider(true)
                    .bottomDividerMargin(SizeUtils.dp2px(22), SizeUtils.dp2px(22))
                    .onClick(id -> onItemClick(id));
            // Rows 0 to 4 form the first rounded card (top corners on the device row, bottom
            // corners on the space row), version stands alone with all corners rounded, and
            // license plus warranty form the last card; the last row of each card drops its bottom
            // divider.
            if (i == SETTING_ITEM_DEVICE || i == SETTING_ITEM_LICENSE) {
                item.bgDrawable(DrawableHelper.getTopRadiusDrawable(SizeUtils.dp2px(8), normalColor, pressedColor));
            } else if (i == SETTING_ITEM_SPACE || i == SETTING_ITEM_WARRANTY) {
                item.bgDrawable(DrawableHelper.getBottomRadiusDrawable(SizeUtils.dp2px(8), normalColor, pressedColor))
                        .hideBottomDivider(true);
            } else if (i == SETTING_ITEM_VERSION) {
                item.bgDrawable(DrawableHelper.getAllRadiusDrawable(SizeUtils.dp2px(8), normalColor, pressedColor))
                        .hideBottomDivider(true);
            } else {
                item.bgDrawable(DrawableHelper.getNoRadiusDrawable(SizeUtils.dp2px(8), normalColor, pressedColor));
            }
            // License and warranty show an arrow instead of a status value, since they open pages.
            if (i == SETTING_ITEM_LICENSE || i == SETTING_ITEM_WARRANTY)
                item.hideStatus(true)
                        .hideNextIcon(false);
            // Each row is 50dp high; addView attaches these params, so they can be read back and
            // adjusted below.
            mLayoutInfo.addView(item.getViewGroup(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SizeUtils.dp2px(50)));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getViewGroup().getLayoutParams();
            // An 18dp gap above version and license separates the three cards.
            if (i == SETTING_ITEM_VERSION || i == SETTING_ITEM_LICENSE)
                params.topMargin = SizeUtils.dp2px(18);
            mItems.add(item);
        }

        mIvBack.setOnClickListener(this);
        mTvLogout.setOnClickListener(this);

        mDialog = new BaseDialog(mActivity,R.style.DialogTheme);
        // The dialog holds the whole page at screen size with no dimming, ignores touches outside,
        // and routes back presses to the listener below.
        mDialog.canceledOnTouchOutside(false)
                .contentView(mView,new ViewGroup.LayoutParams(UIHelper.getScreenWidth(mActivity),UIHelper.getScreenHeight(mActivity)))
                .dimAmount(0)
                .gravity(Gravity.CENTER)
                .animType(BaseDialog.AnimInType.BOTTOM)
                .setDispatchBack(true);

        mDialog.setOnBackPressedListener(new BaseDialog.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                // While a web page is layered over the list, back removes it and reports the press
                // as consumed; with nothing layered it returns false and leaves the press to the
                // dialog.
                boolean isShow = mFrameLayout.getChildCount() != 0;
                if(isShow)
                    popView();
                return isShow;
            }
        });

    }

    @Override
    public void onClick(View v) {
        if (v == mIvBack) {
            dismiss();
        } else if (v == mTvLogout) {
            if (mListener != null)
                mListener.onItemClick(SETTING_ITEM_LOGOUT);
        }
    }

    private void onItemClick(int id) {
        // The outside listener hears every row click, license and warranty included, before any
        // page is opened.
        if (mListener != null)
            mListener.onItemClick(id);
        if (id == SETTING_ITEM_LICENSE){
            // Common.isZh() picks the Chinese or the English asset page.
            mFrmGeneralWebView.loadUrl(Common.isZh()?"file:///android_asset/app-eula_zh.html":"file:///android_asset/app-eula_en.html");
            mFrmGeneralWebView.onBack(() -> {
                popView();
            });
            pushView(mFrmGeneralWebView.getViewGroup());
        }
        else if (id == SETTING_ITEM_WARRANTY) {
            mFrmGeneralWebView.loadUrl(Common.isZh()?"file:///android_asset/Warranty_zh.html":"file:///android_asset/Warranty_en.html");
            mFrmGeneralWebView.onBack(() -> {
                popView();
            });
            pushView(mFrmGeneralWebView.getViewGroup());
        }
    }

    private void pushView(ViewGroup pushView){
        // The shared web view may still be attached from an earlier click; adding a view that
        // already has a parent throws, so it is only added when detached.
        if(pushView.getParent() == null){
            mFrameLayout.addView(pushView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private void popView(){
        // Clears every layered view, which also detaches the shared web view so the next push can
        // add it again.
        mFrameLayout.removeAllViews();
    }

    public void setOnItemClick(FrmSettingItem.OnItemClickListener l) {
        mListener = l;
    }

    public void update() {
        // The reply arrives through the receiver; a null parse result leaves the previously shown
        // values unchanged.
        MainManager.getInstance().getCommandManager().requestDeviceInfo(new Receiver() {
            @Override
            public void handleReceive(int cmd, String json, Command command) {
                SceneProtocol.ResponseDeviceInfo response = GsonUtils.fromJson(json, SceneProtocol.ResponseDeviceInfo.class);
                if(response != null) {
                    mDeviceInfo = response.getDeviceInfo();
                    updateItems();
                }
            }
        });
        SSDPServiceInfo current = MainManager.getInstance().getServiceListManager().getCurrentService();
        // Falls back to the last stored service name when no service is currently selected.
        mTvDeviceName.setText(current == null?SharedPreferencesUtils.getLastConnectService(mActivity):current.getExtra().getName());
    }

    private void updateItems() {
        if (mDeviceInfo == null)
            return;
        for (FrmSettingItem item : mItems) {
            // License and warranty have no case here and keep no status text.
            switch (item.getUniqueId()) {
                case SETTING_ITEM_DEVICE:
                    item.status(mDeviceInfo.deviceName);
                    break;
                case SETTING_ITEM_SERIALNUM:
                    item.status(mDeviceInfo.serialNumber);
                    break;
                case SETTING_ITEM_IP:
                    // The IP comes from the current connection, not from the device-info reply.
                    item.status(ConnectionHelper.getInstance().getConnectionIp());
                    break;
                case SETTING_ITEM_FIRMWARE:
                    item.status(mDeviceInfo.firmwareVersion);
                    break;
                case SETTING_ITEM_SPACE:
                    // diskFreeSize is divided by 1024 twice before formatting, e.g. 3145728
                    // becomes 3.0.
                    item.status(String.format(Locale.getDefault(),
                            mActivity.getString(R.string.format_gb_size),
                            mDeviceInfo.diskFreeSize/1024f/1024f));
                    break;
                case SETTING_ITEM_VERSION:
                    item.status(AppUtils.getAppVersionName());
                    break;
            }
        }
    }

    public boolean isShowing() {
        // Null-checked so it can be called before setup; show, dismiss and isVisible need the
        // dialog that setupUiEvents creates.
        return mDialog != null && mDialog.isShowing();
    }

    public void show() {
         mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }


    public boolean isVisible() {
        return mDialog.isShowing();
    }
}
