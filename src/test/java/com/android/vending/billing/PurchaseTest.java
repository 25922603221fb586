package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.DocumentPickerViewController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Buying a document from the picker. Unpaid, the store's purchase screen ends without a purchase and
 * the user is told why; set to paid (here, by the test), the purchase is checked with the auth
 * endpoint, the document downloads with the credentials it grants and the purchase is tracked.
 */
public class PurchaseTest extends ProgramTest {
    private ActivityController<DocumentPickerViewController> screen;

    /**
     * Asks for the document as a tap does, and plays the store's purchase screen, as Android would.
     */
    private void buy(Document document) {
        document.authoriseAndDownload();
        ShadowActivity shadow = shadowOf(screen.get());
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        idleUntil(() -> (request[0] = shadow.getNextStartedActivityForResult()) != null);
        screen.pause();
        ActivityController<PurchaseActivity> store = Robolectric.buildActivity(PurchaseActivity.class, request[0].intent).setup();
        assertTrue(store.get().isFinishing());
        store.pause();
        shadow.receiveResult(request[0].intent, shadowOf(store.get()).getResultCode(), shadowOf(store.get()).getResultIntent());
        screen.resume();
        store.stop().destroy();
    }

    @Test
    public void unpaidIsRefusedAndPaidDownloads() {
        screen = Robolectric.buildActivity(DocumentPickerViewController.class).setup();
        idleUntil(() -> DocumentManager.sharedManager().documentWithUuid("d0") != null);
        Document sunday = DocumentManager.sharedManager().documentWithUuid("d0");
        assertTrue(sunday.requiresAuthorisation());
        // The inventory is fetched again once the feed has changed: it knows the price.
        Authorisation google = PPPurchasesManager.sharedManager().appStoreSingleAuth.stores.get(0);
        idleUntil(() -> "GBP".equals(google.priceCurrency("com.pugpig.sample.sunday")));

        buy(sunday);
        idleUntil(() -> sunday.state() == Document.StateFailed);
        assertFalse(sunday.contentFile().exists());
        assertEquals("The store did not complete this purchase.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        InAppBillingService.paid = true;
        buy(sunday);
        idleUntil(() -> sunday.state() == Document.StateDownloaded);
        assertTrue(sunday.contentFile().exists());
        assertNotNull(InAppBillingService.getPurchases("inapp").get(0));
        assertTrue(logged("AppsFlyer", "af_content_id=com.pugpig.sample.sunday"));
        assertTrue(logged("AppsFlyer", "af_revenue=2.49"));
        assertTrue(logged("AppsFlyer", "af_currency=GBP"));
        assertTrue(logged("AppsFlyer", "af_order_id=GPA.STUB-1"));
    }
}
