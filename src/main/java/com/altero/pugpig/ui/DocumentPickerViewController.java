/*
 * onCreate builds the picker from the DocumentPicker settings and the theme, and registers for
 * feed and download notifications by method name. It also asks for user details when the app
 * delegate needs them and follows any deep link. viewDidLoad fills the picker from
 * DocumentManager, notifications re-render it, and choosing a document records it on the app
 * delegate and opens the reader. The methods named in the observer and action strings are called
 * by name, so renaming them breaks those calls.
 */
package com.altero.pugpig.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbar;
import com.altero.pugpig.ui.toolbar.PPToolbarDelegate;
import com.altero.pugpig.ui.userdetailscapture.UserDetailsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDeepLinkUtils;

/**
 * The first screen: the active feed's documents in a DocumentGridPicker under a toolbar. It sends
 * the user to the feed picker and the user details screen first when the settings ask for them,
 * and follows a deep link to its document.
 */
public class DocumentPickerViewController extends AppCompatViewController implements PPToolbarDelegate {
    /**
     * Request code for the user details screen.
     */
    static final int RequestUserDetails = 1;

    private DocumentGridPicker picker;
    private PPToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        picker = new DocumentGridPicker(this);
        Dictionary options = PPConfig.sharedConfig().dictionaryForKey("DocumentPicker");
        picker.setShouldShowDocumentName(options.boolForKey("ShowDocumentName"));
        picker.setShouldShowDownloadButton(options.boolForKey("ShowDownloadButton"));
        int background = PPTheme.currentTheme().colorForKey("Picker.BackgroundColor");
        // NoColour means the theme sets no colour, and the picker keeps its own.
        if (background != PPTheme.NoColour) picker.setBackgroundColor(background);
        // Event 2 is a document being chosen. documentChosen is found by name and gets the picker
        // as its one argument.
        picker.addActionForControlEvents(this, "documentChosen", 2);
        toolbar = PPToolbar.setContentView(this, getString(R.string.app_name), this, picker);

        NotificationCenter.addObserver(this, "feedChanged", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "documentChanged", Document.DownloadDidStartNotification, null);
        NotificationCenter.addObserver(this, "documentChanged", Document.DownloadProgressNotification, null);
        NotificationCenter.addObserver(this, "documentChanged", Document.DownloadDidSucceedNotification, null);
        // A failed download also shows a dialog, so it goes to its own method, which takes the
        // Notification to learn which document failed.
        NotificationCenter.addObserver(this, "documentFailed", Document.DownloadDidFailNotification, null);

        AppDelegate delegate = (AppDelegate) Application.delegate();
        if (delegate.needsUserDetails()) {
            startActivityForResult(new Intent(this, UserDetailsViewController.class), RequestUserDetails, new IntentCompletionHandler() {
                @Override
                public void run(int resultCode, Intent intent) {
                    // Only an OK result marks the details as done; any other result leaves that
                    // record untouched.
                    if (resultCode == RESULT_OK) ((AppDelegate) Application.delegate()).setUserDetailsDone();
                }
            });
        }
        // Intents that arrive later are followed in onNewIntent.
        followDeepLink(getIntent());
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        feedChanged();
    }

    /**
     * With several feeds and none chosen, the feed picker is asked each time this screen shows.
     */
    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        // This runs each time the screen appears, so the feed picker keeps coming back until a
        // feed is active. With one feed or none it never opens.
        if (((AppDelegate) Application.delegate()).activeEndpoint() == null && PPConfig.sharedConfig().endpoints().size() > 1) {
            startActivity(new Intent(this, FeedPickerViewController.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        followDeepLink(intent);
    }

    @Override
    protected void onDestroy() {
        NotificationCenter.removeObserver(this);
        super.onDestroy();
    }

    private void followDeepLink(Intent intent) {
        final String uuid = PPDeepLinkUtils.documentUuid(intent.getData());
        if (uuid == null) return;
        // The document can only be looked up once the feed has loaded; a uuid that is not in the
        // feed is ignored.
        DocumentManager.sharedManager().whenLoaded(new Runnable() {
            @Override
            public void run() {
                Document document = DocumentManager.sharedManager().documentWithUuid(uuid);
                if (document != null) picker.primaryDocumentActionFor(document, false);
            }
        });
    }

    /**
     * Shows the documents once the feed has loaded: a spinner until then, a message when it holds
     * none.
     */
    void feedChanged() {
        DocumentManager manager = DocumentManager.sharedManager();
        // The manager's error, when there is one, replaces the default empty-feed message.
        picker.setBlankErrorMessage(manager.error() != null ? manager.error() : getString(R.string.pugpig_error_no_documents));
        // Null until the feed has loaded, which the picker shows as a spinner.
        picker.setDocuments(manager.isLoaded() ? manager.documents() : null);
        toolbar.refresh();
    }

    void documentChanged() {
        // There is nothing to render while the feed is not loaded or is empty.
        if (picker.documents() != null && !picker.documents().isEmpty()) picker.documentPickerSource().renderDocuments();
    }

    void documentFailed(Notification notification) {
        documentChanged();
        Document document = (Document) notification.object();
        // The document's own error text is preferred over the generic one.
        String message = document.errorMessage() != null ? document.errorMessage() : getString(R.string.pugpig_error_download_failed);
        new AlertDialog.Builder(this).setTitle(document.name()).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    void documentChosen(DocumentGridPicker sender) {
        Document document = sender.selectedDocument();
        ((AppDelegate) Application.delegate()).currentDocument = document;
        startActivity(new Intent(this, ReaderViewController.class).putExtra(ReaderViewController.DocumentExtra, document.uuid()));
    }

    @Override
    public boolean handleIconClick(String identifier) {
        // Only the global search icon is handled, and only when search can run; false is returned
        // for every other identifier.
        if ("globalsearch".equals(identifier) && GlobalSearchViewController.canPerformGlobalSearch()) {
            startActivity(new Intent(this, GlobalSearchViewController.class));
            return true;
        }
        return false;
    }
}
