/*
 * Carries an app ID to detach, and its body is nothing but that 4-byte big-endian int.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class Detach extends AbstractMessage {

	public int appID;

	public Detach() {
		super(DETACH);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		return new DynamicByteBuffer().putInt(appID).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		// A body shorter than 4 bytes makes the buffer throw BufferUnderflowException.
		appID = body.getInt();
	}
}
