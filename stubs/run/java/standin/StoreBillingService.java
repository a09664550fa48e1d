/*
 * Stand-in for the store's in-app billing service (billing is not rebuilt here). It answers
 * unpaid: its purchase screen ends cancelled and nothing is owned, unless a test's own call
 * (payWith, own) makes it pay. A paid purchase is signed with the store's key, whose public half
 * the native-game stand-in hands over, and stays owned until it is consumed.
 */
package standin;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class StoreBillingService extends Service {
	static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

	// sku -> {purchase json, signature, purchase token}
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static PrivateKey payingKey;

	/** Test-only: purchases are paid from now on, signed with key; null makes the store answer unpaid again. */
	public static synchronized void payWith(PrivateKey key) {
		payingKey = key;
	}

	/** Test-only: the user owns sku, bought earlier with this developer payload and not consumed. */
	public static synchronized void own(String packageName, String sku, String developerPayload) {
		addPurchase(packageName, sku, developerPayload, NativeGame.STORE_KEYS.getPrivate());
	}

	public static synchronized boolean owns(String sku) {
		return owned.containsKey(sku);
	}

	public static synchronized void reset() {
		owned.clear();
		payingKey = null;
	}

	private static String[] addPurchase(String packageName, String sku, String developerPayload, PrivateKey key) {
		try {
			String token = "token." + UUID.randomUUID();
			String json = new JSONObject()
					.put("orderId", "ORDER." + UUID.randomUUID())
					.put("packageName", packageName)
					.put("productId", sku)
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", 0)
					.put("developerPayload", developerPayload)
					.put("purchaseToken", token)
					.toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(key);
			signer.update(json.getBytes("UTF-8"));
			String[] purchase = { json, Base64.getEncoder().encodeToString(signer.sign()), token };
			owned.put(sku, purchase);
			return purchase;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** What the store's purchase screen, started with this intent, hands back to the app. */
	public static synchronized ActivityResult answer(Intent purchaseScreen) {
		String sku = purchaseScreen.getStringExtra("sku");
		Intent data = new Intent();
		if (payingKey == null) {
			System.out.println("store: purchase of " + sku + " cancelled (unpaid)");
			data.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
			return new ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String[] purchase = addPurchase(purchaseScreen.getStringExtra("packageName"), sku, purchaseScreen.getStringExtra("developerPayload"), payingKey);
		System.out.println("store: " + sku + " paid");
		data.putExtra("RESPONSE_CODE", RESULT_OK);
		data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
		data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
		return new ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				// Only in-app items count here; Play's billing service also supports subs where
				// the device supports subscriptions.
				return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle bundle = new Bundle();
				synchronized (StoreBillingService.class) {
					// Any sku not owned gets a buy intent here; Play answers ITEM_UNAVAILABLE for
					// a sku the app has not set up.
					if (owned.containsKey(sku)) {
						bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
						return bundle;
					}
				}
				Intent screen = new Intent(PURCHASE_SCREEN)
						.putExtra("packageName", packageName)
						.putExtra("sku", sku)
						.putExtra("developerPayload", developerPayload);
				bundle.putInt("RESPONSE_CODE", RESULT_OK);
				bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
				return bundle;
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
				synchronized (StoreBillingService.class) {
					// Returns every purchase in one bundle and ignores continuationToken; Play may
					// split a long list and add INAPP_CONTINUATION_TOKEN.
					for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
						skus.add(purchase.getKey());
						data.add(purchase.getValue()[0]);
						signatures.add(purchase.getValue()[1]);
					}
				}
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", RESULT_OK);
				bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
				bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
				return bundle;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				synchronized (StoreBillingService.class) {
					for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
						if (purchase.getValue()[2].equals(purchaseToken)) {
							owned.remove(purchase.getKey());
							System.out.println("store: " + purchase.getKey() + " consumed");
							return RESULT_OK;
						}
					}
				}
				return RESULT_ITEM_NOT_OWNED;
			}
		};
	}
}
