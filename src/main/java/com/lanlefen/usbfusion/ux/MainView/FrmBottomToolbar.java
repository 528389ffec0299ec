/*
 * Runs a collapsible annotation toolbar made of a horizontal RecyclerView of tool items and a
 * draggable handle image that opens and closes the list by animating its width. The items come
 * from a customized tool list saved in preferences, checked against default tables, and are
 * rebuilt whenever note mode or the user's role changes. Item clicks become tool ids that go to
 * the OnEventListener and set the adapter's selection, while device-status responses turn shape
 * types back into tool ids and send the matching shape again. mLastBottomItem and
 * mCurAnnotationShapeType are shared by the click handler, handleReceive and annotationChanged.
 * setupUiHandlers must run before initView, because initView uses the views it looks up.
 */
package com.lanlefen.usbfusion.ux.MainView;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.CustomApplication;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.AnnotationBuilder;
import com.lanlefen.usbfusion.model.AnnotationProtocol;
import com.lanlefen.usbfusion.model.EventMessage;
import com.lanlefen.usbfusion.model.ItemSession;
import com.lanlefen.usbfusion.model.OnEventListener;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.observer.Dispatcher;
import com.lanlefen.usbfusion.utils.ArrayUtils;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.Log;
import com.lanlefen.usbfusion.utils.Logger;
import com.lanlefen.usbfusion.utils.SharedPreferencesUtils;
import com.lanlefen.usbfusion.utils.UIHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.ToolbarItemAdapter;
import com.lanlefen.usbfusion.ux.MainView.Popup.FrmShapeChooserPopup;
import com.lanlefen.usbfusion.ux.MainView.tools.config.DefaultConfig;
import com.lanlefen.usbfusion.ux.MainView.tools.data.CustomizeToolData;
import com.lanlefen.usbfusion.ux.MainView.tools.data.CustomizeToolItemData;
import com.lanlefen.usbfusion.ux.Utils.CustomGridLayoutManager;
import com.lanlefen.usbfusion.ux.Utils.MovedImageView;
import com.lanlefen.usbfusion.ux.Utils.MovedRecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Frame whose root view mView holds the handle and the list; it also receives command responses
 * through handleReceive and serves as the callback of its own mHandler.
 */
public class FrmBottomToolbar extends FrameHelper.AbsFrame implements View.OnClickListener, Receiver, Handler.Callback {

    private static final String TAG = "FrmBottomToolbar";

    /**
     * Tool ids serve as the item ids of the adapter sessions and as the codes passed to
     * onBottomBarEvent; ids 0 to 13 are also the positions read from
     * DefaultConfig.HM_SESSION_METER in initView.
     */
    public static final int BOTTOM_TOOL_EVENT_LASERPOINT = 0x00;
    public static final int BOTTOM_TOOL_EVENT_PATH = 0x01;
    public static final int BOTTOM_TOOL_EVENT_HIGHLIGHT = 0x02;
    public static final int BOTTOM_TOOL_EVENT_SHAPE = 0x03;
    public static final int BOTTOM_TOOL_EVENT_TEXT = 0x04;
    public static final int BOTTOM_TOOL_EVENT_WHITEBOARD = 0x05;
    public static final int BOTTOM_TOOL_EVENT_ERASE = 0x06;
    public static final int BOTTOM_TOOL_EVENT_UNDO = 0x07;
    public static final int BOTTOM_TOOL_EVENT_REDO = 0x08;
    public static final int BOTTOM_TOOL_EVENT_CLEAN = 0x09;
    public static final int BOTTOM_TOOL_EVENT_EXTRA = 0x0A;
    public static final int BOTTOM_TOOL_EVENT_MORE = 0x0B;
    public static final int BOTTOM_TOOL_EVENT_ARROWPATH = 0x0C;
    public static final int BOTTOM_TOOL_EVENT_FLASHLIGHT = 0x0D;
    public static final int BOTTOM_TOOL_EVENT_BG = 0x0E;
    /**
     * Status codes kept well above the tool range, so a listener can tell them apart from tool
     * ids; they are sent when the list opens, closes or a drag snap begins.
     */
    public static final int BOTTOM_TOOL_EVENT_SHOW = 0x2710;
    public static final int BOTTOM_TOOL_EVENT_HIDDEN = 0x2711; // hidden view;
    public static final int BOTTOM_TOOL_EVENT_DRAG_ABORT = 0x2712;

    public static final int BOTTOM_TOOL_EVENT_COLOR = 1000; // 1000 + color;

    /**
     * Holds the tool items; dragging it vertically moves the whole frame and a quick left swipe
     * collapses it.
     */
    private MovedRecyclerView mRecyclerView;
    private OnEventListener mListener;
    private ArrayList<Integer> mItems = new ArrayList<>();
    private Handler mHandler = new Handler(this);
    /**
     * Handle that toggles the list on click and drags the frame in both axes.
     */
    private MovedImageView mIvAnnotation;
    /**
     * Adapter position of the last accepted item click; it is written only by the click handler.
     */
    private int mIndex = -1;
    private boolean mToolbarVisible = true;
    private CustomGridLayoutManager layoutManager;


    /**
     * Shape type code, not a tool id, of the current annotation; -1 until a click, status response
     * or annotationChanged sets it, and 10 is the code that getSuitablePosition maps to the
     * flashlight tool.
     */
    private int mCurAnnotationShapeType = -1;

    /**
     * 上一次批注小于的 工具的按钮 便于恢复
     * ==四个批注工具 和  橡皮
     */
    private int mLastBottomItem = FrmBottomToolbar.BOTTOM_TOOL_EVENT_PATH;

    /**
     * 默认标注模式是 紧贴 底部
     */
    private boolean mAlignBottom = true;

    /**
     * Used to post showToolbar onto the main looper from a Dispatcher callback.
     */
    public Handler mMainHandler = new Handler(Looper.getMainLooper());
    private TextView mTvAdd;
    private TextView mTvDecrease;
    private ToolbarItemAdapter mAdapter;
    private static String[] mStrings;
    /**
     * Starts at 60dp and is only ever lowered, by calSuitableWidth, before it is handed to the
     * adapter in initView.
     */
    private int mMaxItemWidth = SizeUtils.dp2px(60);
    /**
     * When false, arrow pen and flashlight clicks are refused with a toast, annotationChanged
     * returns at once, and a status response with shape type 9 or 10 is forced back to the path
     * tool.
     */
    private boolean mSupportArrowpenAndFlashlight = true;

    /**
     * Read once when the instance is built; screenHeight is the reference for the top or bottom
     * snap in both drag-release handlers.
     */
    private float screenWidth = UIHelper.getScreenWidth(mActivity);
    private float screenHeight = UIHelper.getScreenHeight(mActivity);
    /**
     * Set by setBlankMargin; they shift the snapped positions and enter the width calculation.
     */
    private int mVerticalMargin;
    private int mHorizontalMargin;

    int highLightWidth = 100;
    int lineWidth = 100;
    int textIndex = 6;

    public FrmBottomToolbar(Activity activity, ViewGroup group) {
        super(activity, group);
    }

    /**
     * Shrinks the per-item width so that the handle and 13 items fit the screen. The layout
     * reserves the left margin (horizontal margin + 17dp), 30dp padding, a 60dp first slot and
     * 14dp spacing. Example at 1px per dp with no margin: realWidth = 17 + 30 + 60 + 14 + 780 =
     * 901; on a 720px screen mMaxItemWidth = (720 - 121) / 13 = 46 by integer division. On a wide
     * enough screen the value is left as it was.
     */
    public void calSuitableWidth() {
        int screenWidth = UIHelper.getScreenWidth(mActivity);
        int marginLeft = mHorizontalMargin + SizeUtils.dp2px(17);
        int paddingLeft = SizeUtils.dp2px(30);
        int firstWidth = SizeUtils.dp2px(60);
        int space = SizeUtils.dp2px(14);
        int minWidth = SizeUtils.dp2px(60) * 13;
        int realWidth = marginLeft + paddingLeft + firstWidth + space + minWidth;
        if (screenWidth < realWidth) {
            mMaxItemWidth = (screenWidth - marginLeft - paddingLeft - firstWidth - space) / 13;
            LogUtils.d("calSuitableWidth mMaxItemWidth="+mMaxItemWidth);
        }
    }

    /**
     * Call this before initView so that calSuitableWidth sees the horizontal margin; the drag
     * snaps read both values each time they run.
     */
    public void setBlankMargin(int topMargin,int leftMargin){
        mVerticalMargin = topMargin;
        mHorizontalMargin = leftMargin;
    }
    @Override
    protected void setupUiEvents() {

    }

    /**
     * Builds the initial items. It reads the saved customization, creates one session per default
     * tool 0 to 13, and keeps the ones that were never saved or are marked shown. It then sets up
     * the horizontal list, the click handler, the swipe-to-close touch handling and the
     * drag-and-snap behaviour of both the list and the handle.
     */
    public void initView() {
        String toolConfigJson = SharedPreferencesUtils.getCustomizeToolBar(mActivity);
        List<CustomizeToolItemData> dataList = new ArrayList<>();
        // With no saved configuration, dataList stays empty and every default tool is shown.
        if (!TextUtils.isEmpty(toolConfigJson)) {
            CustomizeToolData customizeToolData = GsonUtils.fromJson(toolConfigJson, CustomizeToolData.class);
            List<CustomizeToolItemData> toolDataList = customizeToolData.getToolDataList();
            if (!ArrayUtils.isEmpty(toolDataList))
                dataList.addAll(toolDataList);
        }
        calSuitableWidth();
        // mDefaultSessionList keeps all 14 defaults whatever their visibility; mItemSessions keeps
        // only the visible ones and is the list the adapter starts with.
        mDefaultSessionList = new ArrayList<>();
        mItemSessions = new ArrayList<>();
        // The bound is inclusive, so ids 0 to 13 are covered and BOTTOM_TOOL_EVENT_BG (14) is
        // never added here.
        for (int i = 0; i <= 13; i++) {
            ItemSession item = DefaultConfig.HM_SESSION_METER.get(i);
            ItemSession session = new ItemSession(i, mActivity.getResources().getString(item.nameId), item.resId);
            mDefaultSessionList.add(session);
            // The saved entry is matched by its position in the saved list, not by its id; a null
            // entry, or the null default passed here, leaves the tool shown.
            CustomizeToolItemData itemData = ArrayUtils.get(dataList, i, null);
            //没存过或者可见，就作为item显示
            if (itemData == null || itemData.isShown()) {
                mItemSessions.add(session);
            }
        }

        mRecyclerView.setHasFixedSize(true);
        // With no item animator, selection refreshes redraw without change animations.
        mRecyclerView.setItemAnimator(null);
        // orientation 0: horizontal
        layoutManager = new CustomGridLayoutManager(mActivity, 0, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // Item width must be set before the adapter is attached so that the first layout already
        // uses the shrunk width.
        mAdapter = new ToolbarItemAdapter(R.layout.item_bottom_toolbar, mItemSessions);
        mAdapter.setMaxItemWidth(mMaxItemWidth);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.bindToRecyclerView(mRecyclerView);

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Disabled items, such as undo or redo when nothing is available, swallow the
                // click with no state change and no event.
                if (!mAdapter.isItemEnable(view))
                    return;
                ItemSession session = mAdapter.getItem(position);
                int id = session.id;
                // While the laser pointer is the active tool, a click on any tool other than MORE
                // or EXTRA first sends a move far off screen, so the remote pointer vanishes
                // before the tool changes. This happens even when the click is refused further
                // down.
                if (mLastBottomItem == FrmBottomToolbar.BOTTOM_TOOL_EVENT_LASERPOINT && id != FrmBottomToolbar.BOTTOM_TOOL_EVENT_MORE && id != FrmBottomToolbar.BOTTOM_TOOL_EVENT_EXTRA) {
                    AnnotationProtocol.AnnotationStatus annotationStatus = MainManager.getInstance().getAnnotationManager().getCurrentStatus();
                    // move the laser point out of sight
                    MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(0).
                            actionType(AnnotationProtocol.ANNOTATION_ACTION_MOVE).
                            x(-1000000).
                            y(-1000000).
                            ts(TimeUtils.getNowMills()).
                            fillTouchParams(annotationStatus).
                            pressure(1).build(),true);
                }

                // Refused clicks return before the listener, the selection or mLastBottomItem is
                // touched.
                if (!mSupportArrowpenAndFlashlight
                        && (id == BOTTOM_TOOL_EVENT_ARROWPATH || id == BOTTOM_TOOL_EVENT_FLASHLIGHT)) {
                    Toast.makeText(mActivity,mActivity.getString(R.string.unsupport_arrowpen_and_flashlight),Toast.LENGTH_SHORT).show();
                    return;
                }
                Logger.d(TAG,"customize_tool_bar","onItemChildClick item " + id);
                // While the flashlight (shape type 10) is active: drawing tools 0 to 3, ERASE and
                // ARROWPATH reset the shape type to 3; TEXT is refused with a toast; FLASHLIGHT
                // keeps 10; action buttons such as UNDO (7) leave it unchanged. Example: a PATH
                // click (id 1) takes the else branch and sets 3.
                if (mCurAnnotationShapeType == 10){
                    if (id > 3 && id != BOTTOM_TOOL_EVENT_ERASE && id != BOTTOM_TOOL_EVENT_ARROWPATH){
                        if (id == BOTTOM_TOOL_EVENT_TEXT){
                            Toast.makeText(mActivity,mActivity.getString(R.string.prohibit_overlaying_text),Toast.LENGTH_SHORT).show();
                            return;
                        }else if (id == BOTTOM_TOOL_EVENT_FLASHLIGHT){
                            mCurAnnotationShapeType = 10;
                        }
                    }else {
                        mCurAnnotationShapeType = 3;
                    }
                }
                // Only drawing tools (ids 0 to 3, 6 and 12) are remembered as the tool to restore;
                // TEXT, WHITEBOARD, FLASHLIGHT and the action buttons never replace it.
                if (id > 3 && id != BOTTOM_TOOL_EVENT_ERASE && id != BOTTOM_TOOL_EVENT_ARROWPATH) {

                } else {
                    mLastBottomItem = id;
                }
                // The listener is told before the adapter selection changes, so it still sees the
                // previous selection while handling the event.
                if(null != mListener) {
                    mListener.onBottomBarEvent(id, true);
                }
                // Ids that become the selection are 0, 1, 2, 3, 5, 6, 12 and 13; of the other ids
                // only MORE is selected, and undo, redo, clean, extra and BG leave the selection
                // as it is.
                if((id <= BOTTOM_TOOL_EVENT_ERASE && id != BOTTOM_TOOL_EVENT_TEXT) || id == BOTTOM_TOOL_EVENT_ARROWPATH || id == BOTTOM_TOOL_EVENT_FLASHLIGHT){
                    // A second click on an already selected whiteboard turns it off instead of
                    // selecting it again.
                    if(id == BOTTOM_TOOL_EVENT_WHITEBOARD && mAdapter.isWBSelected()) {
                        cancelBoard();
                    } else {
		                // SHAPE is not selected here; setShape selects it once a concrete shape is
		                // known.
		                if (id != BOTTOM_TOOL_EVENT_SHAPE)
		                {
		                	mAdapter.setSelect(id);
		                }
                    }

                }else {
                    if(id == BOTTOM_TOOL_EVENT_MORE) {
                        mAdapter.setSelect(id);
                    }
                }

                mIndex = position;
            }
        });

        // The list starts invisible, so the first handle click goes to showToolbar, which acts
        // only on a list that is not visible.
        mRecyclerView.setVisibility(View.INVISIBLE);

        // Detects a left swipe that collapses the list. Between two consecutive MOVE samples the x
        // change must be below -40px while flagDismiss is still set; for example x 300 then 250
        // gives -50 and collapses. A vertical change over 20px clears flagDismiss until the next
        // DOWN, so a vertical drag cannot also collapse. An x of 0 acts as "no previous sample".
        // Returning false lets the list keep scrolling and receiving item clicks.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    LogUtils.d("FrmBottomBar lastMoveX=" + lastMoveX + " event.getX()=" + event.getX() + " distance=" + (event.getX() - lastMoveX) + " mView.getWidth()" + mView.getWidth());
                    if (lastMoveX != 0 && (event.getX() - lastMoveX) < 0 && (event.getX() - lastMoveX) < -40 && flagDismiss) {
                        // swiped to the left
                        dismissToolbar();
                    } else if (lastMoveY != 0 && Math.abs(event.getY() - lastMoveY) > 20) {
                        Log.d("debug_flagDismiss", "ACTION_MOVE  flagDismiss = false");
                        flagDismiss = false;
                    }else{
                        Log.d("debug_flagDismiss", "Math.abs(event.getY() - lastMoveY)=" + Math.abs(event.getY() - lastMoveY));
                    }
                    lastMoveX = event.getX();
                    lastMoveY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastMoveX = event.getX();
                    lastMoveY = event.getY();
                    Log.d("debug_flagDismiss", "ACTION_DOWN  flagDismiss = true");
                    flagDismiss = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    lastMoveX = 0;
                    lastMoveY = 0;
                    flagDismiss = true;
                }
                return false;
            }
        });

        mRecyclerView.setDispatch(true);

        mRecyclerView.setOnMovementListener(new MovedRecyclerView.OnMovementListener() {
            @Override
            public void onClick() {

            }



            @Override
            public void onMove(int offsetX, int offsetY) {
                Log.d("debug_flagDismiss", " onMove flagDismiss="+flagDismiss+" offsetX=" + offsetX+" offsetY="+offsetY);
                // Only the vertical offset is applied, so dragging the list moves the frame up or
                // down but never sideways.
                mView.setY(mView.getY() + offsetY);
            }

            // Snap rule when a list drag is released: released in the lower half with average y
            // below -150 goes to the top; released in the upper half with average y above 150 goes
            // to the bottom; otherwise it stays at the half where it was released. Top is y = 60dp
            // + 25dp + vertical margin; bottom is y = screenHeight - view height - 25dp - vertical
            // margin; x is 17dp + horizontal margin in both cases. Example with screenHeight 1080:
            // a release at y 800 with average -200 goes to the top, while with average -100 it
            // stays at the bottom.
            @Override
            public void onAbort(float rawX, float rawY) {
                //bottom --> top
                if (rawY >= screenHeight / 2 && mRecyclerView.getAverageY() < -150) {
                    mView.animate().setDuration(400).setInterpolator(new OvershootInterpolator()).y(SizeUtils.dp2px(60) + SizeUtils.dp2px(25)+mVerticalMargin).x(SizeUtils.dp2px(17)+mHorizontalMargin).start();
                    mAlignBottom = false;
                } else if (rawY <= screenHeight / 2 && mRecyclerView.getAverageY() > 150) {
                    //top --> bottom
                    mView.animate().setDuration(400).setInterpolator(new OvershootInterpolator()).x(SizeUtils.dp2px(17)+mHorizontalMargin).y(screenHeight - mView.getHeight() - SizeUtils.dp2px(25)-mVerticalMargin).start();
                    mAlignBottom = true;
                } else {
                    if (rawY <= screenHeight / 2) {
                        //top
                        mView.animate().setDuration(400).setInterpolator(new OvershootInterpolator()).y(SizeUtils.dp2px(60) + SizeUtils.dp2px(25)+mVerticalMargin).x(SizeUtils.dp2px(17)+mHorizontalMargin).start();
                        mAlignBottom = false;
                    } else {
                        //bottom
                        mView.animate().setDuration(400).setInterpolator(new OvershootInterpolator()).x(SizeUtils.dp2px(17)+mHorizontalMargin).y(screenHeight - mView.getHeight() - SizeUtils.dp2px(25)-mVerticalMargin).start();
                        mAlignBottom = true;
                    }
                }


                // animate().start() returns at once, so DRAG_ABORT reaches the listener while the
                // 400ms snap is still running and before the final position is reached.
                if (null != mListener) {
                    mListener.onBottomBarEvent(BOTTOM_TOOL_EVENT_DRAG_ABORT, true);
                }
            }
        });

        mIvAnnotation.setOnMovementListener(new MovedImageView.OnMovementListener() {
            @Override
            public void onMove(float offsetX, float offsetY) {
                Log.d("debug_drag","onMove offsetX="+offsetX+" offsetY="+offsetY);
                // Unlike the list drag, the handle moves the frame on both axes; the snap on
                // release then puts x back at the fixed left position.
                mView.setX(mView.getX() + offsetX);
                mView.setY(mView.getY() + offsetY);
            }

            @Override
            public void onAbort(float rawX, float rawY) {
                Log.d("debug_drag","onAbort rawX="+rawX+" rawY="+rawY);
                //bottom --> top
                if (rawY >= screenHeight / 2 && mIvAnnotation.getAverageY() < -150) {
                    mView.animate().setDuration(400).setInterpolator(new OvershootInterpolator()).y(SizeUtils.dp2px(60) + SizeUtils.dp2px(25)+mVerticalMargin).x(SizeUtils.dp2px(17)+mHorizontalMargin).start();
                    mAlignBottom = false;
                } else if (rawY <= screenHeight / 2 && mIvAnnotation.getAverageY() > 150) {
                    //top --> bottom
                    mView.animate().setDuration(400).setInterpolator(new OvershootInterpolator()).x(SizeUtils.dp2px(17)+mHorizontalMargin).y(screenHeight - mView.getHeight() - SizeUtils.dp2px(25)-mVerticalMargin).start();
                    mAlignBottom = true;
                } else {
                    if (rawY <= screenHeight / 2) {
                        //top
                        mView.animate().setDuration(400).setInterpolator(new OvershootInterpolator()).y(SizeUtils.dp2px(60) + SizeUtils.dp2px(25)+mVerticalMargin).x(SizeUtils.dp2px(17)+mHorizontalMargin).start();
                        mAlignBottom = false;
                    } else if (rawY >= screenHeight / 2) {
                        //bottom
                        mView.animate().setDuration(400).setInterpolator(new OvershootInterpolator()).x(SizeUtils.dp2px(17)+mHorizontalMargin).y(screenHeight - mView.getHeight() - SizeUtils.dp2px(25)-mVerticalMargin).start();
                        mAlignBottom = true;
                    }
                }
                if (null != mListener) {
                    mListener.onBottomBarEvent(BOTTOM_TOOL_EVENT_DRAG_ABORT, true);
                }
            }

            @Override
            public void onClick() {
                // Before collapsing, an open stroke is closed: if the last annotation action was
                // not an UP, an UP is sent at its last point, so the remote side does not keep
                // drawing after the tools are hidden.
                if (UIHelper.isVisible(mRecyclerView)) {
                    AnnotationProtocol.Annotation lastAction = MainManager.getInstance().getAnnotationManager().getLastActionAnnotation();
                    if(lastAction != null && lastAction.actionType != AnnotationProtocol.ANNOTATION_ACTION_UP) {
                        MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(0).
                                actionType(AnnotationProtocol.ANNOTATION_ACTION_UP)
                                .x(lastAction.x)
                                .y(lastAction.y)
                                .ts(TimeUtils.getNowMills())
                                .pressure(1000000).build(),true);
                    }

                    dismissToolbar();

                } else {

                    showToolbar();

                }
            }
        });
    }

    @Override
    protected void setupStrings() {

    }

    private boolean flagDismiss;
    private float lastMoveX;
    private float lastMoveY;
    private float touchDownX;
    private float touchDownY;

    /**
     * Looks up the handle, the list and the two text buttons; initView depends on these fields, so
     * this must run first.
     */
    @Override
    protected void setupUiHandlers() {
        mRecyclerView = (MovedRecyclerView) mView.findViewById(R.id.toolbarRecycleView);
        mIvAnnotation = (MovedImageView) mView.findViewById(R.id.ivAnnotation);
        // The handle's open and close toggle is driven by its movement listener's onClick in
        // initView, not by this class's onClick.
        mIvAnnotation.setOnClickListener(this);
        mTvAdd = (TextView) mView.findViewById(R.id.tvAdd);
        mTvAdd.setOnClickListener(this);
        mTvDecrease = (TextView) mView.findViewById(R.id.tvDecrease);
        mTvDecrease.setOnClickListener(this);

    }

    /**
     * Keeps a single listener, and a later call replaces it; every event send in this class checks
     * for null, so events are dropped while none is set.
     */
    public void onEvent(OnEventListener l) {
        mListener = l;

    }

    /**
     * Maps a tool id to a shape type code, broadly the reverse of getSuitablePosition for the
     * drawing tools. Example: PATH (1) gives 3, and getSuitablePosition(3) gives PATH back. SHAPE
     * always gives 2, undo, redo and clean give the protocol's operation codes, -1 stays -1, and
     * any other id gives 0.
     */
    public int getSuitableAnnotation(int shape) {
        int newShape = 0;
        switch (shape) {
            case -1: {
                newShape = -1;
            }
            break;

            case BOTTOM_TOOL_EVENT_SHAPE: {
                newShape = 2;
            }
            break;

            case BOTTOM_TOOL_EVENT_PATH: {
                newShape = 3;
            }
            break;

            case BOTTOM_TOOL_EVENT_HIGHLIGHT: {
                newShape = 5;
            }
            break;

            case BOTTOM_TOOL_EVENT_LASERPOINT: {
                newShape = 8;
            }
            break;

            case BOTTOM_TOOL_EVENT_ERASE: {
                newShape = 6;
            }
            break;

            case BOTTOM_TOOL_EVENT_CLEAN: {
                newShape = AnnotationProtocol.ANNOTATION_OPERATION_TYPE_CLEAN;
            }
            break;

            case BOTTOM_TOOL_EVENT_UNDO: {
                newShape = AnnotationProtocol.ANNOTATION_OPERATION_TYPE_UNDO;
            }
            break;

            case BOTTOM_TOOL_EVENT_REDO: {
                newShape = AnnotationProtocol.ANNOTATION_OPERATION_TYPE_REDO;
            }
            break;
            case BOTTOM_TOOL_EVENT_ARROWPATH:
                newShape = 9;
                break;
            case BOTTOM_TOOL_EVENT_FLASHLIGHT:
                newShape = 10;
                break;

            default:
                break;
        }

        return newShape;
    }


    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * The shape type is cast to int and mapped to a tool id; an unknown type maps to -1, which is
     * passed to the adapter as is.
     */
    public void syncStatus(AnnotationProtocol.AnnotationStatus status){
        mAdapter.setSelect(getSuitablePosition((int) status.shapeType));
    }

    public void notifyAdapter(){
        // Only this method guards against an adapter not yet created; the other adapter calls in
        // this class need initView to have run.
        if (mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    // shows the toolbar once the next event of type 1 arrives
    public void showToolbarAfterNotify(){
        // The observer removes itself on its first event, so it fires once. Posting to the main
        // looper keeps showToolbar's view work on the UI thread whatever thread delivers the
        // event.
        Dispatcher.getInstance().register(new Dispatcher.Observer() {
            @Override
            public void handleEvent(int type, Object object) {
                Logger.d("customize_tool_bar", TAG, "showToolbarAfterNotify handleEvent event:" + type);
                Dispatcher.getInstance().unregister(this, 1);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showToolbar();
                    }
                });
            }
        }, 1);
    }

    /**
     * Opens the list only when it is not visible. It measures the list with unspecified specs to
     * get its full natural width, then animates the layout width from 0 to that width over 400ms,
     * making the list visible at the start. The handle is marked selected and SHOW is sent right
     * away, before the widening ends; once done, the list keeps a fixed pixel width.
     */
    public void showToolbar() {
        if (!UIHelper.isVisible(mRecyclerView)) {
            AnimationSet as = new AnimationSet(false);
            ScaleAnimation ca = new ScaleAnimation(0f, 1f, 0.73333335f, 1.0f,
                    (mIvAnnotation.getLeft() + mIvAnnotation.getRight()) / 2.0f,
                    (mIvAnnotation.getTop() + mIvAnnotation.getBottom()) / 2.0f);
            ca.setDuration(200);


            TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
            ta.setDuration(200);

            as.addAnimation(ta);

            AlphaAnimation aa = new AlphaAnimation(0, 1);
            aa.setDuration(200);
            as.addAnimation(aa);
            as.setDuration(200);

            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            // Measurement is needed because an invisible or collapsed list has no usable current
            // width to animate toward.
            mRecyclerView.measure(w, h);


            final ValueAnimator animator = ValueAnimator.ofInt(0, mRecyclerView.getMeasuredWidth());
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each animation frame writes the animated width into the layout params and
                    // sets them again, so the list is laid out anew at the growing width.
                    ViewGroup.LayoutParams lp = mRecyclerView.getLayoutParams();
                    int currentWidth = (int)animation.getAnimatedValue();
                    lp.width = currentWidth;
                    mRecyclerView.setLayoutParams(lp);
                }
            });


            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Logger.d("customize_tool_bar", TAG, "onAnimationStart.");
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Logger.d("customize_tool_bar", TAG, "onAnimationEnd.");
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });


            animator.start();


            mIvAnnotation.setSelected(true);
            if (null != mListener) {
                mListener.onBottomBarEvent(BOTTOM_TOOL_EVENT_SHOW, true);
            }
        }
    }

    /**
     * Collapses the list by animating its width from its natural size to 0 over 400ms. The list
     * turns GONE, the handle is unselected and HIDDEN is sent only when the animation ends, so
     * inAnnotationMode keeps reporting true during the collapse.
     */
    public void dismissToolbar() {
        if (UIHelper.isVisible(mRecyclerView)) {
            //设置收起动画Start
            AnimationSet as = new AnimationSet(false);
            ScaleAnimation ca = new ScaleAnimation(1f, 0.0f, 1.0f, 0.73333335f,
                    (mIvAnnotation.getLeft() + mIvAnnotation.getRight()) / 2.0f,
                    (mIvAnnotation.getTop() + mIvAnnotation.getBottom()) / 2.0f);

            TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f);
            ta.setDuration(200);

            as.addAnimation(ta);

            AlphaAnimation aa = new AlphaAnimation(1f, 0f);
            aa.setDuration(200);
            as.addAnimation(aa);
            as.setDuration(200);

            int w = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            mRecyclerView.measure(w, h);


            final ValueAnimator animator = ValueAnimator.ofInt(mRecyclerView.getMeasuredWidth(), 0);
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewGroup.LayoutParams lp = mRecyclerView.getLayoutParams();
                    int currentWidth = (int)animation.getAnimatedValue();
                    lp.width = currentWidth;
                    mRecyclerView.setLayoutParams(lp);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mRecyclerView.setVisibility(View.GONE);
                    mIvAnnotation.setSelected(false);
                    if (null != mListener) {
                        mListener.onBottomBarEvent(BOTTOM_TOOL_EVENT_HIDDEN, true);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animator.start();
        }
    }

    /**
     * The value is compared with tool ids elsewhere in this class, so it holds the selected tool
     * id rather than a list position.
     */
    public int getCurrentIndex() {
        return mAdapter.getCurSelectedIndex();
    }
    /**
     * Last value given to setShape, returned by getShape.
     */
    private int shape;
    /**
     * Besides storing the shape, marks the shape tool as selected, which the click handler does
     * not do for SHAPE.
     */
    public void setShape(int shape) {
        this.shape =shape;
        mAdapter.setSelect(BOTTOM_TOOL_EVENT_SHAPE);
        mAdapter.setShape(shape);
    }

    public int getShape(){
        return shape;
    }

    public Rect getItemVisibleRect(int index) {
        return mAdapter.getItemViewRect(index);
    }

    /**
     * True only while both the frame and the list are visible, that is while the toolbar is open.
     */
    public boolean inAnnotationMode() {
        return (UIHelper.isVisible(mRecyclerView) && UIHelper.isVisible(mView));
    }

    public boolean isTextSelected() {
        return mAdapter.getCurSelectedIndex() == BOTTOM_TOOL_EVENT_TEXT;
    }

    public void setColor(int color) {
        LogUtils.d("FrmBottomToolbar setColor");
        mAdapter.setColor(color);
    }

    public void handleHiddenPopup() {
        mAdapter.quitColorFocus();
    }

    public void handleHiddenMore() {
        mAdapter.quitMoreFocus();
    }

    public void selectBoard() {
        mAdapter.setSelect(BOTTOM_TOOL_EVENT_WHITEBOARD);
    }

    /**
     * Only drops the whiteboard focus in the adapter; no event goes to the listener.
     */
    public void cancelBoard() {
        mAdapter.quitWBFoucs();
    }

    public boolean isBoardSelected() {
        return mAdapter.isWBSelected();
    }

    public boolean isAlignBottom() {
        return mAlignBottom;
    }

    /**
     * Filled in initView. Later rebuilds in convertNoteMode and cancelNoteMode hand new lists to
     * the adapter and leave these two unchanged.
     */
    private List<ItemSession> mDefaultSessionList;
    private List<ItemSession> mItemSessions;

    // reads the customized tool list from preferences
    private List<CustomizeToolItemData> readLocalSpItemList(boolean isInNoteMode) {
        String toolConfigJson = SharedPreferencesUtils.getCustomizeToolBar(mActivity);
        Logger.d("customize_tool_bar", TAG, "readLocalSpItemList toolConfigJson " + toolConfigJson);
        if (TextUtils.isEmpty(toolConfigJson)) {
            return new ArrayList<>();
        } else {
            CustomizeToolData customizeToolData = GsonUtils.fromJson(toolConfigJson, CustomizeToolData.class);
            return customizeToolData.getToolDataList();
        }
    }

    /**
     * Picks the item set from the annotation manager's note-mode flag; changeToWatcher and
     * changeToOperator both end here.
     */
    public void onChangedRefresh() {
        Logger.d("customize_tool_bar", TAG, "onChangedRefresh.");
        if (MainManager.getInstance().getAnnotationManager().isNoteMode) {
            convertNoteMode();
        } else {
            cancelNoteMode();
        }
    }

    /**
     * Rebuilds the items for note mode. Saved entries are matched by id against
     * NOTE_SESSION_METER, and hidden entries, unknown ids and, for non-operators, tools outside
     * WATCHER_PROVIDER_MENU are dropped. Operators also get a MORE item at the end. If the current
     * selection did not survive, PATH is selected and the listener told. With no saved list,
     * NOTE_DEFAULT_SESSION filtered by role is used and the selection is left alone.
     */
    public void convertNoteMode() {
        Logger.d("customize_tool_bar", TAG, "convertNoteMode start.");
        List<CustomizeToolItemData> sCTItemList = readLocalSpItemList(true);
        Logger.d("customize_tool_bar", TAG, "convertNoteMode itemList size " + (sCTItemList == null ? 0 : sCTItemList.size()));
        int currentIndex = mAdapter.getCurSelectedIndex();

        boolean isOp = ObserverManager.getInstance().isOperator();
        Logger.d("customize_tool_bar", TAG, "convertNoteMode curSelectedIndex " + currentIndex + " isOperator:" + isOp);

        if (!ArrayUtils.isEmpty(sCTItemList)) {
            List<ItemSession> newItemSessions = new ArrayList<>();

            boolean selectedMenuExist = false;
            for (CustomizeToolItemData item : sCTItemList) {
                // observer不显示
                if (!item.isShown() || (!isOp&&!DefaultConfig.WATCHER_PROVIDER_MENU.contains(item.getId()))) {
                    continue;
                }
                ItemSession dfsItem = DefaultConfig.NOTE_SESSION_METER.get(item.getId());
                if (dfsItem == null) {
                    continue;
                } else {
                    // A selected flashlight counts as kept as soon as any one item passes the
                    // filters, even though the flashlight itself may not be in the list.
                    if (dfsItem.id == currentIndex || currentIndex == BOTTOM_TOOL_EVENT_FLASHLIGHT)
                        selectedMenuExist = true;
                }
                newItemSessions.add(new ItemSession(item.getId(),
                        mActivity.getResources().getString(dfsItem.nameId), dfsItem.resId));
            }
            if (isOp){
                newItemSessions.add(new ItemSession(BOTTOM_TOOL_EVENT_MORE, mActivity.getResources().getString(R.string.add_scene_custom), R.drawable.selector_btn_annotation_more));
            }
            Logger.d("customize_tool_bar", TAG, "convertNoteMode sessions size " + newItemSessions.size() + "  selectedMenuExist:"+selectedMenuExist);

            // Here the items are swapped before the selection falls back to PATH; cancelNoteMode
            // does these two in the reverse order.
            mAdapter.convertNoteMode(newItemSessions);
            if (!selectedMenuExist) {
                if (null != mListener) {
                    mListener.onBottomBarEvent(BOTTOM_TOOL_EVENT_PATH, true);
                }
                mAdapter.setSelect(BOTTOM_TOOL_EVENT_PATH);
            }
        } else {
            List<ItemSession> sessions = new ArrayList<>();
            for(ItemSession session : DefaultConfig.NOTE_DEFAULT_SESSION) {
                if (isOp || DefaultConfig.WATCHER_PROVIDER_MENU.contains(session.id)){
                    sessions.add(new ItemSession(session.id, mActivity.getResources().getString(session.nameId), session.resId));
                }
            }
            mAdapter.convertNoteMode(sessions);
        }
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        // The list is measured after the swap to learn its new natural width.
        mRecyclerView.measure(w, h);
        final int viewWidth = mRecyclerView.getMeasuredWidth();


        // The animator has no update listener, so the width does not change gradually; the new
        // natural width is applied in one step when the 200ms run ends.
        final ValueAnimator animator = ValueAnimator.ofInt(0, viewWidth);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams lp = mRecyclerView.getLayoutParams();
                lp.width = viewWidth;
                mRecyclerView.setLayoutParams(lp);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();
    }

    /**
     * Mirror of convertNoteMode for normal mode, using HM_SESSION_METER and HM_DEFAULT_SESSION.
     * The fallback to PATH is applied before the adapter receives the new items.
     */
    public void cancelNoteMode() {
        Logger.d("customize_tool_bar", TAG, "cancelNoteMode start.");
        List<CustomizeToolItemData> sCTItemList = readLocalSpItemList(false);
        int currentIndex = mAdapter.getCurSelectedIndex();

        boolean isOperator = ObserverManager.getInstance().isOperator();
        Logger.d("customize_tool_bar", TAG, "cancelNoteMode curSelectedIndex " + currentIndex + "isOperator " + isOperator);

        if (!ArrayUtils.isEmpty(sCTItemList)) {

            List<ItemSession> newItemSessions = new ArrayList<>();

            boolean selectedMenuExist = false;
            for (CustomizeToolItemData item : sCTItemList) {
                // observer不显示
                if (!item.isShown() || (!isOperator && !DefaultConfig.WATCHER_PROVIDER_MENU.contains(item.getId()))) {
                    continue;
                }
                ItemSession dfsItem = DefaultConfig.HM_SESSION_METER.get(item.getId());
                if (dfsItem == null) {
                    continue;
                } else {
                    // As in note mode, a selected flashlight counts as kept once any item passes
                    // the filters.
                    if (dfsItem.id == currentIndex || currentIndex == BOTTOM_TOOL_EVENT_FLASHLIGHT)
                        selectedMenuExist = true;
                }
                newItemSessions.add(new ItemSession(item.getId(),
                        mActivity.getResources().getString(dfsItem.nameId), dfsItem.resId));
            }
            if (isOperator){
                newItemSessions.add(new ItemSession(BOTTOM_TOOL_EVENT_MORE, mActivity.getResources().getString(R.string.add_scene_custom), R.drawable.selector_btn_annotation_more));
            }
            Logger.d("customize_tool_bar", TAG, "cancelNoteMode selectedMenuExist " + selectedMenuExist);

            if (!selectedMenuExist) {
                if (null != mListener) {
                    mListener.onBottomBarEvent(BOTTOM_TOOL_EVENT_PATH, true);
                }
                mAdapter.setSelect(BOTTOM_TOOL_EVENT_PATH);
            }

            mAdapter.cancelNoteMode(newItemSessions);
        } else {
            List<ItemSession> sessions = new ArrayList<>();
            for(ItemSession session : DefaultConfig.HM_DEFAULT_SESSION) {
                if (isOperator || DefaultConfig.WATCHER_PROVIDER_MENU.contains(session.id)) {
                    sessions.add(new ItemSession(session.id, mActivity.getResources().getString(session.nameId), session.resId));
                }
            }

            mAdapter.cancelNoteMode(sessions);
        }
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        mRecyclerView.measure(w, h);
        final int viewWidth = mRecyclerView.getMeasuredWidth();


        final ValueAnimator animator = ValueAnimator.ofInt(0, viewWidth);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ViewGroup.LayoutParams lp = mRecyclerView.getLayoutParams();
                lp.width = viewWidth;
                mRecyclerView.setLayoutParams(lp);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animator.start();

    }


    /**
     * For a device-status response it syncs the toolbar to the remote annotation state and sends
     * the shape again. Types 0 to 9 except text (7) become the remembered tool and current shape
     * type. Unsupported types 9 or 10 are forced to path. Otherwise the response JSON may upgrade
     * the type to 10 (flashlight), which the range check leaves out. The switch then selects the
     * matching tool and sends the shape. Example: type 5 stores HIGHLIGHT and 5, selects HIGHLIGHT
     * and sends shape type 5.
     */
    @Override
    public void handleReceive(int cmd, String reponse_data, Command command) {
        if(cmd == SceneProtocol.CMD_REQUEST_GET_DEVICE_STATUS) {
            int eventType = (int) MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().shapeType;
            // -1 and 10 are left out here, so they do not change mLastBottomItem or, at this
            // point, mCurAnnotationShapeType.
            if (eventType >= 0
                    && eventType <= 9
                    && eventType != 7)
            {
                mLastBottomItem = getSuitablePosition(eventType);
                mCurAnnotationShapeType = eventType;
            }

            if (!mSupportArrowpenAndFlashlight
                    && ((eventType == 9) || (eventType == 10))){
                // Sends path shape type 3 in place of the unsupported arrow pen or flashlight, and
                // returns before the JSON parse and the switch.
                MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(2).
                        shapeType(3).build(),true);
                mAdapter.setSelect(BOTTOM_TOOL_EVENT_PATH);
                return;
            }else {
                try {
                    JSONObject jsonObject = new JSONObject(reponse_data);
                    // The flashlight type is read straight from the response, under info,
                    // annotationStatus, shapeType, and only a value of 10 replaces the scene
                    // manager's type.
                    int eventType1 = jsonObject.getJSONObject("info").getJSONObject("annotationStatus").getInt("shapeType");
                    if (eventType1 == 10){
                        mCurAnnotationShapeType = eventType1;
                        eventType = eventType1;
                    }
                    Logger.d(TAG,"response shapeType: "+eventType1+" eventType: "+eventType);
                } catch (JSONException e) {
                    if(CustomApplication.isSupportDebug()) {
                        throw new RuntimeException(e);
                    }
                }
            }
            LogUtils.d("FrmBottomBar CMD_REQUEST_GET_DEVICE_STATUS eventType=" + eventType);
            switch (eventType) {
                // With no active shape, the laser pointer is selected and its shape type 8 is
                // sent.
                case -1: // cancel;
                    mAdapter.setSelect(BOTTOM_TOOL_EVENT_LASERPOINT);
                    MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(2).
                            shapeType(8).build(),true);
                    break;

                case 0:
                case 1:
                case 2:
                case 4:
                    // All shape-tool types send the last shape the user picked, with the arrow
                    // width when that shape is 4 and the line width otherwise, and then select the
                    // shape tool through setShape.
                    int shape = MainManager.getInstance().getAnnotationManager().getLastSelectedShape();
                    MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(2).
                            shapeType(shape).
                            lineWidth(shape == 4 ? MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().arrowWidth
                                    : MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().lineWidth).build(),true);
                    setShape(FrmShapeChooserPopup.getSuitableShape((int) MainManager.getInstance().getSceneManager().getCurrentAnnotationStatus().shapeType));
                    break;

                // Single-tool types select their own tool and send the same type again; type 7
                // (text) and any unlisted type fall through and do nothing.
                case 3:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                    mAdapter.setSelect(getSuitablePosition(eventType));
                    MainManager.getInstance().notifyAnnotation(AnnotationBuilder.builder(2).shapeType(eventType).build(), true);
                    break;

                default:
                    break;
            }
        }else if(cmd == SceneProtocol.CMD_NOTE_REQUEST_ADD){
            // Saving is enabled only when the command carries a sourceId of 0; any other value
            // leaves the save state unchanged.
            if (command != null && command.hasKey("sourceId")) {
                int sourceId = command.getBundleValue();
                // source id 0 enables saving
                if (sourceId == 0) {
                    enableSave(true);
                }
            }
        }

    }

    /**
     * For a watcher, the toolbar is shown and rebuilt only while annotating is allowed and no
     * scene is being edited; otherwise the root group is hidden and the list collapsed. In either
     * case, a selected tool outside WATCHER_PROVIDER_MENU then falls back to PATH.
     */
    public void changeToWatcher(){
        // 判定是否奉献批注权限
        boolean observerAnnotateEnable = ObserverManager.getInstance().getObserverStatus().observerAnnotateEnable;
        // 判定当前是否处于场景编辑状态
        boolean isSceneEdit = ObserverManager.getInstance().isWatcherSceneEditing();
        Logger.d(TAG, "changeToWatcher observerAnnotateEnable " + observerAnnotateEnable + "  isSceneEdit " + isSceneEdit);
        if (observerAnnotateEnable && !isSceneEdit) {
            getViewGroup().setVisibility(View.VISIBLE);
            onChangedRefresh();
        } else {
            getViewGroup().setVisibility(View.GONE);
            dismissToolbar();
        }
        int currentIndex = mAdapter.getCurSelectedIndex();
        Logger.d(TAG, "changeToWatcher currentIndex " + currentIndex);
        if (!DefaultConfig.WATCHER_PROVIDER_MENU.contains(currentIndex)) {
            if (null != mListener) {
                mListener.onBottomBarEvent(BOTTOM_TOOL_EVENT_PATH, true);
            }
            mAdapter.setSelect(BOTTOM_TOOL_EVENT_PATH);
        }
    }

    public void  changeToOperator(){
        // Relies on setVisibleStatusBySceneNum having stored the scene count beforehand: with zero
        // scenes an operator gets no toolbar, but the items are still rebuilt.
        if (mCurrentSceneNum != 0){
            getViewGroup().setVisibility(View.VISIBLE);
        }else {
            getViewGroup().setVisibility(View.GONE);
        }
        onChangedRefresh();
    }

    /**
     * Operators are left alone; for watchers the decision is made again in changeToWatcher, which
     * reads the edit state from ObserverManager.
     */
    public void handleSceneEditStateChanged(boolean state) {
        if (ObserverManager.getInstance().isOperator()){
            Logger.d(TAG,"current is operator");
            return;
        }
        changeToWatcher();
    }

    private int mCurrentSceneNum;
    /**
     * Stores the count only; show and changeToOperator apply it.
     */
    public void setVisibleStatusBySceneNum(int num) {
        mCurrentSceneNum = num;
    }

    public void show(){
        Logger.d(TAG,"setVisibleStatusBySceneNum show num " + mCurrentSceneNum + " getCurrentRole " + ObserverManager.getInstance().getCurrentRole() + " SceneId:"
        + MainManager.getInstance().getSceneManager().getCurrentSceneId());
        // Hidden when annotation is disabled, while a watcher edits a scene, for an operator with
        // no scenes, or for a watcher whose current scene id is 0.
        if (ObserverManager.getInstance().isDisableAnnotation()
                || ObserverManager.getInstance().isWatcherSceneEditing()
                || (ObserverManager.getInstance().isOperator() && (mCurrentSceneNum  == 0))
                || (ObserverManager.getInstance().isWatcher() && (MainManager.getInstance().getSceneManager().getCurrentSceneId() == 0))) {
            hidden();
            // Posted so that open popups close together with the toolbar.
            EventBus.getDefault().post(new EventMessage.DismissPopMessage());
        }
        else {
            mView.setVisibility(View.VISIBLE);
        }
    }

    public void hidden() {
        // Hides only the root view; the list's open or closed state and the selection stay as they
        // were.
        mView.setVisibility(View.GONE);
    }

    public int getHeight(){
        // Fixed at 60dp instead of being measured, so it does not follow the real view height.
        return SizeUtils.dp2px(60);
    }

    public void enableBackground(boolean enable){
        mAdapter.enableBackground(enable);
    }

    public void enableUndoAndRedo(boolean enableUndo,boolean enableRedo){
        mAdapter.enableUndo(enableUndo);
        mAdapter.enableRedo(enableRedo);

    }

    public void enableSave(boolean enable){

        mAdapter.enableSave(enable);
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Follows shape changes made elsewhere, keeping the toolbar in step with the flashlight.
     * Entering type 10 selects FLASHLIGHT; leaving 10 restores mLastBottomItem, leaving the
     * adapter selection alone when that is SHAPE. Example: with mLastBottomItem PATH and the
     * current type 10, a call with 3 sends PATH to the listener, selects PATH and stores 3.
     */
    public void annotationChanged(int shapetype,boolean isTouch){
        Logger.d(TAG, "annotationChanged shapetype: " + shapetype + " mCurAnnotationShapeType: " + mCurAnnotationShapeType + " mLastBottomItem: " + mLastBottomItem);
        if (!mSupportArrowpenAndFlashlight){
            return;
        }
        // Flashlight cancelled, changed to lastAnnotationItem on tool bar
        if (shapetype != mCurAnnotationShapeType){
            if (shapetype == 10){
                if (null != mListener) {
                    mListener.onBottomBarEvent(BOTTOM_TOOL_EVENT_FLASHLIGHT, isTouch);
                }
                mAdapter.setSelect(BOTTOM_TOOL_EVENT_FLASHLIGHT);
            }else if (mCurAnnotationShapeType == 10){
                if (null != mListener) {
                    mListener.onBottomBarEvent(mLastBottomItem, isTouch);
                }
                if (mLastBottomItem != BOTTOM_TOOL_EVENT_SHAPE){
                    mAdapter.setSelect(mLastBottomItem);
                }
            }
            // Stored only when the type changed; an unchanged type does nothing at all.
            mCurAnnotationShapeType = shapetype;
        }
    }

    public void setmSupportArrowpenAndFlashlight(boolean supportArrowpenAndFlashlight) {
        // Set this before status responses arrive, since handleReceive reads it to decide whether
        // types 9 and 10 are accepted.
        this.mSupportArrowpenAndFlashlight = supportArrowpenAndFlashlight;
    }

    /**
     * Maps a shape type code to its tool id: types 0, 1, 2 and 4 all map to the shape tool, and
     * any unknown type gives -1.
     */
    private int getSuitablePosition(int eventType){
        switch (eventType) {
            case 0:
            case 1:
            case 2:
            case 4:
                return BOTTOM_TOOL_EVENT_SHAPE;
            case 3:
                return BOTTOM_TOOL_EVENT_PATH;
            case 5:
                return BOTTOM_TOOL_EVENT_HIGHLIGHT;
            case 6:
                return BOTTOM_TOOL_EVENT_ERASE;
            case 7:
                return BOTTOM_TOOL_EVENT_TEXT;
            case 8:
                return BOTTOM_TOOL_EVENT_LASERPOINT;
            case 9:
                return BOTTOM_TOOL_EVENT_ARROWPATH;
            case 10:
                return BOTTOM_TOOL_EVENT_FLASHLIGHT;
        }
        return -1;
    }

}
