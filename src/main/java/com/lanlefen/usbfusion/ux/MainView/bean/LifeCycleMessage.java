/*
 * Wraps a single androidx Lifecycle.Event for passing as a message; setStatus can replace the
 * event later.
 */
package com.lanlefen.usbfusion.ux.MainView.bean;

import androidx.lifecycle.Lifecycle;

public class LifeCycleMessage {

    private Lifecycle.Event status;

    public Lifecycle.Event getStatus() {
        return status;
    }

    public void setStatus(Lifecycle.Event status) {
        this.status = status;
    }

    public LifeCycleMessage(Lifecycle.Event status) {
        this.status = status;
    }
}
