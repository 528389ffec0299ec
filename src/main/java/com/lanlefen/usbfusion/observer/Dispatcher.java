package com.lanlefen.usbfusion.observer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide observer registry keyed by event type. send() delivers on the sender's thread;
 * observers that touch views post to the UI thread themselves. An observer may unregister itself
 * while it handles an event.
 */
public class Dispatcher {
    private static final Dispatcher INSTANCE = new Dispatcher();

    private final Map<Integer, List<Observer>> mObservers = new HashMap<>();

    public interface Observer {
        void handleEvent(int type, Object obj);
    }

    private Dispatcher() {
    }

    public static Dispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Registering the same observer twice for one type has no further effect.
     */
    public void register(Observer observer, int type) {
        if (observer == null) {
            return;
        }
        synchronized (mObservers) {
            List<Observer> list = mObservers.get(type);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                mObservers.put(type, list);
            }
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    public void unregister(Observer observer, int type) {
        synchronized (mObservers) {
            List<Observer> list = mObservers.get(type);
            if (list != null) {
                list.remove(observer);
            }
        }
    }

    public void send(int type, Object obj) {
        List<Observer> list;
        synchronized (mObservers) {
            list = mObservers.get(type);
        }
        if (list == null) {
            return;
        }
        for (Observer observer : list) {
            observer.handleEvent(type, obj);
        }
    }
}
