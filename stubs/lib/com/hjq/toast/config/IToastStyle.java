/*
 * Stands in for IToastStyle of Toaster (com.hjq.toast, old class names), which no registry reachable
 * here serves. Written from this app's call sites: only the members it calls.
 */
package com.hjq.toast.config;

import android.content.Context;
import android.view.View;

/**
 * Builds the view a toast shows; the message goes into its TextView with id android.R.id.message.
 */
public interface IToastStyle<V extends View> {
    V createView(Context context);
}
