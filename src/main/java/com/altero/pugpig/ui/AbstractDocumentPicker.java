package com.altero.pugpig.ui;

import java.util.ArrayList;

/**
 * A view that shows a list of documents; null documents means they have not arrived yet.
 */
public interface AbstractDocumentPicker {
    ArrayList documents();

    void setDocuments(ArrayList documents);
}
