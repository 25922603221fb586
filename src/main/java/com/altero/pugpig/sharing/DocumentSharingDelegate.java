package com.altero.pugpig.sharing;

import android.content.Intent;

import java.util.List;

/**
 * Something that can be shared: whether any app takes it, and an intent for each app that does.
 */
public interface DocumentSharingDelegate {
    boolean canShare();

    List<Intent> getIntents();

    void setTitleFormat(String format);

    void setTextFormat(String format);
}
