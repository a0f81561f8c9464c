// Stand-in for Google's com.google.android.gms.common.ConnectionResult (Google Play services' client library is not served).
package com.google.android.gms.common;

public final class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private ConnectionResult() {
	}
}
