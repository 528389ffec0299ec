/*
 * Runs the main header toolbar: scene and note buttons on the left, a menu button plus optional
 * record and gallery buttons on the right, a scene title, an annotation/scene editor sub-frame and
 * a recording status display. Clicks on toolbar items are debounced and passed to the single
 * OnEventListener set through onEvent, while editor clicks go through MainViewHelper. Recording
 * state comes from device reports (onRecordStatusUpdate, handleReceive), and a one-second timer
 * task advances locally shown record and remaining times whose step rate is nudged so they
 * converge on the reported values. Operator and watcher role changes swap visibility through
 * handleLockScreen, and onCreate registers the record-status observer that destroy unregisters.
 */
package com.lanlefen.usbfusion.ux.MainView;

import android.app.Activity;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.Command.CustomCommand;
import com.lanlefen.usbfusion.controller.DeviceStatusObserver;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.MusicStateManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.Controller.ConnectionHelper;
import com.lanlefen.usbfusion.ux.Controller.MainViewHelper;
import com.lanlefen.usbfusion.ux.Gallery.util.GlideEngine;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmAutoRecordStatus;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolHorizontalItem;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmHeaderToolItem;
import com.lanlefen.usbfusion.ux.MainView.Component.FrmRecordingStateItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * A header frame that also receives music notifications, command responses and record-status
 * updates; the views it uses are found in setupUiHandlers and must exist before setupUiEvents and
 * any public method touches them.
 */
public class FrmHeaderToolbar extends FrameHelper.AbsFrame implements MusicStateManager.OnMusicStateChangeListener, View.OnClickListener, Receiver, DeviceStatusObserver.IRecordStatusObserver {

    private static final String TAG = "FrmHeaderToolbar";
    private TextView mTvSceneName, mTvSubscribe;
    /**
     * Toolbar items keyed by header tool type. setupUiEvents puts types 0 to 2 here,
     * addRightSectionItem adds more, and most accessors check indexOfKey first so unknown types
     * are ignored.
     */
    private SparseArray<FrmHeaderToolItem> mItemList;
    /**
     * Labels indexed by tool type, kept in step with mToolResIds; addRightSectionItem,
     * setSuitableString and setSuitableRes index these arrays by type directly.
     */
    private String[] mToolStrings;
    private int[] mToolResIds;
    /**
     * Minimum gap in milliseconds between two accepted item clicks in onItemClick.
     */
    private static final int SAFETY_INTERVAL = 500;
    /**
     * Time of the last accepted click; it starts at 0, so the first click always passes the
     * debounce check.
     */
    private long lastSwitchTimeMillis;
    private OnEventListener mListener;

    private FrmAutoRecordStatus mLayoutAutoRecord;// prerecord status
    private FrmRecordingStateItem mLayoutRecordingSubscribe;//recording status
    private LinearLayout mLayoutRight;//layout of right section
    private LinearLayout mLayoutLeft;//layout of left section
    private LinearLayout mLayoutTitle;//layout of scene name
    private FrmHeaderEditor mFrmHeaderEditor;//annotation & scene editor
    private TimerTask mSelfIncTask;//timer used to self auto count in recording state

    /**
     * Per-tick step added to the local record time; onRecordStatusUpdate sets it to 0.7, 1.0 or
     * 1.3 so the shown time slows down or speeds up toward the reported one.
     */
    private float mLocalAdvance = 1.0f;
    /**
     * Per-tick step taken off the local remaining time, chosen the same way as mLocalAdvance but
     * in the opposite direction.
     */
    private float mLocalDecline = 1.0f;
    private boolean mRecordError = false;//indicate any errors during recording
    private boolean mLocalIsRecording = false;//local record state check
    private long mRecordingTime;//time in seconds of total recording time
    private long mRemainingTime;//time in seconds of remaining time can be recorded.
    private long mLocalRecordTime;//local fake recording time used to display for user.
    private long mLocalRemainTime;//local fake remaining time used to display for user
    /**
     * Carries keep the fraction of each step between ticks. With a step of 1.3 the carry goes 1.3,
     * 1.6, 1.9, 2.2, giving increments of 1, 1, 1, 2, which is 5 seconds over 4 ticks.
     */
    private float mLocalRecordCarry;//fractional part of local recording time steps
    private float mLocalRemainCarry;//fractional part of local remaining time steps

    /**
     * Tool types that handleMediaTools shows for operators and makes invisible for watchers.
     */
    private static final List<Integer> MEDIA_TOOLS = new ArrayList<>();


    static {
        // Constants declared further down can be used here because they are compile-time
        // constants.
        MEDIA_TOOLS.add(FrmHeaderToolbar.HEADER_TOOL_TYPE_GALLERY);
        MEDIA_TOOLS.add(FrmHeaderToolbar.HEADER_TOOL_TYPE_RECORD);
        MEDIA_TOOLS.add(FrmHeaderToolbar.HEADER_TOOL_TYPE_SNAPSHOT);
    }


    /**
     * Last shape type passed to updateEditorShape; -1 means no specific shape (rect, circle or
     * arrow) is chosen.
     */
    private int mEditorShapeType = -1;
    /**
     * Compared with the id of the newest album item in updateAlbumThumb; the thumbnail is loaded
     * only when the two differ.
     */
    private int previewResourceId = -1;

    //header 0
    public static final int HEADER_TOOL_TYPE_SWITCH = 0;
    //header 1
    public static final int HEADER_TOOL_TYPE_SCENE_ADD_NOTE = 1;
    //header 2
    public static final int HEADER_TOOL_TYPE_SETTING = 2;
    //header 3
    public static final int HEADER_TOOL_TYPE_RECORD = 3;
    //header 4
    public static final int HEADER_TOOL_TYPE_GALLERY = 4;
    //header 5
    public static final int HEADER_TOOL_TYPE_SNAPSHOT = 5;
    //header 6 edit status, from scene to edit
    public static final int HEADER_TOOL_TYPE_SCENE_EDIT = 6;
    //header 7
    public static final int HEADER_TOOL_TYPE_FTB = 7;
    //header 8
    public static final int HEADER_TOOL_TYPE_BGM = 8;

    //header 9 musicVolume
    public static final int HEADER_TOOL_TYPE_VOLUME = 9;
    //1111 annotation stroke item
    public static final int HEADER_TOOL_TYPE_STROKE = 1111;

    //blank board
    public static final int HEADER_TOOL_TYPE_BOARD = 10;


    //header toolbar height in px.
    public static final int HEADER_TOOLBAR_HEIGHT = SizeUtils.dp2px(104);


    //Scene Editor Event
    public static final int SCENE_EDIT_EVENT_CANCEL_ARG_IS_SAVE = 101;
    //rotate the frame
    public static final int SCENE_EDIT_EVENT_ROTATE_ARG_VALUE = 102;
    //horizontal flip
    public static final int SCENE_EDIT_EVENT_HORIZONTAL_FLIP = 103;
    //vertical flip
    public static final int SCENE_EDIT_EVENT_VERTICAL_FLIP = 104;
    //reset settings
    public static final int SCENE_EDIT_EVENT_RESET = 105;
    public static final int SCENE_EDIT_EVENT_SIZE_CHANGED = 106;
    //crop
    public static final int SCENE_EDIT_EVENT_CROP_START = 107;
    //cancel the crop start
    public static final int SCENE_EDIT_EVENT_CROP_CANCEL = 108;
    //scene compose setting
    public static final int SCENE_EDIT_EVENT_COMPOSE_SETTING = 109;

    //InterruptedWhenRecording
    public static final int SCENE_EDIT_EVENT_RECORD_INTERRUPTED = 1001;

    /**
     * specify the constructor
     */
    public FrmHeaderToolbar(Activity activity, ViewGroup frame) {
        // All view work happens later in the setup hooks of the base frame.
        super(activity, frame);
    }


    /**
     * Nothing to prepare here; toolbar labels are read from resources in setupUiEvents.
     */
    @Override
    protected void setupStrings() {
    }

    /**
     * Looks up the containers and builds the child frames that every later method uses through
     * these fields.
     */
    @Override
    protected void setupUiHandlers() {

        mLayoutLeft = (LinearLayout) mView.findViewById(R.id.layoutLeft);
        mLayoutRight = (LinearLayout) mView.findViewById(R.id.layoutRight);
        // The editor works inside the layoutEdit container; callbacks from it are wired up in
        // setupUiEvents.
        mFrmHeaderEditor = new FrmHeaderEditor(mActivity, (ViewGroup) this.mView.findViewById(R.id.layoutEdit));
        mLayoutTitle = (LinearLayout) findView(R.id.layoutTitle);
        mTvSceneName = (TextView) mView.findViewById(R.id.tvSceneName);
        mTvSubscribe = (TextView) findView(R.id.tvSubscribe);
        mLayoutRecordingSubscribe = new FrmRecordingStateItem(mActivity, (ViewGroup) mView.findViewById(R.id.layoutRecordingSubscribe));
        mLayoutAutoRecord = new FrmAutoRecordStatus(mActivity, (ViewGroup) findView(R.id.layoutPrerecord));
    }

    @Override
    protected void setupUiEvents() {

        // Entries follow the type constants 0 to 4: scene switch, note, menu (setting), record and
        // gallery.
        mToolStrings = new String[]{
                mActivity.getString(R.string.header_toolbar_scene),
                mActivity.getString(R.string.source_type_note),
                mActivity.getString(R.string.header_toolbar_more),
                mActivity.getString(R.string.header_toolbar_record),
                mActivity.getString(R.string.header_toolbar_gallery),
        };
        // The gallery entry is only a round border; updateAlbumThumb later places the newest album
        // thumbnail inside it.
        mToolResIds = new int[]{
                R.drawable.selector_btn_scene_switch,
                R.drawable.selector_btn_note,
                R.drawable.selector_btn_menu,
                R.drawable.selector_btn_record,
                R.drawable.bg_round_14_trans_stroke_white
        };
        // Only the first three types are built here. Record and gallery come from
        // addRightSectionItem, which reuses these arrays.
        mItemList = new SparseArray<>(3);
        for (int i = 0; i < 3; i++) {
            FrmHeaderToolItem item;
            // Types 0 and 1 use the horizontal item style and go on the left; type 2 is a
            // full-height item on the right.
            if (i < 2) {
                item = new FrmHeaderToolHorizontalItem(mActivity);
                ((FrmHeaderToolHorizontalItem) item).convertSize();
            } else {
                item = new FrmHeaderToolItem(mActivity);
                item.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // The loop index is passed as the click type, so the index must equal the matching
            // HEADER_TOOL_TYPE constant.
            item.onClick(this::onItemClick, i)
                    .name(mToolStrings[i])
                    .resId(mToolResIds[i])
                    .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_white_blue5));

            if (belongLeft(i)) {
                mLayoutLeft.addView(item.getViewGroup());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getViewGroup().getLayoutParams();
                // The first left item sits flush and the second gets an 8dp gap before it.
                lp.leftMargin = SizeUtils.dp2px(i == 0 ? 0 : 8);
            } else {
                mLayoutRight.addView(item.getViewGroup());
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getViewGroup().getLayoutParams();
                // Only the menu item gets a 20dp end margin; any other right-side item from this
                // loop would get none.
                lp.rightMargin = (i == 2) ? SizeUtils.dp2px(20) : 0;
            }
            mItemList.put(i, item);
        }

        // The listener is copied into a local first so a concurrent onEvent call cannot swap it
        // between the null check and its use.
        mFrmHeaderEditor.onItemClick((eventId, view) -> {
            OnEventListener mListener = this.mListener;
            if (mListener == null) {
                return;
            }
            MainViewHelper.dispatchEditorEvent(false, 0, eventId, mListener);
            // After the event is dispatched, ids 8001 and 8002 deselect the scene-edit item (type
            // 6) and hide the editor, ids 25001 and 25002 do the same for the note item (type 1),
            // and 310 only toggles its own selection in the editor.
            if (eventId == 8001 || eventId == 8002) {
                setSelected(6, false);
                mFrmHeaderEditor.getViewGroup().setVisibility(View.GONE);
            } else if (eventId == 25001 || eventId == 25002) {
                setSelected(1, false);
                mFrmHeaderEditor.getViewGroup().setVisibility(View.GONE);
            } else if (eventId == 310) {
                mFrmHeaderEditor.toggleSelect(eventId);
            }
        });
    }

    /**
     * add item tool
     */
    private void addStrokeItem() {
        // The stroke item goes to the front of the right layout but is not stored in mItemList, so
        // setSelected, setEnable and setVisible cannot reach it; isSelected reads it directly.
        mStrokeItem = new FrmHeaderToolItem(mActivity);
        mStrokeItem.resId(R.drawable.selector_btn_annotation)
                .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_header_editor))
                .onClick(this::onItemClick, HEADER_TOOL_TYPE_STROKE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = SizeUtils.dp2px(4);
        mLayoutRight.addView(mStrokeItem.getViewGroup(), 0, lp);

    }

    /**
     * Null until addStrokeItem has run.
     */
    FrmHeaderToolItem mStrokeItem;

    /**
     * add right section item
     *
     * @param type
     */
    public void addRightSectionItem(int type) {
        // Makes a second add of the same type a no-op, so no duplicate views appear.
        if (hasItem(type)) {
            return;
        }
        FrmHeaderToolItem item = new FrmHeaderToolItem(mActivity);
        item.setSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Label and icon are read from the arrays by type, so type must be a valid index into them
        // (0 to 4).
        item.onClick(this::onItemClick, type)
                .name(mToolStrings[type])
                .resId(mToolResIds[type])
                .textColor(ContextCompat.getColorStateList(mActivity, R.color.selector_white_blue5));
        // INVISIBLE rather than GONE, so a watcher's toolbar keeps the same spacing as an
        // operator's.
        item.getViewGroup().setVisibility(ObserverManager.getInstance().isOperator() ? View.VISIBLE : View.INVISIBLE);
        // Inserted at index 0, so each newly added item lands left of the earlier ones: adding
        // record and then gallery gives the order gallery, record, menu.
        mLayoutRight.addView(item.getViewGroup(), 0);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getViewGroup().getLayoutParams();
        lp.rightMargin = SizeUtils.dp2px(30);
        mItemList.put(type, item);
    }

    public void removeRightSectionItem(int type) {
        // Does nothing if the type was never added.
        FrmHeaderToolItem item = mItemList.get(type);
        if (item != null) {
            mLayoutRight.removeView(item.getViewGroup());
            mItemList.remove(type);
        }
    }

    public int getGalleryCenterMarginEnd() {
        // Mixes dp values with a raw 40 px. At a density of 2.0 this is 28 + 60 + 40 + 40 = 168
        // px.
        return SizeUtils.dp2px(14) + SizeUtils.dp2px(30) + 40 + SizeUtils.dp2px(20);
    }

    /**
     * check if the name item exists in the toolbar
     *
     * @param type
     * @return
     */
    public boolean hasItem(int type) {
        // Types added through addRightSectionItem count here as well.
        return mItemList.indexOfKey(type) >= 0;
    }

    /**
     * destroy frame
     */
    public void destroy() {
        // Undoes what onCreate and the recording timer set up; the timer is unregistered only if a
        // task was ever created.
        mFrmHeaderEditor.destroy();
        if (mSelfIncTask != null) {
            MainManager.getInstance().getTimerManager().unregisterTimerTask(mSelfIncTask);
        }
        mLayoutAutoRecord.onDestroy();
        MainManager.getInstance().getSceneManager().unregisterRecordStatusObserver(this);
    }

    @Override
    public void onCreate() {
        // From here on, onRecordStatusUpdate receives status reports until destroy unregisters
        // this observer.
        MainManager.getInstance().getSceneManager().registerRecordStatusObserver(this);
    }

    /**
     * when changed to watcher compared to previous operator
     */
    public void changeToWatcher() {
        // Passes status 1, which handleLockScreen treats as the watcher branch, together with the
        // current lock flag.
        handleLockScreen(1, ObserverManager.getInstance().getObserverStatus().observerLocked);
    }

    /**
     * handle lock screen event
     *
     * @param operatorStatus
     */
    public void handleLockScreen(int operatorStatus, boolean lockScreen) {
        // Any status other than 2 counts as a watcher: the left buttons are hidden and deselected,
        // the whole bar is hidden while the screen is locked, media tools become invisible and the
        // title replaces the recording display.
        if (operatorStatus != 2) {
            mLayoutLeft.setVisibility(View.INVISIBLE);
            setSelected(0, false);
            setSelected(1, false);
            if (lockScreen) {
                mView.setVisibility(View.GONE);
            } else {
                mView.setVisibility(View.VISIBLE);
            }
            handleMediaTools(false);
            mLayoutRecordingSubscribe.setVisibility(View.GONE);
            mLayoutAutoRecord.changeToWatcher();
            mLayoutTitle.setVisibility(View.VISIBLE);

        } else {
            // The operator branch leaves the recording display alone; changeToOperator restores it
            // afterwards if recording is in progress.
            mView.setVisibility(View.VISIBLE);
            mLayoutLeft.setVisibility(View.VISIBLE);
            mLayoutRight.setVisibility(View.VISIBLE);
            mLayoutAutoRecord.changeToOperator();
            handleMediaTools(true);
        }
    }

    private void handleMediaTools(boolean show) {
        // Types in MEDIA_TOOLS that were never added are skipped.
        for (int type : MEDIA_TOOLS) {
            FrmHeaderToolItem item = mItemList.get(type);
            if (item != null) {
                item.getViewGroup().setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * when changed to operator compared to previous watcher
     */
    public void changeToOperator() {
        // Shows the operator layout, then puts back the recording display that the watcher branch
        // hid, asking ObserverManager again for the role.
        handleLockScreen(2, false);
        if (mLocalIsRecording) {
            //已经在录制中
            if (ObserverManager.getInstance().isOperator()) {
                mLayoutTitle.setVisibility(View.GONE);
                mLayoutRecordingSubscribe.setVisibility(View.VISIBLE);
            } else {
                mLayoutRecordingSubscribe.setVisibility(View.GONE);
                mLayoutTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * single click event
     *
     * @param type
     * @param v
     */
    private void onItemClick(int type, View v) {
        // Only accepted clicks update the timestamp. With clicks at 0, 300 and 600 ms, the one at
        // 300 is dropped and the one at 600 is accepted because 600 - 0 >= 500.
        long timeInterval = System.currentTimeMillis() - lastSwitchTimeMillis;
        Logger.d(TAG, "onItemClick click timeInterval " + timeInterval);
        if (timeInterval < SAFETY_INTERVAL) {
            Logger.i(TAG, "click is too fast, ignore this click.");
            return;
        }
        OnEventListener mListener = this.mListener;
        if (mListener != null) {
            mListener.onHeaderBarEvent(type, v);
        }
        // Set even when no listener is attached, so the debounce also applies to clicks that go
        // nowhere.
        lastSwitchTimeMillis = System.currentTimeMillis();
    }

    /**
     * Unknown types are ignored. Selecting FTB disables scene editing and note adding, and
     * deselecting it enables them again.
     */
    public void setSelected(int type, boolean selected) {
        if (mItemList.indexOfKey(type) >= 0) {
            mItemList.get(type).getViewGroup().setSelected(selected);

            if (type == HEADER_TOOL_TYPE_FTB) {
                boolean enable = !selected;
                setEnable(HEADER_TOOL_TYPE_SCENE_EDIT, enable);
                setEnable(HEADER_TOOL_TYPE_SCENE_ADD_NOTE, enable);
            }
        }
    }

    /**
     * Forwards enablement to the item; types that are not present are ignored.
     */
    public void setEnable(int type, boolean enable) {
        if (mItemList.indexOfKey(type) >= 0) {
            mItemList.get(type).setEnable(enable);
        }
    }

    /**
     * Uses GONE, so a hidden item also gives up its space, unlike handleMediaTools.
     */
    public void setVisible(int type, boolean visible) {
        if (mItemList.indexOfKey(type) >= 0) {
            mItemList.get(type).getViewGroup().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * The stroke type is checked first because that item is kept outside mItemList.
     */
    public boolean isSelected(int type) {
        if (type == HEADER_TOOL_TYPE_STROKE) {
            return mStrokeItem.getViewGroup().isSelected();
        } else if (mItemList.indexOfKey(type) >= 0) {
            return mItemList.get(type).getViewGroup().isSelected();
        }
        return false;
    }

    /**
     * Only one listener is kept; each call replaces the previous one, and null stops event
     * delivery.
     */
    public void onEvent(OnEventListener listener) {
        mListener = listener;
    }


    /**
     * set title
     *
     * @param title
     */
    public void setTitle(String title) {
        mTvSceneName.setText(title);
    }

    /**
     * set subscribe
     *
     * @param subscribe
     */
    public void setSubscribe(String subscribe) {
        mTvSubscribe.setText(subscribe);
    }

    /**
     * When set to blank tab, blank window scene name
     *
     * @param blankTab
     */
    public void convertBlankScene(boolean blankTab) {
        // A blank tab hides the scene name and shows the subscribe text at 18sp instead of 11sp
        // (setTextSize uses sp by default).
        if (blankTab) {
            mTvSceneName.setVisibility(View.GONE);
            mTvSubscribe.setTextSize(18);
        } else {
            mTvSceneName.setVisibility(View.VISIBLE);
            mTvSubscribe.setTextSize(11);
        }
    }

    /**
     * get compose setting view
     *
     * @return
     */
    public View getComposeSettingView() {
        return mFrmHeaderEditor.getView(107);
    }

    /**
     * get shape chooser view
     *
     * @return
     */
    public View getShapeChooserView() {
        // Key 303 is the same editor entry that updateEditorShape gives a new label and icon.
        return mFrmHeaderEditor.getView(303);
    }

    /**
     * get style chooser view
     *
     * @return
     */
    public View getStyleChooserView() {
        // Key 305 is the same editor entry that setAnnotationColor gives a new icon.
        return mFrmHeaderEditor.getView(305);
    }


    public void updateSelectedLayer() {
        mFrmHeaderEditor.updateSelectedLayer();
    }


    public void setMusicCover(int resId) {

    }

    public void setMusicProgress(float progressPercent) {

    }

    @Override
    public void onNotify(ResourceProtocol.NotifyMusicStatus notify) {
        setMusicCover(notify.musicId);
        // The reported progress is divided by 1,000,000 and then scaled to a percent, so 250000
        // becomes 25.0.
        setMusicProgress((notify.progress / 1000000f) * 100);
    }


    /**
     * set suitable string resources for toolbars.
     *
     * @param type
     * @param text
     */
    public void setSuitableString(int type, String text) {
        // The cached label is updated together with the item, and the type must already be in
        // mItemList.
        mToolStrings[type] = text;
        mItemList.get(type).name(text);
    }

    /**
     * set dynamic icon resources for toolbars
     *
     * @param type
     * @param resId
     */
    public void setSuitableRes(int type, int resId) {
        // Keeps the cached icon in step with the item, so items rebuilt from the arrays later use
        // it too.
        mToolResIds[type] = resId;
        mItemList.get(type).resId(resId);
    }

    /**
     * based on the scene mode, convert to annotation status
     *
     * @param sceneMode
     */
    public void convertNoteSceneMode(int sceneMode) {
        // Scene mode 4 selects the note item; any other mode selects the scene item. Either way
        // the note item then gets back its default label and icon.
        if (sceneMode == 4) {
            setSelected(0, false);
            setSelected(1, true);
        } else {
            setSelected(0, true);
            setSelected(1, false);
        }
        //重置默认图标
        setSuitableString(1, mActivity.getString(R.string.source_type_note));
        setSuitableRes(1, R.drawable.selector_btn_note);
    }

    public void convertAnnotation(boolean annotation) {
        // Switches the editor's mode and makes it visible; hiding it again happens in the editor
        // click handler.
        mFrmHeaderEditor.convertAnnotation(annotation);
        mFrmHeaderEditor.getViewGroup().setVisibility(View.VISIBLE);
    }

    public boolean isAnnotationMode() {
        // True only while the editor is both shown and set to annotation mode.
        return UIHelper.isVisible(mFrmHeaderEditor.getViewGroup()) && mFrmHeaderEditor.isAnnotation();
    }

    public void selectEditorItem(int type) {
        mFrmHeaderEditor.selectItem(type);
    }

    public FrmHeaderEditor getHeaderEditor() {
        return mFrmHeaderEditor;
    }

    public void setAnnotationColor(int resId) {
        // The palette selector is swapped for its header version before being placed on editor
        // entry 305.
        mFrmHeaderEditor.setSuitableRes(305,
                getHeaderAnnotationColorRes(resId));
    }

    @Override
    public void handleReceive(int cmd, String json, Command command) {
        // Commands other than the two handled here are ignored.
        switch (cmd){
            case SceneProtocol.CMD_NOTE_REQUEST_GET_ANNOTATION_CONFIG:
                // The stored shape type is cast to int. Types 1, 2 and 4 relabel the shape entry
                // through updateEditorShape, the others select an editor item directly, and
                // unknown types change nothing.
                int type = (int) MainManager.getInstance().getSceneManager().getNoteManager().getAnnotationStatus().shapeType ;
                Logger.d(TAG,"handleReceive CMD_NOTE_REQUEST_GET_ANNOTATION_CONFIG debug_annotation eventType:"+type);
                switch (type){
                    case 0:
                        mFrmHeaderEditor.selectItem(302);
                        break;
                    case 1:
                    case 2:
                    case 4:
                        updateEditorShape(type);
                        break;
                    case 6:
                        mFrmHeaderEditor.selectItem(306);
                        break;
                    case 5:
                        mFrmHeaderEditor.selectItem(301);
                        break;
                    case 3:
                        mFrmHeaderEditor.selectItem(300);
                        break;
                }
                break;
            case SceneProtocol.CMD_REQUEST_GET_DEVICE_STATUS:
                // If the device is recording, the remaining time is set first because
                // updateRecordState(true) renders mLocalRemainTime. That call starts the timer
                // only if recording was not already known, and the device times are copied in
                // afterwards so they overwrite the zeros it writes.
                SceneProtocol.RecordStatus recordStatus = MainManager.getInstance().getSceneManager().getRecordStatus();
                if(recordStatus.recording == 1){
                    mLocalRemainTime = recordStatus.timeRemaining;
                    updateRecordState(true);
                    mLocalIsRecording = true;
                    mLocalRecordTime = recordStatus.timeRecording;
                    mRecordingTime = recordStatus.timeRecording;
                    mRemainingTime = recordStatus.timeRemaining;
                } else {
                    mLocalIsRecording = false;
                }
                break;
        }
    }

    public int getEditorShapeType() {
        return mEditorShapeType;
    }


    public void updateEditorShape(int shapeType){
        // Stored before the switch; the default branch sets it back to -1.
        mEditorShapeType = shapeType;
        switch (shapeType) {
            case 1:
                //rect
                mFrmHeaderEditor.setSuitableRes(303,
                        R.drawable.selector_header_rect);
                mFrmHeaderEditor.setSuitableString(303,
                        mActivity.getString(R.string.annotation_rect));
                break;
            case 2:
                //circle
                mFrmHeaderEditor.setSuitableRes(303,
                        R.drawable.selector_header_circle);
                mFrmHeaderEditor.setSuitableString(303,
                        mActivity.getString(R.string.annotation_circle));
                break;
            case 4:
                //arrow
                mFrmHeaderEditor.setSuitableRes(303,
                        R.drawable.selector_header_arrow);
                mFrmHeaderEditor.setSuitableString(303,
                        mActivity.getString(R.string.annotation_arrow));
                break;
            // Any type other than 1, 2 or 4 gets the generic shape label with the rect icon.
            default:
                //generic shape
                mEditorShapeType = -1;
                mFrmHeaderEditor.setSuitableRes(303,
                        R.drawable.selector_header_rect);
                mFrmHeaderEditor.setSuitableString(303,
                        mActivity.getString(R.string.annotation_shape));
                break;
        }
    }

    public void setBgSourceId(int bgSourceId) {
        // Only a CustomCommand reply carries the bitmap; other replies leave the editor background
        // as it is.
        MainManager.getInstance().requestPicThumb(bgSourceId, 0, true, new Receiver() {
            @Override
            public void handleReceive(int cmd, String s, Command command) {
                if (command instanceof CustomCommand) {
                    mFrmHeaderEditor.setBgBitmap(((CustomCommand) command).getBitmap());
                }
            }
        });
    }


    /**
     * Each call builds a new task and keeps it in mSelfIncTask, which destroy and
     * updateRecordState(false) use to unregister it.
     */
    public TimerTask getTask() {
        mSelfIncTask= new TimerTask() {
            @Override
            public void run() {
                // Posting to the view runs the update on the UI thread, so the counters are only
                // changed there.
                mView.post(() -> {
                    // Values are drawn before being stepped, so the first tick shows the starting
                    // values unchanged.
                    updateRecordState(mLocalRecordTime, mLocalRemainTime,true);
                    mLocalRecordCarry += mLocalAdvance;
                    mLocalRecordTime += (long) mLocalRecordCarry;
                    mLocalRecordCarry -= (long) mLocalRecordCarry;
                    mLocalRemainCarry += mLocalDecline;
                    // With a decline of 0.7 the carry goes 0.7, 1.4, 1.1, 0.8, 1.5, taking off 0,
                    // 1, 1, 0, 1, which is 3 seconds over 5 ticks.
                    mLocalRemainTime -= (long) mLocalRemainCarry;
                    mLocalRemainCarry -= (long) mLocalRemainCarry;

                });
            }
        };
      return mSelfIncTask;
    }


    public boolean isRecordError() {
        return mRecordError;
    }

    /**
     * @param recordTime
     * @param remainTime
     */
    private void updateRecordState(long recordTime, long remainTime, boolean local) {
        // Both times are in seconds. The remaining-time line turns red at 300 or below and orange
        // at 600 or below; otherwise -1 is passed, so 450 gives orange and 900 gives -1.
        String sRemain = UIHelper.formatRemainTime(remainTime);
        String about = String.format(mActivity.getString(R.string.record_time_left), sRemain);
        String sRecord = UIHelper.formatRecordTime(recordTime);
        Logger.d(TAG, "getTask display mLocalRemainTime " + mLocalRemainTime + "  remainTime:" + sRemain + " timer:" + local);

        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(about);
        int realIndex = about.indexOf(sRemain);

        int color = -1;
        if (remainTime <= 300) {
            color = ContextCompat.getColor(mActivity, R.color.red5);
        } else if (remainTime <= 600) {
            color = ContextCompat.getColor(mActivity, R.color.orange1);
        }
        mLayoutRecordingSubscribe.title(sRecord).about(about).aboutColor(color);
        if(local){
            // Only ticks from the timer task call status(); the one-off renders at start and stop
            // pass false.
            mLayoutRecordingSubscribe.status();
        }
    }


    /**
     * Redraws only the remaining-time line with the same colour limits, leaving the recording
     * title as it is.
     */
    private void updateRemainState(long remainTime) {
        String sRemain = UIHelper.formatRemainTime(remainTime);
        String about = String.format(mActivity.getString(R.string.record_time_left), sRemain);
        int color = -1;
        if (remainTime <= 300) {
            color = ContextCompat.getColor(mActivity, R.color.red5);
        } else if (remainTime <= 600) {
            color = ContextCompat.getColor(mActivity, R.color.orange1);
        }
        mLayoutRecordingSubscribe.about(about).aboutColor(color);
    }


    /**
     * update recording state, should remove timer task.
     *
     * @param recordStart
     */
    public void updateRecordState(boolean recordStart) {
        // Reacts only to a change of state, so repeated start or stop calls do nothing. The error
        // flag is cleared here, which allows onRecordStatusUpdate to show one new error toast for
        // this recording.
        if (recordStart && !mLocalIsRecording) {
            mLocalIsRecording = true;
            mRecordError = false;
            //show recording
            if(ObserverManager.getInstance().isOperator()) {
                Logger.d(TAG,"updateRecordState recordStart true, mLayoutTitle GONE mLayoutRecordingSubscribe VISIBLE");

                mLayoutTitle.setVisibility(View.GONE);
                mLayoutRecordingSubscribe.setVisibility(View.VISIBLE);
            } else {
                Logger.d(TAG,"updateRecordState recordStart true, mLayoutTitle VISIBLE mLayoutRecordingSubscribe GONE");

                mLayoutRecordingSubscribe.setVisibility(View.GONE);
                mLayoutTitle.setVisibility(View.VISIBLE);
            }

            // The remaining-time line stays hidden until the first device report after start shows
            // it in onRecordStatusUpdate.
            mLayoutRecordingSubscribe.showAbout(false);
            mRecordingTime = 0;
            mRemainingTime = 0;
            mLocalRecordTime = 0;
            mLocalAdvance = 1.0f;
            mLocalDecline = 1.0f;
            // Each tick adds about 1.0 to a time counted in seconds, so the display assumes one
            // run per 1000-unit period.
            MainManager.getInstance().getTimerManager().registerTimerTask(getTask(), 0L, 1000);
            updateRecordState(mLocalRecordTime, mLocalRemainTime,false);
        } else if (!recordStart && mLocalIsRecording) {
            // Stopping leaves mLocalRemainTime as it was, so the final render shows the last
            // remaining time with a record time of 0.
            Logger.d(TAG,"updateRecordState recordStart false mLayoutTitle VISIBLE mLayoutRecordingSubscribe GONE");

            mLocalIsRecording = false;
            mLayoutTitle.setVisibility(View.VISIBLE);
            mLayoutRecordingSubscribe.setVisibility(View.GONE);
            MainManager.getInstance().getTimerManager().unregisterTimerTask(mSelfIncTask);
            mRecordingTime = 0;
            mRemainingTime = 0;
            mLocalRecordTime = 0;
            mLocalAdvance = 1.0f;
            mLocalDecline = 1.0f;
            updateRecordState(0,mLocalRemainTime,false);
        }
    }


    /**
     * update album thumbnail in the icon.
     */
    public void updateAlbumThumb() {
        // Nothing happens until the gallery item has been added.
        if (mItemList.indexOfKey(HEADER_TOOL_TYPE_GALLERY) >= 0) {
            FrmHeaderToolItem item = mItemList.get(HEADER_TOOL_TYPE_GALLERY);
            item.foreground(R.drawable.bg_border_round_14_white_1).corner(SizeUtils.dp2px(14));
            MainManager.getInstance().getCommandManager().requestGetAlbumItems(0,2, new Receiver() {
                @Override
                public void handleReceive(int cmd, String s, Command command) {
                    // A null parse result leaves the icon as it is; an empty or missing list
                    // clears the image.
                    ResourceProtocol.ResponseGetAlbumList response =GsonUtils.fromJson(s, ResourceProtocol.ResponseGetAlbumList.class);
                    if (response != null) {
                        List<ResourceProtocol.ResourceInfo> sourceList = response.getSourceList();
                        if (sourceList != null && sourceList.size() > 0) {
                            ResourceProtocol.ResourceInfo resourceInfo = sourceList.get(0);
                            if (resourceInfo.getId() != previewResourceId) {
                                // The thumbnail is fetched over HTTP from the connected device's
                                // IP at the item's thumb path and drawn 28dp square.
                                Uri uri = Uri.parse(String.format("http://%s/%s",
                                        ConnectionHelper.getInstance().getConnectionIp(),
                                        resourceInfo.getThumbPath()));
                                GlideEngine.getInstance().loadThumbnail(mActivity, SizeUtils.dp2px(28), SizeUtils.dp2px(28),
                                        ContextCompat.getDrawable(mActivity,R.drawable.bg_round_14_trans_stroke_white),
                                        (ImageView) item.findView(R.id.ivItem),uri);
                            }
                        } else {
                            ImageView imageView = (ImageView) item.findView(R.id.ivItem);
                            if (imageView != null) {
                                imageView.setImageDrawable(null);
                            }
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onRecordStatusUpdate(SceneProtocol.RecordStatus recordStatus) {
        if (recordStatus != null) {
            LogUtils.d(
                    "CMD_ALBUM_RECORDING_NOTIFY mRecordingTime=" + recordStatus.timeRecording +
                            " mRemainingTime=" + recordStatus.timeRemaining +
                            " mRecordError=" + mRecordError +
                            " lastError=" + recordStatus.lastRecordError +
                            " recording=" + recordStatus.recording +
                            " recordState=" + recordStatus.recordState +
                            " mLocalIsRecording=" + mLocalIsRecording
            );
            if (recordStatus.lastRecordError != 0 && !mRecordError) {
                // update error state
                LogUtils.d("CMD_ALBUM_RECORDING_NOTIFY showTextToast");
                MainViewHelper.showTextToast(mActivity, MainViewHelper.getSuitableRecordError(recordStatus.lastRecordError));
                mRecordError = true;
            }
            // A start is only announced on the EventBus; the local flag stays false for the rest
            // of this call, so the tracking block below is skipped for this report.
            if (!mLocalIsRecording && recordStatus.recording == 1) {
                // record start
                EventBus.getDefault().post(new EventMessage.RecordMessage(true));
            }
            if (mLocalIsRecording) {
                mRecordingTime = recordStatus.timeRecording;
                mRemainingTime = recordStatus.timeRemaining;
                //  用于进度的追踪逻辑，避免时间显示的突兀。
                //  上报值比本地值大1到5范围内，本地增速（系数1.3f）；小1到5范围内，本地降速（系数0.7f）；否则1:1追踪。
                //  相差超过5，则直接将本地显示值设为上报值。
                if (mRecordingTime > mLocalRecordTime + 5) {
                    mLocalRecordTime = mRecordingTime;
                    mLocalAdvance = 1.0f;
                } else if (mRecordingTime > mLocalRecordTime + 1) {
                    mLocalAdvance = 1.3f;
                } else if (mRecordingTime < mLocalRecordTime - 5) {
                    mLocalRecordTime = mRecordingTime;
                    mLocalAdvance = 1.0f;
                } else if (mRecordingTime < mLocalRecordTime - 1) {
                    mLocalAdvance = 0.7f;
                } else {
                    mLocalAdvance = 1.0f;
                }
                // The remaining time is tracked in reverse: with a local 600, a report of 597
                // speeds the countdown to 1.3, and a report of 610 jumps straight to 610.
                if (mRemainingTime > mLocalRemainTime + 5) {
                    mLocalRemainTime = mRemainingTime;
                    mLocalDecline = 1.0f;
                } else if (mRemainingTime > mLocalRemainTime + 1) {
                    mLocalDecline = 0.7f;
                } else if (mRemainingTime < mLocalRemainTime - 5) {
                    mLocalRemainTime = mRemainingTime;
                    mLocalDecline = 1.0f;
                } else if (mRemainingTime < mLocalRemainTime - 1) {
                    mLocalDecline = 1.3f;
                } else {
                    mLocalDecline = 1.0f;
                }


                // The line was hidden at start, so this runs once, on the first report of a
                // recording.
                if (!mLayoutRecordingSubscribe.isAboutShow() && mLocalIsRecording) {
                    //第一次进来后展示
                    updateRemainState(mLocalRemainTime);
                    mLayoutRecordingSubscribe.showAbout(true);
                }

                //根据自身状态机条件 更新状态
                if (recordStatus.recording == 0 && mLocalIsRecording) {
                    updateRecordState(false);
                    MainManager.getInstance().getSceneManager().setRecording(recordStatus.recording == 1);
                    if (mListener != null) {
                        mListener.onHeaderBarEvent(SCENE_EDIT_EVENT_RECORD_INTERRUPTED, mView);
                    }
                }
            } else {
                Logger.w("debug_record",TAG,"mLocalIsRecording is false");
            }
            // The auto-record status is updated for every non-null report, whatever the local
            // recording state.
            mLayoutAutoRecord.setState(recordStatus);
        }
    }


    /**
     * Positions 0 and 1 are the left section; everything else goes on the right.
     */
    private boolean belongLeft(int pos) {
        return pos <= 1;
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Maps each annotation palette selector to its header version; any selector not listed falls
     * back to the red one.
     */
    public static int getHeaderAnnotationColorRes(int colorRes) {
        switch (colorRes) {
            case R.drawable.selector_btn_color_black:
                return R.drawable.selector_btn_header_color_black;
            case R.drawable.selector_btn_color_blue:
                return R.drawable.selector_btn_header_color_blue;
            case R.drawable.selector_btn_color_dblue:
                return R.drawable.selector_btn_header_color_dblue;
            case R.drawable.selector_btn_color_gray:
                return R.drawable.selector_btn_header_color_gray;
            case R.drawable.selector_btn_color_green:
                return R.drawable.selector_btn_header_color_green;
            case R.drawable.selector_btn_color_orange:
                return R.drawable.selector_btn_header_color_orange;
            case R.drawable.selector_btn_color_purple:
                return R.drawable.selector_btn_header_color_purple;
            case R.drawable.selector_btn_color_scarlet:
                return R.drawable.selector_btn_header_color_scarlet;
            case R.drawable.selector_btn_color_white:
                return R.drawable.selector_btn_header_color_white;
            case R.drawable.selector_btn_color_yellow:
                return R.drawable.selector_btn_header_color_yellow;
            default:
                return R.drawable.selector_btn_header_color_red;
        }
    }
}
