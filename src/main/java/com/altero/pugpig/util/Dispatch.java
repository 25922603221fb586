/*
 * Runs a method found by name on a target object, either at once through perform or later through
 * performSelectorAfterDelay, and lets delayed calls be cancelled. Each delayed call is recorded in
 * a shared pending list as target, selector and a pair of argument and Runnable. The Runnable
 * removes its own record before it runs, and cancelling removes both the record and the posted
 * callback. Every access to the list is synchronized on it.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Calls methods by name later on the main looper. A method may be private; it takes the argument
 * when it has one parameter that accepts it, else no parameter at all.
 */
public class Dispatch {
    /**
     * Bound to the main looper, so delayed calls run on the main thread whatever thread scheduled
     * them.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final ArrayList<Object[]> pending = new ArrayList<>();

    public static void performSelectorAfterDelay(final Object target, final String selector, final Object argument, double delay) {
        // Created before the Runnable so the Runnable can remove this very record; the list finds
        // it by identity, since arrays do not compare by content.
        final Object[] request = new Object[3];
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (pending) {
                    pending.remove(request);
                }
                perform(target, selector, argument);
            }
        };
        request[0] = target;
        request[1] = selector;
        // The Runnable is kept so a cancel can pass it to removeCallbacks.
        request[2] = new Object[] {argument, run};
        synchronized (pending) {
            pending.add(request);
        }
        // The delay is in seconds: 0.25 posts after 250 ms, and fractions of a millisecond are cut
        // off.
        handler.postDelayed(run, (long) (delay * 1000));
    }

    /**
     * Cancels the requests for this target and selector whose argument equals the one given.
     */
    public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object argument) {
        synchronized (pending) {
            // Walks backwards so removing an entry does not shift the ones still to check.
            for (int i = pending.size() - 1; i >= 0; i--) {
                Object[] request = pending.get(i);
                Object[] call = (Object[]) request[2];
                // The target must be the same object, not just an equal one; a null argument
                // matches only a null argument.
                if (request[0] == target && request[1].equals(selector) && Objects.equals(call[0], argument)) {
                    handler.removeCallbacks((Runnable) call[1]);
                    pending.remove(i);
                }
            }
        }
    }

    public static void perform(Object target, String selector, Object argument) {
        Method withArgument = null;
        Method withoutArgument = null;
        // Searches the target's own class first and then each superclass, so a subclass's method
        // wins over its superclass's.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (!method.getName().equals(selector)) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length == 0 && withoutArgument == null) withoutArgument = method;
                // A one-parameter method is chosen only for a non-null argument its parameter type
                // accepts; a primitive parameter never matches, since isInstance is false for
                // primitive types.
                if (parameters.length == 1 && argument != null && parameters[0].isInstance(argument) && withArgument == null) withArgument = method;
            }
        }
        // The method taking the argument wins; otherwise a method without parameters runs and the
        // argument is ignored.
        Method method = withArgument != null ? withArgument : withoutArgument;
        if (method == null) {
            PPLog.Log("Dispatch: %s has no method %s", target.getClass().getName(), selector);
            return;
        }
        try {
            // Lets private and protected methods be called.
            method.setAccessible(true);
            if (method == withArgument) method.invoke(target, argument);
            else method.invoke(target);
        } catch (InvocationTargetException e) {
            // The method's own exception is unwrapped: an unchecked one is rethrown unchanged, and
            // anything else is wrapped in a RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
