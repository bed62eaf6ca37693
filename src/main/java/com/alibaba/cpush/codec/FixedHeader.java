/*
 * Reads a 10-byte frame header, big-endian, from a DataInputStream and refuses an unknown encrypt
 * type or an out-of-range body length.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The head of each frame: message type (1 byte), encrypt type (1), sequence ID (4), body length (4).
 */
public class FixedHeader {

	/**
	 * Any declared body length above 1 << 20 = 1,048,576 bytes, or below 0, is refused.
	 */
	public static final int MAX_BODY_LENGTH = 1 << 20;

	public final int type;
	public EncryptType encryptType = EncryptType.NONE;
	public int sequenceID;
	public int bodyLength;

	public FixedHeader(int type) {
		this.type = type;
	}

	public static FixedHeader read(DataInputStream in) throws IOException, InvalidDataPacket {
		// All four fields are read before any check, so a rejected header has still used up 10
		// bytes of the stream.
		FixedHeader header = new FixedHeader(in.readUnsignedByte());
		int encryptType = in.readUnsignedByte();
		header.sequenceID = in.readInt();
		header.bodyLength = in.readInt();
		// The message type is not checked here, and an encrypt byte of 3 or more has no
		// EncryptType.
		if (encryptType >= EncryptType.values().length || header.bodyLength < 0
				|| header.bodyLength > MAX_BODY_LENGTH) {
			throw new InvalidDataPacket("bad header (" + encryptType + ", " + header.bodyLength + ")");
		}
		header.encryptType = EncryptType.values()[encryptType];
		return header;
	}
}
