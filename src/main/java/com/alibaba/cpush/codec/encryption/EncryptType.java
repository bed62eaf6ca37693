/*
 * The ordinals are wire values, because FixedHeader.read indexes values() by the header byte.
 */
package com.alibaba.cpush.codec.encryption;

public enum EncryptType {
	/** sent as it is */
	NONE,
	/** the body is sealed with the gateway's public key */
	RSA,
	/** a payload in the body is sealed with the session's seed key */
	SEED_KEY
}
