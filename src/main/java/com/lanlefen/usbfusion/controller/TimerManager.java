/*
 * Schedules TimerTasks on two java.util.Timer threads, one for periodic and one-shot work and one
 * for ping tasks, and tracks the periodic tasks so unregisterAll can cancel them together. Once
 * unregisterAll has cancelled both timers, any further scheduling throws IllegalStateException.
 */
package com.lanlefen.usbfusion.controller;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TimerManager {
    private Timer mTimer = new Timer();
    private ArrayList<TimerTask> mTimerTasks = new ArrayList<TimerTask>();
    private Timer mPingTimer = new Timer();

    public TimerManager() {
    }

    public void registerTimerTask(TimerTask task, long delay, int period) {
        // A task already in the list is ignored, which avoids the IllegalStateException that Timer
        // throws when a task is scheduled twice.
        if (!mTimerTasks.contains(task)) {
            mTimer.schedule(task, delay, period);
            mTimerTasks.add(task);
        }
    }

    public void registerPingTask(TimerTask task, long delay, int period) {
        if (!mTimerTasks.contains(task)) {
            mPingTimer.schedule(task, delay, period);
            mTimerTasks.add(task);
        }
    }

    /**
     * One-shot tasks are not tracked, so only mTimer.cancel() in unregisterAll stops them.
     */
    public void registerDelayTask(final Runnable runnable, long delay) {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        mTimer.schedule(task, delay);
    }

    public void unregisterTimerTask(TimerTask task) {
        if (task != null) {
            task.cancel();
            mTimerTasks.remove(task);
        }
    }

    public void unregisterAll() {
        for (TimerTask task : mTimerTasks) {
            task.cancel();
        }
        mTimer.cancel();
        mPingTimer.cancel();
    }
}
