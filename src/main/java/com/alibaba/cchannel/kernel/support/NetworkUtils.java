/*
 * Reads the connection state, network type and operator code from the system services.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alibaba.cpush.codec.support.NetworkInfo.NetworkType;

public class NetworkUtils {

	public static boolean isNetworkAvailabe(Context context) {
		NetworkInfo active = activeNetwork(context);
		// A network that exists but is not connected counts as unavailable.
		return active != null && active.isConnected();
	}

	/** The mobile network code of the operator, 0 where there is none. */
	public static byte getNetworkSP(Context context) {
		try {
			String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
			// Text after the first three digits is parsed, e.g. "12345" gives 45; text of three or
			// fewer characters gives 0, and unparsable text is caught below.
			return operator != null && operator.length() > 3 ? (byte) Integer.parseInt(operator.substring(3)) : 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static NetworkType getNetworkType(Context context) {
		NetworkInfo active = activeNetwork(context);
		if (active == null || !active.isConnected()) {
			return NetworkType.NONE;
		}
		// Any connected network that is not Wi-Fi counts as MOBILE.
		return active.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.WIFI : NetworkType.MOBILE;
	}

	private static NetworkInfo activeNetwork(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}
}
