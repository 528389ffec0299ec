/*
 * Callback base that always runs its abstract handler on the Android main thread. accept compares
 * the caller's looper with the main looper, then either handles the value at once or posts it
 * through a main-looper handler.
 */
package com.lanlefen.usbfusion.controller.interfaces;

import android.os.Handler;
import android.os.Looper;

/**
 * Consumer that delivers its value on the main thread.
 */
public abstract class ConsumerEx<T> implements Consumer<T> {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void accept(final T t) {
        // When posted, delivery happens later, after accept has already returned to the caller.
        if(!isMainThread()){
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    acceptOnMainThread(t);
                }
            });
        }else{
            acceptOnMainThread(t);
        }
    }

    public boolean isMainThread(){
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public abstract void acceptOnMainThread(T t);
}
