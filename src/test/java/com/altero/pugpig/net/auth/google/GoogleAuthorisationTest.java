/*
 * Drives the Google store authorisation through the in-app billing helper. It starts the launcher
 * so the purchases manager is set up, waits for the inventory's price, and then asks for
 * credentials in several cases, counting answers and keeping the last error. The purchase screen's
 * result is passed to the static result handler with the helper's own request code. A purchase for
 * a request that was never made is passed directly to the finished listener. Purchases added to
 * the shared static inventory test the purchase check. sign() uses the private key from the store
 * file under stubs, so a signed purchase differs from a good one only in the field under test.
 */
package com.altero.pugpig.net.auth.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.altero.pugpig.ProgramTest;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.DocumentPickerViewController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The store's answers as GoogleAuthorisation handles them: prices from the inventory, products
 * outside the sku prefix, the purchase screen's errors and the purchase check's error statuses.
 */
public class GoogleAuthorisationTest extends ProgramTest {
    static final String Sku = "com.pugpig.sample.sunday";
    /**
     * The callback stores its last error in this array and increments answers, so each wait
     * compares against a count taken before the request.
     */
    final AuthError[] error = new AuthError[1];
    int answers;

    private void ask(GoogleAuthorisation google, String sku) {
        // The callback's last argument is the error, which is null-free in every case checked
        // here, since each assertion reads its message.
        google.requestCredentialsForProductIdentifier(sku, (product, user, password, headers, failure) -> {
            error[0] = failure;
            answers++;
        });
    }

    /**
     * Asks for the product and answers the purchase screen with the result given.
     */
    private AuthError purchaseScreenAnswers(GoogleAuthorisation google, int resultCode, Intent data) {
        int before = answers;
        ask(google, Sku);
        // The helper's purchase listener is set once the purchase flow has started; only then can
        // a screen result be delivered.
        idleUntil(() -> GoogleAuthorisation.mHelper.mPurchaseListener != null);
        // The helper's own request code is passed so that the result is taken as the answer to
        // this purchase.
        GoogleAuthorisation.handleActivityResult(GoogleAuthorisation.mHelper.mRequestCode, resultCode, data);
        idleUntil(() -> answers > before);
        return error[0];
    }

    private static String sign(String data) throws Exception {
        JSONObject store = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/feed/store.json")), StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(store.getString("privateKey"), Base64.DEFAULT))));
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 signature on one line, in the same form as the signatures
        // stored with purchases.
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void inventoryPricesAndErrorPaths() throws Exception {
        Robolectric.buildActivity(DocumentPickerViewController.class).setup();
        GoogleAuthorisation google = (GoogleAuthorisation) PPPurchasesManager.sharedManager().appStoreSingleAuth.stores.get(0);
        // The price becomes available only after the inventory query finishes, which happens after
        // the feed has loaded.
        idleUntil(() -> DocumentManager.sharedManager().isLoaded() && google.price(Sku) != null);
        assertEquals("£2.49", google.price(Sku));
        assertFalse(google.hasPurchasedProductIdentifier(Sku));

        // A product outside the sku prefix is answered at once, without waiting, with an error
        // that has no message.
        ask(google, "com.other.product");
        assertEquals(1, answers);
        assertNull(error[0].message());

        // A cancelled purchase screen gives an error without a message; response code 7 below is
        // mapped to the already-owned message.
        assertNull(purchaseScreenAnswers(google, Activity.RESULT_CANCELED, new Intent()).message());
        AuthError owned = purchaseScreenAnswers(google, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        assertEquals("You already own this item.", owned.message());

        // A purchase for a request this authorisation never made.
        String data = new JSONObject().put("orderId", "GPA.X").put("productId", Sku).put("purchaseState", 0).put("purchaseToken", "t").toString();
        // Request code 9999 belongs to no request made by this authorisation, so the properly
        // signed purchase is rejected for its payload and never reaches the inventory.
        google.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(9999, 0, "Success"), new Purchase(data, sign(data)));
        assertTrue(logged("Pugpig", "Unknown payload: 9999"));
        assertNull(GoogleAuthorisation.inventory.getPurchase(Sku));

        // The purchase check refuses a purchase the store did not sign, and a cancelled one.
        GoogleAuthorisation.inventory.addPurchase(new Purchase(data, Base64.encodeToString(new byte[128], Base64.NO_WRAP)));
        // The purchase added above has a signature that was not made with the store's key, so the
        // check answers with the unsigned-purchase error.
        int before = answers;
        ask(google, Sku);
        idleUntil(() -> answers > before);
        assertEquals("The purchase is not signed by the store", error[0].message());

        // The same data with purchaseState set to 1 and a valid signature fails only because of
        // its state.
        String cancelledData = new JSONObject(data).put("purchaseState", 1).toString();
        GoogleAuthorisation.inventory.addPurchase(new Purchase(cancelledData, sign(cancelledData)));
        int again = answers;
        ask(google, Sku);
        idleUntil(() -> answers > again);
        assertEquals("The purchase was cancelled", error[0].message());
    }
}
