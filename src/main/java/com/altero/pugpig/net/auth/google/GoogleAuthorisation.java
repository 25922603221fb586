/*
 * Links the app to Google Play in-app billing through one static helper, keeps one shared
 * inventory of looked-up SKUs and purchases, and exchanges owned purchases for credentials from an
 * auth endpoint. A credentials request joins a queue of identifier/handler pairs, and the queue is
 * worked from its head. An owned product is checked with the server through validateAccess. Any
 * other product starts a purchase flow, whose listener records the purchase and restarts the
 * queue. Inventory is re-fetched on lifecycle and document-list notifications, and on timers while
 * the helper is busy. setPublicKey must run before the public constructor, and
 * handleActivityResult must receive activity results.
 */
package com.altero.pugpig.net.auth.google;

import android.content.Intent;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unused")
public class GoogleAuthorisation implements Authorisation 
{

	/**
	 * Lower-cased SKU prefix. Only identifiers starting with it are handled by this instance.
	 */
	String skuPrefix;
	/**
	 * String.format template with three %s slots, filled with sku, signature and signed data, in
	 * that order, by validateAccess.
	 */
	String authEndPoint;
	/**
	 * Flat list of pairs: each even index holds a lower-cased identifier and the next index holds
	 * its AuthCompletionHandler. Every add and removal works on both entries together, so this
	 * pairing must hold.
	 */
	ArrayList pendingCredentialsRequests = new ArrayList<>();
	/**
	 * Maps each purchase request code issued here to the SKU it was launched for. An entry lives
	 * from launch until an error is handled or server validation finishes.
	 */
	Map<Integer,String> developerPayloads = new HashMap<>();
	/**
	 * True while the queue is being worked, so new requests only join it instead of starting a
	 * second pass.
	 */
	boolean processingRequests;

	/**
	 * Static, so one inventory query is in flight at a time across all instances.
	 */
	static boolean fetchingInventory = false;
	static IabHelper mHelper;
	static Inventory inventory = new Inventory();
	static String base64EncodedPublicKey;
	/**
	 * Counter for request codes and payloads; the first one issued is 1001.
	 */
	static int requestCode = 1000;
	/**
	 * Stays null until the first setup attempt completes, then true or false from its result.
	 */
	static Boolean storeIsAvailableFlag = null;
	static boolean testMode = false;
	
	
	/**
	 * This constructor skips the public key check and all setup; it leaves skuPrefix and
	 * authEndPoint null.
	 */
	GoogleAuthorisation()
	{
		
	}

	/**
	 * Lower-cases identifiers so lookups match however the caller cased them; null passes through.
	 */
	String consistentProductId(String productId)
	{
		if (productId == null)
		{
			return null;
		}
		return productId.toLowerCase();
	}
	
	int newDeveloperPayload()
	{
		requestCode++;
		return requestCode;
	}
	
	/**
	 * Reverse lookup from SKU to request code, returning 0 when the SKU has no outstanding
	 * request.
	 */
	int getDeveloperPayload(String product)
	{
		for(int i : developerPayloads.keySet())
		{
			if (developerPayloads.get(i).equals(product))
			{
				return i;
			}
		}
		return 0;
	}
	
	public static void setPublicKey(String publicKey)
	{
		base64EncodedPublicKey = publicKey;
	}


	/**
	 * Also decides, on the next helper creation, whether the helper logs.
	 */
	public static void setTestMode(boolean testMode)
	{
		GoogleAuthorisation.testMode = testMode;
		if ((GoogleAuthorisation.testMode == true)) IabHelper.logNote("Google Play IAP: TEST MODE IS ENABLED - DO NOT SUBMIT THIS APP TO THE STORE");
	}


	// PUBLIC AUTH INTERFACE

	@Override
	public String key()
	{
		return "http://schema.pugpig.com/productid/google";
	}

	/**
	 * True only for SKUs under this prefix that have a purchase in the shared inventory and pass
	 * payload verification.
	 */
	@Override
	public boolean hasPurchasedProductIdentifier(String productIdentifier)
	{
		String identifier = consistentProductId(productIdentifier);

		if (identifier.startsWith(skuPrefix) == false)
		{
			return false;
		}
		
		Purchase purchase = inventory.getPurchase(identifier);
		return (purchase != null && verifyDeveloperPayload(purchase));
	}

	/**
	 * A product can be bought once the store has returned SKU details for it, which happens only
	 * after fetchInventory has looked it up.
	 */
	public boolean canPurchaseProductIdentifier(String productIdentifier)
	{
		String identifier = consistentProductId(productIdentifier);
		return inventory.getSkuDetails(identifier) != null;
	}


	/**
	 * These three price getters read store details from the shared inventory, so they only have
	 * values after a successful fetch.
	 */
	public String price(String productIdentifier)
	{
		return inventory.getPrice(consistentProductId(productIdentifier));
	}

	public String priceCurrency(String productIdentifier) 
	{
		return inventory.getPriceCurrency(consistentProductId(productIdentifier));
	}

	public double priceValue(String productIdentifier)
	{
		return inventory.getPriceValue(consistentProductId(productIdentifier));
	}

	//
	// REQUEST
	//

	@Override
	public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler) 
	{
		// Connecting first can drain the queue: if the service is not connected, every queued
		// request is failed before this one is added.
		connectToGooglePlay();

		String identifier = consistentProductId(productIdentifier);

		if (identifier.startsWith(skuPrefix) == false)
		{
			// Identifiers outside the prefix fail at once with code -1 and never enter the queue.
			handler.run(identifier, null, null, null, new AuthError(-1));
			return;
		}
		
		pendingCredentialsRequests.add(identifier);
		pendingCredentialsRequests.add(handler);

		if (processingRequests == false)
		{
			// Start processing the queue
			processPendingCredentialRequests();
		}
	}

	/**
	 * Null means setup has not finished yet, which is distinct from false, meaning setup failed.
	 */
	public Boolean storeIsAvailable()
	{
		return storeIsAvailableFlag;
	}


	// GOOGLE AUTH MANAGEMENT 
	//

	@SuppressWarnings("ConstantConditions")
	public GoogleAuthorisation(String authEndPoint, String skuPrefix, String userIdentifier)
	{
		// Enforces the call order: setPublicKey must precede any GoogleAuthorisation built with
		// this constructor.
		if (base64EncodedPublicKey == null)
		{
			throw new java.lang.InstantiationError("GoogleAuthorisation.setPublicKey() must be set to your base64 encoded key before creating any GoogleAuthorisation objects.");
		}

		// Given an endpoint E, this becomes "E?sku=%s&sig=%s&data=%s", and an encoded uuid
		// parameter is appended when a user identifier is given.
		this.authEndPoint = authEndPoint + "?" + "sku=%s&sig=%s&data=%s";
		
		if (userIdentifier != null && userIdentifier.length() != 0)
		{
			try
			{
				this.authEndPoint += "&" + "uuid=" + URLEncoder.encode(userIdentifier,"UTF-8");
			}
			catch (UnsupportedEncodingException exception)
			{
				// Do nothing
			}
		}

		// Prefix lower-casing must match consistentProductId, or no startsWith check would succeed
		// for mixed-case input.
		this.skuPrefix = consistentProductId(skuPrefix);

		// Setup is asynchronous; its success callback triggers the first fetchInventory.
		connectToGooglePlay();

		// Refresh the inventory whenever the app or the document list changes
		NotificationCenter.addObserver(this, "fetchInventory", Application.DidFinishLaunchingNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", Application.WillEnterForegroundNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", Application.DidBecomeActiveNotification, null);
		NotificationCenter.addObserver(this, "fetchInventory", DocumentManager.OPDSChangedNotification, null);

		// You need to shutdown
		NotificationCenter.addObserver(this, "disconnectFromGooglePlay", Application.WillTerminateNotification, null);

		if (subscriptionMode()==false)
		{
			NotificationCenter.addObserver(this, "fetchInventory", DocumentManager.OPDSChangedNotification, null);
		}

	}

	/**
	 * Called on app termination: fails all queued requests, resets helper flags, then releases the
	 * helper.
	 */
	void disconnectFromGooglePlay()
	{
		cleanUpAuthReferences();
		if (mHelper != null) mHelper.dispose();
	}

	/**
	 * Builds the static helper once and reuses it for all instances.
	 */
	void connectToGooglePlay()
	{
		if (mHelper == null)
		{
			mHelper = new IabHelper(Application.context(), base64EncodedPublicKey);
			IabHelper.showLogs = testMode;
		}
		
		if (mHelper.mServiceConn != null)
		{
			// Already connected
			return;
		}

		// When not connected, the reset fails pending requests and clears mSetupDone, so setup
		// below runs again.
		cleanUpAuthReferences();

		if (mHelper.mSetupDone) return;

		// On success, marks the store available and fetches inventory; on failure, marks it
		// unavailable and stops without retrying.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isSuccess()) 
				{
					IabHelper.logError("Failed to setup in-app billing: " + result);
					storeIsAvailableFlag = false;
					return;
				}
				storeIsAvailableFlag = true;
				fetchInventory();
			}
		});


	}

	void fetchInventory()
	{
		fetchInventory(false);
	}

	/**
	 * With refresh true, the lookup list is emptied, so the next query also reloads owned
	 * purchases, as after an "already owned" error.
	 */
	void fetchInventory(boolean refresh)
	{
		// Drops any queued delayed call, so overlapping triggers collapse into this one attempt.
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "fetchInventory", null);

		// You might call this more than once - so we have a defensive amount of
		// code here before a full-on attempt
		if (refresh == true)
		{
			inventory.mSkuLookups = new ArrayList<>();
		}

		connectToGooglePlay();

		// Polls every 0.2 s until setup is done, no async helper call is running and no other
		// fetch is in flight.
		if (isHelperReady() == false || fetchingInventory)
		{
			// Try again
			Dispatch.performSelectorAfterDelay(this, "fetchInventory", null, 0.2f);
			return;
		}

		ArrayList<String> docSkus = new ArrayList<>();
		ArrayList<String> subSkus = new ArrayList<>();
		
		IabHelper.logDebug("GoogleAuthorisation: fetchInventory: %s refresh: %s", skuPrefix, refresh ? "Y" : "N");
		
		if (subscriptionMode())
		{
			if (inventory.hasSku(skuPrefix) == false)
			{
				subSkus.add(skuPrefix);
			}
		}
		else
		{
			// Work out the list of all the document lookups
			// we haven't already processed
			for (Document document : DocumentManager.sharedManager().documents())
			{

				// Only documents needing authorisation, under this prefix and not yet in the
				// inventory are queried, so repeated calls ask only for new SKUs.
				String productId = document.productIdForAuthoriser(this);
				String documentSku = consistentProductId(productId);
				IabHelper.logDebug("GoogleAuthorisation: fetchInventory: storeProductId: %s", documentSku);
				
				if (documentSku == null) continue;

				if (documentSku.startsWith(skuPrefix) == true &&
				    inventory.hasSku(documentSku) == false &&
				    document.requiresAuthorisation())
				{
					docSkus.add(documentSku);
				}
			}
		}

		// Queries when purchases were never loaded or new SKUs exist. Example: two new document
		// SKUs log "Fetching inventory for 2 items"; one logs ": " and the SKU.
		if (inventory.mSkuLookups.size() == 0 || subSkus.size() > 0 || docSkus.size() > 0)
		{
			fetchingInventory = true;

			if (inventory.mSkuLookups.size() == 0)
			{
				IabHelper.logDebug("Fetching inventory for purchases");
			}
			if (subSkus.size() > 0)
			{
				IabHelper.logDebug(String.format(Locale.US,"Fetching inventory for subscription: %s",subSkus.get(0)));
			}
			if (docSkus.size() > 0)
			{
				String suffix;
				if (docSkus.size() == 1)
				{
				   suffix = ": "+docSkus.get(0);
				}
				else
				{
					suffix = "s";
				}
				IabHelper.logDebug(String.format(Locale.US, "Fetching inventory for %d item%s", docSkus.size(), suffix));
			}

			try
			{
				// The first argument asks for owned purchases only while no lookups are recorded,
				// that is, on the first pass or after a refresh.
				mHelper.queryInventoryAsync((inventory.mSkuLookups.size() == 0), docSkus, subSkus, new IabHelper.QueryInventoryFinishedListener()
				{

					public void onQueryInventoryFinished(IabResult result, Inventory thisInventory)
					{
						IabHelper.logDebug("GoogleAuthorisation: onQueryInventoryFinished: %s", result.getRequestCode());
						// On success, results are merged into the shared inventory before the
						// restore notification, so listeners see them. On any failure, it retries
						// in 30 s.
						if (result.getRequestCode() == 0 && thisInventory != null)
						{

							// Do this so that hasPurchase* work immediately
							inventory.addInventory(thisInventory);
							inventory.addLookups(docSkus);
							inventory.addLookups(subSkus);

							NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, GoogleAuthorisation.buildNotificationDictionary(ChangeType.restore, null, thisInventory));


						}
						else
						{
							Dispatch.performSelectorAfterDelay(GoogleAuthorisation.this, "fetchInventory", null, 30.0);
						}
						// Cleared in both outcomes so the next fetch is not blocked.
						fetchingInventory = false;

					}
				});
			}
			catch (IllegalStateException exception)
			{
				// The helper throws this when another async operation holds it; retry in one
				// second.
				Dispatch.performSelectorAfterDelay(this, "fetchInventory", null, 1.0);
			}

		}
	}

	// Internal methods to the code below

	boolean verifyDeveloperPayload(Purchase p)
	{
		// Developer payloads are not verified
		return true;
	}

	// Without subscriptions, skus are for each product
	boolean subscriptionMode()
	{
		return false;
	}
	
	/**
	 * Ready means setup finished and no async helper operation is running; both flags are also
	 * reset by cleanUpAuthReferences.
	 */
	boolean isHelperReady()
	{
		return mHelper.mSetupDone && mHelper.mAsyncInProgress == false;
	}
	

	/**
	 * Works only the head of the queue. It is re-entered after each purchase result and each
	 * server validation, until sendSuccessfulNotifications or sendFailedNotifications empties the
	 * queue.
	 */
	void processPendingCredentialRequests()
	{
		// Cancels an earlier delayed retry so only one pending retry exists.
		Dispatch.cancelPreviousPerformRequestsWithSelector(this, "processPendingCredentialRequests", null);

		if (isHelperReady() == false)
		{
			// Not ready - retry shortly
			Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
			return;
		}

		if (pendingCredentialsRequests.size() > 0)
		{
			String sku = (String)pendingCredentialsRequests.get(0);
			processingRequests = true;

			// An owned SKU goes to server validation; otherwise a purchase flow is launched.
			if (hasPurchasedProductIdentifier(subscriptionMode()?skuPrefix:sku))
			{
				validateAccess(sku);
			}
			else
			{
				// The purchase listener might get called before this one returns
				if (developerPayloads.containsValue(sku)) return;
				
				// If the helper went busy, returns without rescheduling; the next purchase result
				// or request restarts processing.
				if (isHelperReady() == false) return;

				// The same number is used as request code and, as a string, as developer payload,
				// and is mapped back to the SKU.
				Integer payload = newDeveloperPayload();
				developerPayloads.put(payload, sku);

				// The item type is "inapp" here because subscriptionMode returns false.
				mHelper.launchPurchaseFlow(
					Application.topViewController(), 
					sku, 
					subscriptionMode()?"subs":"inapp", // itemType
					payload,
					mPurchaseFinishedListener, 
					payload.toString(), // developer payload
					viewResultListener
				);

			}
		}
		else
		{
			// Empty queue: the next request starts a new pass.
			processingRequests = false;
		}
	}

	/**
	 * Builds the user-info dictionary for "KGAuthChangeNotification": provider and type always,
	 * identifier and extra only when non-null.
	 */
	static Dictionary buildNotificationDictionary(ChangeType type, String identifier, Object extra)
	{
		Dictionary notificationDictionary = new Dictionary();
		notificationDictionary.setObject("Google Play", "provider");

		if (identifier != null)
		{
			notificationDictionary.setObject(identifier, "identifier");
		}

		notificationDictionary.setObject(type,"type");

		if (extra != null)
		{
			notificationDictionary.setObject(extra, "extra");
		}

		return notificationDictionary;
	}


	/**
	 * Static so the activity can forward results without an instance. Returns true only when the
	 * helper consumed the result.
	 */
	@SuppressWarnings("ConstantConditions")
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mHelper == null)
		{
			return false;
		}

		// If setup is gone, the pending purchase listener is failed instead
		if (mHelper.mSetupDone == false && mHelper.mRequestCode == requestCode)
		{
			if (mHelper.mPurchaseListener != null)
			{
				IabHelper.logError("mHelper.mPurchaseListener needs to be handled despite setup not done");
				// The listener gets response -1002 and a null purchase, which the purchase
				// listener treats as a failure for that request code.
				mHelper.mPurchaseListener.onIabPurchaseFinished(new IabResult(requestCode, -1002, "Null data in IAB result"), null);
			}
			return false;
		}
		// Pass on the activity result to the helper for handling
		else if (!mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			return false;
		}

		return true;
	}


	/**
	 * The view controller's callback carries no request code, so the helper's current pending code
	 * is used.
	 */
	ViewController.IntentCompletionHandler viewResultListener = new ViewController.IntentCompletionHandler()
	{
		@Override
		public void run(int resultCode, Intent intent)
		{
			handleActivityResult(mHelper.mRequestCode, resultCode, intent);
		}
	};

	/**
	 * Ignores request codes not issued by this instance. Otherwise it fails all queued requests
	 * for that SKU, then frees the code so a retry can launch a new flow.
	 */
	void processErrorMessage(int requestCode, int errorCode, String errorMessage, boolean hiddenOrUserCancelled)
	{
		if (developerPayloads.containsKey(requestCode) == false) 
		{
			return;
		}

		sendFailedNotifications(developerPayloads.get(requestCode), errorCode, errorMessage, hiddenOrUserCancelled);

		developerPayloads.remove(requestCode);
	}
	
	/**
	 * Only in test mode: consumes the stored purchase, erases it from the local inventory and
	 * shows an alert.
	 */
	void deleteTestPurchase(final String documentSku)
	{
		if (testMode)	// Only run in test mode
		{
			// The SKU is the selector argument, so only the pending retry for the same SKU is
			// cancelled.
			Dispatch.cancelPreviousPerformRequestsWithSelector(this, "deleteTestPurchase", documentSku);
	
			try
			{
				final Purchase purchase = inventory.getPurchase(documentSku);
				
				if (purchase == null)
				{
					return;
				}
				
				mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() 
				{
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result)
					{
						inventory.erasePurchase(documentSku);
						
						IabHelper.logDebug("Reset "+purchase.getSku());
						
						AlertView view = new AlertView("TEST BEHAVIOUR", documentSku +" has been removed from purchases, but you need to stop your app and clear all data to see this change.", null, StringUtils.getLocalizedString("pugpig_button_ok", "OK"),null);
						view.show();
					}
				});
	
			}
			catch (java.lang.IllegalStateException exception)
			{
				// Thrown while the helper is busy; retried after half a second.
				Dispatch.performSelectorAfterDelay(this, "deleteTestPurchase", documentSku, 0.5);
			}
			catch (Exception exception)
			{
				// Ignore
				IabHelper.logDebug(exception.getMessage());
			}
		}
	}

	/**
	 * Calls every queued handler for the identifier with one shared error. The showError flag
	 * becomes the error's last argument.
	 */
	void sendFailedNotifications(String identifier, int code, String errorMessage, boolean showError)
	{
		String product;
		AuthCompletionHandler handler;

		AuthError error = new AuthError(code, errorMessage, null, showError);

		// The index advances only past non-matching pairs. Removing twice at i deletes a pair and
		// shifts the next pair into i. Example: [a,h1,b,h2,a,h3] with "a" calls h1 and h3 and
		// leaves [b,h2].
		for (int i = 0; i < pendingCredentialsRequests.size();  )
		{
			product = (String)pendingCredentialsRequests.get(i);
			if (product.equals(identifier))
			{
				handler = (AuthCompletionHandler)pendingCredentialsRequests.get(i+1);
				handler.run(product, null, null, null, error);

				pendingCredentialsRequests.remove(i);
				pendingCredentialsRequests.remove(i);
			}
			else
			{
				i += 2;
			}
		}

	}

	/**
	 * Same pair walk as the failure path, handing the credentials and headers to every handler
	 * queued for the identifier.
	 */
	void sendSuccessfulNotifications(String identifier, String username, String password, Dictionary headers)
	{
		String product;
		AuthCompletionHandler handler;

		for (int i = 0; i < pendingCredentialsRequests.size(); )
		{
			product = (String)pendingCredentialsRequests.get(i);
			if (product.equals(identifier))
			{
				handler = (AuthCompletionHandler)pendingCredentialsRequests.get(i+1);
				handler.run(product, username, password, headers, null);

				pendingCredentialsRequests.remove(i);
				pendingCredentialsRequests.remove(i);
			}
			else
			{
				i += 2;
			}
		}
	}

	/**
	 * Fails every queued request with code -1, forgets all issued payloads, and resets helper
	 * state so the next connect runs setup again.
	 */
	void cleanUpAuthReferences()
	{
		developerPayloads.clear();

		AuthCompletionHandler handler;
		String product;

		while (pendingCredentialsRequests.size() > 0)
		{
			product = (String)pendingCredentialsRequests.get(0);

			// A throwing handler must not stop the drain, or the while loop would keep meeting the
			// same pair.
			try
			{
				handler = (AuthCompletionHandler)pendingCredentialsRequests.get(1);
				handler.run(product, null, null, null, new AuthError(-1));
			}
			catch(Exception e)
			{
				// Ignore
			}

			pendingCredentialsRequests.remove(0);
			pendingCredentialsRequests.remove(0);
		}

		processingRequests = false;

		// Must reset mAsyncInProgress / mSetupDone in case of pauses
		mHelper.mAsyncInProgress = false;
		// Dropping the listener stops a stale purchase result from reaching this instance after a
		// reset.
		mHelper.mPurchaseListener = null;

		mHelper.mSetupDone = false;
	}

	//
	// PURCHASE HANDLING
	//


	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// Handles the result of a launched purchase flow: maps failures to error codes for the
		// queued requests, records successful purchases, then always posts a change notification
		// and resumes the queue.
		@SuppressWarnings("ConstantConditions")
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			String purchaseIdentifier = null;

			// Stays error unless the success branch runs, so every other path posts an error
			// notification.
			ChangeType changeType = ChangeType.error;

			// Purchase may have data, maybe not.
			// Payload information is stored and looked up from our side
			if (purchase != null)
			{
				purchaseIdentifier = purchase.getSku();
			}
			else if (developerPayloads != null && developerPayloads.containsKey(result.getRequestCode()))
			{
				purchaseIdentifier = developerPayloads.get(result.getRequestCode());
			}

			if (result.isFailure() == true)
			{
				IabHelper.logError(result.getMessage());

				int responseCode = result.getResponse();
				// Response 1 and -1005 become -3 with the hidden flag set. Response 2 becomes -2,
				// 4 becomes -5, and 7 becomes -1 with an "already owned" message.
				switch(responseCode)
				{
					case 1: // user cancelled
						processErrorMessage(result.getRequestCode(), -3, null, true);
						break;
					case 2: // service unavailable
						processErrorMessage(result.getRequestCode(), -2, null, false);
						break;
					case 7: // item already owned
						processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned","You already own this item."), false);
						// After an "already owned" reply, owned purchases are reloaded so the next
						// request finds the purchase and goes to validation.
						fetchInventory(true);
						break;
					case 4: // item unavailable
						processErrorMessage(result.getRequestCode(), -5, null, false);
						break;
					case -1005: // user cancelled
						processErrorMessage(result.getRequestCode(), -3, null, true);
						break;
					default:
						if (GoogleAuthorisation.testMode == true)
						{
							// In test mode, the refunded test SKU clears the purchased test SKU so
							// it can be bought again.
							if ("android.test.refunded".equals(purchaseIdentifier))
							{
								deleteTestPurchase("android.test.purchased");
							}
						}
						processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_error_unknown","The store did not complete this purchase."), false);
						break;
				}


			}
			else if (verifyDeveloperPayload(purchase) == false)
			{
				IabHelper.logError("Error purchasing. Authenticity verification failed.");
				processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_verify_failed", "We could not verify this purchase."), false);
			}
			else if (developerPayloads.containsKey(result.getRequestCode()))
			{
				//
				// SUCCESS
				//

				purchaseIdentifier = developerPayloads.get(result.getRequestCode());
				// The payload map, not the purchase, names the SKU. Its entry is kept here and
				// removed when validateAccess completes.
				changeType = subscriptionMode()?ChangeType.subscribe:ChangeType.purchase;

				// Storing the purchase makes hasPurchasedProductIdentifier true, so the queue pass
				// below sends this SKU to validation.
				inventory.addPurchase(purchase);
			}
			else
			{
				// The request code was not issued by this instance
				IabHelper.logError(StringUtils.machineFormat("Unknown payload: %d", result.getRequestCode()));
				processErrorMessage(result.getRequestCode(), -1, StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The purchase data could not be verified."), false);
			}
			
			Dictionary notificationDictionary = buildNotificationDictionary(changeType, purchaseIdentifier, purchase);
			notificationDictionary.setObject(result, "google_iab_result");

			NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, notificationDictionary);

			// Resumes the queue; after an error the failed pairs are already gone, so the next
			// head is worked.
			processPendingCredentialRequests();
		}
	};

	/**
	 * Precondition: the inventory holds a purchase for the SKU, as checked in
	 * processPendingCredentialRequests; its signature and original JSON are sent to the server.
	 */
	void validateAccess(final String identifier)
	{
		String documentSku = consistentProductId(identifier);

		int requestCode;			// Remove at completion
		// Returns 0 when the SKU was bought outside this instance's flow; removing key 0 later
		// changes nothing.
		requestCode = getDeveloperPayload(documentSku);
		Purchase purchase = inventory.getPurchase(subscriptionMode()?skuPrefix:documentSku);
		String signature = purchase.getSignature();
		String securityData = purchase.getOriginalJson();

		final int payload = requestCode;
		final String sku = documentSku;
		
		try
		{

			// Each value is URL-encoded before filling the template, in the order sku, signature,
			// data.
			URL requestURL = URLUtils.URLWithString(String.format(authEndPoint, URLEncoder.encode(documentSku,"UTF-8"), URLEncoder.encode(signature,"UTF-8"), URLEncoder.encode(securityData,"UTF-8")));
			// The log line uses placeholders in place of signature and data.
			IabHelper.logNote("GoogleAuth RequestCredentials %s", String.format(authEndPoint, sku, "[SIGNATURE]", "[SIGNED DATA]"));
			new AsynchronousDownloader(new URLRequest(requestURL), new AsynchronousDownloadCompletionHandler()
			{
				@Override
				public void run(URLResponse response, byte data[], Exception error)
				{
					int errorCode = -1;
					String errorMessage = null;

					boolean authSuccessful = true;

					// Transport failure or an empty body is reported with code -2.
					if (data == null || error != null)
					{
						IabHelper.logNote("GoogleAuth RequestedCredentials error: %s", error != null ? error.getLocalizedMessage() : "(null)");

						authSuccessful = false;
						errorCode = -2;
					}
					else
					{
						errorCode = -1;

						// The response carries credentials, so only its size is logged
						IabHelper.logNote("GoogleAuth RequestedCredentials: %d bytes", data.length);

						XMLDOMParser xmlDomParser = new XMLDOMParser(data);
						// Error status is read from a root error element first, then from one
						// inside credentials. PurchaseCancelled maps to -3, SubscriptionExpired to
						// -4 and any other value stays -1.
						String errorStatus = xmlDomParser.stringFromQuery("/error/@status");

						if (errorStatus == null)
						{
							errorStatus = xmlDomParser.stringFromQuery("/credentials/error/@status");
						}

						errorMessage = xmlDomParser.stringFromQuery("/credentials/error/@message");

						if (errorStatus != null && errorStatus.length() > 0)
						{
							if (errorStatus.equalsIgnoreCase("PurchaseCancelled"))
							{
								errorCode = -3;
							}
							else if (errorStatus.equalsIgnoreCase("SubscriptionExpired") == true)
							{
								errorCode = -4;
							}
						}

						String username = xmlDomParser.stringFromQuery("/credentials/userid");
						String password = xmlDomParser.stringFromQuery("/credentials/password");
						Dictionary header = xmlDomParser.dictionaryFromQuery("/credentials/header", "@name");


						// Success needs a non-empty userid and password, or at least one named
						// header. An error status alone does not block success if credentials are
						// present.
						if (username == null || password == null || username.length() <= 0 || password.length() <= 0) 
						{
							if (header == null || header.count() <= 0) 
							{
								authSuccessful = false;
							}
						}



						if (authSuccessful == true) 
						{
							sendSuccessfulNotifications(sku, username, password, header);
						}
					}

					if (authSuccessful == false) 
					{
						sendFailedNotifications(sku, errorCode, errorMessage, false);
						NotificationCenter.postNotification("KGAuthChangeNotification", GoogleAuthorisation.this, GoogleAuthorisation.buildNotificationDictionary(ChangeType.error, identifier, null));
					}

					// Frees the payload and continues the queue whether validation passed or
					// failed.
					developerPayloads.remove(payload);
					processPendingCredentialRequests();


				}
			});

		}
		catch (UnsupportedEncodingException exception)
		{
			// Ignore: UTF-8 is supported
		}

	}

}
