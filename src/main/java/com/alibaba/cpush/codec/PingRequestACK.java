/*
 * Answers a ping; like the ping it has no fields, so its body encodes to zero bytes and decoding
 * ignores any content.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class PingRequestACK extends AbstractMessage {

	public PingRequestACK() {
		super(PING_ACK);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		return new byte[0];
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
	}
}
