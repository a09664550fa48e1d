/*
 * Parses the purchase JSON once, at construction, and keeps the raw text unchanged beside the
 * extracted fields. Missing fields become empty strings through optString, while text that is not
 * a JSON object throws JSONException.
 */
package kr.co.solvafen.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** One in-app purchase, as the store's purchase JSON and its signature describe it. */
public class PurchaseRecord {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String packageName;
	private final String developerPayload;
	private final String token;

	public PurchaseRecord(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.sku = json.optString("productId");
		this.packageName = json.optString("packageName");
		this.developerPayload = json.optString("developerPayload");
		// Takes "token" if present, else "purchaseToken", else an empty string; JSON holding only
		// purchaseToken "t1" gives "t1".
		this.token = json.optString("token", json.optString("purchaseToken"));
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSignature() {
		return signature;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "PurchaseRecord: " + originalJson;
	}
}
