// Stand-in for the app store's in-app billing helper (the billing service is not rebuilt; it answers
// unpaid): what the user owns, a snapshot taken by IabHelper.queryInventoryAsync. It is empty unless
// code among the tests has put purchases in IabHelper's private record of owned purchases.
package com.dallenor.purchasing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = new HashMap<String, Purchase>(purchases);
	}
	// The owned purchase of this SKU, or null.
	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
