/*
 * Provides the channel's cryptography through one shared instance. Seed keys are the Base64 text
 * of 16 random bytes; encrypt and decrypt apply AES-GCM under such a key. seal and open wrap a
 * fresh seed key under RSA so data can reach a key-pair holder. Each sealed form is a run of
 * DynamicByteBuffer length-prefixed blocks, read back in writing order.
 */
package com.alibaba.cpush.codec.encryption;

import com.alibaba.cchannel.core.utils.FileUtils;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The channel's encryption: seed keys are AES keys (AES-GCM), the gateway's key pair is RSA.
 */
public class SecurityService {

	private static final SecurityService INSTANCE = new SecurityService();

	private static final String RSA = "RSA/ECB/PKCS1Padding";
	private static final String AES = "AES/GCM/NoPadding";

	private final SecureRandom random = new SecureRandom();

	public static SecurityService getInstance() {
		return INSTANCE;
	}

	/** A new random 128-bit AES key, in Base64. */
	public String generateSeedKey() {
		byte[] key = new byte[16];
		random.nextBytes(key);
		return Base64.getEncoder().encodeToString(key);
	}

	/** The data sealed with the seed key: a random IV, then the cipher text with its tag. */
	public byte[] encrypt(String seedKey, byte[] data) throws GeneralSecurityException {
		// Each call draws a new 12-byte IV, since GCM must never reuse an IV under the same key.
		byte[] iv = new byte[12];
		random.nextBytes(iv);
		// A Cipher holds state, so each call gets its own instead of sharing one through the
		// singleton.
		Cipher cipher = Cipher.getInstance(AES);
		cipher.init(Cipher.ENCRYPT_MODE, aesKey(seedKey), new GCMParameterSpec(128, iv));
		// Layout: length 12, the IV, length n+16, then the cipher text with its 128-bit tag. For
		// example, 5 data bytes give 4+12+4+21 = 41 bytes.
		return new DynamicByteBuffer().putBytes(iv).putBytes(cipher.doFinal(data)).array();
	}

	public byte[] decrypt(String seedKey, byte[] sealed) throws GeneralSecurityException {
		DynamicByteBuffer in = new DynamicByteBuffer(sealed);
		Cipher cipher = Cipher.getInstance(AES);
		// A wrong key or altered bytes fail the tag check in doFinal with a
		// GeneralSecurityException.
		cipher.init(Cipher.DECRYPT_MODE, aesKey(seedKey), new GCMParameterSpec(128, in.getBytes()));
		return cipher.doFinal(in.getBytes());
	}

	/** The data sealed for the holder of the private key: a new AES key under RSA, the data under that key. */
	public byte[] seal(byte[] data, PublicKey publicKey) throws GeneralSecurityException {
		String key = generateSeedKey();
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// RSA wraps the UTF-8 bytes of the 24-character Base64 key text, not the raw 16 bytes,
		// which is why open turns them back into a String.
		return new DynamicByteBuffer().putBytes(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)))
				.putBytes(encrypt(key, data)).array();
	}

	public byte[] open(byte[] sealed, PrivateKey privateKey) throws GeneralSecurityException {
		DynamicByteBuffer in = new DynamicByteBuffer(sealed);
		Cipher cipher = Cipher.getInstance(RSA);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		String key = new String(cipher.doFinal(in.getBytes()), StandardCharsets.UTF_8);
		return decrypt(key, in.getBytes());
	}

	/** An RSA public key in Base64 (X.509), with or without PEM armour. */
	public PublicKey readPublicKey(InputStream in) throws IOException, GeneralSecurityException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileUtils.copyStream(in, bytes);
		// Strips BEGIN and END armour lines and all whitespace, leaving the bare Base64 body.
		String text = new String(bytes.toByteArray(), StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----|\\s", "");
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text)));
	}

	private SecretKeySpec aesKey(String seedKey) {
		return new SecretKeySpec(Base64.getDecoder().decode(seedKey), "AES");
	}
}
