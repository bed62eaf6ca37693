/*
 * STAND-IN: the channel gateway, which cannot be had here. A small working replacement on 127.0.0.1 that
 * speaks the project's own codec; it is not the real gateway.
 */
package com.alibaba.cchannel.stubs;

import com.alibaba.cpush.codec.AbstractMessage;
import com.alibaba.cpush.codec.Attach;
import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.Connect;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.Detach;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.Disconnect;
import com.alibaba.cpush.codec.InnerRequest;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.PingRequest;
import com.alibaba.cpush.codec.PingRequestACK;
import com.alibaba.cpush.codec.Push;
import com.alibaba.cpush.codec.PushACK;
import com.alibaba.cpush.codec.Reconnect;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.StatusCode;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Knows the apps (appID to appKey) it is given at its start. It opens each Connect with its private key,
 * checks the app and issues a connection token and a keep-alive; checks Reconnect's token and its seal
 * with the seed key of that session; answers Attach, Detach, ping and the inner requests for tags and
 * accept time from what it stores; records push acks. {@link #command} takes the console's commands.
 */
public class Gateway {

	public static final String HELP = "commands: push DEVICE APP_ID TEXT | ping DEVICE | end DEVICE STATUS_CODE"
			+ " | sdk PATH | list";
	public static final int KEEP_ALIVE = 60;

	/** the protocol version it speaks; a Connect or Reconnect of another is refused */
	public volatile byte version = 5;
	/** whether it answers the devices' pings */
	public volatile boolean answerPings = true;
	/** what it has done, a line each, as it prints them */
	public final List<String> events = new CopyOnWriteArrayList<String>();

	private final Map<Integer, String> apps;
	private final java.security.KeyPair keyPair;
	private final PrintStream out;
	private final ServerSocket serverSocket;
	private final Thread acceptor = new Thread(this::accept, "gateway-accept");
	private final Map<String, Session> sessionsByToken = new ConcurrentHashMap<String, Session>();
	private final Map<String, Session> sessionsByDevice = new ConcurrentHashMap<String, Session>();
	private final List<Socket> sockets = new CopyOnWriteArrayList<Socket>();
	private final AtomicLong messageIDs = new AtomicLong();
	private volatile String latestSDKPath;

	private static class Session {
		final String deviceID;
		final String seedKey;
		final Set<Integer> apps = ConcurrentHashMap.newKeySet();
		final Set<String> tags = ConcurrentHashMap.newKeySet();
		final Map<Integer, String> acceptTimes = new ConcurrentHashMap<Integer, String>();
		final List<String> acks = new CopyOnWriteArrayList<String>();
		volatile Socket socket;

		Session(String deviceID, String seedKey) {
			this.deviceID = deviceID;
			this.seedKey = seedKey;
		}
	}

	public Gateway(int port, Map<Integer, String> apps, java.security.KeyPair keyPair, PrintStream out)
			throws IOException {
		this.apps = apps;
		this.keyPair = keyPair;
		this.out = out;
		this.serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Closes its port and every connection; the port is free when it returns. */
	public void stop() throws IOException, InterruptedException {
		serverSocket.close();
		acceptor.join();
		for (Socket socket : sockets) {
			socket.close();
		}
	}

	private void accept() {
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				sockets.add(socket);
				Thread reader = new Thread(() -> serve(socket), "gateway-connection");
				reader.setDaemon(true);
				reader.start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	private void serve(Socket socket) {
		Session session = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			while (true) {
				try {
					session = handle(AbstractMessage.decode(in, keyPair.getPrivate()), socket, session);
				} catch (InvalidDataPacket e) {
					say("invalid data packet: " + e.getMessage());
				}
			}
		} catch (IOException e) {
			sockets.remove(socket);
		}
	}

	/** @return the session that the socket now serves */
	private Session handle(AbstractMessage message, Socket socket, Session session) throws IOException {
		if (message instanceof Connect) {
			Connect connect = (Connect) message;
			ConnectACK ack = new ConnectACK();
			ack.statusCode = check(connect.version, connect.appID, connect.appKey);
			if (ack.statusCode == StatusCode.success) {
				session = new Session(connect.deviceID, connect.seedKey);
				session.apps.add(connect.appID);
				Session old = sessionsByDevice.put(connect.deviceID, session);
				sessionsByToken.values().remove(old);
				ack.connectionToken = issueToken(session, socket);
				ack.keepAlive = KEEP_ALIVE;
				ack.latestSDKPath = latestSDKPath;
				latestSDKPath = null;
			}
			say("connect " + connect.deviceID + " app " + connect.appID + " (" + connect.packageName + "): "
					+ ack.statusCode);
			return reply(socket, connect, ack, session);
		}
		if (message instanceof Reconnect) {
			Reconnect reconnect = (Reconnect) message;
			Session known = sessionsByToken.remove(reconnect.connectionToken == null ? "" : reconnect.connectionToken);
			if (known != null && !reconnect.verifyPayload(known.seedKey)) {
				say("reconnect " + reconnect.deviceID + ": untrusted data");
				return endSession(known, socket, StatusCode.reject_untrust_data);
			}
			ReconnectACK ack = new ReconnectACK();
			ack.statusCode = reconnect.version != version ? StatusCode.reject_version_mismatch
					: known == null ? StatusCode.reject_invalid_token : StatusCode.success;
			if (ack.statusCode == StatusCode.success) {
				ack.connectionToken = issueToken(known, socket);
				ack.keepAlive = KEEP_ALIVE;
				session = known;
			}
			say("reconnect " + reconnect.deviceID + ": " + ack.statusCode);
			return reply(socket, reconnect, ack, session);
		}
		if (message instanceof PingRequest) {
			say("ping from " + (session == null ? "?" : session.deviceID) + (answerPings ? "" : " (not answered)"));
			return answerPings ? reply(socket, message, new PingRequestACK(), session) : session;
		}
		if (message instanceof Disconnect) {
			socket.close();
			return session;
		}
		if (session == null) {
			say("message " + message.getClass().getSimpleName() + " outside a session");
			UnknownSession unknown = new UnknownSession();
			unknown.statusCode = StatusCode.reject_invalid_token;
			return reply(socket, message, unknown, null);
		}
		if (message instanceof Attach) {
			Attach attach = (Attach) message;
			AttachACK ack = new AttachACK();
			ack.statusCode = check(attach.version, attach.appID, attach.appKey);
			if (ack.statusCode == StatusCode.success) {
				session.apps.add(attach.appID);
			}
			say("attach " + session.deviceID + " app " + attach.appID + " (" + attach.packageName + ", account "
					+ attach.appAccount + "): " + ack.statusCode);
			return reply(socket, attach, ack, session);
		}
		if (message instanceof Detach) {
			Detach detach = (Detach) message;
			session.apps.remove(detach.appID);
			DetachACK ack = new DetachACK();
			ack.statusCode = StatusCode.success;
			ack.appID = detach.appID;
			say("detach " + session.deviceID + " app " + detach.appID);
			return reply(socket, detach, ack, session);
		}
		if (message instanceof PushACK) {
			PushACK ack = (PushACK) message;
			session.acks.add("message " + ack.messageID + " app " + ack.appID + " status " + ack.type);
			say("push ack " + session.deviceID + " message " + ack.messageID + " app " + ack.appID + " status "
					+ ack.type);
			return session;
		}
		if (message instanceof InnerRequest) {
			InnerRequest request = (InnerRequest) message;
			InnerResponse response = new InnerResponse();
			response.responseBody = innerRequest(session, request.url, request.requestBody);
			say("inner request " + session.deviceID + " " + request.url + " " + request.requestBody + ": "
					+ response.responseBody);
			return reply(socket, request, response, session);
		}
		if (message instanceof PingRequestACK) {
			say("pong from " + session.deviceID);
		} else {
			say("not a message for the gateway: " + message.getClass().getSimpleName());
		}
		return session;
	}

	private StatusCode check(byte version, int appID, String appKey) {
		if (version != this.version) {
			return StatusCode.reject_version_mismatch;
		}
		return appKey != null && appKey.equals(apps.get(appID)) ? StatusCode.success : StatusCode.reject_identity_invalid;
	}

	private String issueToken(Session session, Socket socket) {
		String token = UUID.randomUUID().toString();
		session.socket = socket;
		sessionsByToken.put(token, session);
		return token;
	}

	private String innerRequest(Session session, String url, String body) {
		try {
			JSONObject request = new JSONObject(body);
			int appID = request.getInt("appId");
			if ("/putTagOnDevice".equals(url)) {
				session.tags.add(appID + ":" + request.getString("tagName"));
			} else if ("/delTagOnDevice".equals(url)) {
				session.tags.remove(appID + ":" + request.getString("tagName"));
			} else if ("/alipushManagerService/setAppDeviceAcceptConfig".equals(url)) {
				session.acceptTimes.put(appID, String.format("type %d %02d:%02d-%02d:%02d", request.getInt("acceptType"),
						request.getInt("startHour"), request.getInt("startMinute"), request.getInt("endHour"),
						request.getInt("endMinute")));
			} else {
				return "{\"success\":false,\"error\":\"unknown url\"}";
			}
			return "{\"success\":true}";
		} catch (Exception e) {
			return "{\"success\":false,\"error\":\"" + e.getMessage() + "\"}";
		}
	}

	private Session reply(Socket socket, AbstractMessage request, AbstractMessage response, Session session)
			throws IOException {
		response.sequenceID = request.sequenceID;
		send(socket, response);
		return session;
	}

	private Session endSession(Session session, Socket socket, StatusCode statusCode) throws IOException {
		sessionsByDevice.remove(session.deviceID, session);
		sessionsByToken.values().remove(session);
		UnknownSession unknown = new UnknownSession();
		unknown.statusCode = statusCode;
		send(socket, unknown);
		return null;
	}

	private void send(Socket socket, AbstractMessage message) throws IOException {
		try {
			synchronized (socket) {
				socket.getOutputStream().write(message.encode(null));
			}
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Carries out one console command and returns what it prints. */
	public String command(String line) {
		String[] words = line.trim().split("\\s+", 4);
		String result;
		try {
			Session session = words.length > 1 ? sessionsByDevice.get(words[1]) : null;
			if (words[0].equals("list")) {
				StringBuilder list = new StringBuilder();
				for (Session each : sessionsByDevice.values()) {
					list.append("device ").append(each.deviceID).append(": apps ").append(each.apps).append(", tags ")
							.append(each.tags).append(", accept times ").append(each.acceptTimes).append(", acks ")
							.append(each.acks).append('\n');
				}
				result = list.length() == 0 ? "no devices" : list.toString().trim();
			} else if (words[0].equals("sdk") && words.length > 1) {
				latestSDKPath = words[1];
				result = "the next connect is told of " + latestSDKPath;
			} else if (session == null || !words[0].matches("push|ping|end")) {
				result = words.length > 1 && words[0].matches("push|ping|end") ? "no device " + words[1] : HELP;
			} else if (words[0].equals("push") && words.length == 4) {
				Push push = new Push();
				push.appID = Integer.parseInt(words[2]);
				push.messageID = messageIDs.incrementAndGet();
				push.content = words[3];
				send(session.socket, push);
				result = "push " + session.deviceID + " message " + push.messageID + " app " + push.appID;
			} else if (words[0].equals("ping")) {
				send(session.socket, new PingRequest());
				result = "ping " + session.deviceID;
			} else if (words[0].equals("end") && words.length > 2) {
				StatusCode statusCode = StatusCode.valueOf(words[2]);
				endSession(session, session.socket, statusCode);
				result = "end " + session.deviceID + ": " + statusCode;
			} else {
				result = HELP;
			}
		} catch (Exception e) {
			result = "failed: " + e;
		}
		say(result);
		return result;
	}

	private void say(String line) {
		events.add(line);
		out.println("[gateway] " + line);
	}
}
