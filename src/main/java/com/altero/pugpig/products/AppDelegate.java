/*
 * Answers the program's screens. Navigation helpers open screens from whatever context is at hand;
 * the feed, analytics opt-in and user-details state persist in UserDefaults and are pushed to
 * DocumentManager or KGAnalyticsManager when changed. PugpigProductsApp creates the one delegate,
 * sets pushProvider and reads the stored choices at start; currentDocument is set from outside.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.pushnotification.KGPushProvider;
import com.altero.pugpig.sounds.AudioPlayerViewController;
import com.altero.pugpig.ui.DocumentPickerViewController;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.SettingsViewController;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.UserDefaults;

import java.util.ArrayList;

/**
 * The program's answers to its screens: where each screen leads, the active feed, the current
 * document and the user's lasting choices. The program has no scrapbook and no account.
 */
public class AppDelegate {
    /**
     * Keys under which the user's choices persist in UserDefaults.
     */
    static final String ActiveEndpointKey = "pp_active_endpoint";
    static final String AnalyticsEnabledKey = "pp_analytics_enabled";
    static final String UserDetailsDoneKey = "pp_userdetails_done";

    public KGPushProvider pushProvider;
    public Document currentDocument;

    private void show(Class<?> screen, int flags) {
        // Starts from the top activity when there is one, else from the application context;
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
        Context context = Application.topActivity() != null ? Application.topActivity() : Application.context();
        Intent intent = new Intent(context, screen).addFlags(flags);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean openAudioPlayer() {
        show(AudioPlayerViewController.class, 0);
        return true;
    }

    public boolean returnToDocumentPicker() {
        // CLEAR_TOP with SINGLE_TOP brings an existing picker forward and closes the screens above
        // it instead of stacking a second picker.
        show(DocumentPickerViewController.class, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return true;
    }

    public boolean showSettings() {
        show(SettingsViewController.class, 0);
        return true;
    }

    public Object scrapbook() {
        return null;
    }

    /**
     * False tells the caller nothing was opened.
     */
    public boolean openScrapbook() {
        PPLog.Log("AppDelegate: this program has no scrapbook");
        return false;
    }

    public boolean showAccount() {
        PPLog.Log("AppDelegate: this program has no account to show");
        return false;
    }

    /**
     * Fetches the current document again: the one open, else the one last chosen.
     */
    public boolean updateCurrentDocument() {
        // False when no document is open.
        if (currentDocument == null) return false;
        // Deleting the folder first means the cache check and the download find no local copy and
        // fetch it again.
        FileManager.removeItemAtPath(currentDocument.folderPath());
        currentDocument.checkCacheStatus();
        currentDocument.authoriseAndDownload();
        return true;
    }

    /**
     * The chosen feed; when none was chosen, the only one the settings list.
     */
    public String activeEndpoint() {
        // With nothing stored and exactly one endpoint listed, that endpoint's URL is used; with
        // none or several listed and nothing stored the result is null.
        String chosen = new UserDefaults().stringForKey(ActiveEndpointKey);
        ArrayList endpoints = PPConfig.sharedConfig().endpoints();
        if (chosen == null && endpoints.size() == 1) chosen = ((Dictionary) endpoints.get(0)).stringForKey("URL");
        return chosen;
    }

    public void resetActiveEndpoint(String url) {
        UserDefaults defaults = new UserDefaults();
        // Persisted first, then DocumentManager switches feed, then the picker is shown.
        defaults.setObject(url, ActiveEndpointKey);
        defaults.synchronize();
        DocumentManager.sharedManager().setEndpoint(url);
        returnToDocumentPicker();
    }

    /**
     * True while the settings ask for user details and they were neither submitted nor skipped.
     */
    public boolean needsUserDetails() {
        Object fields = PPConfig.sharedConfig().userDetails().objectForKey("Fields");
        // Asks only when Fields is a non-empty list; any other value means no details are
        // requested.
        return fields instanceof ArrayList && !((ArrayList) fields).isEmpty() && !new UserDefaults().boolForKey(UserDetailsDoneKey);
    }

    public void setUserDetailsDone() {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(true, UserDetailsDoneKey);
        defaults.synchronize();
    }

    public boolean analyticsEnabled() {
        // Defaults to true when never set, so analytics stay on until the user turns them off.
        return new UserDefaults().boolForKey(AnalyticsEnabledKey, true);
    }

    public void setAnalyticsEnabled(boolean enabled) {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(enabled, AnalyticsEnabledKey);
        defaults.synchronize();
        // Applied to the running manager as well as stored, so the change takes effect at once; at
        // start PugpigProductsApp reads the stored value.
        KGAnalyticsManager.sharedInstance().setEnabled(enabled);
    }
}
