/*
 * Builds an HTTP connection whose query is made from a parameter map. It sets the method and both
 * timeouts but does not connect; the caller does that.
 */
package com.alibaba.cchannel.core.support;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class DownloadManager {

	/**
	 * In milliseconds, used for both connect and read.
	 */
	public static final int TIMEOUT = 15 * 1000;

	/** Opens url with the parameters URL-encoded into its query. */
	public static HttpURLConnection openConnection(String url, Map<String, String> params, String method)
			throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		// For example, url "a?x=1" with {k: "v w"} becomes "a?x=1&k=v+w"; with no parameters the
		// url is left as is.
		String fullURL = query.length() == 0 ? url : url + (url.contains("?") ? "&" : "?") + query;
		HttpURLConnection connection = (HttpURLConnection) new URL(fullURL).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		return connection;
	}
}
