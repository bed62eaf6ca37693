/*
 * Reads values from org.json objects with defaults.
 */
package com.alibaba.cchannel.core.utils;

import org.json.JSONObject;

public class JSONUtils {

	/** Reads a number, also where it is stored as a string. */
	public static int getInt(JSONObject json, String name, int defaultValue) {
		return json.optInt(name, defaultValue);
	}

	public static String getString(JSONObject json, String name, String defaultValue) {
		// isNull is true for a missing key and for JSON null, so both give the default rather than
		// the text "null".
		return json.isNull(name) ? defaultValue : json.optString(name, defaultValue);
	}
}
