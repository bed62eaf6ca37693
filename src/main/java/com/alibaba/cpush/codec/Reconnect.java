/*
 * Carries a request to resume a session with an earlier connection token, its body written and
 * read in field order. payload is a length-prefixed block that encryptPayload fills with the
 * device ID and token sealed under a seed key; verifyPayload checks it by rebuilding the same
 * text. deviceID and connectionToken must be final before encryptPayload, which must run before
 * encodeBody.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.encryption.SecurityService;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Reconnect extends AbstractMessage {

	public byte version;
	public byte network;
	public String deviceID;
	public String connectionToken;
	public byte ipSwitch;
	public byte[] payload;

	public Reconnect() {
		super(RECONNECT);
	}

	@Override
	public EncryptType getEncryptType() {
		return EncryptType.SEED_KEY;
	}

	@Override
	public byte[] encodeBody() {
		return new DynamicByteBuffer().put(version).put(network).putString(deviceID).putString(connectionToken)
				.put(ipSwitch).putBytes(payload).array();
	}

	@Override
	public void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket {
		version = body.get();
		network = body.get();
		deviceID = body.getString();
		connectionToken = body.getString();
		ipSwitch = body.get();
		payload = body.getBytes();
	}

	/** Seals the device ID and the token with the session's seed key, so the gateway knows the sender. */
	public void encryptPayload(String seedKey) throws ChannelException {
		try {
			// Any failure, for instance a seed key that is not Base64, comes out as a
			// ChannelException that keeps the cause.
			payload = SecurityService.getInstance().encrypt(seedKey, sealedText());
		} catch (Exception e) {
			throw new ChannelException("reconnect payload", e);
		}
	}

	/** Whether the payload was sealed with this seed key, for these device ID and token. */
	public boolean verifyPayload(String seedKey) {
		try {
			// A wrong key, altered bytes, a null payload or fields changed since sealing all give
			// false.
			return Arrays.equals(sealedText(), SecurityService.getInstance().decrypt(seedKey, payload));
		} catch (Exception e) {
			return false;
		}
	}

	private byte[] sealedText() {
		// For example, device d1 and token t9 give the UTF-8 bytes of d1/t9; a null field adds the
		// text null.
		return (deviceID + "/" + connectionToken).getBytes(StandardCharsets.UTF_8);
	}
}
