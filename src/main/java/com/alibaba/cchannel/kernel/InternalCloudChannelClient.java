/*
 * Implements CloudChannelClient over CloudChannelSocketClient by matching replies to requests
 * through sequence IDs. Each request method stamps a fresh ID, sends the packet, then submits a
 * MessageResponseCallable to the shared thread pool and returns its FutureTask. The callable looks
 * for the reply in responseMapping, a concurrent map also handed to the
 * ServerCallbackResponseWrapper built around the caller's callback; while it waits, its slot holds
 * a MessagePacketLock. Opening, closing and disconnecting call cancel first, which counts down
 * every such lock so no waiter outlives its channel.
 */
package com.alibaba.cchannel.kernel;

import com.alibaba.cchannel.core.utils.ThreadPoolFactory;
import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.CloudChannelClient;
import com.alibaba.cpush.client.ServerCallback;
import com.alibaba.cpush.client.socket.CloudChannelSocketClient;
import com.alibaba.cpush.codec.AbstractMessage;
import com.alibaba.cpush.codec.Attach;
import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.Connect;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.Detach;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.Disconnect;
import com.alibaba.cpush.codec.FixedHeader;
import com.alibaba.cpush.codec.InnerRequest;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.MessagePacket;
import com.alibaba.cpush.codec.PingRequest;
import com.alibaba.cpush.codec.PingRequestACK;
import com.alibaba.cpush.codec.PushACK;
import com.alibaba.cpush.codec.Reconnect;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

class InternalCloudChannelClient implements CloudChannelClient {

	/**
	 * Static, so shared by every instance: connect sets it and reconnect encrypts its payload with
	 * it, so a reconnect relies on an earlier connect in the same process.
	 */
	private static String currentSeedKey;
	
	private ServerCallback callback;
	/**
	 * Starts at -1 so the first ID handed out is 0.
	 */
	private AtomicInteger currentSequenceID = new AtomicInteger(-1);
	/**
	 * Keyed by sequence ID; holds either a reply that is present before anyone waits, or a
	 * MessagePacketLock for a waiter whose reply has not been taken yet.
	 */
	private Map<Integer, MessagePacket> responseMapping = new ConcurrentHashMap<Integer, MessagePacket>();
	private CloudChannelSocketClient socketClient;
	
	public InternalCloudChannelClient(InputStream keystoreInputStream, ServerCallback callback, ServerInfo ... serverInfos) {
		// The wrapper receives the same responseMapping, and it, not the raw callback, is what
		// both the socket client and the callables call into.
		this.callback = new ServerCallbackResponseWrapper(callback, responseMapping);
		socketClient = new CloudChannelSocketClient(keystoreInputStream, this.callback, serverInfos);
	}
	
	/**
	 * Wakes waiters left from a previous channel before opening, so their futures complete with
	 * null instead of running out the 30 second wait.
	 */
	@Override
	public synchronized void openChannel() throws ChannelException {
		cancel();
		socketClient.openChannel();
	}

	@Override
	public synchronized void closeChannel() throws ChannelException {
		cancel();
		socketClient.closeChannel();
	}

	@Override
	public Future<ConnectACK> connect(byte version, byte network, String deviceID, int appID, 
			String appKey, String seedKey, String appAccount, String packageName) throws ChannelException {
		currentSeedKey = seedKey;
		Connect connect = new Connect();
		connect.sequenceID = generateSequenceID();
		connect.network = network;
		connect.version = version;
		connect.deviceID = deviceID;
		connect.appID = appID;
		connect.appKey = appKey;
		connect.appAccount = appAccount;
		connect.packageName = packageName;
		connect.seedKey = seedKey;
		// The packet is sent before the waiting task is submitted; the callable checks the map
		// first, covering a reply stored before it starts waiting.
		socketClient.sendMessage(connect);
		
		FutureTask<ConnectACK> ft = new FutureTask<ConnectACK>(new MessageResponseCallable<ConnectACK>(callback, responseMapping, connect));
		ThreadPoolFactory.getMultiThreadPool().submit(ft);
		return ft;
	}

	@Override
	public Future<ReconnectACK> reconnect(byte version, byte network, String deviceID, String connectionToken, boolean ipChanged) 
			throws ChannelException {
		Reconnect reconnect = new Reconnect();
		reconnect.version = version;
		reconnect.sequenceID = generateSequenceID();
		reconnect.network = network;
		reconnect.deviceID = deviceID;
		reconnect.connectionToken = connectionToken;
		// ipSwitch is 1 when the address changed and 0 otherwise.
		reconnect.ipSwitch = (byte) (ipChanged ? 0x01 : 0x00);
		reconnect.encryptPayload(currentSeedKey);
		socketClient.sendMessage(reconnect);
		
		FutureTask<ReconnectACK> ft = new FutureTask<ReconnectACK>(new MessageResponseCallable<ReconnectACK>(callback, responseMapping, reconnect));
		ThreadPoolFactory.getMultiThreadPool().submit(ft);
		return ft;
	}

	@Override
	public void disconnect() throws ChannelException {
		cancel();
		socketClient.sendMessage(new Disconnect());
		socketClient.closeChannel();
	}

	@Override
	public boolean isConnected() {
		return socketClient != null ? socketClient.isConnected() : false;
	}

	@Override
	public Future<AttachACK> attach(byte version, int appID, String appKey, String appAccount, String packageName) 
			throws ChannelException {
		Attach attach = new Attach();
		attach.sequenceID = generateSequenceID();
		attach.version = version;
		attach.appID = appID;
		attach.appKey = appKey;
		attach.appAccount = appAccount;
		attach.packageName = packageName;
		socketClient.sendMessage(attach);

		FutureTask<AttachACK> ft = new FutureTask<AttachACK>(new MessageResponseCallable<AttachACK>(callback, responseMapping, attach));
		ThreadPoolFactory.getMultiThreadPool().submit(ft);
		return ft;
	}
	
	@Override
	public Future<DetachACK> detach(int appID) throws ChannelException {
		Detach detach = new Detach();
		detach.sequenceID = generateSequenceID();
		detach.appID = appID;
		socketClient.sendMessage(detach);

		FutureTask<DetachACK> ft = new FutureTask<DetachACK>(new MessageResponseCallable<DetachACK>(callback, responseMapping, detach));
		ThreadPoolFactory.getMultiThreadPool().submit(ft);
		return ft;
	}

	@Override
	public void ping() throws ChannelException {
		socketClient.sendMessage(new PingRequest());
	}
	
	@Override
	public void pong() throws ChannelException {
		socketClient.sendMessage(new PingRequestACK());
	}

	@Override
	public void pushAck(long msgId, int appId, byte confirmType) throws ChannelException {
		PushACK pushACK = new PushACK();
		pushACK.messageID = msgId;
		pushACK.appID = appId;
		pushACK.type = confirmType;
		socketClient.sendMessage(pushACK);
	}

	@Override
	public Future<InnerResponse> innerRequest(String uri, String requestBody) throws ChannelException {
		InnerRequest innerRequest = new InnerRequest();
		innerRequest.sequenceID = generateSequenceID();
		innerRequest.url = uri;
		innerRequest.requestBody = requestBody;
		socketClient.sendMessage(innerRequest);

		FutureTask<InnerResponse> ft = new FutureTask<InnerResponse>(new MessageResponseCallable<InnerResponse>(callback, responseMapping, innerRequest));
		ThreadPoolFactory.getMultiThreadPool().submit(ft);
		return ft;
	}

	/**
	 * Counts down every pending lock with the cancelled flag set, so those callables return null
	 * without calling onSocketTimeout; stored replies are left in place. Errors from one lock are
	 * ignored so the rest are still woken.
	 */
	@Override
	public void cancel() {
		Collection<MessagePacket> lockPackets = responseMapping.values();
		for (MessagePacket messagePacket : lockPackets) {
			if (messagePacket instanceof MessagePacketLock) {
				try {
					((MessagePacketLock) messagePacket).countDown(true);
				} catch (Throwable e) {}
			}
		}
	}
	
	/**
	 * Example: after MAX_VALUE-1, addAndGet gives MAX_VALUE, which is returned as 0 with the
	 * counter reset, so the following ID is 1 and MAX_VALUE itself is never used.
	 */
	private int generateSequenceID() {
		int id = currentSequenceID.addAndGet(1);
		if (id >= Integer.MAX_VALUE) {
			id = 0;
			currentSequenceID.set(0);
		}
		return id;
	}
	
	// =========================================================================== //
	public static class MessagePacketLock extends AbstractMessage {

		/**
		 * Occupies a sequence ID's slot while a caller waits; it is never encoded or sent, so the
		 * codec methods throw. The latch count is one, so the first countDown wakes the waiter and
		 * later calls only change the flag.
		 */
		private CountDownLatch countDownLatch = new CountDownLatch(1);
		
		private boolean canceled = false;
		
		public MessagePacketLock() {
			super(null);
		}
		
		public MessagePacketLock(int type) {
			super(type);
		}
		
		public MessagePacketLock(FixedHeader fixedHeader){
			super(fixedHeader);
		}
		
		@Override
		public EncryptType getEncryptType() {
			 throw new UnsupportedOperationException();
		}
		
		@Override
		public byte[] encodeBody() {
			 throw new UnsupportedOperationException();
		}

		@Override
		public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
			 throw new UnsupportedOperationException();
		}
		
		/**
		 * true marks the wake-up as a cancel, false as a plain wake-up.
		 */
		public void countDown(boolean flag) {
			this.canceled = flag;
			this.countDownLatch.countDown();
		}

		private boolean await(long timeoutMS) throws InterruptedException {
			return this.countDownLatch.await(timeoutMS, TimeUnit.MILLISECONDS);
		}
		
		public boolean isCanceled() {
			return canceled;
		}
	}
	
	// =========================================================================== //
	public class MessageResponseCallable<T extends AbstractMessage> implements Callable<T> {
		
		private ServerCallback callback;
		private Map<Integer, MessagePacket> responseMapping;
		private AbstractMessage message;
		
		public MessageResponseCallable(ServerCallback callback, Map<Integer, MessagePacket> responseMapping,
				AbstractMessage message) {
			this.callback = callback;
			this.responseMapping = responseMapping;
			this.message = message;
		}

		/**
		 * Takes a reply already in the map if present; otherwise installs a lock with putIfAbsent,
		 * and if another entry got there first (a reply arriving between the two steps) returns
		 * that entry. Otherwise it waits up to 30 seconds and removes whatever is under the ID.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public T call() throws Exception {
			T response = (T) responseMapping.remove(message.sequenceID);
			if (response == null) {
				MessagePacketLock messagePacketLock = new MessagePacketLock();
				if (responseMapping.putIfAbsent(message.sequenceID, messagePacketLock) != null) {
					return (T) responseMapping.remove(message.sequenceID);
				}
				boolean timeout = !messagePacketLock.await(30*1000);
				response = (T) responseMapping.remove(message.sequenceID);
				// With no real reply, onSocketTimeout fires when the wait timed out or the lock
				// was woken without the cancelled flag; after cancel() (timeout false, canceled
				// true) it returns null with no callback.
				if (response == null || response instanceof MessagePacketLock) {
					if (timeout || messagePacketLock.isCanceled() == false) {
						callback.onSocketTimeout();
					}
					return null;
				} else {
					return response;
				}
			} else {
				return response;
			}
		}
	}
}
