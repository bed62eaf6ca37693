/*
 * Builds signed request parameters. Device identifiers from MobileInfo are added to the business
 * parameters, then an MD5 over method, URL, the sorted parameters and the app key is added as
 * sign.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.Context;

import com.alibaba.cchannel.core.utils.MD5;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SignUtils {

	public static Map<String,String> generateRequestParameters(Context context, String url, Map<String, String> bizParameters, String method, String appKey){
		MobileInfo mobileInfo = MobileInfo.create(context);
		Map<String,String> parameters = new HashMap<String,String>();
		parameters.putAll(bizParameters);
    
		// Each device field is added only when non-blank, so the signed set of keys varies by
		// device.
		if(mobileInfo.deviceInfo.imei != null && !mobileInfo.deviceInfo.imei.trim().equals(""))
			parameters.put("imei", mobileInfo.deviceInfo.imei);
		if(mobileInfo.mac != null && !mobileInfo.mac.trim().equals(""))
			parameters.put("mac", mobileInfo.mac);
		if(mobileInfo.mobile != null && !mobileInfo.mobile.trim().equals(""))
			parameters.put("mob", mobileInfo.mobile);
		if(mobileInfo.location != null && !mobileInfo.location.trim().equals(""))
			parameters.put("location", mobileInfo.location);

		String sign = generateSign(url, parameters, method, appKey);
		parameters.put("sign", sign);
		return parameters;
	}

	public static String generateSign(String url, Map<String,String> parameters, String method, String appKey){
		StringBuilder signUrl = new StringBuilder();
		signUrl.append(method);
		signUrl.append(url);
		// Keys are sorted so the signature doesn't depend on HashMap order. Pairs are joined with
		// no separator, e.g. method GET, url u, {b=2, a=1} and key k give "GETua=1b=2k".
		List<String> keys = new ArrayList<String>(parameters.keySet());
		Collections.sort(keys);
		for(String k : keys ){
			signUrl.append(k).append("=").append(parameters.get(k));
		}
		signUrl.append(appKey);
		return MD5.getInstance().md5_32(signUrl.toString());
	}
}
