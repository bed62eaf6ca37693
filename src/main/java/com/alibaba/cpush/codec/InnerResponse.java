/*
 * Carries a single response string, written as a length and UTF-8 bytes; a null response survives
 * the round trip as length -1.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class InnerResponse extends AbstractMessage {

	public String responseBody;

	public InnerResponse() {
		super(INNER_RESPONSE);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		return new DynamicByteBuffer().putString(responseBody).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		responseBody = body.getString();
	}
}
