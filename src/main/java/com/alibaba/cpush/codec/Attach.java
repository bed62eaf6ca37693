/*
 * The client's attach request: an unencrypted body carrying version, appID, appKey, account and
 * package name.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class Attach extends AbstractMessage {

	public byte version;
	public int appID;
	public String appKey;
	public String appAccount;
	public String packageName;

	public Attach() {
		super(ATTACH);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.NONE;
	}

	@Override
	public byte[] encodeBody() {
		// The field order written here must match the read order in decodeBody.
		return new DynamicByteBuffer().put(version).putInt(appID).putString(appKey).putString(appAccount)
				.putString(packageName).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		version = body.get();
		appID = body.getInt();
		appKey = body.getString();
		appAccount = body.getString();
		packageName = body.getString();
	}
}
