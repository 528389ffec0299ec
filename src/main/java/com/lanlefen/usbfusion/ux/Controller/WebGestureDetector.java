/*
 * Turns touch events on layers of source type 13 or 14 into normalized touch points and pinch-zoom
 * commands for the web source manager. onTouchEvent filters by scene state. innerHandleTouchEvent
 * then maps raw screen coordinates through the layer's window and source-window rectangles and
 * feeds a ScaleGestureDetector. The detector calls onScaleBegin, onScale and onScaleEnd in that
 * order, and these share mOrigin and mLastMovePts. Scale replies arrive through handleReceive and
 * are posted to a Handler that shows the percentage as a toast.
 */
package com.lanlefen.usbfusion.ux.Controller;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.blankj.utilcode.util.TimeUtils;
import com.lanlefen.usbfusion.controller.Command.Command;
import com.lanlefen.usbfusion.controller.MainManager;
import com.lanlefen.usbfusion.controller.ObserverManager;
import com.lanlefen.usbfusion.interfaces.Receiver;
import com.lanlefen.usbfusion.model.SceneProtocol;

public class WebGestureDetector  implements ScaleGestureDetector.OnScaleGestureListener, Handler.Callback, Receiver {
    /**
     * Running zoom factor. onScaleBegin seeds it from the device's current scale, and each
     * detector step multiplies it.
     */
    private float mOrigin = 1;
    /**
     * Bound to the Looper of the thread that constructs this object, so the constructor must run
     * on a thread that has a Looper.
     */
    private Handler mHandler = new Handler(this);
    private static final int SHOW_TOAST = 1;
    private GestureHelper mGestureHelper;
    private boolean mScaleBegin = false;
    private MotionEvent mLastTouchUpEvent;
    /**
     * Time of the last scale command sent. A value of 0 means none has been sent since the pinch
     * began.
     */
    private long mLastMovePts;
    private Activity mActivity;
    private ScaleGestureDetector mScaleGestureDetector;

    public WebGestureDetector(Activity activity,GestureHelper gestureHelper) {
        mActivity = activity;
        mGestureHelper = gestureHelper;
        mScaleGestureDetector = new ScaleGestureDetector(mActivity, this);
    }

    /**
     * Touches are dropped while the scene is being edited, FTB is enabled, whiteboard mode is on,
     * the scene is frozen, or this client is not the operator.
     */
    public void onTouchEvent(MotionEvent event) {
        if (MainManager.getInstance().getSceneManager().isEditing() || MainManager.getInstance().getSceneManager().isFTBEnable()||
                MainManager.getInstance().getSceneManager().inWhiteBoardMode()||
                MainManager.getInstance().getSceneManager().isFrozen()
                || !ObserverManager.getInstance().isOperator()) {
            return;
        }
        innerHandleTouchEvent(event);
    }

    private void innerHandleTouchEvent(MotionEvent event) {
        SceneProtocol.LayerInfo touchedLayer = mGestureHelper.getTouchedLayer();

        int touchLayerIndex = mGestureHelper.getTouchLayerIndex();
        // Only layers of source type 13 or 14 get forwarded touches and pinch detection. Any other
        // layer only updates the saved up event.
        if (touchedLayer != null && (touchedLayer.getSourceType() == 14 ||touchedLayer.getSourceType() == 13) ) {
            // While a pinch is in progress, single-point forwarding stops, so the zoom fingers are
            // not also sent as touches.
            if (!mScaleBegin) {
                Rect globalRect = mGestureHelper.getGlobalRect();
                SceneProtocol.WindowInfo window = touchedLayer.getWindow();
                SceneProtocol.WindowInfo srcWindow = touchedLayer.getSrcWindow();
                Log.d("debug_web", "srcWindow: " + srcWindow.toString());
                Log.d("debug_web", "GlobalRect: " + globalRect.toString());
                // window coordinates are normalized with the y axis pointing up
                RectF windowRect = new RectF();
                // Example: globalRect (0,0,1000,500) and window x=0.1, y=0.2, w=0.5, h=0.4 give
                // left 100, top 500-0.6*500=200, right 600, bottom 500-0.2*500=400.
                windowRect.set(globalRect.left + window.getFloatX() * globalRect.width(),
                        globalRect.top + globalRect.height() - (window.getFloatHeight() + window.getFloatY()) * globalRect.height(),
                        globalRect.left + (window.getFloatX() + window.getFloatWidth()) * globalRect.width(),
                        globalRect.top + globalRect.height() - window.getFloatY() * globalRect.height());
                Log.d("debug_web", "WindowRect: " + windowRect.toString());

                RectF srcWindowRect = new RectF();
                // The source window is normalized inside windowRect in the same way, with y
                // measured upward from windowRect.bottom.
                srcWindowRect.set(windowRect.left + srcWindow.getFloatX() * windowRect.width(),
                        windowRect.bottom - (srcWindow.getFloatY() + srcWindow.getFloatHeight()) * windowRect.height(),
                        windowRect.left + (srcWindow.getFloatX() + srcWindow.getFloatWidth()) * windowRect.width(),
                        windowRect.bottom - srcWindow.getFloatY() * windowRect.height());
                Log.d("debug_web", "SrcWindowRect: " + srcWindowRect.toString());


                // Example: with srcWindowRect (100,200,600,400), a raw touch at (350,300) gives
                // x=250/500=0.5 and y=1-100/200=0.5. Touches outside the rectangle fall outside
                // 0..1.
                float x = (event.getRawX() - srcWindowRect.left) / srcWindowRect.width();
                float y = 1-(event.getRawY() - srcWindowRect.top) / srcWindowRect.height();
                Log.d("debug_web", " eventX=" + event.getRawX() + " eventY=" + event.getRawY() + " x=" + x + " y=" + y);

                MainManager.getInstance().getSceneManager().getWebSourceManager().onTouchEvent(x, y, event.getAction(), touchLayerIndex,touchedLayer.getSourceType());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    MainManager.getInstance().getAnnotationManager().clearPrimitives();
                }
            }

            // The detector receives every event on these layers, even during a pinch, so it can
            // follow the gesture through to onScaleEnd.
            mScaleGestureDetector.onTouchEvent(event);
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A copy is kept because the passed event may be recycled after dispatch. Callers read
            // it through getLastTouchUpEvent.
            mLastTouchUpEvent = MotionEvent.obtain(event);
        }
    }


    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Factors multiply: a start of 1.5 followed by steps of 1.1 and 1.2 gives 1.98.
        mOrigin *= detector.getScaleFactor();
        long now = TimeUtils.getNowMills();
        // Commands are throttled to one per 100 ms. The first step always passes because
        // onScaleBegin resets mLastMovePts to 0.
        if (now - mLastMovePts > 100) {
            MainManager.getInstance().getSceneManager().getWebSourceManager().scale(mOrigin, mGestureHelper.getTouchLayerIndex(),this);
            mLastMovePts = now;
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mScaleBegin = true;
        mOrigin = 1.0f;
        SceneProtocol.LayerInfo touchedLayer = mGestureHelper.getTouchedLayer();
        if (touchedLayer != null) {

            if(touchedLayer.getSourceType()==13){
                SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.PdfConfig pdfConfig = MainManager.getInstance().getSceneManager().getPdfSourceManager().getConfig();
                // The stored scale is divided by 10000, so 15000 becomes 1.5. Without a config the
                // factor stays at 1.0.
                if(pdfConfig!=null)
                    mOrigin = pdfConfig.pdfScale/10000.0f;
            }else if (touchedLayer.getSourceType() == 14){
                SceneProtocol.ResponseGetDeviceStatus.ResponseInfo.WebBrowser webBrowser = MainManager.getInstance().getSceneManager().getWebSourceManager().getWebBrowser();
                if(webBrowser!=null)
                    mOrigin = webBrowser.currentScale/10000.0f;
            }
        }
        mLastMovePts = 0;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Sends the final factor that throttling may have held back, but only if at least one step
        // was already sent.
        if (mLastMovePts != 0) {
            MainManager.getInstance().getSceneManager().getWebSourceManager().scale(mOrigin, mGestureHelper.getTouchLayerIndex(),this);
        }
        mScaleBegin = false;
    }

    public boolean isScaleBegin() {
        return mScaleBegin;
    }

    public MotionEvent getLastTouchUpEvent() {
        return mLastTouchUpEvent;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == SHOW_TOAST) {
            // Example: a scale of 15000 becomes Math.round(150.0) and is shown as "150%".
            int scale = (int) msg.obj;
            float percent = Math.round(scale /100f);
            MainViewHelper.showTextToast(mActivity, (int)percent+"%");
        }
        return false;
    }
    @Override
    public void handleReceive(int commandId, String content, Command command) {
        // Only command id 10018 with type 5 leads to a toast. The scale is posted to mHandler, so
        // the toast is shown on that handler's thread.
        if (commandId == 10018) {
            int type = command.getBundleValue("type");
            int scale = command.getBundleValue("scale");
            if (type == 5) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(SHOW_TOAST, scale), 0);

            }
        }
    }
}
