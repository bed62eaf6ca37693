/*
 * Base of every protocol message and home of the frame codec. encode writes the type, encryption
 * ordinal and sequence ID ahead of the body, sealing RSA bodies first. decode reads the header and
 * the whole body before anything can fail, so a bad frame never leaves the stream misaligned.
 * create maps each type number to a new empty message, whose decodeBody fills its fields.
 */
package com.alibaba.cpush.codec;

import com.alibaba.cpush.codec.encryption.EncryptType;
import com.alibaba.cpush.codec.encryption.SecurityService;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.DynamicByteBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A message of the channel protocol. Its frame is a {@link FixedHeader} and the body that the message encodes.
 */
public abstract class AbstractMessage implements MessagePacket {

	/**
	 * Wire type numbers; create must map each one, and each subclass passes its own to the
	 * constructor.
	 */
	public static final int CONNECT = 1;
	public static final int CONNECT_ACK = 2;
	public static final int RECONNECT = 3;
	public static final int RECONNECT_ACK = 4;
	public static final int DISCONNECT = 5;
	public static final int ATTACH = 6;
	public static final int ATTACH_ACK = 7;
	public static final int DETACH = 8;
	public static final int DETACH_ACK = 9;
	public static final int PING = 10;
	public static final int PING_ACK = 11;
	public static final int PUSH = 12;
	public static final int PUSH_ACK = 13;
	public static final int INNER_REQUEST = 14;
	public static final int INNER_RESPONSE = 15;
	public static final int UNKNOWN_SESSION = 16;

	/**
	 * Taken from the header on construction and set from the incoming frame in decode; encode
	 * writes this field, not the header's.
	 */
	public int sequenceID;

	protected final FixedHeader fixedHeader;

	public AbstractMessage(FixedHeader fixedHeader) {
		this.fixedHeader = fixedHeader;
		if (fixedHeader != null) {
			this.sequenceID = fixedHeader.sequenceID;
		}
	}

	public AbstractMessage(int type) {
		this(new FixedHeader(type));
	}

	public abstract EncryptType getEncryptType();

	public abstract byte[] encodeBody();

	public abstract void decodeBody(DynamicByteBuffer body) throws InvalidDataPacket;

	/** The whole frame; an RSA body is sealed with the gateway's public key. */
	public byte[] encode(PublicKey publicKey) throws GeneralSecurityException {
		byte[] body = encodeBody();
		if (getEncryptType() == EncryptType.RSA) {
			body = SecurityService.getInstance().seal(body, publicKey);
		}
		// The frame is the type byte, the EncryptType ordinal as a byte, the sequence ID as an
		// int, and then the body.
		return new DynamicByteBuffer().put((byte) fixedHeader.type).put((byte) getEncryptType().ordinal())
				.putInt(sequenceID).putBytes(body).array();
	}

	/**
	 * Reads one frame. An RSA body is opened with the private key, which only the gateway holds.
	 * @throws IOException when the stream ends or fails
	 * @throws InvalidDataPacket when the frame does not decode
	 */
	public static AbstractMessage decode(DataInputStream in, PrivateKey privateKey)
			throws IOException, InvalidDataPacket {
		FixedHeader header = FixedHeader.read(in);
		byte[] body = new byte[header.bodyLength];
		// The full body is consumed before the type is checked, so an unknown type or an
		// undecodable body still leaves the stream at the next frame.
		in.readFully(body);
		// The new message keeps a fresh header; only the sequence ID is copied from the frame
		// read.
		AbstractMessage message = create(header.type);
		message.sequenceID = header.sequenceID;
		try {
			if (header.encryptType == EncryptType.RSA) {
				if (privateKey == null) {
					throw new InvalidDataPacket("sealed message (" + header.type + ")");
				}
				body = SecurityService.getInstance().open(body, privateKey);
			}
			message.decodeBody(new DynamicByteBuffer(body));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new InvalidDataPacket("message " + header.type + " does not decode: " + e);
		}
		return message;
	}

	private static AbstractMessage create(int type) throws InvalidDataPacket {
		switch (type) {
		case CONNECT: return new Connect();
		case CONNECT_ACK: return new ConnectACK();
		case RECONNECT: return new Reconnect();
		case RECONNECT_ACK: return new ReconnectACK();
		case DISCONNECT: return new Disconnect();
		case ATTACH: return new Attach();
		case ATTACH_ACK: return new AttachACK();
		case DETACH: return new Detach();
		case DETACH_ACK: return new DetachACK();
		case PING: return new PingRequest();
		case PING_ACK: return new PingRequestACK();
		case PUSH: return new Push();
		case PUSH_ACK: return new PushACK();
		case INNER_REQUEST: return new InnerRequest();
		case INNER_RESPONSE: return new InnerResponse();
		case UNKNOWN_SESSION: return new UnknownSession();
		default: throw new InvalidDataPacket("unknown message type " + type);
		}
	}
}
