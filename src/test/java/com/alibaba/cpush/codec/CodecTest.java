/*
 * Round-trip tests of the codec: messages are encoded, then read back through
 * AbstractMessage.decode from a DataInputStream over the bytes, using RSA key pairs from
 * StandInServers.newKeyPair. One test checks that a Connect's app key can only be read with the
 * matching private key. One feeds hand-built frames that must all fail with InvalidDataPacket. One
 * checks that a Reconnect's seal holds only for the seed key it was sealed with, and only while
 * its fields stay unchanged.
 */
package com.alibaba.cpush.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.alibaba.cchannel.stubs.StandInServers;
import com.alibaba.cpush.codec.encryption.SecurityService;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;

import org.junit.Test;

public class CodecTest {

	/**
	 * Wraps the whole frame in a stream so decode reads one message from it; a null key is passed
	 * for frames that need no private key.
	 */
	static AbstractMessage decode(byte[] frame, PrivateKey key) throws Exception {
		return AbstractMessage.decode(new DataInputStream(new ByteArrayInputStream(frame)), key);
	}

	/**
	 * Builds a raw frame by hand: the type byte, a zero byte and the int 1, then the body exactly
	 * as given, so a test can pair any type with any body.
	 */
	static byte[] frame(int type, byte[] body) {
		return new DynamicByteBuffer().put((byte) type).put((byte) 0).putInt(1).putBytes(body).array();
	}

	@Test
	public void connectIsReadOnlyWithTheGatewaysPrivateKey() throws Exception {
		KeyPair keys = StandInServers.newKeyPair();
		Connect connect = new Connect();
		connect.sequenceID = 7;
		connect.appKey = "the-secret-app-key";
		connect.seedKey = SecurityService.getInstance().generateSeedKey();
		byte[] frame = connect.encode(keys.getPublic());

		// ISO-8859-1 maps every byte to one char, so this searches the raw bytes, and the app key
		// must not appear in them as plain text.
		assertFalse(new String(frame, StandardCharsets.ISO_8859_1).contains("the-secret-app-key"));
		// Neither a missing key nor the private key of another pair may yield a message; both must
		// end in InvalidDataPacket.
		assertThrows(InvalidDataPacket.class, () -> decode(frame, null));
		assertThrows(InvalidDataPacket.class, () -> decode(frame, StandInServers.newKeyPair().getPrivate()));
		Connect read = (Connect) decode(frame, keys.getPrivate());
		assertEquals(7, read.sequenceID);
		assertEquals("the-secret-app-key", read.appKey);
		assertEquals(connect.seedKey, read.seedKey);
	}

	@Test
	public void framesThatDoNotDecode() {
		// An unknown type 99, a PUSH_ACK with a three-byte body, an UNKNOWN_SESSION with a
		// one-byte body, and a PING followed by the int -5; each must be refused.
		byte[][] frames = { frame(99, new byte[0]), frame(AbstractMessage.PUSH_ACK, new byte[3]),
				frame(AbstractMessage.UNKNOWN_SESSION, new byte[] { 42 }),
				new DynamicByteBuffer().put((byte) AbstractMessage.PING).put((byte) 0).putInt(1).putInt(-5).array() };
		for (byte[] frame : frames) {
			assertThrows(InvalidDataPacket.class, () -> decode(frame, null));
		}
	}

	@Test
	public void reconnectPayloadIsSealedWithTheSessionsSeedKey() throws Exception {
		String seedKey = SecurityService.getInstance().generateSeedKey();
		Reconnect reconnect = new Reconnect();
		reconnect.deviceID = "device";
		reconnect.connectionToken = "token";
		reconnect.encryptPayload(seedKey);

		// Encoded and decoded with no key; the seal must survive the round trip.
		Reconnect read = (Reconnect) decode(reconnect.encode(null), null);
		assertTrue(read.verifyPayload(seedKey));
		assertFalse(read.verifyPayload(SecurityService.getInstance().generateSeedKey()));
		// Changing a field after decoding must break the seal, which shows that the token is
		// covered by it.
		read.connectionToken = "another token";
		assertFalse(read.verifyPayload(seedKey));
	}
}
