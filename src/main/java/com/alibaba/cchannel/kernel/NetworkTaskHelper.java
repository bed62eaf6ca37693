/*
 * Runs a NetworkTask on a new thread while holding a screen-dim wake lock tagged with the caller's
 * tag, keeping the device awake for the call. Failures to acquire or release the lock are ignored,
 * and any Exception from invoke, a ChannelException included, is wrapped in a new ChannelException
 * and passed to onException on the same thread.
 */
package com.alibaba.cchannel.kernel;

import android.content.Context;
import android.os.PowerManager;

import com.alibaba.cpush.client.ChannelException;

class NetworkTaskHelper {

	private PowerManager powerManager;
	private ChannelService channelService;
	
	public NetworkTaskHelper(ChannelService channelService) {
		this.powerManager = (PowerManager) channelService.getHostService().getSystemService(Context.POWER_SERVICE);
		this.channelService = channelService;
	}
	
	public void executeNetworkTask(final NetworkTask task, final String tag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				PowerManager.WakeLock wakeLocker = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, tag);
				try {
					try {
						wakeLocker.acquire();
					} catch (Throwable e) {
					}
					task.invoke();
				} catch (Exception e) {
					task.onException(new ChannelException(e));
				} finally {
					try {
						wakeLocker.release();
					} catch (Throwable e) {
					}
				}
			}
		}, "(NetworkTaskHelper): executeNetworkTask").start();
	}
	
	static interface NetworkTask {
		void invoke() throws ChannelException;
		void onException(ChannelException e);
	}
}
