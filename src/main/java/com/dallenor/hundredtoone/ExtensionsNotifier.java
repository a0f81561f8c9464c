/*
 * Checks the user's subscriptions and warns about expired or expiring ones. Active subscription
 * ids come from a remote "active" request and are kept in a static set, with the time of the last
 * load saved in preferences. Expiry warnings come from a remote "expiration" request, at most once
 * per RELOAD_INTERVAL, and are parsed into ExpirationInfo. Ids the user declined with the dialog's
 * negative button go into a comma-joined skip list, and those ids are left out of later warnings.
 */
package com.dallenor.hundredtoone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtensionsNotifier {

	/**
	 * Static, so it is shared by every instance, but it is lost when the process ends. The saved
	 * timestamp persists, which is why the cache check below also needs this to be non-null.
	 */
	private static Set<Integer> cachedPaidExtensions = null;
	private static final String LAST_SUBSCRIPTION_CHECK = "lastSubscriptionCheck";
	private static final String LAST_DIALOG_SHOWN = "lastDialogShown";
	private static final int RELOAD_INTERVAL = 1000 * 60 * 60 * 2; // each 2 hours
	private static final int SUBSCRIPTIONS_RELOAD_INTERVAL = 1000 * 60 * 30; // each 30 minutes
	public static final String SUBS = "subs";
	public static final String SKIP_GROUP = "skipSubs";
	private Activity holder;
	private SharedPreferences prefs;

	public ExtensionsNotifier(Activity holder) {
		this.holder = holder;
		// One preferences group holds both timestamps and the skip list.
		prefs = holder.getSharedPreferences(SKIP_GROUP, 0);
	}

	public interface OnSubscriptionInfo {
		void onNotSubscribed(int subId);
	}
	
	private AlertDialog alert = null;
	
	/**
	 * The callback fires only when subId is not active. When it is active, or the remote request
	 * fails, or the reply cannot be parsed, nothing is reported.
	 */
	public void lookupSubscriptionNotActive(RemoteInteraction remoting, final Integer subId, final OnSubscriptionInfo onComplete) {
		// The cache is used only when both hold: the last load was under 30 minutes ago and the
		// static set still exists.
		if (new Date().getTime() - prefs.getLong(LAST_SUBSCRIPTION_CHECK, 0) < SUBSCRIPTIONS_RELOAD_INTERVAL && cachedPaidExtensions != null) { // "every 30 minutes"
			Log.d("ExtensionsNotifier", "Using cache");
			if (cachedPaidExtensions.contains(subId))
				return;
			else
				onComplete.onNotSubscribed(subId);
		} else {
			Log.d("ExtensionsNotifier", "Loading from remote");
			remoting.httpExtensionsGet("active", new HashMap<String, String>(), new String[] { "action", "username", "protover"}, new RemoteInteraction.RemoteInteractionCallback() {
				@Override
				public void onSuccess(String data) {
					Set<Integer> activeSubs;
					try {
						activeSubs = new HashSet<Integer>();
						// Uses find, so the marker may appear anywhere in a line; for example
						// "MonthlySubs:active;12;" adds 12.
						Pattern patternActive = Pattern.compile("MonthlySubs:active;(\\d+);");
						String[] strings = data.split("\n");
						for (String str : strings) {
							Matcher m = patternActive.matcher(str);
							if (m != null && m.find()) {
								int curId = Integer.parseInt(m.group(1));
								activeSubs.add(curId);
							}
						}
						// The cache and its timestamp are replaced only after every line has
						// parsed. An exception skips both, so the next call loads again.
						cachedPaidExtensions = activeSubs;
						SharedPreferences.Editor ed = prefs.edit();
						ed.putLong(LAST_SUBSCRIPTION_CHECK, new Date().getTime());
						ed.commit();
		                Log.d("ExtensionsNotifier", "Active subs: " + "Stored in cache");
						if (!cachedPaidExtensions.contains(subId)) {
							onComplete.onNotSubscribed(subId);
						}
					} catch (Exception ex) {
						// bad data
					}
				}
				@Override
				public void onError(int errorId) {
				}
			});
		}
	}

	public static void clearCachedSubscriptionsInfo() {
		// Forces the next lookup to load from remote, whatever the saved timestamp says.
		cachedPaidExtensions = null;
	}
	
	public void showMessageIfNeed(RemoteInteraction remoting) {
		try {
			long lastWarned = prefs.getLong(LAST_DIALOG_SHOWN, 0);
			long now = new Date().getTime();
			// With no saved time, lastWarned is 0, so the first call always fetches.
			if (now - lastWarned >= RELOAD_INTERVAL) {
				remoting.httpExtensionsGet("expiration", new HashMap<String, String>(), new String[] { "action", "username", "protover"}, new RemoteInteraction.RemoteInteractionCallback() {
					@Override
					public void onSuccess(String data) {
						try {
							showMessageForData(data);
						} catch (Exception e) {
							// silently fail on bad data
						} catch (Error e) {
							// if off memory, silently fail
						}
					}
					@Override
					public void onError(int errorId) {
						// silently fail
					}
				});
			}
		} catch (Exception e) {
		} catch (Error e) {
			// if off memory, silently fail
		}
	}

	@SuppressLint("DefaultLocale")
	public static void clearSubsSkipStatus(Activity activity, int internalId) {
		ExtensionsNotifier ei = new ExtensionsNotifier(activity);
		Set<String> s  = ei.getSkipSubs();
		String id = String.format("%d", internalId);
		if (s.contains(id)) {
			s.remove(id);
			ei.setSkipSubs(s);
		}
	}

	/**
	 * Merges into the stored list, so ids added earlier stay skipped.
	 */
	public void setSubsSkipStatus(Set<String> ids) {
		Set<String> s  = getSkipSubs();
		s.addAll(ids);
		setSkipSubs(s);
	}

	private Set<String> getSkipSubs() {
		// An empty or missing value splits to one empty string, so the set then holds "".
		String[] ids = prefs.getString(SUBS, "").split(",");
		Set<String> ret = new HashSet<String>();
		for (String id : ids)
			ret.add(id);
		return ret;
	}

	private void setSkipSubs(Set<String> ids) {
		// Joins ids with commas without a trailing one; for example {3, 8} becomes "3,8" or "8,3",
		// since HashSet order is not fixed.
		String val = "";
		for (String id : ids) {
			if (!val.equals("")) {
				val = String.format("%s,%s", val, id);
			} else
				val = id;
		}
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(SUBS, val);
		ed.commit();
	}

	private void showMessageForData(String data) {
		// The timestamp is saved before parsing, so the two-hour pause starts even when there is
		// nothing to warn about or the data is bad.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putLong(LAST_DIALOG_SHOWN, new Date().getTime());
		ed.commit();
    	final ExpirationInfo ei = parse(data); 
		if (ei.hasNotificationWarnings()) {
	    	String message = ei.formatWarningMessage(holder);
	    	// Dismisses any dialog this notifier showed earlier, so only one is open at a time.
	    	if (alert != null) {
	    		alert.dismiss();
	    		alert = null;
	    	}
	    	AlertDialog.Builder builder = new AlertDialog.Builder(holder);
	    	builder.setTitle(R.string.title_buy_extensions)
	    		   .setMessage(holder.getString(R.string.q_goto_buy_extensions, message))
	    		   .setCancelable(true)
	    		   .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int id) {
	    				   dialog.dismiss();
	    				   holder.startActivity(new Intent(holder, BuyExtensionsActivity.class));
	    			   }})
	    		   .setNeutralButton(R.string.button_later, new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int id) {
	    				   dialog.dismiss();
	    			   }})
	    		   .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int id) {
	    				   dialog.dismiss();
	    				   // Stores every id shown in this dialog, so parse filters them out from
	    				   // then on.
	    				   setSubsSkipStatus(ei.getAllIds());
	    			   }});
	    	alert = builder.create();
	    	try {
	    		// If show throws, a toast is shown instead and the field is cleared, so the next
	    		// call does not dismiss a dialog that never opened.
	    		alert.show();
		    } catch (Exception e) {
		    	// does not matter here
		    	Toast.makeText(holder, R.string.info_error_sku, Toast.LENGTH_LONG).show();
		    	alert = null;
		    }
		}
	}

	private ExpirationInfo parse(String data) {
    	ExpirationInfo ei = new ExpirationInfo(getSkipSubs());
    	// matches requires the whole line to fit. For example "MonthlySubs:7;Pack;-2;" gives id 7,
    	// name "Pack", days -2. A days field such as "-" passes the pattern but makes parseInt
    	// throw, which the caller catches.
    	Pattern patternMonthlySubs = Pattern.compile("MonthlySubs:(\\d+);([^;]+);([-\\d]+);");
		String[] strings = data.split("\n");
		for (String str : strings) {
			Matcher m = patternMonthlySubs.matcher(str);
			if (m != null && m.matches()) {
				int internalId = Integer.parseInt(m.group(1));
				String name = m.group(2);
				int days = Integer.parseInt(m.group(3));
				ei.addMonthlySubscription(new MonthlySubscription(internalId, name, days));
			}
		}
		return ei;
	}
	
	private static class MonthlySubscription {
		private int internalId;
		private String name;
		private int days;

		public MonthlySubscription(int internalId, String name, int days) {
			this.internalId = internalId;
			this.name = name;
			this.days = days;
		}

		/**
		 * Negative days mean expired. Zero or more means still running, and such entries are put
		 * in the expiring list.
		 */
		public boolean isExpired() {
			return this.days < 0;
		}

		public int getInternalId() {
			return internalId;
		}

		public String getName() {
			return name;
		}

	    /**
	     * resIds gives four texts, picked by absolute days: index 0 for 0, 1 for 1, 2 for 2 to 4,
	     * and 3 for anything else. For example, days -3 gives absDays 3 and resIds[2], formatted
	     * with the name and 3.
	     */
	    public String formatWarningMessage(Activity holder, int[] resIds) {
	    	int absDays = days;
	    	if (absDays < 0)
	    		absDays *= -1;
			int resId = resIds[3]; // default
			if (absDays == 0)
				resId = resIds[0];
			else if (absDays == 1)
				resId = resIds[1];
			else if (absDays >= 2 && absDays <= 4)
				resId = resIds[2];
			return holder.getString(resId, getName(), absDays);
		}

	}

	private static class ExpirationInfo {
		private ArrayList<MonthlySubscription> expired = new ArrayList<MonthlySubscription>();
		private ArrayList<MonthlySubscription> expiring = new ArrayList<MonthlySubscription>();
		private Set<String> skipSubs;

		public ExpirationInfo(Set<String> subsIds) {
			this.skipSubs = subsIds;
		}

		@SuppressLint("DefaultLocale")
		public void addMonthlySubscription(MonthlySubscription s) {
			String id = String.format("%d", s.getInternalId());
			// Skipped ids are filtered out here, so neither list, getAllIds nor the dialog ever
			// includes them.
			if (!skipSubs.contains(id)) {
				if (s.isExpired())
					expired.add(s);
				else
					expiring.add(s);
			}
		}

		public Set<String> getAllIds() {
			Set<String> ret = new HashSet<String>();
			int j;
			for (j = 0; j < expired.size(); j++)
				ret.add(String.format("%d", expired.get(j).getInternalId()));
			for (j = 0; j < expiring.size(); j++)
				ret.add(String.format("%d", expiring.get(j).getInternalId()));
			return ret;
		}

		public boolean hasNotificationWarnings() {
			return getAllIds().size() > 0;
		}

		/**
		 * Each section is a header followed by items: the first item is preceded by a space, later
		 * ones by ", ". For example, two expiring items give " A, B". When both sections exist,
		 * they are joined by a blank line.
		 */
		public String formatWarningMessage(Activity holder) {
			String message = "";
			String list;
			if (expired.size() > 0) {
				list = "";
				for (MonthlySubscription s : expired) {
					list = String.format(list.equals("") ? "%s %s" : "%s, %s", list, s.formatWarningMessage(holder, new int[] { R.string.msg_subs_expired_1days, R.string.msg_subs_expired_1days, R.string.msg_subs_expired_234days, R.string.msg_subs_expired_5days} ));
				}
				message = String.format("%s%s", holder.getString(R.string.msg_subs_expired), list);
			}
			if (expiring.size() > 0) {
				list = "";
				for (MonthlySubscription s : expiring) {
					list = String.format(list.equals("") ? "%s %s" : "%s, %s", list, s.formatWarningMessage(holder, new int[] { R.string.msg_subs_expiring_0days, R.string.msg_subs_expiring_1days, R.string.msg_subs_expiring_234days, R.string.msg_subs_expiring_5days} ));
				}
				if (!message.equals(""))
					message = String.format("%s\n\n", message);
				return String.format("%s%s%s", message, holder.getString(R.string.msg_subs_expiring), list);
			} else
				return message;
		}
	}

}
