/*
 * Interface for the events the channel reports to its owner. The socket client calls the opening,
 * opened and open-failed methods on the thread that opens the channel, and all others on its
 * reader thread.
 */
package com.alibaba.cpush.client;

import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.PingRequest;
import com.alibaba.cpush.codec.PingRequestACK;
import com.alibaba.cpush.codec.Push;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;

/**
 * What the channel tells its owner: its own state, and each message that the gateway sends.
 */
public interface ServerCallback {

	void onChannelOpening();

	void onChannelOpened();

	void onChannelBroken();

	/**
	 * Called when no frame arrives within the read timeout; the channel stays open.
	 */
	void onSocketTimeout();

	void onChannelOpenFailed(Exception e);

	void onConnect(ConnectACK response);

	void onReconnect(ReconnectACK response);

	void onAttach(AttachACK response);

	void onDetach(DetachACK response);

	void onPing(PingRequest request);

	void onPingResponse(PingRequestACK response);

	void onPush(Push message);

	void onInnerResponse(InnerResponse response);

	void onUnknownSession(UnknownSession response);

	/**
	 * Called for a frame that does not decode or is not meant for a client; reading goes on.
	 */
	void onInvalidDataPacket(InvalidDataPacket invalidDataPacket);
}
