/*
 * Android Service that creates the channel service in its own onCreate and then passes start, bind
 * and destroy straight to it, so every life-cycle step depends on onCreate having run first.
 */
package com.alibaba.cchannel.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alibaba.cchannel.kernel.ChannelService;

/**
 * The host Service: it creates the channel service and hands on its life cycle.
 */
public class ChannelContainerService extends Service {

	ChannelService channelService;

	@Override
	public void onCreate() {
		super.onCreate();
		// The version listener here only logs the announced path.
		channelService = new ChannelService(this, new VersionListener() {
			@Override
			public void onVersionChanged(String latestSDKPath) {
				Log.i("AliPush", "new SDK version: " + latestSDKPath);
			}
		});
		channelService.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return channelService.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return channelService.onBind(intent);
	}

	@Override
	public void onDestroy() {
		// The channel service shuts down before the Service base class does.
		channelService.onDestroy();
		super.onDestroy();
	}
}
