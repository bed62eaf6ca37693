/*
 * Drives ChannelContainerService under Robolectric against test Gateway and ConfigServer
 * instances. setUp starts both servers and points the app's vipServerURL meta-data at the config
 * server, while a receiver collects the channel's broadcasts. Each test starts the service, sends
 * gateway commands or fires alarms by hand, then polls with await until the gateway's event log,
 * the broadcasts or the alarm manager show the expected outcome.
 */
package com.alibaba.cchannel.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import com.alibaba.cchannel.kernel.ChannelService;
import com.alibaba.cchannel.kernel.support.AppMappingHelper;
import com.alibaba.cchannel.stubs.ConfigServer;
import com.alibaba.cchannel.stubs.Gateway;
import com.alibaba.cchannel.stubs.StandInServers;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The container service under Robolectric, against the stand-in servers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ChannelServiceTest {

	static final int APP = 1001;
	static final String KEY = "key-1001";
	static final int OTHER_APP = 2002;
	static final String OTHER_PACKAGE = "com.example.other";
	static final int OTHER_UID = 10077;
	/**
	 * Maps the app IDs both servers accept to their keys; OTHER_APP's key is the one bindAccount
	 * passes.
	 */
	static final Map<Integer, String> APPS = Map.of(APP, KEY, OTHER_APP, "key-2002");
	/**
	 * The field is static so that one RSA key pair, made by the first setUp, serves every test.
	 */
	static KeyPair keyPair;

	Application app;
	Gateway gateway;
	ConfigServer config;
	ServiceController<ChannelContainerService> controller;
	IChannelService channel;
	/**
	 * A copy-on-write list, so count and last can stream it while receivers add to it.
	 */
	final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Clears the mapping reached through the static getAppMapping, so no test sees entries
		// left by an earlier one.
		AppMappingHelper.getAppMapping().clear();
		keyPair = keyPair != null ? keyPair : StandInServers.newKeyPair();
		// The gateway is created with port 0, and the port read back with getPort goes to the
		// config server along with the public key.
		gateway = new Gateway(0, APPS, keyPair, System.out);
		config = new ConfigServer(0, APPS, keyPair.getPublic(), gateway.getPort(), System.out);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData
				.putString("vipServerURL", config.getURL());
		IntentFilter filter = new IntentFilter("com.alibaba.cchannel.action.CHANNEL_STATUS");
		filter.addAction("com.alibaba.cchannel.action.NOTIFICATION");
		filter.addAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		stopService();
		gateway.stop();
		config.stop();
	}

	@Test
	public void startConnectsAndMapsTheMainApp() throws Exception {
		List<Intent> otherAppGot = new CopyOnWriteArrayList<Intent>();
		otherApp().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				otherAppGot.add(intent);
			}
		}, new IntentFilter("com.alibaba.cchannel.action.APP_INFO_SYNC"));
		startConnected();
		// The gateway logs each connect as device, app ID, package and status; the main app is
		// 1001 under this app's own package.
		assertTrue(gateway.events.contains("connect " + channel.getDeviceID() + " app 1001 (com.alibaba.cchannel): success"));
		assertTrue(new File(app.getDir("cchannel", 0), "push.cfg").exists());
		// The keep-alive alarm repeats every Gateway.KEEP_ALIVE seconds.
		assertEquals(Gateway.KEEP_ALIVE * 1000L, alarm(ChannelService.KEEP_ALIVE_ACTION).getIntervalMs());
		assertTrue(app.getSharedPreferences("attach_list", 0).getString("attach_list", "").contains("com.alibaba.cchannel"));
		assertEquals(1, count("com.alibaba.cchannel.action.APP_INFO_SYNC", "syncType", "add"));
		assertTrue("an app without the channel's permission gets no attach info", otherAppGot.isEmpty());
	}

	@Test
	public void startRules() throws Exception {
		// App ID 0 with no key is refused before anything connects.
		assertThrows(IllegalArgumentException.class, () -> start(container(0, null)));
		stopService();
		startConnected();
		// Sends a second start command to the running service.
		controller.startCommand(0, 2);
		stopService();
		start(new Intent("com.alibaba.cchannel.action.SERVICE_CONTAINER"));
		awaitConnects(2);
		assertEquals("a later start uses the saved app and the cached config", List.of("all"), config.answeredTypes);
		assertEquals(2, gateway.events.stream().filter(e -> e.endsWith("app 1001 (com.alibaba.cchannel): success")).count());
		// Two adds: one from the first start and one from the start without extras, none from
		// startCommand(0, 2).
		assertEquals("the second start is ignored", 2, count("com.alibaba.cchannel.action.APP_INFO_SYNC", "syncType", "add"));

		stopService();
		Files.write(new File(app.getDir("cchannel", 0), "push.cfg").toPath(), new byte[0]);
		start(container(APP, KEY));
		awaitConnects(3);
		assertEquals("an empty cached config is fetched again", List.of("all", "all"), config.answeredTypes);

		stopService();
		// FLAG_DEBUGGABLE on the app info is what switches the service into develop mode.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		start(container(APP, KEY));
		awaitConnects(4);
		assertEquals("develop mode reloads the config", List.of("all", "all", "all"), config.answeredTypes);
	}

	@Test
	public void wrongAppKeyShowsToastAndClosesChannel() throws Exception {
		startConnected();
		stopService();
		// Restarts with a bad key; the gateway's reject shows as a toast naming the app ID, then
		// as a closed channel.
		start(container(APP, "wrong"));
		await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Invalid appID or appKey (1001)"));
		await("channel closed", () -> !service().getChannelClient().isConnected());
	}

	@Test
	public void pushBecomesNotificationAndUnmappedAppIsDetached() throws Exception {
		startConnected();
		// Command format: push, device ID, app ID, then the content words.
		gateway.command("push " + channel.getDeviceID() + " 1001 hello there");
		await("notification", () -> count("com.alibaba.cchannel.action.NOTIFICATION", "message_data", "hello there") == 1);
		Intent notification = last("com.alibaba.cchannel.action.NOTIFICATION");
		assertEquals("com.alibaba.cchannel", notification.getPackage());
		assertEquals(APP, notification.getIntExtra("appId", 0));
		assertEquals(1L, notification.getLongExtra("messageId", 0));

		// App 2002 has no mapping here, so the client answers its push with a detach.
		gateway.command("push " + channel.getDeviceID() + " 2002 not mapped");
		awaitEvent("detach " + channel.getDeviceID() + " app 2002");
	}

	@Test
	public void keepAlivePingsAndRetriesWithoutAnswer() throws Exception {
		startConnected();
		// Firing the alarm sends a ping, and the log line shows the gateway's answer was taken as
		// a real heartbeat.
		fire(ChannelService.KEEP_ALIVE_ACTION);
		awaitEvent("ping from " + channel.getDeviceID());
		await("answer", () -> ShadowLog.getLogsForTag("AliPush").stream().anyMatch(l -> l.msg.contains("Real heartbeat")));

		gateway.command("ping " + channel.getDeviceID());
		awaitEvent("pong from " + channel.getDeviceID());

		// With pings unanswered and the timeout lowered, a missed answer must schedule the
		// reconnect alarm.
		gateway.answerPings = false;
		// The timeout is a static field, so it is restored in finally to keep later tests on the
		// default.
		int timeout = ChannelService.heartbeat_response_timeout;
		ChannelService.heartbeat_response_timeout = 500;
		try {
			fire(ChannelService.KEEP_ALIVE_ACTION);
			await("retry alarm", () -> alarm(ChannelService.RECONNECT_ACTION) != null);
		} finally {
			ChannelService.heartbeat_response_timeout = timeout;
		}
	}

	@Test
	public void brokenChannelIsReopenedAndUnknownTokenLeadsToConnect() throws Exception {
		startConnected();
		// The new gateway holds no session for the old token, so the reconnect is rejected and a
		// full connect follows; connects() counts on the new gateway only.
		restartGateway();
		await("broken", () -> count("com.alibaba.cchannel.action.CHANNEL_STATUS", "channel_status", "disconnected") == 1);
		fire(ChannelService.KEEP_ALIVE_ACTION);
		awaitEvent("reconnect " + channel.getDeviceID() + ": reject_invalid_token");
		awaitConnects(1);
	}

	@Test
	public void reconnectActionReconnectsWithToken() throws Exception {
		startConnected();
		// Delivers the intent as the alarm would; the kept token is reused, so the connected
		// broadcast repeats while the gateway still logs a single connect.
		controller.get().onStartCommand(new Intent(ChannelService.RECONNECT_ACTION), 0, 2);
		awaitEvent("reconnect " + channel.getDeviceID() + ": success");
		await("connected", () -> count("com.alibaba.cchannel.action.CHANNEL_STATUS", "channel_status", "connected") == 2);
		assertEquals(1, connects());
	}

	@Test
	public void sessionErrors() throws Exception {
		startConnected();
		// end closes the session with the given status; after reject_ca_expired the client fetches
		// the public key again and connects anew.
		gateway.command("end " + channel.getDeviceID() + " reject_ca_expired");
		awaitConnects(2);
		assertEquals("the public key is reloaded", List.of("all", "pubkey"), config.answeredTypes);

		// Each of these rejects ends in one more full connect, so the awaited count rises by one
		// each time.
		gateway.command("end " + channel.getDeviceID() + " reject_token_expired");
		awaitConnects(3);
		gateway.command("end " + channel.getDeviceID() + " reject_untrust_data");
		awaitConnects(4);
		gateway.command("end " + channel.getDeviceID() + " reject_invalid_token");
		awaitConnects(5);

		// While the gateway's version is 4 the client fetches the server config, and the sixth
		// connect is awaited only after the version goes back to 5.
		gateway.version = 4;
		gateway.command("end " + channel.getDeviceID() + " reject_invalid_token");
		await("server config reloaded", () -> config.answeredTypes.contains("server"));
		gateway.version = 5;
		awaitConnects(6);
	}

	@Test
	public void newSdkPathReachesVersionListener() throws Exception {
		// The command is issued before start, so the first connect's answer carries this SDK path.
		gateway.command("sdk http://127.0.0.1/sdk-6.jar");
		startConnected();
		assertTrue(ShadowLog.getLogsForTag("AliPush").stream()
				.anyMatch(l -> l.msg.equals("new SDK version: http://127.0.0.1/sdk-6.jar")));
	}

	@Test
	public void retriesStopAfterTwoRoundsUntilNetworkChanges() throws Exception {
		long started = System.currentTimeMillis();
		gateway.stop();
		start(container(APP, KEY));
		for (int failures = 1; failures <= 10; failures++) {
			// From pass 6 one extra disconnected broadcast is expected after the fifth retry: the
			// awaited counts run 1 to 5, then 7 to 11, and the final await wants 12.
			int expected = failures < 6 ? failures : failures + 1;
			await("failure " + expected, () -> disconnects() == expected);
			// Runs the retry the alarm would run, without waiting out its delay.
			fire(ChannelService.RECONNECT_ACTION);
		}
		await("last failure", () -> disconnects() == 12);
		assertEquals("past the retry count the server config is reloaded", List.of("all", "server"), config.answeredTypes);
		Thread.sleep(500);
		assertNull("after two rounds retrying stops", alarm(ChannelService.RECONNECT_ACTION));

		restartGateway();
		// Sleeps until 8.5 s after the test began: with 6.2 s gone it sleeps 2.3 s, and past 8.5 s
		// max gives 0.
		Thread.sleep(Math.max(0, started + 8500 - System.currentTimeMillis()));
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		awaitConnects(1);
	}

	@Test
	public void appDetachAfterRestartRemovesMappingAndDetaches() throws Exception {
		startConnected();
		installOtherApp();
		// installOtherApp set the calling uid, so this binder call comes from the other app.
		channel.bindAccount(OTHER_APP, "key-2002", "alice");
		awaitEvent("attach " + channel.getDeviceID() + " app 2002 (com.example.other, account alice): success");

		stopService();
		// With the mapping cleared as well, the attach list checked below can come only from what
		// was saved.
		AppMappingHelper.getAppMapping().clear();
		startConnected();
		assertTrue("the attach list survives a restart", channel.getAttachedApplications().contains(OTHER_PACKAGE));

		// Sent from the other app's context, which lacks the channel's permission; idle runs
		// delivery before the check.
		otherApp().sendBroadcast(new Intent("com.alibaba.cchannel.app.detach").putExtra("packageName", OTHER_PACKAGE));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("an app without the channel's permission detaches none", channel.getAttachedApplications().contains(OTHER_PACKAGE));
		app.sendBroadcast(new Intent("com.alibaba.cchannel.app.detach").putExtra("packageName", OTHER_PACKAGE));
		awaitEvent("detach " + channel.getDeviceID() + " app 2002");
		assertFalse(channel.getAttachedApplications().contains(OTHER_PACKAGE));
		assertFalse(app.getSharedPreferences("attach_list", 0).getString("attach_list", "").contains(OTHER_PACKAGE));
	}

	@Test
	public void binderCallsOfABoundApp() throws Exception {
		startConnected();
		String device = channel.getDeviceID();
		installOtherApp();
		// Runs as OTHER_UID, which has no binding yet.
		assertFalse("an unbound caller has no tags", channel.addTag("news"));
		channel.bindAccount(OTHER_APP, "key-2002", "bob");
		awaitEvent("attach " + device + " app 2002 (com.example.other, account bob): success");

		assertTrue(channel.addTag("news"));
		assertTrue(gateway.command("list").contains("tags [2002:news]"));
		assertTrue(channel.removeTag("news"));
		assertTrue(gateway.command("list").contains("tags []"));

		// Accept windows map to types: 00:00-00:00 gives 0, 00:00-23:59 gives 2 and 08:00-22:30
		// gives 1, as the gateway's list shows.
		channel.setAcceptTime(0, 0, 0, 0);
		assertTrue(gateway.command("list").contains("{2002=type 0 00:00-00:00}"));
		channel.setAcceptTime(0, 0, 23, 59);
		assertTrue(gateway.command("list").contains("{2002=type 2 00:00-23:59}"));
		channel.setAcceptTime(8, 0, 22, 30);
		assertTrue(gateway.command("list").contains("{2002=type 1 08:00-22:30}"));
		assertEquals("{\"success\":false,\"error\":\"unknown url\"}", channel.innerRequest("/nothing", "{\"appId\":1}"));

		// The ack's status is the second argument, whichever value the flag has.
		channel.reportMessage(7, (byte) 1, false);
		awaitEvent("push ack " + device + " message 7 app 2002 status 1");
		channel.reportMessage(8, (byte) 2, true);
		awaitEvent("push ack " + device + " message 8 app 2002 status 2");

		// Unbinding re-attaches with an empty account rather than detaching; unregister is what
		// detaches.
		channel.unbindAccount();
		awaitEvent("attach " + device + " app 2002 (com.example.other, account ): success");
		channel.unregister();
		awaitEvent("detach " + device + " app 2002");
		assertFalse(channel.getAttachedApplications().contains(OTHER_PACKAGE));
	}

	@Test
	public void binderCallsOfTheMainApp() throws Exception {
		startConnected();
		assertTrue(channel.isReadyForCommunicate());
		assertEquals("com.alibaba.cchannel", channel.getMainPackageName());
		assertEquals(ChannelService.VERSION, channel.getSDKVersion());
		assertTrue(channel.getAttachedApplications().contains("com.alibaba.cchannel"));

		installOtherApp();
		// Still running as OTHER_UID, so the master mapping is refused.
		channel._mappingMaster(OTHER_APP, "eve");
		assertNull("only the main package maps the master", AppMappingHelper.getAppMapping().get("" + OTHER_UID));
		// Switches the caller to this process's own uid, that of the main package.
		ShadowBinder.setCallingUid(Process.myUid());
		channel._mappingMaster(APP, "eve");
		assertEquals("eve", AppMappingHelper.getAppMapping().get("" + Process.myUid()).get("account"));

		channel.restart();
		assertNotNull(shadowOf(app).getNextStoppedService());
		assertEquals("com.alibaba.cchannel.action.SERVICE_CONTAINER", shadowOf(app).getNextStartedService().getAction());

		// Once the channel is closed, inner requests fail with a RemoteException whose cause
		// carries the reason.
		service().getChannelClient().closeChannel();
		RemoteException closed = assertThrows(RemoteException.class, () -> channel.innerRequest("/putTagOnDevice", "{}"));
		assertEquals("Channel is not opened!", closed.getCause().getMessage());
	}

	@Test
	public void offlineWorkIsSentOnConnect() throws Exception {
		// With no gateway the first connect fails, so the calls below are made offline and must be
		// queued.
		gateway.stop();
		start(container(APP, KEY));
		await("failure", () -> disconnects() == 1);
		// Maps the main app for the default calling uid, so the report and the first accept time
		// are app 1001's.
		channel._mappingMaster(APP, null);
		channel.reportMessage(42, (byte) 3, true);
		channel.setAcceptTime(8, 0, 22, 30);
		// From here calls come from OTHER_UID, so the bind and the second accept time belong to
		// 2002.
		installOtherApp();
		channel.bindAccount(OTHER_APP, "key-2002", "carol");
		channel.setAcceptTime(6, 0, 22, 0);

		assertEquals("the stored report keeps its app id", Integer.valueOf(APP), storedAppID(42));

		restartGateway();
		channel.wakeup();
		awaitConnects(1);
		String device = channel.getDeviceID();
		awaitEvent("push ack " + device + " message 42 app 1001 status 3");
		awaitEvent("attach " + device + " app 2002 (com.example.other, account carol): success");
		await("report removed", () -> storedAppID(42) == null);
		String list = gateway.command("list");
		assertTrue("the queued accept times are their callers'", list.contains("1001=type 1 08:00-22:30") && list.contains("2002=type 1 06:00-22:00"));
	}

	@Test
	public void stopUnregistersReceiversAndCancelsAlarms() throws Exception {
		startConnected();
		assertNotNull(alarm(ChannelService.KEEP_ALIVE_ACTION));
		// Destroys directly, then nulls controller so tearDown does not destroy the service twice.
		controller.destroy();
		controller = null;
		assertNull(alarm(ChannelService.KEEP_ALIVE_ACTION));
		assertNull(alarm(ChannelService.RECONNECT_ACTION));
		assertFalse(shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.intentFilter
				.hasAction("android.net.conn.CONNECTIVITY_CHANGE") || w.intentFilter.hasAction("com.alibaba.cchannel.app.detach")));
	}

	// ---------------------------------------------------------------------------------------------- //

	Intent container(int appID, String appKey) {
		// Builds a container intent with the app ID and key extras; appKey may be null.
		return new Intent("com.alibaba.cchannel.action.SERVICE_CONTAINER").putExtra("appID", appID).putExtra("appKey", appKey);
	}

	void start(Intent intent) {
		// create runs onCreate, and binding before startCommand gives the test a channel to call
		// while the start proceeds.
		controller = Robolectric.buildService(ChannelContainerService.class, intent).create();
		channel = IChannelService.Stub.asInterface(controller.get().onBind(intent));
		controller.startCommand(0, 1);
	}

	void startConnected() throws Exception {
		// Counts the connected broadcasts already seen, so a restart waits for a new one.
		int connected = count("com.alibaba.cchannel.action.CHANNEL_STATUS", "channel_status", "connected");
		start(container(APP, KEY));
		// onConnect broadcasts before it keeps the token; the keep-alive alarm comes after it
		await("connected", () -> count("com.alibaba.cchannel.action.CHANNEL_STATUS", "channel_status", "connected") > connected
				&& alarm(ChannelService.KEEP_ALIVE_ACTION) != null);
	}

	ChannelService service() {
		return controller.get().channelService;
	}

	void stopService() throws Exception {
		if (controller != null) {
			controller.destroy();
			controller = null;
		}
	}

	void restartGateway() throws Exception {
		gateway.stop();
		// Reuses the same port, so the client's cached config still leads to the new gateway,
		// whose events start empty.
		gateway = new Gateway(gateway.getPort(), APPS, keyPair, System.out);
	}

	void installOtherApp() {
		PackageInfo other = new PackageInfo();
		other.packageName = OTHER_PACKAGE;
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = OTHER_PACKAGE;
		other.applicationInfo.uid = OTHER_UID;
		shadowOf(app.getPackageManager()).installPackage(other);
		shadowOf(app.getPackageManager()).setPackagesForUid(OTHER_UID, OTHER_PACKAGE);
		// Every later binder call in the test is taken as OTHER_UID until setCallingUid changes it
		// again.
		ShadowBinder.setCallingUid(OTHER_UID);
	}

	/** another installed app, which does not hold the channel's permission */
	Context otherApp() throws Exception {
		installOtherApp();
		return app.createPackageContext(OTHER_PACKAGE, 0);
	}

	Integer storedAppID(long msgID) {
		File db = new File(app.getDir("cchannel", 0), "database/cpush_data.db");
		try (SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
				Cursor stored = database.rawQuery("SELECT app_id FROM notication_click WHERE msg_id = ?",
						new String[] { "" + msgID })) {
			// Returns null when no row has this message ID.
			return stored.moveToFirst() ? stored.getInt(0) : null;
		}
	}

	ScheduledAlarm alarm(String action) {
		// Returns the first scheduled alarm whose PendingIntent carries this action, or null.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** What the alarm manager does when the alarm goes off: the host service is started with its intent. */
	void fire(String action) throws Exception {
		await(action + " alarm", () -> alarm(action) != null);
		ScheduledAlarm alarm = alarm(action);
		// A one-shot alarm is cancelled first, as it would be once it went off, so alarm() no
		// longer returns it afterwards.
		if (alarm.getIntervalMs() == 0) {
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
		controller.get().onStartCommand(shadowOf(alarm.operation).getSavedIntent(), 0, 2);
	}

	int count(String action, String extra, String value) {
		return (int) broadcasts.stream().filter(i -> i.getAction().equals(action) && value.equals(i.getStringExtra(extra))).count();
	}

	Intent last(String action) {
		return broadcasts.stream().filter(i -> i.getAction().equals(action)).reduce((a, b) -> b).get();
	}

	int disconnects() {
		return count("com.alibaba.cchannel.action.CHANNEL_STATUS", "channel_status", "disconnected");
	}

	long connects() {
		// The "connect " prefix leaves reconnect events out, so token reconnects are not counted.
		return gateway.events.stream().filter(e -> e.startsWith("connect ") && e.endsWith(": success")).count();
	}

	void awaitConnects(int connects) throws Exception {
		// Besides reaching the count, the client must also report that it is ready to communicate.
		await(connects + " connects", () -> connects() >= connects && channel.isReadyForCommunicate());
	}

	void awaitEvent(String event) throws Exception {
		// Matches a substring against every event logged so far on the current gateway.
		await(event, () -> gateway.events.stream().anyMatch(e -> e.contains(event)));
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void await(String what, Condition condition) throws Exception {
		// Allows a 15 s deadline; each pass idles the main looper so posted work and broadcasts
		// run, then polls again after 50 ms.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("waited for " + what);
	}
}
