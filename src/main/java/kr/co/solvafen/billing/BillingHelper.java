/*
 * Binds the store's billing service and reaches it through the shared service field, which stays
 * null until onServiceConnected runs, so startSetup's listener must report success before any
 * other call is made. A purchase spans two calls: launchPurchaseFlow gets a buy intent and starts
 * it on the activity, and the activity must pass its onActivityResult arguments to
 * handleActivityResult, which parses, verifies and reports the purchase. queryInventoryAsync and
 * consumeAsync make the remote call on a new thread and post their listener to the main looper.
 * Each of the three holds the asyncOperation slot from start to end, and a purchase keeps it until
 * its result is handled.
 */
package kr.co.solvafen.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3): sets it up, runs the purchase flow,
 * reads the owned products and consumes them. Purchases are accepted only with a signature that
 * the public key verifies. One asynchronous operation runs at a time.
 */
public class BillingHelper {
	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	/**
	 * On every failure the purchase passed is null, except for a signature verification failure,
	 * which passes the parsed purchase.
	 */
	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, PurchaseRecord purchase);
	}

	/**
	 * Receives the inventory even on failure, when it holds the verified purchases from the pages
	 * read before the error.
	 */
	public interface InventoryQueryListener {
		void onQueryInventoryFinished(BillingResult result, OwnedInventory inventory);
	}

	public interface ConsumeFinishedListener {
		void onConsumeFinished(PurchaseRecord purchase, BillingResult result);
	}

	// The store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Also returned by startSetup when bindService returns false.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// This helper's own result codes
	public static final int RESULT_REMOTE_EXCEPTION = -1001;
	/**
	 * BAD_RESPONSE covers null result data, missing purchase fields and unparsable JSON.
	 */
	public static final int RESULT_BAD_RESPONSE = -1002;
	/**
	 * The listener still gets the parsed purchase along with this code.
	 */
	public static final int RESULT_VERIFICATION_FAILED = -1003;
	public static final int RESULT_SEND_INTENT_FAILED = -1004;
	/**
	 * Used when the purchase activity returns RESULT_CANCELED; any other non-OK activity result
	 * gives UNKNOWN_PURCHASE_RESPONSE.
	 */
	public static final int RESULT_USER_CANCELLED = -1005;
	public static final int RESULT_UNKNOWN_PURCHASE_RESPONSE = -1006;

	static final int API_VERSION = 3;
	static final String TAG = "BillingHelper";

	private final Context context;
	private final String base64PublicKey;
	/**
	 * Posts listener calls from the worker threads to the main thread, whatever thread started the
	 * operation.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean debugLogging;
	/**
	 * Set on the main thread by the connection callbacks and read on worker threads, hence
	 * volatile.
	 */
	private volatile IInAppBillingService service;
	private ServiceConnection serviceConnection;
	/**
	 * Name of the running operation, or null; it is only touched inside the synchronized start and
	 * end methods.
	 */
	private String asyncOperation;

	/**
	 * Set together with purchaseListener, and only after a buy intent is obtained;
	 * handleActivityResult matches results against this code.
	 */
	private int purchaseRequestCode;
	private PurchaseFinishedListener purchaseListener;

	public BillingHelper(Context context, String base64PublicKey) {
		// The application context is kept, so the binding made in startSetup and undone in dispose
		// does not hold on to an activity.
		this.context = context.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	private void logDebug(String message) {
		if (debugLogging)
			Log.d(TAG, message);
	}

	/**
	 * The listener is called at once if bindService fails, or later from onServiceConnected;
	 * Android calls that again when the service reconnects, so the listener may run more than
	 * once.
	 */
	public void startSetup(final SetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				try {
					// Only the "inapp" type is checked, and the store's code goes to the listener
					// unchanged, so 0 means ready.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), "inapp");
					logDebug("In-app billing supported: " + response);
					listener.onSetupFinished(new BillingResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing is not supported."));
				} catch (RemoteException e) {
					listener.onSetupFinished(new BillingResult(RESULT_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls then find service null until Android reconnects.
				service = null;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package makes the intent explicit, which bindService requires from Android
		// 5.0 on.
		intent.setPackage("com.android.vending");
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE))
			listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	/**
	 * Unbinding happens only while a connection is held, so a second dispose unbinds nothing; a
	 * running async operation is not cleared.
	 */
	public void dispose() {
		if (serviceConnection != null)
			context.unbindService(serviceConnection);
		serviceConnection = null;
		service = null;
		purchaseListener = null;
	}

	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			PurchaseFinishedListener listener, String developerPayload) {
		// Throws IllegalStateException when another operation is running, before any service call
		// and without calling the listener.
		startAsyncOperation("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, developerPayload);
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				// Each failure path ends the operation before calling the listener, so the
				// listener can start another operation.
				endAsyncOperation();
				listener.onPurchaseFinished(new BillingResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored only after the buy intent is obtained, so after a failed launch
			// handleActivityResult has no pending listener and returns false.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
			// The result comes back to the activity's onActivityResult under requestCode; the
			// empty fill-in intent and zero flags leave the buy intent unchanged.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			endAsyncOperation();
			listener.onPurchaseFinished(new BillingResult(RESULT_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			endAsyncOperation();
			listener.onPurchaseFinished(new BillingResult(RESULT_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Returns false and changes nothing when the request code differs or no purchase is pending.
	 * Otherwise it ends the operation and hands the listener exactly one result, clearing the
	 * listener first, so a repeated result with the same code returns false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null)
			return false;
		endAsyncOperation();
		PurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;

		if (data == null) {
			listener.onPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE, "Null data in purchase result"), null);
			return true;
		}
		// A result with no extras has no RESPONSE_CODE, so it reads as OK.
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// A purchase needs both an OK activity result and an OK store code; an OK activity result
		// with a store error passes that store code through unchanged.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			PurchaseRecord purchase;
			try {
				// Missing fields take the JSON failure path, so both cases report
				// RESULT_BAD_RESPONSE.
				if (purchaseData == null || signature == null)
					throw new JSONException("No purchase data or signature");
				purchase = new PurchaseRecord(purchaseData, signature);
			} catch (JSONException e) {
				listener.onPurchaseFinished(new BillingResult(RESULT_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// Parsing comes first, so the verification failure can name the sku and pass the
			// purchase along.
			if (!verify(purchaseData, signature)) {
				listener.onPurchaseFinished(new BillingResult(RESULT_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onPurchaseFinished(new BillingResult(response, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(new BillingResult(RESULT_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onPurchaseFinished(new BillingResult(RESULT_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * The operation ends on the worker thread before the listener is posted, so the listener may
	 * start the next operation, such as a consume.
	 */
	public void queryInventoryAsync(final InventoryQueryListener listener) {
		startAsyncOperation("queryInventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final OwnedInventory inventory = new OwnedInventory();
				BillingResult result;
				try {
					result = queryPurchases(inventory);
				} catch (RemoteException e) {
					result = new BillingResult(RESULT_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new BillingResult(RESULT_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				endAsyncOperation();
				final BillingResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}, TAG + " queryInventory").start();
	}

	/**
	 * Reads owned purchases page by page, passing each page's continuation token into the next
	 * request until the token is null or empty. Purchases whose signature fails are logged and
	 * left out without failing the query. A non-OK code on any page returns at once and leaves the
	 * earlier pages' purchases in the inventory; remote and JSON errors propagate to
	 * queryInventoryAsync.
	 */
	private BillingResult queryPurchases(OwnedInventory inventory) throws RemoteException, JSONException {
		String continuationToken = null;
		do {
			Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), "inapp", continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new BillingResult(response, "Error refreshing inventory (querying owned items).");
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are read in parallel: the signature at index i belongs to the purchase
			// data at index i.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				if (verify(purchaseDataList.get(i), signatureList.get(i)))
					inventory.addPurchase(new PurchaseRecord(purchaseDataList.get(i), signatureList.get(i)));
				else
					Log.w(TAG, "Purchase signature verification failed, not added to inventory: " + purchaseDataList.get(i));
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null && !continuationToken.isEmpty());
		return new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Consumes by the record's token. The store's code becomes the result, and the listener runs
	 * on the main thread after the operation ends.
	 */
	public void consumeAsync(final PurchaseRecord purchase, final ConsumeFinishedListener listener) {
		startAsyncOperation("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				BillingResult result;
				try {
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					result = new BillingResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new BillingResult(RESULT_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				endAsyncOperation();
				final BillingResult finalResult = result;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}, TAG + " consume").start();
	}

	/**
	 * Synchronized because end calls come from worker threads while start calls come from the
	 * caller's thread.
	 */
	private synchronized void startAsyncOperation(String operation) {
		if (asyncOperation != null)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
		asyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Public, so a caller can free the slot that a launched purchase holds until
	 * handleActivityResult sees its result; with nothing running it only logs.
	 */
	public synchronized void endAsyncOperation() {
		logDebug("Ending async operation: " + asyncOperation);
		asyncOperation = null;
	}

	/**
	 * A null bundle or a missing RESPONSE_CODE counts as OK. Number accepts an Integer or a Long,
	 * so a Long 3 reads as 3, and any other type throws ClassCastException.
	 */
	private static int getResponseCode(Bundle bundle) {
		Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
		return code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
	}

	// True when the signature is the store's SHA1withRSA signature of the purchase data.
	private boolean verify(String purchaseData, String signature) {
		// The key is decoded on every call. Any failure, such as bad Base64, an unusable key or
		// null data, is logged and gives false instead of throwing.
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(purchaseData.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed: " + e);
			return false;
		}
	}
}
