// Stand-in for the app store's in-app billing helper (the billing service is not rebuilt; it answers
// unpaid): checks a purchase's signature. The check is real: SHA1withRSA over the signed JSON text,
// with the store's RSA public key given as base64 of its X.509 encoding.
package com.dallenor.purchasing;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class Security {
	private static final String TAG = "IABUtil/Security";

	// True only when signature (base64) is a valid SHA1withRSA signature of signedData under the key.
	// A key that cannot be decoded (e.g. a placeholder), an empty or bad signature give false.
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if(base64PublicKey == null || base64PublicKey.length() == 0 || signedData == null
				|| signature == null || signature.length() == 0) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		PublicKey key;
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
		} catch(Exception e) {
			Log.e(TAG, "Invalid public key: " + e);
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(Charset.forName("UTF-8")));
			if(!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.e(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch(Exception e) {
			Log.e(TAG, "Bad signature: " + e);
			return false;
		}
	}
}
