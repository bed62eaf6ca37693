/*
 * Gathers the device details that SignUtils adds to signed requests. create reads the API level
 * and device ID into a DeviceInfo, and reads the Wi-Fi MAC and line-1 number from platform
 * services. appId, appKey and location are left unset.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.alibaba.cchannel.core.utils.SystemUtils;

public class MobileInfo{
	public String appId;
	public String appKey;
	public DeviceInfo deviceInfo;

	public String mobile;
	public String location;
	public String mac;

	public static MobileInfo create(Context context){
		MobileInfo mobileInfo = new MobileInfo();
		DeviceInfo deviceInfo = new DeviceInfo();

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		deviceInfo.apiLevel = String.valueOf(Build.VERSION.SDK_INT);
		deviceInfo.imei = tm.getDeviceId();

		mobileInfo.deviceInfo = deviceInfo;

		mobileInfo.mac = SystemUtils.getWifiMacAddress(context);
		mobileInfo.mobile = tm.getLine1Number();
		return mobileInfo;
	}
}
