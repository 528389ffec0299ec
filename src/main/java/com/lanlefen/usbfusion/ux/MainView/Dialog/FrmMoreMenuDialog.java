/*
 * Builds and drives a popup menu of eleven tool rows, where each row's position in the list is
 * also its MENU_ITEM_* index. setupUiEvents creates the rows once. show() refreshes them from
 * MainManager state (FTB, recording, music, encode mode and the first album thumbnail), hides rows
 * by observer role, registers the FTB/frozen, encode-mode and record-status listeners, and then
 * opens the dialog. dismiss() removes those registrations, and the cancel, back-press and
 * item-click paths all go through it. Row clicks are passed, with the row index, to the listener
 * given to setOnItemClick.
 */
package com.lanlefen.usbfusion.ux.MainView.Dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.DeviceStatusObserver;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.MusicStateManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.controller.SceneManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.ux.Gallery.util.GlideEngine;
import com.lanlefen.usbfusion.ux.MainView.Component.BottomArrow;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderMusicTooHorizontallItem;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmMoreMenuItem;
import com.lanlefen.usbfusion.ux.Utils.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class FrmMoreMenuDialog extends FrameHelper.AbsFrame implements MusicStateManager.OnMusicStateChangeListener , SceneManager.FTBOrFrozenChangedListener, DeviceStatusObserver.IEncodeModeObserver, DeviceStatusObserver.IRecordStatusObserver {

    private LinearLayout mLayoutContainer;
    /**
     * Parallel lists: mItems.get(i) is the row built from mData.get(i), so i is both the
     * MENU_ITEM_* constant and the position handed to the click listener.
     */
    private List<ItemSession> mData;
    private List<FrmHeaderToolItem> mItems;
    private BottomArrow mArrow;
    private BaseDialog mDialog;
    private FrmHeaderToolItem.OnClickListener mListener;

    /**
     * Indices into mItems; they must match the order rows are added in setupUiEvents, and
     * MENU_ITEM_BGM must equal the index that gets the music row type.
     */
    public static final int MENU_ITEM_SHOW = 0;
    public static final int MENU_ITEM_FTB = 1;
    public static final int MENU_ITEM_PREVIEW = 2;
    public static final int MENU_ITEM_OSD = 3;
    public static final int MENU_ITEM_VOLUME = 4;
    public static final int MENU_ITEM_BGM = 5;
    public static final int MENU_ITEM_RECORD = 6;
    public static final int MENU_ITEM_SCREENSHOT = 7;
    public static final int MENU_ITEM_GALLERY = 8;
    public static final int MENU_ITEM_SETTING = 9;
    public static final int MENU_ITEM_HELP = 10;


    public FrmMoreMenuDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected void setupStrings() {

    }

    @Override
    public void onResume() {
        // Called from show() and undone by onPause via dismiss(), so record-status updates arrive
        // only while the menu is open.
        MainManager.getInstance().getSceneManager().registerRecordStatusObserver(this);
    }

    @Override
    public void onPause() {
        MainManager.getInstance().getSceneManager().unregisterRecordStatusObserver(this);
    }

    @Override
    public void setupViewGroup() {
        // Must run before setupUiHandlers, which looks up the arrow and the row container inside
        // mView.
        mView = (ViewGroup) mFlater.inflate(R.layout.layout_more_menu , null);
    }

    @Override
    protected void setupUiHandlers() {
        mArrow = (BottomArrow) mView.findViewById(R.id.arrow);
        mLayoutContainer = (LinearLayout) mView.findViewById(R.id.layoutContainer);
    }

    @Override
    protected void setupUiEvents() {
        mArrow.setColor(ContextCompat.getColor(mActivity, R.color.black13));
        mArrow.setShadow(true);
        mArrow.setShadowColor(ContextCompat.getColor(mActivity, R.color.black1_30));

        // The add order fixes each row's index; inserting or reordering entries here means
        // updating the MENU_ITEM_* constants to match.
        mData = new ArrayList<>();
        mData.add(new ItemSession(mActivity.getString(R.string.strShow), R.drawable.selector_btn_show));
        mData.add(new ItemSession(mActivity.getString(R.string.header_toolbar_ftb), R.drawable.selector_btn_ftb));
        mData.add(new ItemSession(mActivity.getString(R.string.header_toolbar_preview_quality), R.drawable.preview_type_auto));
        mData.add(new ItemSession(mActivity.getString(R.string.header_toolbar_gfx), R.drawable.selector_btn_osd));
        mData.add(new ItemSession(mActivity.getString(R.string.header_toolbar_volume), R.drawable.selector_btn_volume));
        mData.add(new ItemSession(mActivity.getString(R.string.header_toolbar_bgm), R.drawable.selector_btn_bgmusic));
        mData.add(new ItemSession(mActivity.getString(R.string.header_toolbar_record), R.drawable.selector_btn_record));
        mData.add(new ItemSession(mActivity.getString(R.string.header_toolbar_snapshot), R.drawable.selector_btn_snapshot));
        mData.add(new ItemSession(mActivity.getString(R.string.header_toolbar_gallery), R.drawable.selector_btn_album));
        mData.add(new ItemSession(mActivity.getString(R.string.strAbout), R.drawable.selector_btn_abouts));
        mData.add(new ItemSession(mActivity.getString(R.string.strHelp), R.drawable.selector_btn_help));

        mItems = new ArrayList<>();
        for (int i = 0; i < mData.size(); i++) {
            FrmHeaderToolItem item;
            // Only index 5 (MENU_ITEM_BGM) gets the music row type; the casts in onNotify,
            // setMusicCover, setMusicProgress and show rely on it, and updateAlbumThumb's cast
            // relies on the gallery row being a FrmMoreMenuItem.
            if (i != 5) {
                item = new FrmMoreMenuItem(mActivity);
            } else {
                item = new FrmHeaderMusicTooHorizontallItem(mActivity);
            }
            // Each row reports its own index i when clicked, and onItemClick forwards that index
            // unchanged.
            spApplyText(item, mData.get(i).name).resId(mData.get(i).resId).onClick(this::onItemClick, i).textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_white_blue5));

            mLayoutContainer.addView(item.getViewGroup());
            mItems.add(item);
        }
        mDialog = new BaseDialog(mActivity);
        // Wrap-content popup with no dimming, placed by gravity plus an 8dp by 64dp offset; a tap
        // outside cancels it.
        mDialog.canceledOnTouchOutside(true).contentView(mView, new ViewGroup.LayoutParams(-2, -2)).dimAmount(0.0f).gravity(53).offset(SizeUtils.dp2px(8), SizeUtils.dp2px(64)).setDispatchBack(true);
        // Cancel and back press both go through dismiss() so the listeners registered in show()
        // are removed.
        mDialog.setOnCancelListener((DialogInterface dialog) -> dismiss());
        // Unlike the listeners added in show(), this one stays registered after dismiss(), so the
        // BGM row keeps receiving music updates while the menu is hidden.
        MainManager.getInstance().getMusicStateManager().addListener(this);
        mDialog.setOnBackPressedListener(new BaseDialog.OnBackPressedListener() {
            @Override
            public boolean onBackPressed() {
                dismiss();
                return true;
            }
        });
    }

    @Override
    public void onNotify(ResourceProtocol.NotifyMusicStatus notify) {
        setMusicCover(notify.musicId);
        setMusicProgress(notify.musicId == 0 ? 0 : notify.progress / 1000000f * 100);

        FrmHeaderMusicTooHorizontallItem item = (FrmHeaderMusicTooHorizontallItem) mItems.get(MENU_ITEM_BGM);
        if (notify.musicId == 0) {
            item.showBlackCover(false).resId(R.drawable.selector_btn_bgmusic);
        } else {
            if (notify.status == 1) {
                item.showBlackCover(true).resId(R.drawable.music_status_suspended);
            } else {

                item.showBlackCover(false).resId(R.drawable.music_status_play);
            }
        }
    }

    /**
     * Always switches the dark cover on; callers that want it off (onNotify, and show with no
     * track) switch it off afterwards.
     */
    public void setMusicCover(int id) {
        ((FrmHeaderMusicTooHorizontallItem) mItems.get(MENU_ITEM_BGM)).showBlackCover(true).setMusicCover(id);
    }

    public void setMusicProgress(float percent) {
        ((FrmHeaderMusicTooHorizontallItem) mItems.get(MENU_ITEM_BGM)).setMusicProgress(percent);
    }

    /**
     * Sets the row label and returns the same item so that further setters can chain.
     */
    public FrmHeaderToolItem spApplyText(FrmHeaderToolItem item, String name)
    {
        item.name(name);
        return item;
    }

    public void setOnItemClick(FrmHeaderToolItem.OnClickListener listener)
    {
        mListener = listener;
    }

    public void onDismiss(DialogInterface.OnDismissListener listener)
    {
        mDialog.setOnDismissListener(listener);
    }

    /**
     * The listener runs while the dialog is still showing, and the menu closes even when no
     * listener is set.
     */
    public void onItemClick(int position, View view)
    {
        if (mListener != null)
        {
            mListener.onClick(position, view);
        }
        dismiss();
    }

    public void show()
    {
        // Registers the record observer; it must be matched by dismiss().
        onResume();
        if (MainManager.getInstance().getSceneManager().isFTBEnable()) {
            mItems.get(MENU_ITEM_FTB).setSelected(true);
        } else {
            mItems.get(MENU_ITEM_FTB).setSelected(false);
        }

        updateRecordStatus();

        // Same icon rules as onNotify, but read from MusicStateManager: a current id other than 0
        // shows the suspended icon while playing and the play icon otherwise, both over the dark
        // cover.
        FrmHeaderMusicTooHorizontallItem item = (FrmHeaderMusicTooHorizontallItem) mItems.get(MENU_ITEM_BGM);
        if (MainManager.getInstance().getMusicStateManager().getCurId() != 0) {
            if (MainManager.getInstance().getMusicStateManager().isPlay()) {
                item.showBlackCover(true).resId(R.drawable.music_status_suspended);
            } else {
                item.showBlackCover(true).resId(R.drawable.music_status_play);
            }
            setMusicCover(MainManager.getInstance().getMusicStateManager().getCurId());
        } else {
            setMusicCover(0);
            item.showBlackCover(false).resId(R.drawable.selector_btn_bgmusic);
        }
        // Set again on every show(). Toggles playback only when the current id is not 0: while
        // playing it sends requestControlMusic(0) and shows the play icon, otherwise it sends
        // requestControlMusic(1) and shows the suspended icon, without waiting for a notification.
        item.setOnClick((View view) -> {
            if (MainManager.getInstance().getMusicStateManager().getCurId() != 0) {
                if (MainManager.getInstance().getMusicStateManager().isPlay()) {
                    MainManager.getInstance().getCommandManager().requestControlMusic(0);
                    item.showBlackCover(true).resId(R.drawable.music_status_play);
                } else {
                    MainManager.getInstance().getCommandManager().requestControlMusic(1);
                    item.showBlackCover(true).resId(R.drawable.music_status_suspended);
                }
            }

        });
        updateEncodeMode();
        updateAlbumThumb();

        int role = ObserverManager.getInstance().getCurrentRole();
        Logger.d("observer_login", "FrmMoreMenuDialog show current role "+role);
        // role 2 is the operator; every other role only watches
        if (role != 2) {
            changeToWatcher();
        } else {
            changeToOperator();
        }
        // Paired with the unregister calls in dismiss().
        MainManager.getInstance().getSceneManager().registerFTBOrFrozenChangedListener(this);
        MainManager.getInstance().getSceneManager().registerEncodeModeObserver(this);
        mDialog.show();

    }
    /**
     * Hides every row except MENU_ITEM_SETTING and MENU_ITEM_HELP; changeToOperator has to make
     * them visible again because the same rows are reused on each show().
     */
    private void changeToWatcher() {
        for (int i = 0;i < mItems.size();i++) {
            if (i == MENU_ITEM_SETTING || i == MENU_ITEM_HELP) {
                continue;
            }
            mItems.get(i).getViewGroup().setVisibility(View.GONE);
        }
    }

    private void changeToOperator() {
        for (FrmHeaderToolItem item : mItems) {
            item.getViewGroup().setVisibility(View.VISIBLE);
        }
    }

    /**
     * While recording, the row is selected and shows the stop label in fixed white; otherwise it
     * shows the record label with the normal selector colour. A recordState of 2 adds the
     * scheduled-recording subtitle, separately from isRecording().
     */
    private void updateRecordStatus() {
        LogUtils.d("FrmMoreMenu isRecording="+MainManager.getInstance().getSceneManager().isRecording());
        if (MainManager.getInstance().getSceneManager().isRecording()) {
            mItems.get(MENU_ITEM_RECORD).setSelected(true);
            spApplyText(mItems.get(MENU_ITEM_RECORD), mActivity.getString(R.string.stop_record)).textColor(ContextCompat.getColor(mActivity, R.color.white));
        } else {
            mItems.get(MENU_ITEM_RECORD).setSelected(false);
            spApplyText(mItems.get(MENU_ITEM_RECORD), mActivity.getString(R.string.header_toolbar_record)).textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_white_blue5));

        }

        if (MainManager.getInstance().getSceneManager().getRecordStatus().recordState == 2) {
            mItems.get(MENU_ITEM_RECORD).showSubName(true).subName(mActivity.getString(R.string.scheduled_recording));
        } else {
            mItems.get(MENU_ITEM_RECORD).showSubName(false);
        }
    }

    private void updateEncodeMode() {
        // Maps the mode to the preview icon: 0 SD, 1 HD, 2 auto, and any other value the custom
        // icon, e.g. mode 3 gives preview_type_custom.
        int mode = MainManager.getInstance().getSceneManager().getEncodeMode();
        switch (mode) {
            case 1:
                mItems.get(MENU_ITEM_PREVIEW).resId(R.drawable.preview_type_hd);
                break;
            case 0:
                mItems.get(MENU_ITEM_PREVIEW).resId(R.drawable.preview_type_sd);
                break;
            case 2:
                mItems.get(MENU_ITEM_PREVIEW).resId(R.drawable.preview_type_auto);
                break;
            default:
                mItems.get(MENU_ITEM_PREVIEW).resId(R.drawable.preview_type_custom);
                break;
        }
    }

    public void dismiss()
    {
        // Unregisters the record observer, closes the dialog, then removes the two listeners that
        // show() added.
        onPause();
        mDialog.dismiss();
        MainManager.getInstance().getSceneManager().unregistrerFTBOrFrozenChangedListener(this);
        MainManager.getInstance().getSceneManager().unregisterEncodeModeObserver(this);
    }

    public boolean isVisible()
    {
        return mDialog.isShowing();
    }

    /**
     * Label and icon for one row, used only while the rows are built in setupUiEvents.
     */
    private static class ItemSession
    {
        public String name;
        public int resId;

        public ItemSession(String name, int resId)
        {
            this.name = name;
            this.resId = resId;
        }
    }

    public void updateAlbumThumb() {
        // Gives the gallery row a 14dp rounded frame, then fills it with the first entry of an
        // album request as a 28dp thumbnail.
        FrmMoreMenuItem item = (FrmMoreMenuItem) mItems.get(MENU_ITEM_GALLERY);
        item.foreground(R.drawable.bg_border_round_14_white_1).corner(SizeUtils.dp2px(14));
        MainManager.getInstance().getCommandManager().requestGetAlbumItems(0, 2, new Receiver() {
            @Override
            public void handleReceive(int cmd, String json, Command primary) {
                ResourceProtocol.ResponseGetAlbumList response = GsonUtils.fromJson(json, ResourceProtocol.ResponseGetAlbumList.class);
                if (response != null) {
                    List<ResourceProtocol.ResourceInfo> infos = response.getSourceList();
                    if (infos != null && infos.size() > 0) {
                        ResourceProtocol.ResourceInfo info = infos.get(0);
                        Uri uri = Uri.parse(String.format("http://%s/%s", ConnectionHelper.getInstance().getConnectionIp(), info.getThumbPath()));
                        GlideEngine.getInstance().loadThumbnail(mActivity,
                                SizeUtils.dp2px(28), SizeUtils.dp2px(28),
                                ContextCompat.getDrawable(mActivity, R.drawable.bg_round_14_trans_stroke_white),
                                (ImageView) item.findView(R.id.ivItem), uri);
                    } else {
                        // Guarded in case the row has no ivItem view.
                        ImageView avatar = (ImageView) item.findView(R.id.ivItem);
                        if (avatar != null) {
                            avatar.setImageDrawable(null);
                        }
                    }
                }
            }
        });

    }


    @Override
    public void onFTBOrFrozenChanged(boolean isFTB, boolean isFrozen) {
        if (isFTB) {
            mItems.get(MENU_ITEM_FTB).setSelected(true);
        } else {
            mItems.get(MENU_ITEM_FTB).setSelected(false);

        }
    }

    @Override
    public void onEncodeModeChanged(int mode) {
        updateEncodeMode();
    }

    @Override
    public void onRecordStatusUpdate(SceneProtocol.RecordStatus status) {
        updateRecordStatus();
    }
}
