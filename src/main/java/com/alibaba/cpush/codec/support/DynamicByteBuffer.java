/*
 * Serialises message bodies. Writes go through room, which grows a heap ByteBuffer, and array
 * copies out what was written; the wrapping constructor instead reads an existing array from its
 * start. Numbers are big-endian, ByteBuffer's default order.
 */
package com.alibaba.cpush.codec.support;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A byte buffer that grows as it is written; reading past its end throws BufferUnderflowException.
 * Byte arrays and strings go as a length (-1 for null) and their bytes.
 */
public class DynamicByteBuffer {

	private ByteBuffer buffer;

	public DynamicByteBuffer() {
		this.buffer = ByteBuffer.allocate(64);
	}

	public DynamicByteBuffer(byte[] data) {
		this.buffer = ByteBuffer.wrap(data);
	}

	private ByteBuffer room(int length) {
		if (buffer.remaining() < length) {
			// The buffer grows to at least double: at capacity 64 and position 60, an 8-byte write
			// needs 68 but gets 128, and flip then put carries the 60 written bytes over.
			ByteBuffer larger = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + length));
			buffer.flip();
			buffer = larger.put(buffer);
		}
		return buffer;
	}

	public DynamicByteBuffer put(byte value) {
		room(1).put(value);
		return this;
	}

	public DynamicByteBuffer putInt(int value) {
		room(4).putInt(value);
		return this;
	}

	public DynamicByteBuffer putLong(long value) {
		room(8).putLong(value);
		return this;
	}

	public DynamicByteBuffer putBytes(byte[] value) {
		putInt(value == null ? -1 : value.length);
		if (value != null) {
			room(value.length).put(value);
		}
		return this;
	}

	public DynamicByteBuffer putString(String value) {
		return putBytes(value == null ? null : value.getBytes(StandardCharsets.UTF_8));
	}

	public byte get() {
		return buffer.get();
	}

	public int getInt() {
		return buffer.getInt();
	}

	public long getLong() {
		return buffer.getLong();
	}

	public byte[] getBytes() {
		int length = buffer.getInt();
		// -1 is the null marker that putBytes writes; any other negative length, or one beyond
		// what remains, is rejected before allocating.
		if (length == -1) {
			return null;
		}
		if (length < 0 || length > buffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] value = new byte[length];
		buffer.get(value);
		return value;
	}

	public String getString() {
		byte[] value = getBytes();
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	/** what has been written so far */
	public byte[] array() {
		// Returns a copy trimmed to the write position, so later writes never change arrays
		// already handed out.
		return Arrays.copyOf(buffer.array(), buffer.position());
	}
}
