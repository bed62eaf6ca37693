/*
 * A checked exception thrown by header and status decoding when bytes from the peer do not form a
 * valid value.
 */
package com.alibaba.cpush.codec.exception;

/** A frame from the other side that does not decode. */
public class InvalidDataPacket extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidDataPacket(String message) {
		super(message);
	}
}
