/*
 * Wraps the store's billing service in a callback API. startSetup must report success before
 * queryInventoryAsync or consumeAsync, which throw otherwise; a lost connection or dispose clears
 * that state. Inventory queries run on a worker thread, while setup, consume and every listener
 * call run on the main looper through one Handler. A purchase is split in two: launchPurchaseFlow
 * records the request code and listener, and the host screen must pass its activity result to
 * handleActivityResult, which matches it and reports once. Purchase data counts only after verify
 * checks its signature against the public key.
 */
package com.altero.pugpig.net.auth.google;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.util.PPLog;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's billing service: setup, inventory queries, the purchase flow and consuming.
 * Results reach their listeners on the main looper. Purchases whose signature does not match the
 * app's public key are refused.
 */
public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * 0 is the store's success code; the negative codes are this helper's own, so
     * IabResult.isSuccess holds only for 0.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Gates logDebug only; logNote and logError log regardless.
     */
    static boolean showLogs;

    /**
     * mSetupDone is true only after setup reports success. mAsyncInProgress stops a second
     * inventory query from starting while one runs.
     */
    boolean mSetupDone;
    boolean mAsyncInProgress;
    ServiceConnection mServiceConn;
    /**
     * The request code and listener of the purchase in flight; handleActivityResult ignores
     * results with another code or when no listener is pending.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    private final Context context;
    private final String publicKey;
    /**
     * Bound to the main looper so listeners run on the UI thread even when the result was produced
     * on the worker thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.publicKey = base64PublicKey;
    }

    static void logDebug(String format, Object... args) {
        if (showLogs) PPLog.Log("IabHelper: " + format, args);
    }

    static void logNote(String format, Object... args) {
        PPLog.Log("IabHelper: " + format, args);
    }

    static void logError(String message) {
        PPLog.Log("IabHelper: ERROR: %s", message);
    }

    /**
     * The billing check is posted, not run inline, so the listener is called later on the main
     * looper, after startSetup returns. A response of 0 sets mSetupDone and reports "Setup
     * successful."; any other response leaves it false and is passed on as the result's response.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A lost connection returns the helper to the not-set-up state, so queries and
                // consumes throw until setup runs again.
                mServiceConn = null;
                mSetupDone = false;
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                int response = InAppBillingService.isBillingSupported("inapp");
                mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                listener.onIabSetupFinished(new IabResult(0, response, mSetupDone ? "Setup successful." : "Billing is not available."));
            }
        });
    }

    public void dispose() {
        mSetupDone = false;
        mServiceConn = null;
        // Dropping the pending listener makes a late handleActivityResult return false instead of
        // reporting.
        mPurchaseListener = null;
    }

    /**
     * Asks for the details of the skus given and, when queryPurchases is set, for what the user
     * owns. On failure the inventory is null.
     */
    public void queryInventoryAsync(final boolean queryPurchases, final List<String> itemSkus, final List<String> subSkus, final QueryInventoryFinishedListener listener) {
        // Both checks throw rather than report through the listener, so callers must wait for
        // setup and for the previous query's callback.
        if (!mSetupDone) throw new IllegalStateException("IabHelper is not set up.");
        if (mAsyncInProgress) throw new IllegalStateException("IabHelper is busy.");
        mAsyncInProgress = true;
        // A new list, so adding subSkus leaves the caller's lists as they were; both lists must be
        // non-null.
        final ArrayList<String> skus = new ArrayList<>(itemSkus);
        skus.addAll(subSkus);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result = new IabResult(0, BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                try {
                    if (queryPurchases) {
                        // Each owned entry is a pair of purchase JSON and signature; entries that
                        // fail verify are left out without any error in the result.
                        for (String[] owned : InAppBillingService.getPurchases("inapp")) {
                            if (verify(owned[0], owned[1])) inventory.addPurchase(new Purchase(owned[0], owned[1]));
                        }
                    }
                    for (String details : InAppBillingService.getSkuDetails("inapp", skus)) {
                        JSONObject json = new JSONObject(details);
                        // Details are keyed by their productId field; a later entry with the same
                        // id replaces the earlier one.
                        inventory.skuDetails.put(json.getString("productId"), json);
                    }
                } catch (Exception e) {
                    result = new IabResult(0, IABHELPER_BAD_RESPONSE, "Bad inventory response: " + e.getMessage());
                    inventory = null;
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the main thread just before the listener runs, so the
                        // listener itself may start another query.
                        mAsyncInProgress = false;
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Opens the store's purchase screen from the screen given; its answer comes back through
     * handleActivityResult.
     */
    public void launchPurchaseFlow(ViewController screen, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload, ViewController.IntentCompletionHandler resultHandler) {
        // Without a screen the failure is reported at once, before returning, and no purchase
        // state is recorded.
        if (screen == null) {
            listener.onIabPurchaseFinished(new IabResult(requestCode, IABHELPER_UNKNOWN_ERROR, "No screen to purchase from."), null);
            return;
        }
        // Recorded before the purchase screen opens so that handleActivityResult can match its
        // answer.
        mAsyncInProgress = true;
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        screen.startActivityForResult(InAppBillingService.getBuyIntent(context, sku, itemType, developerPayload), requestCode, resultHandler);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller pass the result to other handlers. The listener is taken
        // and cleared before any reporting so each purchase is reported at most once.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(requestCode, IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }
        // A result without RESPONSE_CODE counts as 0.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // Result OK with response 0 goes on to parse and verify; OK with another response reports
        // the store's code; cancelled reports IABHELPER_USER_CANCELLED; any other result code
        // reports IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Purchase purchase;
            try {
                // Parsed before verifying so the failure message can name the sku; unparsable data
                // is reported with no purchase.
                purchase = new Purchase(json, signature);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(requestCode, IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // On a signature mismatch the parsed purchase still reaches the listener, marked
            // IABHELPER_VERIFICATION_FAILED, so listeners must check the result before acting on
            // the purchase.
            if (!verify(json, signature)) {
                listener.onIabPurchaseFinished(new IabResult(requestCode, IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(requestCode, BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(requestCode, response, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(requestCode, IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(requestCode, IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        if (!mSetupDone) throw new IllegalStateException("IabHelper is not set up.");
        final String token = purchase.getToken();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A purchase without a token is reported as IABHELPER_MISSING_TOKEN without asking
                // the store; only a response of 0 gives the success message.
                int response = token.isEmpty() ? IABHELPER_MISSING_TOKEN : InAppBillingService.consumePurchase(token);
                listener.onConsumeFinished(purchase, new IabResult(0, response, response == 0 ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
            }
        });
    }

    /**
     * Decodes the base64 key as an X.509 RSA key and checks a SHA1withRSA signature over the UTF-8
     * bytes of the exact JSON text. Any exception, such as bad base64 or a null argument, is
     * logged and yields false, the same as a mismatch.
     */
    boolean verify(String json, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(json.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logError("Signature check failed: " + e.getMessage());
            return false;
        }
    }
}
