package com.lanlefen.usbfusion.ux.Controller;

import android.app.Activity;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.model.SceneProtocol;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Touch analyser for the preview. At each touch down it finds what lies under the finger in the
 * current scene (the divider of a side-by-side scene first, then the layers from the highest index
 * down) and reports the gesture to every SimpleGestureListener with that touch type: 0 divider,
 * 1 layer window, -1 nothing. Scroll distances are the finger's movement since the last event in
 * screen pixels, positive to the right and down. Touches on web and PDF layers also go to a
 * WebGestureDetector.
 */
public class GestureHelper {
    public static final int TOUCH_TYPE_NONE = -1;
    public static final int TOUCH_TYPE_DIVIDER = 0;
    public static final int TOUCH_TYPE_LAYER = 1;

    /**
     * Every callback does nothing; listeners override what they need.
     */
    public static class SimpleGestureListener {
        /**
         * A single tap that did not become a double tap; e is its down event.
         */
        public void onClick(MotionEvent e, int windowType) {
        }

        public void onTouchUp(int windowType) {
        }

        public void onTouchDown(int windowType) {
        }

        /**
         * Every move of the finger.
         */
        public void onDrag(int windowType) {
        }

        public void onDoubleTap(int windowType) {
        }

        public void onScroll(int windowType, MotionEvent down, MotionEvent current, float distanceX, float distanceY) {
        }
    }

    private final List<SimpleGestureListener> mListeners = new CopyOnWriteArrayList<>();
    private final GestureDetector mGestureDetector;
    private final WebGestureDetector mWebGestureDetector;
    private final Rect mGlobalRect = new Rect();
    private SceneProtocol.LayerInfo mTouchedLayer;
    private SceneProtocol.LayerInfo mLastTouchedLayer;
    private int mTouchLayerIndex = -1;
    private int mTouchDownLayerType = TOUCH_TYPE_NONE;
    /**
     * True from a touch down until its up or cancel, or until resetStatus.
     */
    private boolean mInGesture = false;

    public GestureHelper(Activity activity) {
        mGestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (SimpleGestureListener l : mListeners) {
                    l.onClick(e, mTouchDownLayerType);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                for (SimpleGestureListener l : mListeners) {
                    l.onDoubleTap(mTouchDownLayerType);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // GestureDetector gives last minus current; listeners get the movement itself.
                for (SimpleGestureListener l : mListeners) {
                    l.onScroll(mTouchDownLayerType, e1, e2, -distanceX, -distanceY);
                }
                return true;
            }
        });
        mWebGestureDetector = new WebGestureDetector(activity, this);
    }

    /**
     * A listener already added is not added twice, so one remove undoes any number of adds.
     */
    public void addGestureListener(SimpleGestureListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeGestureListener(SimpleGestureListener listener) {
        mListeners.remove(listener);
    }

    /**
     * previewRect is the preview in screen coordinates, the same space as the events' raw
     * coordinates. Events of a gesture whose down was not seen, or that was reset, are dropped.
     */
    public void handleMotionEvent(Rect previewRect, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mGlobalRect.set(previewRect);
            findTouchTarget(event.getRawX(), event.getRawY());
            mInGesture = true;
            for (SimpleGestureListener l : mListeners) {
                l.onTouchDown(mTouchDownLayerType);
            }
        }
        if (!mInGesture) {
            return;
        }
        mGestureDetector.onTouchEvent(event);
        mWebGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_MOVE) {
            for (SimpleGestureListener l : mListeners) {
                l.onDrag(mTouchDownLayerType);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mInGesture = false;
            for (SimpleGestureListener l : mListeners) {
                l.onTouchUp(mTouchDownLayerType);
            }
        }
    }

    /**
     * Drops the gesture in progress: the rest of its events are ignored and the touched layer is
     * cleared. getLastTouchedLayer and getTouchLayerIndex keep the last layer that was hit.
     */
    public void resetStatus() {
        if (mInGesture) {
            MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            mGestureDetector.onTouchEvent(cancel);
            cancel.recycle();
            mInGesture = false;
        }
        mTouchedLayer = null;
        mTouchDownLayerType = TOUCH_TYPE_NONE;
    }

    private void findTouchTarget(float rawX, float rawY) {
        mTouchedLayer = null;
        mTouchDownLayerType = TOUCH_TYPE_NONE;
        SceneProtocol.SceneInfo scene = MainManager.getInstance().getSceneManager().getCurrentScene();
        if (scene == null || mGlobalRect.isEmpty()) {
            return;
        }
        // The divider takes priority over the layers it separates. Its position is tested in 0-1
        // units of the preview width.
        SceneProtocol.DividerInfo divider = scene.getDividerLine();
        if (EditorGestureHelper.isSBSScene(scene) && divider != null
                && divider.contains((rawX - mGlobalRect.left) / mGlobalRect.width(),
                (rawY - mGlobalRect.top) / mGlobalRect.height(), mGlobalRect)) {
            mTouchDownLayerType = TOUCH_TYPE_DIVIDER;
            return;
        }
        List<SceneProtocol.LayerInfo> layers = scene.getLayerList();
        if (layers == null) {
            return;
        }
        // Highest index first, since it is drawn on top. Layer 1 of a single-layout scene
        // (template 2) is not shown, so it is skipped.
        for (int i = layers.size() - 1; i >= 0; i--) {
            if (scene.getTemplate() == 2 && i == 1) {
                continue;
            }
            SceneProtocol.LayerInfo layer = layers.get(i);
            if (layer == null || layer.getWindow() == null) {
                continue;
            }
            Rect layerRect = SceneInfoHelper.calWindowRect(mGlobalRect, layer.getWindow());
            if (layerRect.contains(Math.round(rawX), Math.round(rawY))) {
                mTouchedLayer = layer;
                mLastTouchedLayer = layer;
                mTouchLayerIndex = i;
                mTouchDownLayerType = TOUCH_TYPE_LAYER;
                return;
            }
        }
    }

    /**
     * The preview rect of the latest touch down, in screen coordinates.
     */
    public Rect getGlobalRect() {
        return mGlobalRect;
    }

    /**
     * The layer under the latest touch down, or null when none was hit or after resetStatus.
     */
    public SceneProtocol.LayerInfo getTouchedLayer() {
        return mTouchedLayer;
    }

    /**
     * The last layer any touch down hit; it outlives misses and resets.
     */
    public SceneProtocol.LayerInfo getLastTouchedLayer() {
        return mLastTouchedLayer;
    }

    /**
     * Index in the scene's layer list of the last layer hit, -1 before any hit.
     */
    public int getTouchLayerIndex() {
        return mTouchLayerIndex;
    }

    public int getTouchDownLayerType() {
        return mTouchDownLayerType;
    }

    public boolean isWebScaleBegin() {
        return mWebGestureDetector.isScaleBegin();
    }
}
