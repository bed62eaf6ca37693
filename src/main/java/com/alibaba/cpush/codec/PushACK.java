/*
 * Acknowledges a push: message ID first, then app ID, then a raw type byte, 13 bytes with no
 * strings. The order differs from Push, so the two layouts cannot be read with each other's
 * decoder.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class PushACK extends AbstractMessage {

	public long messageID;
	public int appID;
	public byte type;

	public PushACK() {
		super(PUSH_ACK);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		return new DynamicByteBuffer().putLong(messageID).putInt(appID).put(type).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		messageID = body.getLong();
		appID = body.getInt();
		type = body.get();
	}
}
