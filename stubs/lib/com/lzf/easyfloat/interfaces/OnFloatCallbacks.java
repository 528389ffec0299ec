/*
 * Stands in for OnFloatCallbacks of EasyFloat 2.x (com.lzf.easyfloat), which no registry reachable
 * here serves. Written from this app's call sites: only the members it calls.
 */
package com.lzf.easyfloat.interfaces;

import android.view.MotionEvent;
import android.view.View;

/**
 * Events of one float; view is the float's root view.
 */
public interface OnFloatCallbacks {
    /**
     * After show(): whether the float was created, why not, and its view (null when not created).
     */
    void createdResult(boolean isCreated, String msg, View view);

    void show(View view);

    void hide(View view);

    void dismiss();

    /**
     * Every touch event that reaches the float.
     */
    void touchEvent(View view, MotionEvent event);

    /**
     * Each move while the float is being dragged.
     */
    void drag(View view, MotionEvent event);

    void dragEnd(View view);
}
