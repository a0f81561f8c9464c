// Stand-in for the app store's in-app billing helper (the billing service is not rebuilt; it answers
// unpaid): one owned purchase, the store's signed JSON text and its signature. Only code among the
// tests creates one, into IabHelper's private record of owned purchases; the stand-in store never sells any.
package com.dallenor.purchasing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;

	// jsonPurchaseInfo is the signed text, e.g. {"orderId":"..","productId":"sku_a","purchaseToken":".."};
	// it must name a "productId".
	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.sku = new JSONObject(jsonPurchaseInfo).getString("productId");
	}
	public String getOriginalJson() {
		return originalJson;
	}
	public String getSignature() {
		return signature;
	}
	public String getSku() {
		return sku;
	}
	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
