/*
 * Carries a URL and a request body as two length-prefixed UTF-8 strings; null in either is written
 * as length -1 and decodes back to null.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class InnerRequest extends AbstractMessage {

	public String url;
	public String requestBody;

	public InnerRequest() {
		super(INNER_REQUEST);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		return new DynamicByteBuffer().putString(url).putString(requestBody).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		url = body.getString();
		requestBody = body.getString();
	}
}
