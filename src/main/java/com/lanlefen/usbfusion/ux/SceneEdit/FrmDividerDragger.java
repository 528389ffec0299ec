/*
 * Lets the user drag a divider handle sideways across the edit scene, writing each move into the
 * scene's divider coordinates and sending an update through the command manager. The handle view,
 * its last position, the target rect and the parent all come from FrmEditSelector;
 * attachDividerDrager stores them and adds the handle only for template 1. Movement callbacks from
 * the handle feed position deltas into moveDivider, which keeps the divider between 6.25% and
 * 93.75% of the rect width and moves the handle to match. On release the handle image is restored
 * and the handle is reattached after 200 ms.
 */
package com.lanlefen.usbfusion.ux.SceneEdit;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.ViewGroup;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.R;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.SceneProtocol;
import com.lanlefen.usbfusion.ux.Controller.SceneInfoHelper;
import com.lanlefen.usbfusion.ux.Utils.MovedImageView;

public class FrmDividerDragger extends FrmEditSelector {

    // 拖动状态
    public static final int STATE_NONE = 0;
    /**
     * STATE_DRAGGING follows each applied move and STATE_ABORT follows a release.
     */
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_ABORT = 2;

    private OnDraggerEvent mListener;

    public FrmDividerDragger(Activity activity) {
        super(activity);
        init();
    }

    public void init() {
        mIvDivider.setOnMovementListener(new MovedImageView.OnMovementListener() {
            @Override
            public void onMove(float x, float y) {
                if (null != mDividerMovement) {
                    float modifyX = mIvDivider.getLocation().x - mDividerMovement.x;
                    moveDivider( modifyX, y);
                    // The handle image stays cleared while dragging and comes back on abort.
                    mIvDivider.setImageResource(0);
                    mDividerMovement.set(mIvDivider.getLocation().x, mIvDivider.getLocation().y);
                } else {
                    mDividerMovement = new PointF(mIvDivider.getLocation().x, mIvDivider.getLocation().y);
                }
            }

            @Override
            public void onAbort(float x, float y) {
                // After 200 ms the image is restored and the handle is re-added with the stored
                // rect, surface and parent.
                mParent.postDelayed(() -> {
                    mIvDivider.setImageResource(R.drawable.selector_edit_divider_drager);
                    attachDividerDrager(mRect, mGLSurfaceView, mParent);
                }, 200);
                if (null != mListener) {
                    mListener.onDrag(STATE_ABORT);
                }
                // Clearing the last location makes the next drag start with a fresh first
                // callback.
                mDividerMovement = null;
            }

            @Override
            public void onClick() {

            }
        });

    }


    public void onDrag(OnDraggerEvent listener) {
        this.mListener = listener;
    }

    public void attachDividerDrager(Rect rect, GLSurfaceView mGLSurfaceView, ViewGroup mParent) {
        this.mRect = rect;
        this.mGLSurfaceView = mGLSurfaceView;
        this.mParent = mParent;
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getEditScene();
        // Only a template value of 1 gets a handle.
        if (scene != null && scene.getTemplate() == 1) {
            addDividerDrager(scene, mParent);
        }
    }

    public boolean detachDividerDrager() {
        LogUtils.d("FrmEditSelector detach");
        // Returns true only when the handle was actually removed.
        if (null != mParent && mIvDivider.getParent() != null) {
            mParent.removeView(mIvDivider);
            return true;
        }

        return false;
    }

    public boolean isAttached() {
        return mIvDivider.getParent() != null;
    }

    @Override
    protected void moveDivider(float mDx, float dy) {
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getEditScene();
        SceneProtocol.DividerInfo dividerLine = scene.getDividerLine();
        // Divider x is stored in millionths of the rect width, and newX is the pixel position
        // after the drag: width 1000, x1 500000 and a delta of 100 give 600.
        float newX = mRect.width() * (dividerLine.x1 / 1000000f) + mDx;
        // When the divider is already at a bound and moving further out, nothing changes and no
        // update or event is sent; the bounds are 62500 and 937500.
        if (    (mDx < 0 && dividerLine.x1 == Math.round(1000000 * 0.0625f)) ||
                (mDx > 0 && dividerLine.x1 == Math.round(1000000 * 0.9375f))) {
            return;
        }

        int interval;
        // newX 600 on width 1000 gives 600000; from x1 900000, a delta of 100 gives 1000000, which
        // is clamped to 937500, so the interval is 37500.
        int modify = Math.round((newX / mRect.width()) * 1000000);
        if (mDx < 0 && modify < Math.round(1000000 * 0.0625f)) {
            modify = Math.round(1000000 * 0.0625f);
        } else  if (mDx > 0 && modify > Math.round(1000000 * 0.9375f)) {
            modify  = Math.round(1000000 * 0.9375f);
        }
        interval  = modify - dividerLine.x1;

        // Both ends get the same x, and interval is the shift handed to
        // SceneInfoHelper.moveDivider.
        dividerLine.x2 = modify;
        dividerLine.x1 = modify;
        SceneInfoHelper.moveDivider(scene, interval);
        MainManager.getInstance().getCommandManager().requestUpdateDivider(scene.getId(), scene);
        // Centers the handle on the divider, taking the rect as centered in the parent: parent
        // 1200, rect 1000, x1 600000 and handle width 40 give 100 + 600 - 20 = 680.
        mIvDivider.setX((mParent.getWidth() - mRect.width()) / 2.0f +  mRect.width() * (dividerLine.x1 / 1000000f) - mIvDivider.getMeasuredWidth() / 2.0f);
        if (null != mListener) {
            mListener.onDrag(STATE_DRAGGING);
        }
    }

    public interface OnDraggerEvent {
        void onDrag(int state);
    }
}
