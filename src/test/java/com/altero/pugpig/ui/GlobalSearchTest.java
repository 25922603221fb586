/*
 * Opens the global search screen three times and checks either the web view's loaded URL or the
 * message Label in the screen's view. The order matters because each case leaves state behind for
 * the next. The network is cut by clearing the active network info and is restored before the last
 * case. The last case swaps pugpigAuths for the app-store auth's stores, which leaves the user
 * without search rights.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Global search: the active feed's search link turns it on, and the search screen loads the search
 * page; offline it says so, and so it does when the user isn't authorised to search.
 */
public class GlobalSearchTest extends ProgramTest {
    /**
     * Takes the first Label found in the screen's view, which carries the offline and unauthorised
     * texts.
     */
    private Label message(GlobalSearchViewController screen) {
        return findView(screen.view(), Label.class);
    }

    @Test
    public void searchPageOfflineAndUnauthorised() {
        idleUntil(() -> DocumentManager.sharedManager().isLoaded());
        // Search is reported as available once the feed's documents have loaded.
        assertTrue(GlobalSearchViewController.canPerformGlobalSearch());

        GlobalSearchViewController search = Robolectric.buildActivity(GlobalSearchViewController.class).setup().get();
        // Online and authorised, the web view's last loaded URL is the search page and the message
        // stays hidden.
        assertEquals("http://127.0.0.1:18080/search.html", shadowOf((WebView) search.webView).getLastLoadedUrl());
        assertEquals(View.GONE, message(search).getVisibility());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network puts the shadow connectivity offline for screens built after this.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        GlobalSearchViewController offline = Robolectric.buildActivity(GlobalSearchViewController.class).setup().get();
        assertEquals("Search needs a network connection.", message(offline).getText().toString());
        // Offline, the web view is hidden and the message is shown instead.
        assertEquals(View.GONE, offline.webView.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A new list is built, so changing pugpigAuths later leaves appStoreSingleAuth.stores
        // untouched.
        PPPurchasesManager.sharedManager().pugpigAuths = new ArrayList<>(PPPurchasesManager.sharedManager().appStoreSingleAuth.stores);
        GlobalSearchViewController unauthorised = Robolectric.buildActivity(GlobalSearchViewController.class).setup().get();
        assertEquals("Subscribe to search every edition.", message(unauthorised).getText().toString());
    }
}
