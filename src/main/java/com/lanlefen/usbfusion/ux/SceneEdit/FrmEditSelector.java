/*
 * Shows an editing overlay on top of a GL scene preview: a red-outlined selector box, four corner
 * handles that resize the selected layer's window, and a handle that drags the vertical divider
 * between layers. attach stores the preview rect, surface and parent, and doAttach lays the
 * overlay out from the current scene template and the touched layer type. During a drag, each move
 * hides the overlay, rewrites the scene model in millionths of mRect, and sends it through the
 * command manager. When the drag ends, the overlay is detached and rebuilt 200 ms later with its
 * images restored. The constructor registers with EventBus, so destory must be called to
 * unregister.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.EditorMessage;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.utils.Assertions;
import com.lanlefen.usbfusion.ux.Controller.EditorGestureHelper;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.Controller.SelectedLayerHelper;
import com.lanlefen.usbfusion.ux.Utils.MovedImageView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FrmEditSelector implements View.OnClickListener {

    private OnDividerChanged     mOnDividerChanged;
    /**
     * Corner codes; getRound turns them into handles by arithmetic, so their numeric values matter
     * and are not just labels.
     */
    public static final int      RIGHT_BOTTOM = 1;
    public static final int      RIGHT_TOP    = 2;
    public static final int      LEFT_BOTTOM  = 3;
    public static final int      LEFT_TOP     = 4;
    private       MovedImageView mIvRoundLeftTop;
    private       MovedImageView mIvRoundRightTop;
    private       MovedImageView mIvRoundLeftBottom;
    private       MovedImageView mIvRoundRightBottom;

    protected Activity            mActivity;
    protected GLSurfaceView       mGLSurfaceView;
    protected ViewGroup           mParent;
    protected Rect                mRect;
    protected View                mSelector;  /*移动，缩放的边框*/
    protected MovedImageView      mIvDivider;//标尺
    /**
     * Divider position from the previous move step, in the handle's location units; it is null
     * between drags.
     */
    protected PointF mDividerMovement;//表示记录拖动的位置

    public FrmEditSelector(Activity activity){
        // Registers for rotation events; without a matching destory call, EventBus keeps this
        // instance and keeps delivering events to it.
        EventBus.getDefault().register(this);
        mActivity = activity;
        mSelector = getOverlay();

        mIvDivider = new MovedImageView(mActivity);
        mIvDivider.setImageResource(R.drawable.selector_edit_divider_drager);
        mIvDivider.setOnClickListener(this);

        mIvDivider.setOnMovementListener(new MovedImageView.OnMovementListener() {
            @Override
            public void onMove(float offsetX, float offsetY) {
                // The first move of a drag only records where the handle is; later moves pass the
                // horizontal distance since the last recorded point.
                if (mDividerMovement != null) {
                    float  x      = mIvDivider.getLocation().x - mDividerMovement.x;
                    moveDivider(x, offsetY);
                    transparentDrag();
                    // Resets the reference point so the next step gets only its own increment, not
                    // the total drag distance.
                    mDividerMovement.set(mIvDivider.getLocation().x, mIvDivider.getLocation().y);
                    if (mOnDividerChanged != null)
                        mOnDividerChanged.onDividerChanging();
                } else {
                    // Seeds the reference point; this first step changes nothing in the scene.
                    mDividerMovement = new PointF(mIvDivider.getLocation().x, mIvDivider.getLocation().y);
                }
            }

            @Override
            public void onAbort(float offsetX, float offsetY) {
                // Ends the drag by rebuilding the overlay; the listener is told the change is done
                // for divider drags and corner drags alike.
                untransparentDrag();
                mDividerMovement = null;
                if (mOnDividerChanged != null)
                    mOnDividerChanged.onDividerChanged();
            }

            @Override
            public void onClick() {

            }
        });

        mIvRoundLeftTop = new MovedImageView(mActivity);
        mIvRoundLeftTop.setScaleType(ImageView.ScaleType.CENTER);
        mIvRoundLeftTop.setImageResource(R.drawable.scale_round);
        mIvRoundLeftTop.setOnClickListener(this);
        mIvRoundLeftTop.setOnMovementListener(new MovedImageView.OnMovementListener() {
            @Override
            public void onMove(float offsetX, float offsetY) {
                // mStartMove is shared by all four corners, so only the first move of a drag
                // snapshots the layer's window.
                if (!mStartMove)
                    onMoveStart();
                mStartMove = true;
                // Handle position relative to mRect's top-left, which scale passes on to
                // SceneInfoHelper.changeFrame.
                PointF offst = new PointF(mIvRoundLeftTop.getLocation().x - mRect.left, mIvRoundLeftTop.getLocation().y - mRect.top);
                LogUtils.d("debug_onMove", offst.toString()
                        + " offset x=" + mIvRoundLeftTop.getLocation().x
                        + " offset y=" + mIvRoundLeftTop.getLocation().y
                );
                scale(getDefaultDirection(mIvRoundLeftTop), offsetX, offsetY, offst);
                transparentDrag();
            }

            @Override
            public void onAbort(float offsetX, float offsetY) {
                untransparentDrag();
                mStartMove = false;
                if (mOnDividerChanged != null)
                    mOnDividerChanged.onDividerChanged();
            }

            @Override
            public void onClick() {

            }
        });
        mIvRoundRightTop = new MovedImageView(mActivity);
        mIvRoundRightTop.setScaleType(ImageView.ScaleType.CENTER);
        mIvRoundRightTop.setImageResource(R.drawable.scale_round);
        mIvRoundRightTop.setOnClickListener(this);
        mIvRoundRightTop.setOnMovementListener(new MovedImageView.OnMovementListener() {
            @Override
            public void onMove(float offsetX, float offsetY) {
                if (!mStartMove)
                    onMoveStart();
                mStartMove = true;
                PointF offst = new PointF(mIvRoundRightTop.getLocation().x - mRect.left, mIvRoundRightTop.getLocation().y - mRect.top);
                LogUtils.d("debug_onMove", offst.toString()
                        + " offset x=" + mIvRoundRightTop.getLocation().x
                        + " offset y=" + mIvRoundRightTop.getLocation().y
                );
                scale(getDefaultDirection(mIvRoundRightTop), offsetX, offsetY, offst);
                transparentDrag();
            }

            @Override
            public void onAbort(float offsetX, float offsetY) {
                untransparentDrag();
                mStartMove = false;
                if (mOnDividerChanged != null)
                    mOnDividerChanged.onDividerChanged();
            }

            @Override
            public void onClick() {

            }
        });
        mIvRoundLeftBottom = new MovedImageView(mActivity);
        mIvRoundLeftBottom.setScaleType(ImageView.ScaleType.CENTER);
        mIvRoundLeftBottom.setImageResource(R.drawable.scale_round);
        mIvRoundLeftBottom.setOnClickListener(this);
        mIvRoundLeftBottom.setOnMovementListener(new MovedImageView.OnMovementListener() {
            @Override
            public void onMove(float offsetX, float offsetY) {
                if (!mStartMove)
                    onMoveStart();
                mStartMove = true;
                PointF offst = new PointF(mIvRoundLeftBottom.getLocation().x - mRect.left, mIvRoundLeftBottom.getLocation().y - mRect.top);
                LogUtils.d("debug_onMove", offst.toString()
                        + " offset x=" + mIvRoundLeftBottom.getLocation().x
                        + " offset y=" + mIvRoundLeftBottom.getLocation().y
                );
                scale(getDefaultDirection(mIvRoundLeftBottom), offsetX, offsetY, offst);
                transparentDrag();
            }

            @Override
            public void onAbort(float offsetX, float offsetY) {
                untransparentDrag();
                mStartMove = false;
                if (mOnDividerChanged != null)
                    mOnDividerChanged.onDividerChanged();
            }

            @Override
            public void onClick() {

            }
        });
        mIvRoundRightBottom = new MovedImageView(mActivity);
        mIvRoundRightBottom.setScaleType(ImageView.ScaleType.CENTER);
        mIvRoundRightBottom.setImageResource(R.drawable.scale_round);
        mIvRoundRightBottom.setOnClickListener(this);
        mIvRoundRightBottom.setOnMovementListener(new MovedImageView.OnMovementListener() {
            @Override
            public void onMove(float offsetX, float offsetY) {

                if (!mStartMove)
                    onMoveStart();
                mStartMove = true;

                PointF offst = new PointF(mIvRoundRightBottom.getLocation().x - mRect.left, mIvRoundRightBottom.getLocation().y - mRect.top);
                LogUtils.d("debug_onMove", offst.toString()
                        + " offset x=" + mIvRoundRightBottom.getLocation().x
                        + " offset y=" + mIvRoundRightBottom.getLocation().y
                );
                scale(getDefaultDirection(mIvRoundRightBottom), offsetX, offsetY, offst);
                transparentDrag();
            }

            @Override
            public void onAbort(float offsetX, float offsetY) {
                untransparentDrag();
                mStartMove = false;
                if (mOnDividerChanged != null)
                    mOnDividerChanged.onDividerChanged();
            }

            @Override
            public void onClick() {

            }
        });

    }

    public void setOnDividerChangeListener(OnDividerChanged onDividerChanged) {
        mOnDividerChanged = onDividerChanged;
    }

    /**
     * onDividerChanging fires on each divider move step; onDividerChanged fires once when a
     * divider or corner drag ends.
     */
    public interface OnDividerChanged {
        public void onDividerChanging();

        public void onDividerChanged();
    }

    /**
     * Called from the constructor, so an override runs before any subclass field initialisers have
     * run.
     */
    protected View getOverlay() {
        View selector = new View(mActivity);
        selector.setBackgroundResource(R.drawable.bg_round_0_red_stroke);
        return selector;
    }

    /**
     * Window size and center of the selected layer, captured at the start of a corner drag.
     */
    int oldWidth, oldHeight;
    PointF center;
    private boolean mStartMove = false;

    /**
     * Maps a handle view to its corner code by identity; any other view fails the state assertion.
     */
    private int getDefaultDirection(ImageView imageView) {
        if (imageView == mIvRoundLeftTop) {
            return LEFT_TOP;
        } else if (imageView == mIvRoundRightTop) {
            return RIGHT_TOP;
        } else if (imageView == mIvRoundRightBottom) {
            return RIGHT_BOTTOM;
        } else if (imageView == mIvRoundLeftBottom) {
            return LEFT_BOTTOM;
        }
        Assertions.checkState(false);
        return LEFT_TOP;
    }


    /**
     * For 90, 180 or 270 degrees, gives the corner that a given corner turns into; for example,
     * LEFT_TOP becomes RIGHT_TOP at 90 and RIGHT_BOTTOM at 180.
     */
    private int rotateDirection(int direction, int rotate) {
        rotate = rotate % 360;
        LogUtils.d("rotateDirection rotate=" + rotate);
        switch (direction) {
            case LEFT_BOTTOM: {
                if (rotate == 270)
                    return RIGHT_BOTTOM;
                else if (rotate == 180)
                    return RIGHT_TOP;
                else if (rotate == 90)
                    return LEFT_TOP;
            }
            case LEFT_TOP: {
                if (rotate == 270)
                    return LEFT_BOTTOM;
                else if (rotate == 180)
                    return RIGHT_BOTTOM;
                else if (rotate == 90)
                    return RIGHT_TOP;
            }
            case RIGHT_BOTTOM: {
                if (rotate == 270)
                    return RIGHT_TOP;
                else if (rotate == 180)
                    return LEFT_TOP;
                else if (rotate == 90)
                    return LEFT_BOTTOM;
            }
            case RIGHT_TOP: {
                if (rotate == 270)
                    return LEFT_TOP;
                else if (rotate == 180)
                    return LEFT_BOTTOM;
                else if (rotate == 90)
                    return RIGHT_BOTTOM;
            }

            default:
                break;
        }
        return direction;
    }

    private ImageView getRound(int direction, int rotation) {
        // Steps the corner code back one per quarter turn; for example, LEFT_TOP (4) at 90 degrees
        // gives (4-1)%4 = 3, the left-bottom handle.
        int newDirection = (direction - (rotation % 360) / 90) % 4;
        switch (newDirection) {
            case LEFT_BOTTOM: {
                return mIvRoundLeftBottom;
            }
            case LEFT_TOP: {
                return mIvRoundLeftTop;
            }
            case RIGHT_BOTTOM: {
                return mIvRoundRightBottom;
            }
            case RIGHT_TOP: {
                return mIvRoundRightTop;
            }
            default:
                break;
        }
        Assertions.checkState(false);
        return mIvRoundLeftTop;
    }

    /**
     * Assumes a layer is selected when a corner drag begins.
     */
    private void onMoveStart() {
        SceneProtocol.LayerInfo selectedLayer = SelectedLayerHelper.getInstance().getSelectedLayer();
        center = selectedLayer.getWindow().getCenter();
        oldHeight = selectedLayer.getWindow().getHeight();
        oldWidth = selectedLayer.getWindow().getWidth();
    }

    /**
     * Returns the corner of rect named by the direction code; an unknown code gives (0,0).
     */
    private PointF getSuitablePoint(RectF rect, int defaultDirection) {
        PointF location = new PointF(0, 0);
        switch (defaultDirection) {
            case RIGHT_BOTTOM: {
                location.set(rect.right, rect.bottom);
                break;
            }
            case RIGHT_TOP: {
                location.set(rect.right, rect.top);
                break;
            }
            case LEFT_BOTTOM: {
                location.set(rect.left, rect.bottom);
                break;
            }
            case LEFT_TOP: {
                location.set(rect.left, rect.top);
                break;
            }
            default: {
            }
        }
        return location;
    }
    /**
     * 拖动锚点时缩放选中图层的窗口
     *
     * @param direction 拖动的点的方向 1右下2右上3左下4左上
     * @param offsetX   x方向移动量
     * @param offsetY   y方向移动量
     * @param location  锚点相对于mRect的位置
     */
    private void scale(int direction, float offsetX, float offsetY, PointF location) {
        SceneProtocol.LayerInfo selectedLayer = SelectedLayerHelper.getInstance().getSelectedLayer();
        if (selectedLayer == null)
            return;

        int layerId = SelectedLayerHelper.getInstance().getLayerId();
        //根据layerinfo中的window来计算x,y,width,height
        selectedLayer.getWindow();
        // The model stores Y from the bottom in fractions of mRect. For a 1000x500 mRect with
        // floatX 0.1, floatY 0.2 and floatHeight 0.5, the view frame is x=100,
        // y=500*(1-0.2-0.5)=150, width from floatWidth, height=250.
        int rotate = selectedLayer.getRotation() % 360;
        int dir = (direction - (rotate < 0 ? rotate + 360 : rotate) / 90) % 4;
        float x = mRect.width() * selectedLayer.getWindow().getFloatX();
        float y = mRect.height() * (1.0f - selectedLayer.getWindow().getFloatY() - selectedLayer.getWindow().getFloatHeight());
        float widght = mRect.width() * selectedLayer.getWindow().getFloatWidth();
        float height = mRect.height() * selectedLayer.getWindow().getFloatHeight();
        LogUtils.d("windowX=" + x + " windowY=" + y + " windowWidth=" + widght + " windowHeight=" + height + " location=" + location.toString());

        RectF frameofLayer = new RectF(x, y, x + widght, y + height);
        // Picks the frame corner that matches the dragged handle and shifts it by the drag offset.
        PointF suitablePoint = getSuitablePoint(frameofLayer, direction);
        suitablePoint.offset(offsetX, offsetY);

        RectF containerRect = new RectF(0, 0, mRect.width(), mRect.height());
        // SceneInfoHelper.changeFrame derives the resized frame in mRect-local coordinates from
        // the current frame, the dragged corner, the handle position and the layer.
        RectF rect = SceneInfoHelper.changeFrame(frameofLayer, containerRect, direction, location, selectedLayer);
        //更新sdk32
        int newX = Math.round(rect.left / mRect.width() * 1000000);
        int newY = Math.round((mRect.height() - rect.top - rect.height()) / mRect.height() * 1000000);
        int newWidth = Math.round(rect.width() / mRect.width() * 1000000);
        int newHeight = Math.round(rect.height() / mRect.height() * 1000000);
        LogUtils.d("newX=" + newX + " newY=" + newY + " newWidth=" + newWidth + " newHeight=" + newHeight);
        // Mutates the selected layer object in place, so the request below sends the new window.
        selectedLayer.getWindow().setX(newX);
        selectedLayer.getWindow().setY(newY);
        selectedLayer.getWindow().setWidth(newWidth);
        selectedLayer.getWindow().setHeight(newHeight);
        //拖动的时候改变图片大小,并更新render
        MainManager.getInstance().getCommandManager().requestUpdateWindow(MainManager.getInstance().getSceneManager().getCurrentSceneId(), layerId, selectedLayer);
    }

    /**
     * 根据MovedImageView的layout参数，缩放时改变其位置
     *
     * @param offsetX
     * @param offsetY
     */
    private void scaleSelector(int direction, float offsetX, float offsetY) {

        ViewGroup.LayoutParams params;
        // The dragged corner moves on both axes and its two neighbours each move on one axis. The
        // selector's layout width and height change by the offsets; left corners also shift the
        // selector's X, and top corners its Y.
        switch (direction) {

            case LEFT_BOTTOM: {
                mIvRoundLeftBottom.setX(mIvRoundLeftBottom.getX() + offsetX);
                mIvRoundLeftBottom.setY(mIvRoundLeftBottom.getY() + offsetY);
                mIvRoundLeftTop.setX(mIvRoundLeftTop.getX() + offsetX);
                mIvRoundRightBottom.setY(mIvRoundRightBottom.getY() + offsetY);
                params = mSelector.getLayoutParams();
                params.width = (int) (params.width - offsetX);
                params.height = (int) (params.height + offsetY);
                mSelector.setX(mSelector.getX() + offsetX);
                mSelector.requestLayout();
                break;
            }
            case LEFT_TOP: {
                mIvRoundLeftTop.setX(mIvRoundLeftTop.getX() + offsetX);
                mIvRoundLeftTop.setY(mIvRoundLeftTop.getY() - offsetY);
                mIvRoundRightTop.setY(mIvRoundRightTop.getY() - offsetY);
                mIvRoundLeftBottom.setX(mIvRoundLeftBottom.getX() + offsetX);
                params = mSelector.getLayoutParams();
                params.width = (int) (params.width - offsetX);
                params.height = (int) (params.height + offsetY);
                mSelector.setY(mSelector.getY() - offsetY);
                mSelector.setX(mSelector.getX() + offsetX);
                mSelector.requestLayout();
                break;
            }
            case RIGHT_BOTTOM: {
                mIvRoundRightBottom.setX(mIvRoundRightBottom.getX() + offsetX);
                mIvRoundRightBottom.setY(mIvRoundRightBottom.getY() + offsetY);
                mIvRoundLeftBottom.setY(mIvRoundLeftBottom.getY() + offsetY);
                mIvRoundRightTop.setX(mIvRoundRightTop.getX() + offsetX);

                params = mSelector.getLayoutParams();
                params.width = (int) (params.width + offsetX);
                params.height = (int) (params.height + offsetY);
                mSelector.requestLayout();
                break;
            }
            case RIGHT_TOP: {
                mIvRoundRightTop.setX(mIvRoundRightTop.getX() + offsetX);
                mIvRoundRightTop.setY(mIvRoundRightTop.getY() - offsetY);
                mIvRoundLeftTop.setY(mIvRoundLeftTop.getY() - offsetY);
                mIvRoundRightBottom.setX(mIvRoundRightBottom.getX() + offsetX);

                params = mSelector.getLayoutParams();
                params.width = (int) (params.width + offsetX);
                params.height = (int) (params.height + offsetY);
                mSelector.setY(mSelector.getY() - offsetY);
                mSelector.requestLayout();
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Restores the outline that transparentDrag removes from the selector.
     */
    protected Drawable getBackgroundDrawable() {
        return ContextCompat.getDrawable(mActivity, R.drawable.bg_round_0_red_stroke);
    }

    /**
     * Removes the selector and the corner handles now, then re-adds them after 200 ms with their
     * images restored. attach only lays out again because detach left the selector without a
     * parent.
     */
    protected void untransparentDrag() {
        detach();
        mParent.postDelayed(() -> {
            mIvRoundRightBottom.setImageResource(R.drawable.scale_round);
            mIvRoundRightTop.setImageResource(R.drawable.scale_round);
            mIvRoundLeftTop.setImageResource(R.drawable.scale_round);
            mIvRoundLeftBottom.setImageResource(R.drawable.scale_round);
            mSelector.setBackground(getBackgroundDrawable());
            mIvDivider.setImageResource(R.drawable.selector_edit_divider_drager);
            attach(mRect, mGLSurfaceView, mParent);
        }, 200);
    }

    protected void moveDivider(float offsetX, float offsetY) {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        SceneProtocol.DividerInfo dividerLine = scene.getDividerLine();
        // Divider x1 is stored in millionths of mRect's width. For width 800, x1 500000 and
        // offsetX -20: newx1 = 400-20 = 380, newBoundX = 475000, deltaX = -25000.
        float newx1 = mRect.width() * (dividerLine.x1 / 1000000f) + offsetX;
        // Once the divider sits at the 62500 or 937500 limit, a drag further outward returns at
        // once and sends no update.
        if ((offsetX < 0 && dividerLine.x1 == Math.round(62500f)) || offsetX > 0 && dividerLine.x1 == Math.round(937500f))
            return;

        int newBoundX = Math.round(newx1 / mRect.width() * 1000000);
        // Clamps only in the direction of motion, keeping the divider between 6.25% and 93.75% of
        // the width.
        if (offsetX < 0 && newBoundX < Math.round(62500f)) {
            newBoundX = Math.round(62500f);

        } else if (offsetX > 0 && newBoundX > Math.round(937500f)) {
            newBoundX = Math.round(937500f);
        }
        int deltaX = newBoundX - dividerLine.x1;
        // Sets both ends to the same X, so the divider stays vertical.
        dividerLine.x1 = dividerLine.x2 = newBoundX;
        // The helper gets the shift actually applied after clamping, not the raw drag distance.
        SceneInfoHelper.moveDivider(scene, deltaX);
        MainManager.getInstance().getCommandManager().requestUpdateDivider(scene.getId(), scene);

        // mRect is centered horizontally in the parent. For parent width 1080 and mRect width
        // 1000, the handle's center lands at 40 plus the divider fraction of 1000.
        mIvDivider.setX((mParent.getWidth() - mRect.width()) / 2f + mRect.width() * (dividerLine.x1 / 1000000f) - mIvDivider.getMeasuredWidth() / 2f);
    }

    /**
     * Images and background are cleared but the views stay attached, so the handles keep receiving
     * touches while invisible.
     */
    protected void transparentDrag() {
        mIvRoundRightBottom.setImageResource(0);
        mIvRoundRightTop.setImageResource(0);
        mIvRoundLeftTop.setImageResource(0);
        mIvRoundLeftBottom.setImageResource(0);
        mSelector.setBackgroundResource(0);

        mIvDivider.setImageResource(0);
    }

    protected void doAttach() {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        int touchDownLayerType = SelectedLayerHelper.getInstance().getTouchDownLayerType();
        SceneProtocol.LayerInfo layer = SelectedLayerHelper.getInstance().getSelectedLayer();
        int id = SelectedLayerHelper.getInstance().getLayerId();
        // Template 2 gets neither a selector nor a divider handle.
        if (scene.getTemplate() == 2) {
            return;
        }
        // Touch type 1 is a layer touch that lays out the selector. Touch type 0 shows only the
        // divider handle.
        if (touchDownLayerType == 1) {
            if (layer == null)
                return;
            // SceneInfoHelper.layoutSelector places mSelector for the layer and returns the rect
            // used to position the corner handles.
            Rect rect = SceneInfoHelper.layoutSelector(mSelector, mRect, layer, id, scene.getTemplate(), mGLSurfaceView, mParent);
            boolean isPIPFloat = EditorGestureHelper.isPipFloatLayer(scene, id);
            // Only floating picture-in-picture layers get corner handles and follow the layer's
            // rotation. Template 1 shows the divider, and other templates remove it.
            if (isPIPFloat) {
                addDragRound(rect, mParent, layer.getRotation());
                mSelector.setRotation(layer.getRotation());
                mParent.removeView(mIvDivider);
            } else if (scene.getTemplate() == 1) {
                addDividerDrager(scene, mParent);
                mSelector.setRotation(0);
            } else {
                mParent.removeView(mIvDivider);
                mSelector.setRotation(0);
            }
        } else if (touchDownLayerType == 0) {
            addDividerDrager(scene, mParent);
        }
    }

    public void attach(Rect rect, GLSurfaceView glSurfaceView, ViewGroup parent) {
        mRect = rect;
        mGLSurfaceView = glSurfaceView;
        mParent = parent;
        SceneProtocol.SceneInfo scene;
        LogUtils.d("FrmEditSelector attach");
        scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        // The overlay appears only for scene type 3.
        if (scene == null || scene.getType() != 3)
            return;
        // Returns early when the selector is already attached, so repeated attach calls do not add
        // views twice.
        if (mSelector.getParent() != null) {
            return;
        }
        doAttach();
    }

    protected void addDragRound(Rect rect, ViewGroup parent, int rotate) {
        // Measuring with unspecified specs gives the handle's intrinsic size before it has been
        // laid out.
        mIvRoundLeftTop.measure(0, 0);
        int measureWidth = mIvRoundLeftTop.getMeasuredWidth();
        int measureHeight = mIvRoundLeftTop.getMeasuredHeight();
        LogUtils.d("drawRound measureWidth=" + measureWidth + " measureHeight=" + measureHeight + " mSelector.getWidth()=" + mSelector.getWidth() + " mSelector.getHeight()=" + mSelector.getHeight()
                + " mSelector.getWidth()=" + mSelector.getMeasuredWidth() + " mSelector.getHeight()=" + mSelector.getMeasuredHeight());
        int paddingLeftTop = SizeUtils.dp2px(1);
        int paddingrightbottom = SizeUtils.dp2px(6);
        Rect rect1 = rotateLayoutRect(rect, rotate);
        // One params object is shared by all four handles: the image size plus 6 dp of touch
        // padding on each side.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(measureWidth + 2 * paddingrightbottom, measureHeight + 2 * paddingrightbottom);
        // Handles are added only once and repositioned on later attaches.
        if (mIvRoundLeftTop.getParent() == null)
            parent.addView(mIvRoundLeftTop, params);
        // With left and top at 0, setX and setY place the view at absolute parent coordinates. For
        // a 24 px image where 1 dp is 3 px, the left-top X is left-12+3-18 = left-27; the 60 px
        // box is then centered 1 dp inside the corner.
        mIvRoundLeftTop.setLeft(0);
        mIvRoundLeftTop.setX(rect1.left - measureWidth / 2f + paddingLeftTop - paddingrightbottom);
        mIvRoundLeftTop.setTop(0);
        mIvRoundLeftTop.setY(rect1.top - measureHeight / 2f + paddingLeftTop - paddingrightbottom);

        if (mIvRoundRightTop.getParent() == null)
            parent.addView(mIvRoundRightTop, params);
        mIvRoundRightTop.setLeft(0);
        mIvRoundRightTop.setX(rect1.left + rect1.width() - measureWidth / 2f - paddingLeftTop - paddingrightbottom);
        mIvRoundRightTop.setTop(0);
        mIvRoundRightTop.setY(rect1.top - measureHeight / 2f + paddingLeftTop - paddingrightbottom);


        if (mIvRoundLeftBottom.getParent() == null)
            parent.addView(mIvRoundLeftBottom, params);
        mIvRoundLeftBottom.setLeft(0);
        mIvRoundLeftBottom.setX(rect1.left - measureWidth / 2f + paddingLeftTop - paddingrightbottom);
        mIvRoundLeftBottom.setTop(0);
        mIvRoundLeftBottom.setY(rect1.top + rect1.height() - measureHeight / 2f - paddingLeftTop - paddingrightbottom);


        if (mIvRoundRightBottom.getParent() == null)
            parent.addView(mIvRoundRightBottom, params);
        mIvRoundRightBottom.setLeft(0);
        mIvRoundRightBottom.setX(rect1.left + rect1.width() - measureWidth / 2f - paddingLeftTop - paddingrightbottom);
        mIvRoundRightBottom.setTop(0);
        mIvRoundRightBottom.setY(rect1.top + rect1.height() - measureHeight / 2f - paddingLeftTop - paddingrightbottom);

    }

    protected void addDividerDrager(SceneProtocol.SceneInfo scene, ViewGroup parent) {
        LogUtils.d("addDividerDrager  scene.getDividerLine().x1=" + scene.getDividerLine().x1);
        mIvDivider.measure(0, 0);
        int measureWidth = mIvDivider.getMeasuredWidth();
        int measureHeight = mIvDivider.getMeasuredHeight();
        parent.getWidth();
        int parentHeight = parent.getHeight();
        // Divider position as a fraction of mRect's width.
        float line = scene.getDividerLine().x1 / 1000000f;

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (mIvDivider.getParent() == null)
            parent.addView(mIvDivider, params);
        mIvDivider.setTop(0);
        mIvDivider.setLeft(0);
        // The handle is centered on the divider line horizontally and on the parent vertically.
        mIvDivider.setX((mParent.getWidth() - mRect.width()) / 2f + mRect.width() * line - measureWidth / 2f);
        mIvDivider.setY(parentHeight / 2f - measureHeight / 2f);
        // Keeps the divider handle above the selector and the other overlay views.
        mIvDivider.bringToFront();
    }

    /**
     * For quarter turns, swaps width and height around the same center. A 100x40 rect centered at
     * (200,100) becomes left 180, right 220, top 50, bottom 150.
     */
    private Rect rotateLayoutRect(Rect rect, int rotate) {
        if (rotate == 0 || Math.abs(rotate) == 180)
            return rect;
        PointF center = new PointF(rect.left + rect.width() / 2f, rect.top + rect.height() / 2f);
        Rect rect1 = new Rect();
        rect1.left = Math.round(center.x - rect.height() / 2f);
        rect1.right = Math.round(center.x + rect.height() / 2f);
        rect1.top = Math.round(center.y - rect.width() / 2f);
        rect1.bottom = Math.round(center.y + rect.width() / 2f);
        return rect1;
    }

    /**
     * Removes the selector and corners from mParent but leaves the divider handle in place.
     * Returns whether the selector had been attached.
     */
    private boolean detach() {
        LogUtils.d("FrmEditSelector detach");
        if (mSelector.getParent() != null) {
            mParent.removeView(mSelector);
            mParent.removeView(mIvRoundLeftTop);
            mParent.removeView(mIvRoundRightTop);
            mParent.removeView(mIvRoundLeftBottom);
            mParent.removeView(mIvRoundRightBottom);
            return true;
        }
        return false;
    }

    /**
     * Removes the selector and corners from the given parent and the divider from mParent, only
     * when the selector is attached.
     */
    public boolean detach(ViewGroup parent) {
        LogUtils.d("FrmEditSelector detach");
        if (mSelector.getParent() != null) {
            parent.removeView(mSelector);
            parent.removeView(mIvRoundLeftTop);
            parent.removeView(mIvRoundRightTop);
            parent.removeView(mIvRoundLeftBottom);
            parent.removeView(mIvRoundRightBottom);
            mParent.removeView(mIvDivider);
            return true;
        }
        return false;
    }

    /**
     * Also removes the divider handle when the selector was not attached, since detach(parent)
     * skips that case.
     */
    public void clear() {
        detach(mParent);
        if (mParent != null) {
            mParent.removeView(mIvDivider);

        }
    }

    /**
     * Delivered on the main thread, so the views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRotationEvent(EditorMessage.RotationEvent event) {
        LogUtils.d("onRotationEvent rotation=" + event.rotation);
        if (!supportRotate())
            return;

        // Re-laying out from scratch picks up the new frame. For floating layers, the event's
        // rotation then replaces the one set in doAttach.
        if (mSelector != null && mSelector.getParent() != null) {
            detach();
            attach(mRect, mGLSurfaceView, mParent);//update mSelector layout params
            LogUtils.d("onRotationEvent 1 mSelector X=" + mSelector.getX() + " Y=" + mSelector.getY());
            SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
            int touchDownLayerType = SelectedLayerHelper.getInstance().getTouchDownLayerType();
            SceneProtocol.LayerInfo layer = SelectedLayerHelper.getInstance().getSelectedLayer();
            int id = SelectedLayerHelper.getInstance().getLayerId();
            boolean isPIPFloat = EditorGestureHelper.isPipFloatLayer(scene, id);
            if (isPIPFloat) {
                mSelector.setRotation(event.rotation);
                LogUtils.d("onRotationEvent 2 mSelector X=" + mSelector.getX() + " Y=" + mSelector.getY());
            }
        }
    }

    /**
     * Must be called when the overlay is discarded to undo the constructor's EventBus
     * registration.
     */
    public void destory() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Hook for subclasses; returning false makes onRotationEvent ignore rotation events.
     */
    protected boolean supportRotate() {
        return true;
    }
}
