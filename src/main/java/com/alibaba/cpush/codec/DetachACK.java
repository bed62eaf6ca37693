/*
 * Answers a Detach with a status byte followed by the app ID, 5 bytes in all.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class DetachACK extends AbstractMessage {

	public StatusCode statusCode;
	public int appID;

	public DetachACK() {
		super(DETACH_ACK);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		// statusCode must be non-null; on decode, an unknown status byte is rejected with
		// InvalidDataPacket.
		return new DynamicByteBuffer().put(statusCode.code()).putInt(appID).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		statusCode = StatusCode.valueOf(body.get());
		appID = body.getInt();
	}
}
