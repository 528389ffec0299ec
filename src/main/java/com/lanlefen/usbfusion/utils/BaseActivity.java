package com.lanlefen.usbfusion.utils;

import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities. It passes every activity result on to the registered
 * ActivityCallbackListeners, and hides the soft keyboard when a touch goes down where
 * isShouldHideKeyboard says it should.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public interface ActivityCallbackListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private final List<ActivityCallbackListener> mActivityCallbackListeners = new ArrayList<>();

    /**
     * A listener is kept for the life of the activity; registering it again adds nothing.
     */
    public void registerActivityCallbackListener(ActivityCallbackListener listener) {
        if (listener != null && !mActivityCallbackListeners.contains(listener)) {
            mActivityCallbackListeners.add(listener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityCallbackListener listener : new ArrayList<>(mActivityCallbackListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View focus = getCurrentFocus();
            if (isShouldHideKeyboard(focus, ev, isEventInView(focus, ev))) {
                KeyboardUtils.hideSoftInput(this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * @param v              the focused view, may be null
     * @param eventInSpecial whether the touch lies on v
     * @return true to hide the keyboard; by default when an EditText has the focus and the touch
     * lies outside it
     */
    protected boolean isShouldHideKeyboard(View v, MotionEvent event, boolean eventInSpecial) {
        return v instanceof EditText && !eventInSpecial;
    }

    private static boolean isEventInView(View v, MotionEvent ev) {
        if (v == null) {
            return false;
        }
        Rect rect = new Rect();
        v.getGlobalVisibleRect(rect);
        return rect.contains(Math.round(ev.getRawX()), Math.round(ev.getRawY()));
    }
}
