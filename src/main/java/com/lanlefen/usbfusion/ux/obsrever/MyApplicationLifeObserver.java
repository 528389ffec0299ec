/*
 * Logs each lifecycle event of the observed owner through LogUtils. On start it also posts a
 * LifeCycleMessage carrying ON_START to the default EventBus, so other components can react to
 * that transition without observing the lifecycle themselves.
 */
package com.lanlefen.usbfusion.ux.obsrever;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.blankj.utilcode.util.LogUtils;
import com.lanlefen.usbfusion.ux.MainView.bean.LifeCycleMessage;

import org.greenrobot.eventbus.EventBus;

public class MyApplicationLifeObserver implements LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    private void onCreate() {
        LogUtils.d("MyApplicationLifeObserver OnCreate");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        LogUtils.d("MyApplicationLifeObserver OnStart");
        // Only this event is forwarded to the EventBus, so subscribers to LifeCycleMessage see
        // starts but no other transition.
        EventBus.getDefault().post(new LifeCycleMessage(Lifecycle.Event.ON_START));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onResume() {
        LogUtils.d("MyApplicationLifeObserver OnResume");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private void onPause() {
        LogUtils.d("MyApplicationLifeObserver OnPause");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        LogUtils.d("MyApplicationLifeObserver OnStop");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void onDestroy() {
        LogUtils.d("MyApplicationLifeObserver OnPause");
    }

}
