/*
 * STAND-IN: starts the stand-in config server and channel gateway on 127.0.0.1 and reads the gateway's
 * commands from the console. Not the real servers.
 */
package com.alibaba.cchannel.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Arguments: CONFIG_PORT GATEWAY_PORT APP_ID:APP_KEY..., by default 18080 18081 1001:demo-key.
 */
public class StandInServers {

	public static void main(String[] args) throws Exception {
		int configPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		int gatewayPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
		Map<Integer, String> apps = new LinkedHashMap<Integer, String>();
		for (int i = 2; i < args.length; i++) {
			String[] app = args[i].split(":", 2);
			apps.put(Integer.parseInt(app[0]), app[1]);
		}
		if (apps.isEmpty()) {
			apps.put(1001, "demo-key");
		}
		KeyPair keyPair = newKeyPair();
		Gateway gateway = new Gateway(gatewayPort, apps, keyPair, System.out);
		ConfigServer config = new ConfigServer(configPort, apps, keyPair.getPublic(), gateway.getPort(), System.out);
		System.out.println("config server " + config.getURL() + ", gateway 127.0.0.1:" + gateway.getPort()
				+ ", apps " + apps.keySet());
		System.out.println(Gateway.HELP);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			if (!line.trim().isEmpty()) {
				gateway.command(line);
			}
		}
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}
}
