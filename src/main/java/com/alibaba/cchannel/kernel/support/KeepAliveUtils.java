/*
 * Picks the keep-alive interval in seconds from the current network.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.Context;

import com.alibaba.cpush.codec.support.NetworkInfo.NetworkType;

public class KeepAliveUtils {

	public static final int WIFI_KEEP_ALIVE = 270;
	public static final int MOBILE_KEEP_ALIVE = 180;

	/** Seconds between keep-alives until the gateway gives its own: longer on wifi, whose routers keep idle links longer. */
	public static int getKeepAliveTime(Context context) {
		// No network counts as mobile, so disconnected gives 180 and Wi-Fi gives 270.
		return NetworkUtils.getNetworkType(context) == NetworkType.WIFI ? WIFI_KEEP_ALIVE : MOBILE_KEEP_ALIVE;
	}
}
