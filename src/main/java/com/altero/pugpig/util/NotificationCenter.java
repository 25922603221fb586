package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Delivers notifications by name to observer methods named by selector. Delivery happens on the
 * main looper: at once when posted there, otherwise as soon as the main looper runs.
 */
public class NotificationCenter {
    private static final ArrayList<Object[]> observers = new ArrayList<>();

    /**
     * A null object filter observes the name from every sender.
     */
    public static synchronized void addObserver(Object observer, String selector, String name, Object object) {
        observers.add(new Object[] {observer, selector, name, object});
    }

    public static synchronized void removeObserver(Object observer) {
        for (int i = observers.size() - 1; i >= 0; i--) {
            if (observers.get(i)[0] == observer) observers.remove(i);
        }
    }

    public static void postNotification(String name, Object object, Dictionary userInfo) {
        final Notification notification = new Notification(name, object, userInfo);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(notification);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(notification);
                }
            });
        }
    }

    private static void deliver(Notification notification) {
        ArrayList<Object[]> targets = new ArrayList<>();
        synchronized (NotificationCenter.class) {
            for (Object[] observer : observers) {
                if (observer[2].equals(notification.name()) && (observer[3] == null || observer[3] == notification.object())) {
                    targets.add(observer);
                }
            }
        }
        for (Object[] target : targets) {
            Dispatch.perform(target[0], (String) target[1], notification);
        }
    }
}
