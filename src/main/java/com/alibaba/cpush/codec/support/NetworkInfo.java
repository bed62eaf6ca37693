/*
 * Packs a device's service-provider number and network kind into one byte.
 */
package com.alibaba.cpush.codec.support;

/** The device's network: its service provider's number and the kind of network. */
public class NetworkInfo {

	public enum NetworkType {
		NONE, WIFI, MOBILE
	}

	public final byte sp;
	public final NetworkType networkType;

	public NetworkInfo(byte sp, NetworkType networkType) {
		this.sp = sp;
		this.networkType = networkType;
	}

	/** the provider in the high four bits, the kind in the low four */
	public byte toByte() {
		// For example, sp 3 with MOBILE gives 0x32, sp 0x13 keeps only its low 3, and sp 9 sets
		// the sign bit, giving -112.
		return (byte) ((sp & 0x0F) << 4 | networkType.ordinal());
	}
}
