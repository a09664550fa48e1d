/*
 * Maps verified purchases by sku: a second purchase of one sku replaces the first, and an unknown
 * sku gives null.
 */
package kr.co.solvafen.billing;

import java.util.HashMap;
import java.util.Map;

/** The in-app products that the user owns, by product id (sku). */
public class OwnedInventory {
	private final Map<String, PurchaseRecord> purchases = new HashMap<String, PurchaseRecord>();

	public PurchaseRecord getPurchase(String sku) {
		return purchases.get(sku);
	}

	void addPurchase(PurchaseRecord purchase) {
		purchases.put(purchase.getSku(), purchase);
	}
}
