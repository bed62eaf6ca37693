/*
 * Interface for telling apps on the device about received pushes and channel status changes, given
 * the context and handler to use.
 */
package com.alibaba.cchannel.kernel;

import android.content.Context;
import android.os.Handler;

import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.client.CloudChannelClient;
import com.alibaba.cpush.codec.Push;

/**
 * Tells the apps on the device what the channel receives and how it stands.
 */
public interface MessageBroadcastHandler {

	void onReceivedMessage(Push push, Context context, Handler handler, CloudChannelClient channelClient);

	void onChannelStatusChanged(Context context, Handler handler, ChannelStatus channelStatus);
}
