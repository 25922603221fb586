/*
 * Callbacks a ScrollView uses to report the start and end of a drag and each change of its offset.
 */
package com.altero.pugpig.ui;

public interface ScrollViewDelegate {
    void scrollViewWillBeginDragging(ScrollView scrollView);

    void scrollViewDidScroll(ScrollView scrollView);

    void scrollViewDidEndDragging(ScrollView scrollView, boolean decelerate);

    void scrollViewWillBeginDecelerating(ScrollView scrollView);

    void scrollViewDidEndDecelerating(ScrollView scrollView);
}
