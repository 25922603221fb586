/*
 * Declares the four callbacks DocumentPickerSource makes: after a document's view is built, as
 * each view is refreshed, after a view is dropped, and just before each one is rendered.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

public interface DocumentPickerSourceDelegate {
    void documentPickerSourceDidAddControlsForDocument(DocumentPickerSource source, Document document, View view);

    void documentPickerSourceDidRefreshDocument(DocumentPickerSource source, Document document, View view);

    void documentPickerSourceDidRemoveDocument(DocumentPickerSource source, Document document, View view);

    void documentPickerSourceWillRenderDocument(DocumentPickerSource source, Document document, View view);
}
