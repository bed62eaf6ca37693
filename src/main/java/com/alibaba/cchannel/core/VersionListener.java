/*
 * Callback taking the path of the newest SDK.
 */
package com.alibaba.cchannel.core;

/**
 * Told of the SDK path that the channel gateway announces as the latest.
 */
public interface VersionListener {

	void onVersionChanged(String latestSDKPath);
}
