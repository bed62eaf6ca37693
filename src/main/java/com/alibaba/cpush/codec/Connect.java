/*
 * Carries a client's opening request: version, network byte, device ID, app ID, app key, seed key,
 * account and package name. encodeBody and decodeBody walk the fields in one order, so a field
 * added, removed or moved must change both the same way.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

public class Connect extends AbstractMessage {

	public byte version;
	public byte network;
	public String deviceID;
	public int appID;
	public String appKey;
	public String seedKey;
	public String appAccount;
	public String packageName;

	public Connect() {
		super(CONNECT);
	}

	@Override
	public EncryptType getEncryptType() {
		// Among these messages only Connect reports RSA, and it is the one whose body holds
		// seedKey.
		return EncryptType.RSA;
	}

	@Override
	public byte[] encodeBody() {
		return new DynamicByteBuffer().put(version).put(network).putString(deviceID).putInt(appID).putString(appKey)
				.putString(seedKey).putString(appAccount).putString(packageName).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		version = body.get();
		network = body.get();
		deviceID = body.getString();
		appID = body.getInt();
		appKey = body.getString();
		seedKey = body.getString();
		appAccount = body.getString();
		packageName = body.getString();
	}
}
