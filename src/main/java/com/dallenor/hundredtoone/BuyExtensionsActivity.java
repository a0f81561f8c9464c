/*
 * Lists purchasable monthly subscriptions fetched from the server and runs the in-app billing flow
 * for them. On create, unless openRegActivityIfNeed opens another screen, start() sets up the
 * billing helper. reloadItems then fetches the list text, and parseExtensions turns it into
 * MonthlySubs rows filtered by protocol version. After that, purchases still owned for listed SKUs
 * are restored. A tap confirms and launches a purchase, and every finished or restored purchase
 * goes through consumePurchases, which posts it to the server and consumes it afterwards, one at a
 * time; the shared helper field is disposed in onDestroy.
 */
package com.dallenor.hundredtoone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dallenor.hundredtoone.RemoteInteraction.RemoteInteractionCallback;
import com.dallenor.hundredtoone.data.Extensions;
import com.dallenor.hundredtoone.data.Extensions.MonthlySubs;
import com.dallenor.purchasing.IabHelper;
import com.dallenor.purchasing.IabHelper.OnConsumeFinishedListener;
import com.dallenor.purchasing.IabHelper.QueryInventoryFinishedListener;
import com.dallenor.purchasing.IabResult;
import com.dallenor.purchasing.Inventory;
import com.dallenor.purchasing.Purchase;
import com.dallenor.purchasing.Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyExtensionsActivity extends BaseListActivity {

	private static String TAG = BuyExtensionsActivity.class.getSimpleName();
	
	/**
	 * Key given both to the billing helper and to the signature check in consumePurchases, which
	 * only logs its result.
	 */
	private static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	
	/**
	 * When true, turns on the helper's debug logging, the signature check and most log lines; some
	 * Log.d calls run regardless.
	 */
	private static boolean ENABLE_LOGGING = true;
	
	/**
	 * Created in start(), so it is still null if start never ran.
	 */
	private IabHelper helper;
	/**
	 * Request code for the purchase flow; onActivityResult gives every result to the helper first.
	 */
	private static final int RC_REQUEST = 10002;

	/**
	 * Action values sent to the extensions endpoint: one lists the offers, the other confirms a
	 * purchase.
	 */
	private static final String ENUM_ACTION = "enum";
	private static final String CONFIRM_ACTION = "confirm_sku";
	/**
	 * Map key under which fillItemsFromData stores each row's formatted description.
	 */
	@Override
	public String getCommentKeyInObjInfo() { return "description"; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.buyextensions);
		LinearLayout ll = (LinearLayout)findViewById(R.id.buyextensions_layout_id);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The shared list layout is inflated without a parent and then appended to this screen's
		// container.
		View v = inflater.inflate(R.layout.baselist, null);
		ll.addView(v);
		getTitleTextView().setText(getTitle());
		initListView();
		hideDescription();
		// Billing starts only when openRegActivityIfNeed returns false.
		if(!openRegActivityIfNeed()) {
			start();
		}
	}
	private void start() {
		// The dialog stays up through helper setup and the list fetch; reloadItems hides it on
		// success.
		showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
		
        Log.d(TAG, "Creating IAB helper.");
        helper = new IabHelper(this, BASE64_PUBLIC_KEY);
        helper.enableDebugLogging(ENABLE_LOGGING);
        if(ENABLE_LOGGING) Log.d(TAG, "Starting setup.");
        helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                // Without billing nothing can be sold, so the screen shows an error and closes.
                if (!result.isSuccess()) {
                    if(ENABLE_LOGGING) Log.d(TAG, "Problem setting up in-app billing: " + result);
                    Toast.makeText(BuyExtensionsActivity.this, R.string.error_inapp_billing_connect, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                if(ENABLE_LOGGING) Log.d(TAG, "Setup successful.");
                // Restoring runs only after the list is filled, because
                // restoreUncompletedPurchases matches owned purchases against the listed rows'
                // SKUs.
                reloadItems(false, new Runnable() {
					@Override
					public void run() {
						restoreUncompletedPurchases();
					}
				});
            }
        });		
	}
	@Override
	protected void onDestroy() {
		// Any exception from dispose is swallowed so that super.onDestroy still runs.
		try {
			if(helper != null) {
				helper.dispose();
			}
		} catch (Exception e) {
		}
		super.onDestroy();
	}
	/**
	 * Fetches the offer list with the enum action, fills the list, then runs onSuccess if it is
	 * not null; on a network error it reports the error and closes the screen.
	 */
	private void reloadItems(boolean showProgress, final Runnable onSuccess) {
		if(showProgress) {
			showProgressDialog(R.string.progress_title_retreiving, R.string.progress_msg_please_wait);
		}
		Map<String, String> args = new HashMap<String, String>();
		getRemoting().httpExtensionsGet(ENUM_ACTION, args, new String[] { "action", "username", "protover" }, new RemoteInteractionCallback() {
			@Override
			public void onSuccess(String data) {
				fillItemsFromData(data);
				hideProgressDialog();
				if(onSuccess != null) onSuccess.run();
			}
			@Override
			public void onError(int networkingError) {
				networkingError(networkingError);
				finish();
			}
		});		
	}
	/**
	 * Rebuilds the list from scratch and drops offers newer than the client, e.g. an offer at
	 * protocol 3 is hidden from a client at protocol 2. Each row keeps its MonthlySubs and the
	 * whole Extensions, so a tap can reach the SKU payload.
	 */
	private void fillItemsFromData(String data) {
		clearList();
		final Extensions extensions = parseExtensions(data);
		for(MonthlySubs s : extensions.getMonthlySubs()) {
			if(s.getProtoVersion() <= getRemoting().getProtoVersion()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("title", s.getName());
				map.put(getCommentKeyInObjInfo(), getString(R.string.fmt_sku_description, s.getDescription(), s.getPaymentInfo()));
				map.put("objectId", s.getInternalId());
				map.put("subs", s);
				map.put("extensions", extensions);
				addItem(map);
			}
		}
	}
	@Override
	public void onItemClicked(Map<String, ?> objectInfo) {
		MonthlySubs subs = (MonthlySubs)objectInfo.get("subs");
		Extensions exts = (Extensions)objectInfo.get("extensions");
		// Rows without a subscription do nothing on tap.
		if(subs != null) {
			showBuyConfirm(subs, exts);
		}
	}
	private void showBuyConfirm(final MonthlySubs subs, final Extensions exts) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The message is built from the offer's on-buy date and name; OK launches the purchase
		// with its SKU and the payload from the server.
		builder.setMessage(getString(R.string.confirm_buy_subs, subs.getOnBuyExtendDate(), subs.getName()))
			   .setCancelable(true)
			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					gotoBuyExtension(subs.getSkuName(), exts.getSkuPayload());
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog alert = builder.create();
		// Any exception from show is ignored, leaving no dialog.
		try {
			alert.show();
		} catch(Exception e) {
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (helper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}
	/**
	 * A failed result is only logged; a completed purchase is confirmed and consumed with a
	 * progress dialog. An exception while starting the flow shows a Google Play error toast
	 * instead.
	 */
	private void gotoBuyExtension(String skuName, String payload) {
		try {
			helper.launchPurchaseFlow(this, skuName, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase info) {
					if(ENABLE_LOGGING) Log.d(TAG, "Purchase finished: " + result + ", purchase: " + info);
					if (result.isFailure()) {
						if(ENABLE_LOGGING) Log.e(TAG, "Error purchasing: " + result);
						return;
					}
					if(ENABLE_LOGGING) Log.i(TAG, "Purchase completed");
					consumePurchases(new Purchase[] {info}, true);
				}
			}, payload);
		} catch(Exception e) {
			Toast.makeText(BuyExtensionsActivity.this, R.string.info_error_google_play, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Asks the helper for owned purchases, keeps those whose SKU matches a listed row and confirms
	 * them as one batch; if the query fails, nothing happens.
	 */
	private void restoreUncompletedPurchases() {
		helper.queryInventoryAsync(new QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if(result.isSuccess()) {
					List<Purchase> needRestore = new ArrayList<Purchase>();
					List<Map<String, ?>> items = getItems();
					for(Map<String, ?> map : items) {
						MonthlySubs subs = (MonthlySubs)map.get("subs");
						if(subs == null) continue;
						Purchase p = inv.getPurchase(subs.getSkuName());
						if(p != null) {
							if(ENABLE_LOGGING) Log.i(TAG, String.format("Purchase PRESENT for sku: %s", subs.getSkuName()));
							needRestore.add(p);
						} else {
							if(ENABLE_LOGGING) Log.i(TAG, String.format("Purchase NOT present for sku: %s", subs.getSkuName()));
						}
					}
					if(needRestore.size() > 0) {
						consumePurchases(needRestore.toArray(new Purchase[needRestore.size()]), true);
					}
				}
			}
		});
	}
	// Confirms the first purchase on the server, consumes it, then continues with the rest
	private void consumePurchases(final Purchase[] purchases, final boolean showProgress) {
		// An empty array does nothing, which ends the chain of calls.
		if(purchases.length == 0) return;
		final Purchase p = purchases[0];
		if(ENABLE_LOGGING) {
			// The server post below happens whether or not this check passes.
			boolean result = Security.verifyPurchase(BASE64_PUBLIC_KEY, p.getOriginalJson(), p.getSignature());
			if(result) {
				Log.i(TAG, String.format("%s: Signature VALID: ", p.getSku()));
			} else {
				Log.i(TAG, String.format("%s: Signature INVALID", p.getSku()));
			}
		}
		if(showProgress) {
			showProgressDialog(R.string.progress_title_sku_consuming, R.string.progress_msg_please_wait);
		}
		Map<String, String> options = new HashMap<String, String>();
		String json = p.getOriginalJson();
		// The purchase JSON goes to the server Base64-encoded with flags 0, the default that
		// inserts line breaks, next to the raw signature.
		byte[] json_base64 = Base64.encode(json.getBytes(), 0);
		options.put("sku_details", new String(json_base64, 0, json_base64.length));
		options.put("sku_signature", p.getSignature());
		getRemoting().httpExtensionsPost(CONFIRM_ACTION, options, new String[] { "action", "username", "protover", "sku_details", "sku_signature" }, new RemoteInteractionCallback() {
			@Override
			public void onSuccess(String data) {
				// Cached skip status, games and subscription info are cleared only after the
				// server accepts the purchase.
				clearSubsSkipStatus(p.getSku());
				GamesCache.clear();
				ExtensionsNotifier.clearCachedSubscriptionsInfo();
				// Consumption starts only after the server has confirmed. A failed consume is only
				// logged, and the chain goes on either way.
				helper.consumeAsync(p, new OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						if(ENABLE_LOGGING) {
							if(result.isSuccess()) {
								Log.i(TAG, String.format("Consume %s: success", purchase.getSku()));
							} else {
								Log.i(TAG, String.format("Consume %s: failure", purchase.getSku()));
							}
						}						
						// Continues with the remaining purchases, e.g. three purchases give calls
						// with 3, 2 and 1 items, the later two passing showProgress false.
						if(purchases.length > 1) {
							List<Purchase> needRestore = new ArrayList<Purchase>();
							for(int i = 1; i < purchases.length; i++) {
								needRestore.add(purchases[i]);
							}
							consumePurchases(needRestore.toArray(new Purchase[needRestore.size()]), false);
						} else {
							if(showProgress) {
								hideProgressDialog();
							}
							showSuccessConsume();
						}
					}
				});
			}
			@Override
			public void onError(int networkingError) {
				networkingError(networkingError);
				// Repeat retries the same array, starting again from its first purchase.
				showFailedConsume(purchases);
			} 
		});
	}
	/**
	 * Closes the screen once the user acknowledges. If the dialog cannot be shown, a toast
	 * replaces it and the screen closes at once.
	 */
	private void showSuccessConsume() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.info_success_sku)
			   .setCancelable(false)
			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			});
		AlertDialog alert = builder.create();
		try {
			alert.show();
		} catch(Exception e) {
			Toast.makeText(this, R.string.info_success_sku, Toast.LENGTH_LONG).show();
			finish();
		}		
	}
	/**
	 * Repeat sends the whole remaining batch again with a progress dialog, and Cancel leaves the
	 * screen open. If the dialog fails to show, a toast replaces it and the screen closes.
	 */
	private void showFailedConsume(final Purchase[] purchases) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.info_error_sku)
			   .setCancelable(true)
			   .setPositiveButton(R.string.button_repeat, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					consumePurchases(purchases, true);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		AlertDialog alert = builder.create();			
		try {
			alert.show();
		} catch(Exception e) {
			Toast.makeText(this, R.string.info_error_sku, Toast.LENGTH_LONG).show();
			finish();
		}		
	}
	/**
	 * Reads the server text line by line, and a line counts only if it matches a whole pattern. A
	 * subscription line holds seven semicolon-ended fields: protocol, internal id, SKU, name,
	 * description, payment info and on-buy date, e.g. MonthlySubs:2;5;sku_a;Name;Desc;Info;Date;
	 * gives protocol 2 and id 5. Text fields cannot contain semicolons, digit runs too large for
	 * an int make parseInt throw, and the last payload line wins.
	 */
	public static Extensions parseExtensions(String data) {
		Extensions ret = new Extensions();
		Pattern patternMonthlySubs = Pattern.compile("MonthlySubs:(\\d+);(\\d+);([^;]+);([^;]+);([^;]+);([^;]+);([^;]+);");
		Pattern patternBuySkuPayload = Pattern.compile("BuySkuPayload:([^;]+);");
		String[] strings = data.split("\n");
		for(String str : strings) {
			Matcher m = patternMonthlySubs.matcher(str);
			if(m != null && m.matches()) {
				int protoVer = Integer.parseInt(m.group(1));
				int internalId = Integer.parseInt(m.group(2));
				String skuName = m.group(3);
				String name = m.group(4);
				String description = m.group(5);
				String paymentInfo = m.group(6);
				String onBuyDate = m.group(7);
				ret.addMonthlySubs(new MonthlySubs(internalId, skuName, name, description, paymentInfo, onBuyDate, protoVer));
			}
			m = patternBuySkuPayload.matcher(str);
			if(m != null && m.matches()) {
				String payload = m.group(1);
				ret.setBuySkuPayload(payload);
			}
		}
		return ret;
	}
	/**
	 * Clears the stored skip status, by internal id, of every listed row with the given SKU.
	 */
	private void clearSubsSkipStatus(String skuName) {
		List<Map<String, ?>> items = getItems();
		for(Map<String, ?> map : items) {
			MonthlySubs subs = (MonthlySubs)map.get("subs");
			if(subs == null) continue;
			if(subs.getSkuName().equals(skuName)) {
				ExtensionsNotifier.clearSubsSkipStatus(this, subs.getInternalId());
			}
		}
	}
}
