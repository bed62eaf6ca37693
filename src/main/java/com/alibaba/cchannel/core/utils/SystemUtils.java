/*
 * Restarts the host service and reads the Wi-Fi MAC address.
 */
package com.alibaba.cchannel.core.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class SystemUtils {

	/**
	 * Stops the host service and starts it again; the new start reads the saved connection info.
	 */
	public static void restartSelf(Service service) {
		Context context = service.getApplicationContext();
		Intent intent = new Intent(context, service.getClass());
		// stopService matches the component only, so the action can be set afterwards for the new
		// start.
		context.stopService(intent);
		intent.setAction("com.alibaba.cchannel.action.SERVICE_CONTAINER");
		context.startService(intent);
	}

	public static String getWifiMacAddress(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return wifiManager.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			// Any failure, including a missing service or a denied permission, yields null.
			return null;
		}
	}
}
