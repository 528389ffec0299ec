package com.lanlefen.usbfusion.controller.async;

import android.util.SparseArray;

import com.lanlefen.usbfusion.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base task
 * @param <T> return value
 * @param <U> parameter  use to return Deferred
 * @see Deferred
 */
public abstract class BaseTask<T, U> {
    private static final String TAG = "BaseTask";
    /**
     * One shared Timer thread serves every task instance, so timeout callbacks run one after
     * another.
     */
    protected static final Timer TIMER =
            new Timer("timer");

    private static final Integer NULL_PARAMETER_TASK_ID = Integer.MAX_VALUE;
    private final Object runningLock = new Object();

    private final SparseArray<TaskStatus> TASK_MAP = new SparseArray<>();

    private class TaskStatus {
        private volatile boolean isRunning = false;
        private Deferred<T > updatingPromise = null;
    }

    /**
     * start task<br>
     * if there is the same task {@code isRunning == true}, then the existing task promise returns <br>
     *  if not, then subclass implementation {@code run} method is invoked
     * @param parameter task parameter
     * @return task promise
     */
    protected Deferred<T> start(final U parameter) {
        Integer taskId = getTaskId(parameter);
        synchronized (runningLock) {
            TaskStatus taskStatus = getTaskStatusById(taskId);
            // The promise must also be non-null: if run returned null, the next start calls run
            // again even though isRunning stays true.
            if (taskStatus.isRunning && taskStatus.updatingPromise != null) {
                Logger.d(TAG, "task is running taskId "+getTaskId(parameter));
            } else {
                taskStatus.isRunning = true;
                // run is called while holding runningLock, so it must not wait on another thread
                // that needs this lock.
                Deferred<T> promise = run(parameter);
                if (promise != null) {
                    promise.thenAccept(result -> {
                        synchronized (runningLock) {
                            taskStatus.isRunning = false;
                        }
                    });
                }
                taskStatus.updatingPromise = promise;
            }
            return taskStatus.updatingPromise;
        }
    }

    /**
     * run task implement method
     * @param parameter task input parameter
     * @return task promise
     */
    protected abstract Deferred<T> run(final U parameter);

    private Integer getTaskId(U parameter) {
        // Parameters with equal hashCode share one status and receive the same promise; null uses
        // Integer.MAX_VALUE.
        return parameter == null ? NULL_PARAMETER_TASK_ID : parameter.hashCode();
    }

    private TaskStatus getTaskStatusById(Integer taskId) {
        synchronized (runningLock) {
            TaskStatus taskStatus = TASK_MAP.get(taskId);
            if (taskStatus == null) {
                taskStatus = new TaskStatus();
                TASK_MAP.put(taskId, taskStatus);
            }
            return taskStatus;
        }
    }

    /**
     * task is running
     * @param parameter task parameter
     * @return true, the task is running; false, the task is stopped.
     */
    public boolean isRunning(U parameter) {
        synchronized (runningLock) {
            Integer taskId = getTaskId(parameter);
            // Querying an unknown parameter adds an entry to TASK_MAP.
            TaskStatus taskStatus = getTaskStatusById(taskId);
            return taskStatus.isRunning;
        }
    }

    /**
     * cancel task
     * @param parameter task parameter
     * @return task promise;
     */
    public Deferred<T> cancel(U parameter) {
        synchronized (runningLock) {
            int taskId = getTaskId(parameter);
            TaskStatus taskStatus = getTaskStatusById(taskId);
            Deferred<T> promise = taskStatus.updatingPromise;
            if (promise != null) {
                promise.complete(3, null);
            }
            // Removing the entry lets the next start create a fresh status; a late callback from
            // the old promise only touches the removed status.
            TASK_MAP.remove(taskId);
            return promise;
        }
    }

    /**
     * Completes the given deferred with state 2 and cancels it after the given delay in milliseconds.
     */
    public void setTimeOut(final Deferred deferder, long timeout) {
        // The scheduled timeout is never cancelled; it fires after timeout milliseconds even if
        // the deferred already completed.
        TIMER.schedule(new TimerTask() {
            @Override
            public void run() {
                deferder.complete(2, null);
                deferder.cancel(false);
            }
        }, timeout);
    }
}
