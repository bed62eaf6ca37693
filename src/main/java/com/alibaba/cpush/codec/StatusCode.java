/*
 * On the wire each status is its enum ordinal, so adding or reordering constants changes what each
 * byte means.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.exception.InvalidDataPacket;

/** The gateway's answer to a request; its code is its place in this list. */
public enum StatusCode {
	success,
	reject_unknow_error,
	reject_identity_invalid,
	reject_version_mismatch,
	reject_invalid_token,
	reject_token_expired,
	reject_ca_expired,
	reject_untrust_data;

	public byte code() {
		return (byte) ordinal();
	}

	public static StatusCode valueOf(byte code) throws InvalidDataPacket {
		// This overload sits beside the enum's String valueOf; a byte below 0 or past the last
		// constant, such as 8, throws.
		if (code < 0 || code >= values().length) {
			throw new InvalidDataPacket("unknown status code " + code);
		}
		return values()[code];
	}
}
