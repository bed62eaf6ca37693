package com.alibaba.cchannel.core.utils;

import android.content.Context;

import java.io.File;

public class DynamicLibLoaderUtils {

	/** The service's private directory, made where it is missing. */
	public static File getCachePath(Context context) {
		// Returns a private directory, which getDir creates when it is missing.
		return context.getDir("cchannel", Context.MODE_PRIVATE);
	}
}
