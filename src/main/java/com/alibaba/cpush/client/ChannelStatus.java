/*
 * The three connection states of the channel.
 */
package com.alibaba.cpush.client;

public enum ChannelStatus {
	CONNECTING, CONNECTED, DISCONNECTED
}
