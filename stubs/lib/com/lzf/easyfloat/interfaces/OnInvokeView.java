/*
 * Stands in for OnInvokeView of EasyFloat 2.x (com.lzf.easyfloat), which no registry reachable here
 * serves. Written from this app's call sites: only the members it calls.
 */
package com.lzf.easyfloat.interfaces;

import android.view.View;

/**
 * Receives the float's layout once it is inflated, to find and set up its views.
 */
public interface OnInvokeView {
    void invoke(View view);
}
