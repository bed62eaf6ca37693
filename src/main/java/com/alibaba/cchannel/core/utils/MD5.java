/*
 * Hex MD5 of text through one shared, stateless instance.
 */
package com.alibaba.cchannel.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	private static final MD5 INSTANCE = new MD5();

	public static MD5 getInstance() {
		return INSTANCE;
	}

	/** The MD5 digest of the UTF-8 text, as 32 lower-case hex digits. */
	public String md5_32(String text) {
		try {
			// Each call gets its own MessageDigest, so concurrent callers share no state.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// A negative byte prints as unsigned, e.g. -1 gives "ff" and 10 gives "0a".
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is not expected.
			throw new IllegalStateException(e);
		}
	}
}
