// Stand-in for the ad SDK's com.norlenia.utils.DeviceUtils (the real ad SDK is not served).
// Every answer comes from the device; null where the device gives nothing (or no context is given).
package com.norlenia.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public final class DeviceUtils {
	/** What Android reports instead of the MAC address since Android 6. */
	private static final String HIDDEN_MAC = "02:00:00:00:00:00";

	private DeviceUtils() {
	}

	public static String getDevicemake() {
		return emptyToNull(Build.MANUFACTURER);
	}

	public static String getAndroidId(Context context) {
		if (context == null) {
			return null;
		}
		return emptyToNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public static String getDpidSHA1(Context context) {
		return hash("SHA-1", getAndroidId(context));
	}

	public static String getDpidMD5(Context context) {
		return hash("MD5", getAndroidId(context));
	}

	/** The IMEI, given only to apps holding READ_PHONE_STATE (and to none since Android 10). */
	public static String getDeviceIMEI(Context context) {
		TelephonyManager tm = telephony(context);
		if (tm == null) {
			return null;
		}
		try {
			return emptyToNull(tm.getDeviceId());
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getDidSHA1(Context context) {
		return hash("SHA-1", getDeviceIMEI(context));
	}

	public static String getDidMD5(Context context) {
		return hash("MD5", getDeviceIMEI(context));
	}

	public static String getMacMD5(Context context) {
		return hash("MD5", getMac(context));
	}

	public static String getMacSHA1(Context context) {
		return hash("SHA-1", getMac(context));
	}

	public static String getPackageName(Context context) {
		return context == null ? null : context.getPackageName();
	}

	/** The application's label. */
	public static String getDisplayedName(Context context) {
		if (context == null) {
			return null;
		}
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return label == null ? null : emptyToNull(label.toString());
	}

	public static String getCarrierName(Context context) {
		TelephonyManager tm = telephony(context);
		return tm == null ? null : emptyToNull(tm.getNetworkOperatorName());
	}

	/** The network operator as "MCC-MNC", e.g. "250-01". */
	public static String getCarrierCode(Context context) {
		TelephonyManager tm = telephony(context);
		String operator = tm == null ? null : tm.getNetworkOperator();
		if (operator == null || operator.length() < 5) {
			return null;
		}
		return operator.substring(0, 3) + "-" + operator.substring(3);
	}

	/** The type of the active network ("wifi", "mobile", ...), or null when there is none. */
	public static String getNetworkType(Context context) {
		if (context == null) {
			return null;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		String type = info == null ? null : info.getTypeName();
		return type == null ? null : emptyToNull(type.toLowerCase(Locale.ROOT));
	}

	/** The density bucket of the display: "ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi" or "xxxhdpi". */
	public static String getDeviceDensityPrefix(Context context) {
		if (context == null) {
			return null;
		}
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		if (dpi <= 120) {
			return "ldpi";
		} else if (dpi <= 160) {
			return "mdpi";
		} else if (dpi <= 240) {
			return "hdpi";
		} else if (dpi <= 320) {
			return "xhdpi";
		} else if (dpi <= 480) {
			return "xxhdpi";
		}
		return "xxxhdpi";
	}

	/** The permissions the application requested and holds, joined with ",". */
	public static String getPermissions(Context context) {
		if (context == null) {
			return null;
		}
		String[] requested;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			requested = info.requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		if (requested == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (String permission : requested) {
			if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(permission);
			}
		}
		return emptyToNull(sb.toString());
	}

	/** A name-based UUID of the given id. */
	public static String getUuid(Context context, String id) {
		return id == null ? null : UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
	}

	/** The Wi-Fi MAC address, given only to apps holding ACCESS_WIFI_STATE (and hidden since Android 6). */
	private static String getMac(Context context) {
		if (context == null) {
			return null;
		}
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			return null;
		}
		try {
			WifiInfo info = wm.getConnectionInfo();
			String mac = info == null ? null : emptyToNull(info.getMacAddress());
			return HIDDEN_MAC.equals(mac) ? null : mac;
		} catch (SecurityException e) {
			return null;
		}
	}

	private static TelephonyManager telephony(Context context) {
		return context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** Lower-case hex digest of the text, or null for null. */
	private static String hash(String algorithm, String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	private static String emptyToNull(String s) {
		return s == null || s.length() == 0 ? null : s;
	}
}
