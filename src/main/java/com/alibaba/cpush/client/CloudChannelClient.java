/*
 * Defines the client operations on the gateway channel. Handshake calls return Futures answered by
 * the matching ACK, while the rest send and return; every call fails with ChannelException.
 */
package com.alibaba.cpush.client;

import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.ReconnectACK;

import java.util.concurrent.Future;

public interface CloudChannelClient {

	/**
	 * Gateway address; immutable.
	 */
	public static class ServerInfo {
		public final String ip;
		public final int port;

		public ServerInfo(String ip, int port) {
			this.ip = ip;
			this.port = port;
		}
	}

	void openChannel() throws ChannelException;

	void closeChannel() throws ChannelException;

	/**
	 * The returned Future completes with the gateway's ConnectACK.
	 */
	Future<ConnectACK> connect(byte version, byte network, String deviceID, int appID, String appKey,
			String seedKey, String appAccount, String packageName) throws ChannelException;

	Future<ReconnectACK> reconnect(byte version, byte network, String deviceID, String connectionToken,
			boolean ipChanged) throws ChannelException;

	void disconnect() throws ChannelException;

	boolean isConnected();

	Future<AttachACK> attach(byte version, int appID, String appKey, String appAccount, String packageName)
			throws ChannelException;

	Future<DetachACK> detach(int appID) throws ChannelException;

	void ping() throws ChannelException;

	void pong() throws ChannelException;

	/**
	 * confirmType carries the status stored in a ReportTask.
	 */
	void pushAck(long msgId, int appId, byte confirmType) throws ChannelException;

	Future<InnerResponse> innerRequest(String uri, String requestBody) throws ChannelException;

	/** Releases every caller that waits for an answer. */
	void cancel();
}
