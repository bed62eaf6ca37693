/*
 * Drives ChannelContainerService under Robolectric in one test that never ends. It writes
 * meta-data into the shadow package info, creates the service and takes its binder straight from
 * onBind, and registers a receiver for three channel actions. Only then does it send the start
 * command and map itself, and from there it pumps the main looper forever.
 */
package com.alibaba.cchannel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alibaba.cchannel.core.ChannelContainerService;
import com.alibaba.cchannel.core.IChannelService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part under Robolectric, against the stand-in servers: the app's meta-data points vipServerURL at
 * the stand-in config server, the container service is started with appID and appKey, the app maps itself as
 * the master and reports each message it is sent; the service's log and the broadcasts it sends are printed,
 * until it is stopped (Ctrl-C).
 * <pre>mvn test -Dtest=ContainerServiceExample [-DconfigURL=...] [-DappID=...] [-DappKey=...]</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerServiceExample {

	@Test
	public void run() throws Exception {
		// Sends android.util.Log output, the service's included, to standard output.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		// This must happen before create(), because AbstractDynamicService.onCreate reads
		// vipServerURL from the meta-data once; the configURL system property replaces the
		// default.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("vipServerURL", System.getProperty("configURL", "http://127.0.0.1:18080/init.html"));

		Intent start = new Intent("com.alibaba.cchannel.action.SERVICE_CONTAINER")
				.putExtra("appID", Integer.parseInt(System.getProperty("appID", "1001")))
				.putExtra("appKey", System.getProperty("appKey", "demo-key"));
		ServiceController<ChannelContainerService> controller =
				Robolectric.buildService(ChannelContainerService.class, start).create();
		// onBind is called on the service object itself rather than through bindService, and
		// asInterface wraps the returned binder so the receiver and the test can call it.
		final IChannelService channel = IChannelService.Stub.asInterface(controller.get().onBind(start));

		IntentFilter filter = new IntentFilter("com.alibaba.cchannel.action.CHANNEL_STATUS");
		filter.addAction("com.alibaba.cchannel.action.NOTIFICATION");
		filter.addAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				StringBuilder extras = new StringBuilder();
				for (String key : intent.getExtras().keySet()) {
					extras.append(' ').append(key).append('=').append(intent.getExtras().get(key));
				}
				System.out.println("broadcast " + intent.getAction() + ":" + extras);
				// Only NOTIFICATION broadcasts are answered, with status 1 and the messageId extra
				// (0 when it is absent); a failed report is printed and the receiver carries on.
				if ("com.alibaba.cchannel.action.NOTIFICATION".equals(intent.getAction())) {
					try {
						channel.reportMessage(intent.getLongExtra("messageId", 0), (byte) 1, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, filter);

		controller.startCommand(0, 1);
		channel._mappingMaster(start.getIntExtra("appID", 0), null);
		while (true) {
			// Robolectric runs posted main-thread work, broadcast delivery included, only when the
			// looper is idled, so this loop idles it every 100 ms; there is no exit.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}
}
