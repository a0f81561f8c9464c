/*
 * Sends HTTP requests to a set of server scripts and reports each parsed text reply through an
 * abstract callback. Public entry points build an argument map that always includes action and
 * protover. The game and extensions paths also add username and platform, sign the arguments named
 * in signOrder with HMAC-SHA1 keyed by the stored password, and append the hex digest as hmac.
 * httpRequest does the network I/O on a new thread, and parseAnswer switches to the holder
 * activity's UI thread before decoding the UTF-8 body and calling onSuccess, onTokenUpdate or
 * onError.
 */
package com.dallenor.hundredtoone;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RemoteInteraction {

	/**
	 * Read once from a system property when the class loads. Script names are concatenated
	 * straight onto it, so the value needs its trailing slash.
	 */
	private static final String BASE_URL = System.getProperty("hundredtoone.baseUrl", "http://api.example/");
	public static final String REG_SCRIPT = "reguser.php";
	public static final String MESSAGES_SCRIPT = "messages.php";
	private static final String EXTENSIONS_SCRIPT = "extensions.php";
	public static final String GAME_SCRIPT = "game.php";
	public static final String TOP_SCRIPT = "top.php";
	private static final String AD_SELECTOR_SCRIPT = "adselector.php";
	
	public static final String PROTO_VERSION = "6";
	public static final String PLATFORM = "android";

	private static final String METHOD_GET = "GET";
	private static final String METHOD_POST = "POST";

	/**
	 * Used as both the read and the connect timeout, in milliseconds (30 seconds).
	 */
	private static final int READ_TIMEOUT = 30 * 1000;
	private static final int WORKBUF_SIZE = 8192;

	/**
	 * Supplies the stored credentials and the UI thread for callbacks. Errors raised before a
	 * request starts, such as missing credentials or an HMAC failure, reach the callback on the
	 * caller's thread instead.
	 */
	private Activity holder;

	public RemoteInteraction(Activity activity) {
		holder = activity;
	}

	public void httpRegGet(String action, RemoteInteractionCallback callback) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("action", action);
		args.put("protover", PROTO_VERSION);
		httpGet(REG_SCRIPT, args, callback);
	}

	public void httpRegPost(String action, Map<String, String> args, RemoteInteractionCallback callback) {
		// Copies the caller's map so that the added entries do not change it. Any action or
		// protover key already in args is overwritten.
		Map<String, String> myArgs = new HashMap<String, String>(args);
		myArgs.put("action", action);
		myArgs.put("protover", PROTO_VERSION);
		httpPost(REG_SCRIPT, myArgs, callback);
	}

	/**
	 * signOrder lists, in order, the argument names whose values get signed. It may name keys that
	 * httpAuthorizedRequest adds later, such as action, username and protover.
	 */
	public void httpGameGet(String action, Map<String, String> arguments, String[] signOrder,
			RemoteInteractionCallback callback) {
		httpGameAuthorizedRequest(action, METHOD_GET, arguments, signOrder, callback);
	}

	public void httpGamePost(String action, Map<String, String> arguments, String[] signOrder,
			RemoteInteractionCallback callback) {
		httpGameAuthorizedRequest(action, METHOD_POST, arguments, signOrder, callback);
	}

	public void httpExtensionsGet(String action, Map<String, String> arguments, String[] signOrder,
			RemoteInteractionCallback callback) {
		httpExtensionsAuthorizedRequest(action, METHOD_GET, arguments, signOrder, callback);
	}

	public void httpExtensionsPost(String action, Map<String, String> arguments, String[] signOrder,
			RemoteInteractionCallback callback) {
		httpExtensionsAuthorizedRequest(action, METHOD_POST, arguments, signOrder, callback);
	}

	/**
	 * Each optional argument is sent only when it is non-null, and numbers are sent as decimal
	 * strings.
	 */
	public void httpTopGet(String action, String player, Integer nominationId,
			Integer position, RemoteInteractionCallback callback) {
		Map<String, String> args = new HashMap<String, String>();
		args.put("action", action);
		args.put("protover", PROTO_VERSION);
		if (player != null) {
			args.put("user", player);
		}
		if (nominationId != null) {
			args.put("nomination_id", String.format("%d", nominationId));
		}
		if (position != null) {
			args.put("pos", String.format("%d", position));
		}
		httpGet(TOP_SCRIPT, args, callback);
	}

	/**
	 * Sends the stored login as user when credentials exist; otherwise the request goes out
	 * without a user argument.
	 */
	public void httpMessagesGet(String action, RemoteInteractionCallback callback) {
		String username = null;

		PrefsStore.Credentials creds = PrefsStore.getCredentials(holder);
		if (creds != null) {
			username = creds.getLogin();
		}

		Map<String, String> args = new HashMap<String, String>();
		args.put("action", action);
		args.put("protover", PROTO_VERSION);
		if (username != null) {
			args.put("user", username);
		}
		httpGet(MESSAGES_SCRIPT, args, callback);
	}

	private void httpGameAuthorizedRequest(String action, String method, Map<String, String> arguments,
			String[] signOrder, RemoteInteractionCallback callback) {
		httpAuthorizedRequest(GAME_SCRIPT, action, method, arguments, signOrder, callback);
	}

	private void httpExtensionsAuthorizedRequest(String action, String method, Map<String, String> arguments,
			String[] signOrder, RemoteInteractionCallback callback) {
		httpAuthorizedRequest(EXTENSIONS_SCRIPT, action, method, arguments, signOrder, callback);
	}

	/**
	 * Adds action, username, protover and platform before signing, so signOrder can refer to them;
	 * hmac is added afterwards and is never part of the signed text. For example, signOrder
	 * {action, username, protover} with action getsurveys signs
	 * "action=getsurveys&username=<login>&protover=6".
	 */
	private void httpAuthorizedRequest(String script, String action, String method, Map<String, String> arguments,
			String[] signOrder, RemoteInteractionCallback callback) {
		PrefsStore.Credentials creds = PrefsStore.getCredentials(holder);
		if (creds == null) {
			callback.onError(R.string.error_no_credentials);
			return;
		}

		Map<String, String> myArgs = new HashMap<String, String>(arguments);
		myArgs.put("action", action);
		myArgs.put("username", creds.getLogin());
		myArgs.put("protover", PROTO_VERSION);
		myArgs.put("platform", PLATFORM);

		// Any failure while computing the digest is reported as error_internal, and no request is
		// sent.
		byte[] hmac;
		try {
			hmac = generateHmac(myArgs, signOrder, creds.getPassword());
		} catch (Exception e) {
			Log.d("HMAC", e.toString());
			callback.onError(R.string.error_internal);
			return;
		}

		// HMAC-SHA1 yields 20 bytes, which become 40 upper-case hex characters.
		String hexHmac = bytesToHex(hmac);
		myArgs.put("hmac", hexHmac);

		httpRequest(script, method, myArgs, callback);
	}

	private void httpGet(String script, Map<String, String> args, RemoteInteractionCallback callback) {
		httpRequest(script, METHOD_GET, args, callback);
	}

	private void httpPost(String script, Map<String, String> args, RemoteInteractionCallback callback) {
		httpRequest(script, METHOD_POST, args, callback);
	}

	/**
	 * Returns at once. The whole request runs on a new thread, and every outcome reaches the
	 * callback through the holder's UI thread.
	 */
	private void httpRequest(final String script, final String method, final Map<String, String> args,
			final RemoteInteractionCallback callback) {
		// network activity on main thread is prohibited
		// use thread processing network activity
		new Thread(new Runnable() {

			@Override
			public void run() {
				String parameters;
				try {
					// An empty map makes fmtArgs throw, and that failure is reported here as
					// error_offline.
					parameters = fmtArgs(args);
				} catch (Exception e) {
					Log.d("RemoteInteraction", e.toString());
					holder.runOnUiThread(new Runnable() {
						public void run() {
							callback.onError(R.string.error_offline);
						}
					});
					return;
				}

				String str = BASE_URL + script;

				// GET carries the encoded parameters in the query string; POST sends them as the
				// request body below.
				if (method.equals(METHOD_GET)) {
					str += "?";
					str += parameters;
				}

				HttpURLConnection connection;

				try {
					URL url = new URL(str);
					connection = (HttpURLConnection) url.openConnection();

					connection.setRequestMethod(method);
					connection.setUseCaches(false);
					connection.setReadTimeout(READ_TIMEOUT);
					connection.setConnectTimeout(READ_TIMEOUT);
					if (method.equals(METHOD_POST)) {
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						// The length is a char count. writeBytes writes one byte per char, and
						// URL-encoded text is ASCII, so the count matches the bytes sent.
						connection.setRequestProperty("Content-Length", String.format("%d", parameters.length()));
						connection.setDoInput(true);
						connection.setDoOutput(true);

						DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
						wr.writeBytes(parameters);
						wr.flush();
						wr.close();
					}

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					InputStream is;

					// The nested finally blocks close the stream and disconnect even when reading
					// fails; the exception then goes on to the outer catch.
					try {
						is = new BufferedInputStream(connection.getInputStream());

						try {
							byte[] workbuf = new byte[WORKBUF_SIZE];
							int nread;

							for (;;) {
								nread = is.read(workbuf);
								// read returns -1 at end of stream, and a zero-length read is
								// treated the same way.
								if (nread <= 0) {
									break;
								}

								baos.write(workbuf, 0, nread);
							}
						} finally {
							is.close();
						}
					} finally {
						connection.disconnect();
					}

					final byte[] bytes = baos.toByteArray();
					
					// Runs on the background thread; parseAnswer posts its own work to the UI
					// thread.
					parseAnswer(bytes, callback);
				} catch (Exception e) {
					// Covers bad URLs, connection and read failures, and HTTP error statuses for
					// which getInputStream throws; all of them are reported as error_offline.
					Log.d("RemoteInteraction", e.toString());
					holder.runOnUiThread(new Runnable() {
						public void run() {
							callback.onError(R.string.error_offline);
						}
					});
					return;
				}

			}
		}).start();
	}

    private void parseAnswer(final byte[] bytes, final RemoteInteractionCallback callback) {
		holder.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				String result;
				try {
					result = fmtResult(bytes);
				} catch (UnsupportedEncodingException e) {
					callback.onError(R.string.error_os_not_supported);
					return;
				}

				// For a reply starting with Success, everything after the first newline goes to
				// onSuccess. For example, "Success\nSurvey: 3;Q" delivers "Survey: 3;Q", and a
				// bare "Success" delivers an empty string.
				if (result.startsWith("Success")) {
					int idx = result.indexOf("\n");
					if (idx >= 0) {
						callback.onSuccess(result.substring(idx + 1));
					} else {
						callback.onSuccess("");
					}
					return;
				}

				// handle extra attachment
				Pattern p = Pattern.compile("AccessToken: (.+)$");
				// In a non-success reply, each whole line of the form "AccessToken: value"
				// triggers onTokenUpdate before the error is reported, so a token can be refreshed
				// even when the request fails.
				for (String it : result.split("\n")) {
					Matcher m = p.matcher(it);
					if (m.matches()) {
						callback.onTokenUpdate(m.group(1));
					}
				}

				// handle errors returned from server
				if (result.startsWith("Error: user exists")) {
					callback.onError(R.string.error_user_exists);
				} else if (result.startsWith("Error: user not exists")) {
					callback.onError(R.string.error_user_not_exists);
				} else if (result.startsWith("Error: invalid action")) {
					callback.onError(R.string.error_internal);
				} else if (result.startsWith("Error: invalid hmac")) {
					callback.onError(R.string.error_invalid_hmac);
				} else if (result.startsWith("Error: answer already exists")) {
					callback.onError(R.string.error_answer_already_exists);
				} else if (result.startsWith("Error: game ends")) {
					callback.onError(R.string.error_game_not_active);
				} else if (result.startsWith("Error: survey ends")) {
					callback.onError(R.string.error_survey_not_active);
				} else if (result.startsWith("Error: answer exists")) {
					callback.onError(R.string.error_survey_answer_exists);
				} else if (result.startsWith("Error: invalid answer")) {
					callback.onError(R.string.error_invalid_answer);
				} else if (result.startsWith("Error: invalid version")) {
					callback.onError(R.string.error_update_required);
				} else if (result.startsWith("Error: invalid google token")) {
					callback.onError(R.string.error_invalid_google_token);
				} else if (result.startsWith("Error: user invalid token")) {
					callback.onError(R.string.error_invalid_oauth_token);
				} else if (result.startsWith("Error: server update")) {
					callback.onError(R.string.error_server_service);
				} else if (result.startsWith("Error: invalid user")) {
					callback.onError(R.string.error_invalid_user);
				} else if (result.startsWith("Error: invalid sku confirmation")) {
					callback.onError(R.string.error_invalid_sku_confirmation);
				} else {
					// Any other reply, including one without an "Error:" prefix, maps to
					// error_internal.
					callback.onError(R.string.error_internal);
				}
			}
		});

    }
    
    /**
     * Joins name=value pairs with & in the map's iteration order and drops the trailing &. Only
     * values are URL-encoded; names are appended as they are. For example, {action: top, pos: 3}
     * can give "action=top&pos=3".
     */
    private String fmtArgs(Map<String, String> args) throws UnsupportedEncodingException {
        StringBuilder str = new StringBuilder();
        for (String name : args.keySet()) {
            str.append(name);
            str.append("=");
            str.append(URLEncoder.encode(args.get(name), "UTF-8"));
            str.append("&");
        }
        return str.substring(0, str.length() - 1);
    }

    private String fmtResult(byte[] bytes) throws UnsupportedEncodingException {
		return new String(bytes, "UTF-8");
    }

    /**
     * Joins name=value pairs in signOrder order using raw, unencoded values and signs the UTF-8
     * bytes of the result, keyed by the password. A name missing from args contributes the text
     * "null", and an empty signOrder makes the substring call throw.
     */
    private byte[] generateHmac(Map<String, String> args, String[] signOrder, String password) throws 
			InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException {
    	Mac mac = Mac.getInstance("HmacSHA1");
    	SecretKeySpec secret = new SecretKeySpec(password.getBytes("UTF-8"), "HmacSHA1");
    	mac.init(secret);

    	StringBuilder signString = new StringBuilder();
    	for (int i = 0; i < signOrder.length; ++i) {
    		String name = signOrder[i];
    		String value = args.get(name);
    		signString.append(name + "=" + value + "&");
    	}

    	return mac.doFinal(signString.substring(0, signString.length() - 1).getBytes("UTF-8"));
    }

	/**
	 * Produces two upper-case characters per byte; for example, byte 0x3F gives "3F".
	 */
	private static String bytesToHex(byte[] data) {
		StringBuffer buf = new StringBuffer();

		for (int i = 0; i < data.length; i++) {
			buf.append(byteToHex(data[i]).toUpperCase(Locale.ENGLISH));
		}

		return (buf.toString());
	}

	private static String byteToHex(final byte data) {
		StringBuffer buf = new StringBuffer();
		// Shifting a byte promotes it to int with sign extension, so the 0x0F mask is needed. For
		// example, (byte)0xAB shifts to a negative int, and the mask leaves 0x0A.
		buf.append(toHexChar((data >>> 4) & 0x0F)); // high part
		buf.append(toHexChar(data & 0x0F)); // low part

		return buf.toString();
	}

	/**
	 * Maps 0-9 to digits and 10-15 to lower-case a-f. The caller always passes a masked nibble.
	 */
	private static char toHexChar(int i) {
		if (0 <= i && i <= 9) {
			return (char) ('0' + i);
		}

		return (char) ('a' + (i - 10));
	}

	/**
	 * Builds an unsigned URL. The username is appended only when credentials exist and is left out
	 * silently if encoding fails.
	 */
	public static String getAdSelectorUrl(Activity ctx) {
		String ret = String.format("%s%s?protover=%s&platform=%s", BASE_URL, AD_SELECTOR_SCRIPT, PROTO_VERSION, PLATFORM);

		PrefsStore.Credentials creds = PrefsStore.getCredentials(ctx);
		if (creds != null) {
			try {
				ret += "&username=" + URLEncoder.encode(creds.getLogin(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}

		return ret;
	}

	/**
	 * Parses PROTO_VERSION, so it returns 6.
	 */
	public int getProtoVersion() {
		return Integer.parseInt(PROTO_VERSION);
	}

	/**
	 * onSuccess and onError must be implemented. onTokenUpdate does nothing unless overridden, and
	 * it can be called before onError for the same reply.
	 */
	public abstract static class RemoteInteractionCallback {
		public abstract void onSuccess(String data);
		public abstract void onError(int errorResourceId);
		public void onTokenUpdate(String newValue) { }
	}
}
