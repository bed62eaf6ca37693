/*
 * A one-byte body holding only a status code; encodeBody needs statusCode set, and decodeBody
 * throws InvalidDataPacket for a byte outside StatusCode.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class UnknownSession extends AbstractMessage {

	public StatusCode statusCode;

	public UnknownSession() {
		super(UNKNOWN_SESSION);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		return new DynamicByteBuffer().put(statusCode.code()).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		statusCode = StatusCode.valueOf(body.get());
	}
}
