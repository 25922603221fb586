package com.altero.pugpig.ui;

/**
 * A view that calls its targets' methods, named by selector, when its events happen. Events are
 * bits; 2 is "a document was chosen".
 */
public interface Control {
    void addActionForControlEvents(Object target, String selectorName, int controlEvents);

    void removeActionForControlEvents(Object target, String selectorName, int controlEvents);

    void sendActionsForControlEvents(int controlEvents);
}
