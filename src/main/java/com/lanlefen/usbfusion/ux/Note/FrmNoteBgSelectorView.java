/*
 * Shows note background images in a floating two-column grid attached to a RelativeLayout.
 * addToParent fetches the background list asynchronously, places the panel at the parent's bottom
 * using margins stored earlier by offset, and picks an entry animation. Tapping a preview writes
 * that resource's id, size and rotation into layer 0 of the current scene, asks MainManager to
 * update the background, notifies the click listener and dismisses the panel. removeFromParent
 * collapses the panel's height to zero over 400 ms, then detaches it and calls the dismiss
 * listener; mInAnimation stops a second dismissal from starting while one is running.
 */
package com.lanlefen.usbfusion.ux.Note;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lanlefen.usbfusion.MainActivity;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.ResourceProtocol;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.FrameHelper;
import com.lanlefen.usbfusion.utils.TouchGestureDetector;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.MainView.Adapter.MediaResAdapter;
import com.lanlefen.usbfusion.ux.Utils.MovedRecyclerView;

/**
 * 笔记模式下列出背景图片
 */
public class FrmNoteBgSelectorView extends FrameHelper.AbsFrame implements Receiver {
    private MovedRecyclerView mRecyclerView;
    private MediaResAdapter mAdapter;
    private RelativeLayout mParent;
    private boolean mInAnimation = false;
    private GridLayoutManager mLayoutManager;
    private OnItemClickListener mItemClickListener;
    private DialogInterface.OnDismissListener mListener;
    /**
     * Any single tap, scroll or long press reported to this listener dismisses the panel if it is
     * attached; the two boolean callbacks return false, so the event is not marked as consumed.
     */
    private TouchGestureDetector.OnTouchGestureListener mSimpleGestureListener = new TouchGestureDetector.OnTouchGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (hasParent()) {
                removeFromParent();
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (hasParent()) {
                removeFromParent();
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (hasParent()) {
                removeFromParent();
            }
        }
    };
    private int mLeftMargin;
    private int mBottomMargin;


    /*****************展示控制函数******************/

    public FrmNoteBgSelectorView(Activity activity) {
        super(activity);
    }

    @Override
    public void setupViewGroup() {
        // Inflated without a parent; the layout params are supplied by addToParent when the view
        // is attached.
        mView = (ViewGroup) mFlater.inflate(R.layout.layout_bg_select, null);
    }

    @Override
    protected void setupUiHandlers() {
        mRecyclerView = mView.findViewById(R.id.recyclerView);
        mLayoutManager = new GridLayoutManager(mActivity, 2, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mRecyclerView.setItemViewCacheSize(-1);

        // The adapter starts with no data because the list arrives later through
        // requestGetNoteBgResources. Each preview cell is 139 by 78 dp, with 1 dp top and 9 dp
        // side margins.
        mAdapter = new MediaResAdapter(R.layout.item_note_bg_preview, null);
        mAdapter.bindToRecyclerView(mRecyclerView);
        mAdapter.setSelectedResBg(R.drawable.selector_border_transparent_gray_blue);
        mAdapter.setTextColor(R.color.black);
        mAdapter.setSize(SizeUtils.dp2px(139), SizeUtils.dp2px(78));
        mAdapter.topMargin = SizeUtils.dp2px(1);
        mAdapter.leftMargin = SizeUtils.dp2px(9);
        mAdapter.rightMargin = SizeUtils.dp2px(9);
    }

    @Override
    protected void setupUiEvents() {
        mRecyclerView.setDispatch(true);
        mRecyclerView.setOnMovementListener(new MovedRecyclerView.OnMovementListener() {
            @Override
            public void onClick() {

            }

            @Override
            public void onMove(int distanceX, int distanceY) {

            }

            @Override
            public void onAbort(float velX, float velY) {
                mMoveDistance = 0;
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                ResourceProtocol.ResourceInfo resourceInfo = (ResourceProtocol.ResourceInfo) adapter.getItem(position);
                // type -4 is the entry that opens the file picker
                if (resourceInfo == null || resourceInfo.getType() == -4) {
                    ((MainActivity) mActivity).getMainController().go2FilePicker(10002);
                    return;
                }

                // Does nothing without a current scene; assumes the scene has at least one layer,
                // whose layer 0 holds the note background.
                SceneProtocol.SceneInfo sceneInfo = MainManager.getInstance().getSceneManager().getCurrentScene();
                if (sceneInfo == null) {
                    return;
                }
                SceneProtocol.LayerInfo layerInfo = sceneInfo.getLayerList().get(0);
                layerInfo.setSourceId(resourceInfo.getId());
                layerInfo.setSourceHeight(resourceInfo.getHeight());
                layerInfo.setSourceWidth(resourceInfo.getWidth());
                // doRotation receives the layer's previous rotation, which is read here before the
                // line after next overwrites it.
                SceneInfoHelper.doRotation(layerInfo, resourceInfo.getRotation(), layerInfo.getRotation());
                SceneInfoHelper.centerSrcWindow(layerInfo, false);
                // Stores the inverse of the resource rotation, e.g. 90 becomes 270, and 0 stays 0
                // rather than 360 because of the modulo.
                layerInfo.setRotation((360 - resourceInfo.getRotation()) % 360);

                LogUtils.d("debug_layer", "layer 0 sourceId=" + layerInfo.getSourceId() + " height=" + layerInfo.getSourceHeight() + " width=" + layerInfo.getSourceWidth() + " origin rotation=" + resourceInfo.getRotation() + " rotation=" + layerInfo.getRotation());
                // Sends the changed layer as index 0 of the current scene; the listener then gets
                // the chosen resource id and the panel dismisses itself.
                MainManager.getInstance().requestUpdateBackground(sceneInfo.getId(), 0, layerInfo);
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(resourceInfo.getId());
                }
                removeFromParent();
            }
        });
    }

    @Override
    protected void setupStrings() {

    }


    public void setItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    public TouchGestureDetector.OnTouchGestureListener getSimpleGestureListener() {
        return mSimpleGestureListener;
    }

    public boolean hasParent() {
        return mView.getParent() != null;
    }

    /**
     * Only stores the margins; they take effect the next time addToParent attaches the view, not
     * on a panel already shown.
     */
    public void offset(int x, int y) {
        mLeftMargin = x;
        mBottomMargin = y;
    }

    public void updateData() {
        // Refetches the backgrounds and marks as selected the one used by layer 0 of the current
        // scene. As with the item click, this assumes that scene has at least one layer.
        MainManager.getInstance().requestGetNoteBgResources(new Receiver() {
            @Override
            public void handleReceive(int commandId, String content, Command command) {
                mAdapter.setNewData(MainManager.getInstance().getSceneManager().getNoteManager().getNoteBgList());

                SceneProtocol.SceneInfo curScene = MainManager.getInstance().getSceneManager().getCurrentScene();
                if (curScene != null) {
                    mAdapter.setSelectedBg(curScene.getLayerList().get(0).getSourceId());
                }
            }
        });
    }

    public void addToParent(RelativeLayout parent, boolean addFromBottom) {

        // Does nothing when the view is already attached, so repeated calls never add it twice.
        // The list fetch is asynchronous, so the panel can appear before its data.
        if (mView.getParent() == null) {
            MainManager.getInstance().requestGetNoteBgResources(new Receiver() {
                @Override
                public void handleReceive(int commandId, String content, Command command) {
                    mAdapter.setNewData(MainManager.getInstance().getSceneManager().getNoteManager().getNoteBgList());

                    SceneProtocol.SceneInfo curScene = MainManager.getInstance().getSceneManager().getCurrentScene();
                    if (curScene != null) {
                        mAdapter.setSelectedBg(curScene.getLayerList().get(0).getSourceId());
                    }
                }
            });
            mParent = parent;
            mAddFromBottom = addFromBottom;

            int width = getWidth();
            int height = getHeight();
            // The size is fixed by getWidth and getHeight. The bottom margin is the stored offset
            // minus 5 dp, e.g. an offset of 100 px on a density-2 screen gives 90 px.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
            lp.rightMargin = SizeUtils.dp2px(16);
            lp.leftMargin = mLeftMargin;
            lp.bottomMargin = mBottomMargin - SizeUtils.dp2px(5);
            // The value -1 is RelativeLayout.TRUE, so the panel is anchored to the parent's bottom
            // edge.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

            // The entry animation is chosen by direction, and the zero delay starts all children
            // at once. The same flag later decides how removeFromParent collapses the view.
            if (addFromBottom) {
                LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(mActivity, R.anim.option_entry_from_bottom), 0);
                controller.setInterpolator(new OvershootInterpolator());
                mView.setLayoutAnimation(controller);
            } else {

                LayoutAnimationController controller = new LayoutAnimationController(AnimationUtils.loadAnimation(mActivity, R.anim.option_entry_from_top), 0);
                controller.setInterpolator(new OvershootInterpolator());
                mView.setLayoutAnimation(controller);

            }
            mParent.addView(mView, lp);
        }

    }

    public void onDismiss(DialogInterface.OnDismissListener listener) {
        mListener = listener;
    }

    public void removeFromParent() {

        // Ignores calls made while a collapse is already running, so taps during the animation
        // don't start overlapping animators.
        if (mInAnimation) {
            return;
        }

        final int height = getHeight();
        // Animates the height from getHeight down to 0 over 400 ms and resizes the view on each
        // frame through its layout params.
        ValueAnimator va = ValueAnimator.ofInt(height, 0);
        va.setDuration(400);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                if (mAddFromBottom) {
                    mView.getLayoutParams().height = value;
                } else {
                    mView.getLayoutParams().height = value;
                    // When the panel entered from the top, it also shifts up by the amount it has
                    // shrunk, e.g. at a value of 300 with a height of 555 the translation is -255.
                    mView.setTranslationY(value - height);
                }
                mView.requestLayout();
            }
        });
        va.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Detaches only if the view is still attached. It then resets the translation and
                // alpha, while the height left at 0 is replaced by new layout params on the next
                // addToParent.
                if (mView.getParent() != null) {
                    mParent.removeView(mView);
                }
                mView.setTranslationY(0);
                mInAnimation = false;
                super.onAnimationEnd(animation);
                if (mListener != null) {
                    // The dismiss listener is called with a null dialog, because no
                    // DialogInterface exists here.
                    mListener.onDismiss(null);
                }

                mView.setAlpha(1);
            }
        });
        va.start();
        mInAnimation = true;
    }

    @Override
    public void handleReceive(int commandId, String content, Command command) {
        switch (commandId) {
            case SceneProtocol.CMD_NOTE_REQUEST_GET_BG_SOURCES:
                mAdapter.setNewData(MainManager.getInstance().getSceneManager().getNoteManager().getNoteBgList());
                break;
            default:
                break;
        }
    }

    /**
     * Fixed panel size of 361 by 555 dp. The height is also the start value of the collapse
     * animation.
     */
    public int getWidth() {
        return SizeUtils.dp2px(361);
    }

    public int getHeight() {
        return SizeUtils.dp2px(555);
    }

    public interface OnItemClickListener {
        public void onItemClick(int resId);
    }

    private int mMoveDistance = 0;
    private boolean mAddFromBottom = false;

}
