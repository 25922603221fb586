/*
 * Each action is an array of target, selector name and event bitmask. Sending events calls every
 * target whose mask shares a bit with the events sent.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;

/**
 * Keeps a control's targets and calls each whose events match, passing the sender when the target's
 * method takes one argument.
 */
public class EventManager {
    private final Object owner;
    private final ArrayList<Object[]> actions = new ArrayList<>();

    public EventManager(Object owner) {
        this.owner = owner;
    }

    public void addActionForControlEvents(Object target, String selectorName, int controlEvents) {
        actions.add(new Object[] {target, selectorName, controlEvents});
    }

    public void removeActionForControlEvents(Object target, String selectorName, int controlEvents) {
        for (int i = actions.size() - 1; i >= 0; i--) {
            Object[] action = actions.get(i);
            // A null selector matches all of the target's actions. Only the given bits are
            // cleared: mask 3 minus 2 keeps 1, and the action is removed once no bit is left.
            if (action[0] == target && (selectorName == null || selectorName.equals(action[1]))) {
                int remaining = (Integer) action[2] & ~controlEvents;
                if (remaining == 0) actions.remove(i);
                else action[2] = remaining;
            }
        }
    }

    public void sendActionsForControlEvents(int controlEvents, Object sender) {
        // A copy is walked, so targets may add or remove actions while they are being called.
        for (Object[] action : new ArrayList<>(actions)) {
            if (((Integer) action[2] & controlEvents) != 0) {
                Dispatch.perform(action[0], (String) action[1], sender != null ? sender : owner);
            }
        }
    }
}
