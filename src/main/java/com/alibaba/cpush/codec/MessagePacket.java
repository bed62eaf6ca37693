package com.alibaba.cpush.codec;

/** What travels on the channel, or stands in its place while an answer is awaited. */
public interface MessagePacket {
}
