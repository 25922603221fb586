package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

/**
 * Told as the picker adds, lays out, removes and renders each document's view.
 */
public interface DocumentPickerDelegate {
    void documentPickerDidAddControlsForDocument(DocumentGridPicker picker, Document document, View view);

    void documentPickerDidRefreshDocument(DocumentGridPicker picker, Document document, View view);

    /**
     * False keeps the view in place.
     */
    boolean documentPickerDidRemoveDocument(DocumentGridPicker picker, Document document, View view);

    void documentPickerWillRenderDocument(DocumentGridPicker picker, Document document, View view, int flags);
}
