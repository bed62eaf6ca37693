/*
 * STAND-IN: the config server (init.html), which cannot be had here. A small working replacement on
 * 127.0.0.1; it is not the real server.
 */
package com.alibaba.cchannel.stubs;

import com.alibaba.cchannel.core.utils.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Checks each request's sign with the app's key, by the rule of the kernel's SignUtils, and answers what
 * the request's type asks for: the device's ID (one per device), the gateway's public key, its address.
 */
public class ConfigServer {

	/** the type of each request it answered */
	public final List<String> answeredTypes = new CopyOnWriteArrayList<String>();

	private final HttpServer server;
	private final Map<Integer, String> apps;
	private final String publicKey;
	private final String servers;
	private final PrintStream out;
	private final Map<String, String> deviceIDs = new ConcurrentHashMap<String, String>();

	public ConfigServer(int port, Map<Integer, String> apps, java.security.PublicKey gatewayKey, int gatewayPort,
			PrintStream out) throws IOException {
		this.apps = apps;
		this.publicKey = Base64.getEncoder().encodeToString(gatewayKey.getEncoded());
		this.servers = "127.0.0.1:" + gatewayPort;
		this.out = out;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/init.html", this::answer);
		server.start();
	}

	public String getURL() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/init.html";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		String sign = params.remove("sign");
		String appKey = apps.get(Integer.valueOf(params.getOrDefault("appId", "0")));
		String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		String type = params.get("type");
		int status = 403;
		String body = "{\"error\":\"invalid sign\"}";
		if (appKey != null && sign != null && sign.equals(sign(exchange.getRequestMethod(), url, params, appKey))) {
			JSONObject config = new JSONObject();
			try {
				if ("all".equals(type)) {
					String device = params.get("imei") + "/" + params.get("mac");
					config.put("deviceId", deviceIDs.computeIfAbsent(device, d -> UUID.randomUUID().toString()));
				}
				if ("all".equals(type) || "pubkey".equals(type)) {
					config.put("pubkey", publicKey);
				}
				if ("all".equals(type) || "server".equals(type)) {
					config.put("servers", servers);
				}
			} catch (org.json.JSONException e) {
				throw new IOException(e);
			}
			status = 200;
			body = config.toString();
			answeredTypes.add(type);
		}
		out.println("[config] app " + params.get("appId") + " type " + type + ": " + status);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream response = exchange.getResponseBody()) {
			response.write(bytes);
		}
	}

	/** SignUtils' rule: the MD5 of method, URL, the parameters sorted by name as name=value, and the app key. */
	static String sign(String method, String url, Map<String, String> params, String appKey) {
		StringBuilder text = new StringBuilder(method).append(url);
		List<String> names = new ArrayList<String>(params.keySet());
		Collections.sort(names);
		for (String name : names) {
			text.append(name).append('=').append(params.get(name));
		}
		return MD5.getInstance().md5_32(text.append(appKey).toString());
	}
}
