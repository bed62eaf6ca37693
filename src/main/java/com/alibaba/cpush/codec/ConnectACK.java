/*
 * Carries the gateway's answer to Connect: status, keep-alive, connection token and latest SDK
 * path, written and read in that order.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class ConnectACK extends AbstractMessage {

	public StatusCode statusCode;
	public int keepAlive;
	public String connectionToken;
	public String latestSDKPath;

	public ConnectACK() {
		super(CONNECT_ACK);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		// statusCode must be set before encoding because code() is called on it; the two strings
		// may be null.
		return new DynamicByteBuffer().put(statusCode.code()).putInt(keepAlive).putString(connectionToken)
				.putString(latestSDKPath).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		// An unknown status byte throws InvalidDataPacket here.
		statusCode = StatusCode.valueOf(body.get());
		keepAlive = body.getInt();
		connectionToken = body.getString();
		latestSDKPath = body.getString();
	}
}
