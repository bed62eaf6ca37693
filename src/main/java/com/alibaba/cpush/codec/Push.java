/*
 * Delivers content for an app: app ID (4 bytes), message ID (8), then the content string, decoded
 * in that same order.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class Push extends AbstractMessage {

	public int appID;
	public long messageID;
	public String content;

	public Push() {
		super(PUSH);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		// content may be null, in which case it is sent as length -1.
		return new DynamicByteBuffer().putInt(appID).putLong(messageID).putString(content).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		appID = body.getInt();
		messageID = body.getLong();
		content = body.getString();
	}
}
