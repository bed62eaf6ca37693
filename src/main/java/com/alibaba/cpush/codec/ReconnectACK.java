/*
 * Answers Reconnect with a status, keep-alive and connection token, and has no SDK path, unlike
 * ConnectACK. statusCode must be set before encoding, and an unknown status byte makes decoding
 * throw InvalidDataPacket.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class ReconnectACK extends AbstractMessage {

	public StatusCode statusCode;
	public int keepAlive;
	public String connectionToken;

	public ReconnectACK() {
		super(RECONNECT_ACK);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		return new DynamicByteBuffer().put(statusCode.code()).putInt(keepAlive).putString(connectionToken).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		statusCode = StatusCode.valueOf(body.get());
		keepAlive = body.getInt();
		connectionToken = body.getString();
	}
}
