/*
 * Interface for deferred gateway work, run later against a live client.
 */
package com.alibaba.cchannel.kernel.support;

import com.alibaba.cpush.client.CloudChannelClient;

/**
 * Work for the gateway, kept until the channel can take it.
 */
public interface OfflineTask {

	void execute(CloudChannelClient channelClient) throws Exception;
}
