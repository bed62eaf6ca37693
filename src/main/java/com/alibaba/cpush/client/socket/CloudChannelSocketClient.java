/*
 * Keeps one TCP socket to a gateway. openChannel tries the servers in order, keeps the first that
 * connects, and starts a reader thread for it. The reader decodes frames in a loop and passes each
 * to the callback by type, and it reports a broken channel only when it still owns the current
 * socket. sendMessage writes encoded frames on the caller's thread and is synchronized so frames
 * never interleave.
 */
package com.alibaba.cpush.client.socket;

import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.CloudChannelClient.ServerInfo;
import com.alibaba.cpush.client.ServerCallback;
import com.alibaba.cpush.codec.AbstractMessage;
import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.PingRequest;
import com.alibaba.cpush.codec.PingRequestACK;
import com.alibaba.cpush.codec.Push;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.encryption.SecurityService;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.PublicKey;

/**
 * One TCP channel to the first gateway that answers. A reader thread decodes each frame that arrives
 * and hands it to the callback.
 */
public class CloudChannelSocketClient {

	/**
	 * Timeouts in milliseconds: 15 s to connect and 5 minutes of read silence before a timeout
	 * callback.
	 */
	public static final int CONNECT_TIMEOUT = 15 * 1000;
	public static final int READ_TIMEOUT = 5 * 60 * 1000;

	private final PublicKey publicKey;
	private final ServerCallback callback;
	private final ServerInfo[] serverInfos;
	/**
	 * Volatile because the caller, the reader thread and closeChannel all read and replace it.
	 */
	private volatile Socket socket;

	public CloudChannelSocketClient(InputStream publicKey, ServerCallback callback, ServerInfo... serverInfos) {
		try {
			// An unreadable key fails construction with IllegalArgumentException.
			this.publicKey = SecurityService.getInstance().readPublicKey(publicKey);
		} catch (Exception e) {
			throw new IllegalArgumentException("invalid public key", e);
		}
		this.callback = callback;
		this.serverInfos = serverInfos;
	}

	public void openChannel() {
		// Clears any current socket first; its reader then sees the socket is no longer current
		// and reports no break.
		closeChannel();
		callback.onChannelOpening();
		// Reported when every server fails; it holds the last error, or "no server" when the list
		// is empty.
		IOException failure = new IOException("no server");
		for (ServerInfo server : serverInfos) {
			final Socket opened = new Socket();
			try {
				opened.connect(new InetSocketAddress(server.ip, server.port), CONNECT_TIMEOUT);
				opened.setSoTimeout(READ_TIMEOUT);
			} catch (IOException e) {
				close(opened);
				failure = e;
				continue;
			}
			// The socket is published before onChannelOpened, so a callback can already send on
			// it.
			socket = opened;
			callback.onChannelOpened();
			new Thread(new Runnable() {
				@Override
				public void run() {
					read(opened);
				}
			}, "CloudChannelSocketClient-reader").start();
			return;
		}
		callback.onChannelOpenFailed(failure);
	}

	public void closeChannel() {
		Socket closing = socket;
		socket = null;
		close(closing);
	}

	public boolean isConnected() {
		Socket current = socket;
		return current != null && current.isConnected() && !current.isClosed();
	}

	/**
	 * Fails with ChannelException when there is no socket; encoding and write errors come wrapped
	 * the same way.
	 */
	public synchronized void sendMessage(AbstractMessage message) throws ChannelException {
		Socket current = socket;
		if (current == null) {
			throw new ChannelException("channel is not opened", null);
		}
		try {
			// encode seals RSA bodies with the gateway's public key.
			current.getOutputStream().write(message.encode(publicKey));
		} catch (Exception e) {
			throw new ChannelException(e);
		}
	}

	private void read(Socket opened) {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(opened.getInputStream()));
			while (true) {
				try {
					// The null private key makes any sealed frame from the gateway an
					// InvalidDataPacket.
					dispatch(AbstractMessage.decode(in, null));
				} catch (SocketTimeoutException e) {
					callback.onSocketTimeout();
				} catch (InvalidDataPacket e) {
					callback.onInvalidDataPacket(e);
				}
			}
		} catch (IOException e) {
			// Only the reader of the current socket closes it and reports the break; a socket
			// replaced by openChannel or closed by closeChannel ends silently.
			if (socket == opened) {
				closeChannel();
				callback.onChannelBroken();
			}
		}
	}

	private void dispatch(AbstractMessage message) {
		if (message instanceof ConnectACK) {
			callback.onConnect((ConnectACK) message);
		} else if (message instanceof ReconnectACK) {
			callback.onReconnect((ReconnectACK) message);
		} else if (message instanceof AttachACK) {
			callback.onAttach((AttachACK) message);
		} else if (message instanceof DetachACK) {
			callback.onDetach((DetachACK) message);
		} else if (message instanceof PingRequest) {
			callback.onPing((PingRequest) message);
		} else if (message instanceof PingRequestACK) {
			callback.onPingResponse((PingRequestACK) message);
		} else if (message instanceof Push) {
			callback.onPush((Push) message);
		} else if (message instanceof InnerResponse) {
			callback.onInnerResponse((InnerResponse) message);
		} else if (message instanceof UnknownSession) {
			callback.onUnknownSession((UnknownSession) message);
		} else {
			// Client-bound messages only; request types such as Connect or Attach end up here.
			callback.onInvalidDataPacket(new InvalidDataPacket("not a message for the client (" + message + ")"));
		}
	}

	private static void close(Socket closing) {
		if (closing != null) {
			try {
				closing.close();
			} catch (IOException e) {
			}
		}
	}
}
