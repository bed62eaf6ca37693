/*
 * Keeps a push channel alive inside a host Android service. onCreate builds the helpers, alarm
 * intents, receivers and a dedicated handler thread, and onStartCommand loads credentials and
 * calls initOrOpenChannel. That path loads config, builds a client on the first server and opens
 * the socket; the ServerCallback then picks a full connect or a token-based reconnect and handles
 * each server answer. Keep-alive and retry alarms come back as intents to onStartCommand, and
 * every failure ends in startChannelCheckSchedule, which bounds retries in rounds. The token,
 * config, retry counters and readiness flag are shared by the main thread, the handler thread and
 * network task callbacks.
 */
package com.alibaba.cchannel.kernel;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.cchannel.core.AbstractDynamicService;
import com.alibaba.cchannel.core.IChannelService;
import com.alibaba.cchannel.core.VersionListener;
import com.alibaba.cchannel.core.utils.AlarmUtils;
import com.alibaba.cchannel.kernel.NetworkTaskHelper.NetworkTask;
import com.alibaba.cchannel.kernel.support.AppMappingHelper;
import com.alibaba.cchannel.kernel.support.ConfigManager;
import com.alibaba.cchannel.kernel.support.ConfigManager.ConfigType;
import com.alibaba.cchannel.kernel.support.KeepAliveUtils;
import com.alibaba.cchannel.kernel.support.NetworkUtils;
import com.alibaba.cchannel.kernel.support.OfflineTask;
import com.alibaba.cchannel.kernel.support.OfflineTaskManager;
import com.alibaba.cchannel.kernel.support.ReportTask;
import com.alibaba.cpush.client.ChannelException;
import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.client.CloudChannelClient;
import com.alibaba.cpush.client.CloudChannelClient.ServerInfo;
import com.alibaba.cpush.client.ServerCallback;
import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.ConnectACK;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.PingRequest;
import com.alibaba.cpush.codec.PingRequestACK;
import com.alibaba.cpush.codec.Push;
import com.alibaba.cpush.codec.ReconnectACK;
import com.alibaba.cpush.codec.StatusCode;
import com.alibaba.cpush.codec.UnknownSession;
import com.alibaba.cpush.codec.encryption.SecurityService;
import com.alibaba.cpush.codec.exception.InvalidDataPacket;
import com.alibaba.cpush.codec.support.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 消息通道服务实现类
 *
 */
public class ChannelService extends AbstractDynamicService {

	/**
	 * Volatile because it is replaced by initCloudChannelClient and forced reinit while receivers,
	 * alarm intents and server callbacks read it. It stays null until the first successful init.
	 */
	private volatile CloudChannelClient channelClient;

	private byte mainVersion;

	private List<ServerInfo> serverInfoList;
    private String deviceID;
	private String seedKey;
	/**
	 * Token from the last successful connect or reconnect. When non-null, onChannelOpened sends
	 * reconnect with it; when null, a full connect is sent. It is cleared by forced reinit, by
	 * tryToConnect and by several server rejections.
	 */
	private String connectionToken;

	public static final String APPID = "appID";
	public static final String PACKAGE_NAME = "packageName";
	public static final String APPKEY = "appKey";
	public static final String ACCOUNT = "account";
	public static final String UID = "uid";

	/**
	 * Null means not loaded yet or the load failed; doInitOrOpenChannel then schedules a channel
	 * check instead of opening.
	 */
	private ConfigManager.Config config;

	private OfflineTaskManager offlineTaskManager;

	private long startTime;

	private IChannelService.Stub binder;

	/**
	 * These counters only feed log lines through wellformatNumber and are never reset.
	 */
	private int connect_count;
	private int reconnect_count;

	private int channel_open_count;
	private int channel_open_failed_count;
	private int channel_broken_count;

	private int real_heartbeat_count;
	private int timeout_count;
	private int invalid_token_count;
	private int message_count;
	private int facking_heartbeat_count;

	private int invalid_packet_count;

	private int unknown_session_count;

	private AppMappingHelper appMappingHelper;
	
	private static final IntentFilter CONNECTIVITY = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
	private NetworkTaskHelper networkTaskHelper;

	public ChannelService(){
	}
	
	public ChannelService(Service service,VersionListener versionListener) {
		super(service, versionListener);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created first because both appMappingHelper and the message handler are built with it.
		this.offlineTaskManager = new OfflineTaskManager(hostService
				.getApplicationContext());

		appMappingHelper = new AppMappingHelper(this, offlineTaskManager);

		this.messageBroadcastHandler = new MessageBroadcastHandlerFactory()
				.createPushMessageHandler(AppMappingHelper.getAppMapping(),this.offlineTaskManager);

		// Both pending intents target the host service class with their own action, so the alarms
		// arrive in onStartCommand and are told apart by action.
		this.keepAlivePendingIntent = AlarmUtils.createPendingIntent(
				hostService, hostService.getClass(), KEEP_ALIVE_ACTION);

		this.retryConnectPendingIntent = AlarmUtils.createPendingIntent(
                hostService, hostService.getClass(), RECONNECT_ACTION);

		// The thread must be started before getLooper, which returns null for a thread that is not
		// running.
		this.serviceHandlerThread = new HandlerThread(
				"CloudChannelServiceThread");
		this.serviceHandlerThread.start();
		this.serviceHandler = new Handler(serviceHandlerThread.getLooper());
		// Initial interval only; onConnect and onReconnect replace it with the server's value.
		this.keepAlive = KeepAliveUtils.getKeepAliveTime(hostService.getApplicationContext());

		hostService.registerReceiver(networkChangeBroadcastReceiver, CONNECTIVITY);

        // Detach broadcasts are only received from senders holding CHANNEL_PERMISSION.
        hostService.registerReceiver(appDetachEventReceiver, DETACH_FILTER, CHANNEL_PERMISSION, null);

		this.binder = new IChannelServiceStub(this);
		
		this.mainVersion = VERSION;
		this.networkTaskHelper = new NetworkTaskHelper(this);
		// Snapshot of network operator and type, sent in every connect and reconnect and rebuilt
		// by the connectivity receiver.
		this.networkInfo = new NetworkInfo(NetworkUtils.getNetworkSP(hostService), NetworkUtils.getNetworkType(hostService));
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("com.alibaba.cchannel.action.SERVICE_CONTAINER".equals(intent.getAction())) {
			// The container start is accepted once; later starts with this action return at once.
			if (this.started.get()) {
				return Service.START_NOT_STICKY;
			}
			this.started.set(true);

            SharedPreferences sharedPreferences = hostService.getApplicationContext().getSharedPreferences("connection_info", Context.MODE_PRIVATE);
            
            Log.d("AliPush", "Starting service ...");

			// Intent extras win; a zero appID or a blank appKey or account falls back to the
			// "connection_info" preferences.
			int appID = intent.getIntExtra(APPID, 0);
			if (appID == 0) {
				appID = sharedPreferences.getInt("appId", 0);
			}

			String appKey = intent.getStringExtra(APPKEY);
			if (appKey == null || appKey.trim().equals("")) {
				appKey = sharedPreferences.getString("appKey", null);
			}

			String account = intent.getStringExtra(ACCOUNT);
			if (account == null || account.trim().equals("")) {
				account = sharedPreferences.getString("account", null);
			}

			// The account may stay null, but appID and appKey must resolve or the start fails with
			// an exception.
			if (appID == 0 || appKey == null) {
				throw new IllegalArgumentException("appID or appKey is null.");
			}

			this.setAppID(appID);
			this.setAppKey(appKey);
			this.setAppAccount(account);

			this.getAppMappingHelper().mappingApp(-1, appID,this.getMainPackageName(), account);

			this.initOrOpenChannel();

		} else if (channelClient != null
				&& KEEP_ALIVE_ACTION.equals(intent.getAction())) {
			// 保活
			serviceHandler.post(new Runnable() {

				// The keep-alive alarm is handled on the service thread, and the network work runs
				// through networkTaskHelper.
				public void run() {
					networkTaskHelper.executeNetworkTask(new NetworkTask() {

						@Override
						public void invoke() throws ChannelException {
							// A dropped socket is reopened, and onChannelOpened then reconnects or
							// connects. Otherwise ping throws if no answer comes within
							// heartbeat_response_timeout, and onException schedules a check.
							if (!channelClient.isConnected()) {
								channelClient.openChannel();
							} else {
								ping();
							}
						}

						@Override
						public void onException(ChannelException e) {
							startChannelCheckSchedule();
						}
						
					}, "PushLock-onStartCommand");
				}
			});
		} else if (RECONNECT_ACTION.equals(intent.getAction())) {
			// Fired by the retry alarm that startChannelCheckSchedule sets.
			this.initOrOpenChannel();
		}

		return START_NOT_STICKY;
	}

	public void onDestroy() {
		// Stops the thread and receivers first, closes the channel ignoring errors, then cancels
		// both alarms so they no longer restart work.
		this.serviceHandlerThread.quit();

		hostService.unregisterReceiver(networkChangeBroadcastReceiver);

        hostService.unregisterReceiver(appDetachEventReceiver);

		if (channelClient != null) {
			try {
				channelClient.closeChannel();
			} catch (Throwable t) {
			}
		}

		this.cancelKeepAliveSchedule();

		AlarmUtils.cancelAlarm(hostService.getApplicationContext(), this.retryConnectPendingIntent);
	}

	private void initOrOpenChannel() {
		this.initOrOpenChannel(ConfigType.all, isDevelopModel());
	}

	private void initOrOpenChannel(final ConfigType type,
			final boolean forceReinit) {
		// doInitOrOpenChannel catches its own failures, so no ChannelException reaches this
		// handler.
		networkTaskHelper.executeNetworkTask(new NetworkTask() {

			@Override
			public void invoke() throws ChannelException {
				doInitOrOpenChannel(type, forceReinit);
			}

			@Override
			public void onException(ChannelException e) {
			}
		}, "PushLock-initOrOpenChannel");
	}

	private void doInitOrOpenChannel(ConfigType type, boolean forceReinit) {
		// The flag blocks a second init while one is in progress. It is cleared on failure, when
		// config is missing, and in onChannelOpened, onChannelBroken and onChannelOpenFailed.
		if (starting.get()) {
			Log.w("AliPush", "Another worker is starting ...");
			return;
		}

		starting.set(true);
		try {

			// Forced reinit drops the token, config and client, so the steps below reload config,
			// build a new client and end in a full connect.
			if (forceReinit) {
				connectionToken = null;
				this.config = null;
				if (channelClient != null) {
					try {
						channelClient.closeChannel();
					} catch (Throwable tt) {
					} finally {
						channelClient = null;
					}
				}
			}

			if (this.config == null) {
				this.initConfig(type, forceReinit);
			}

			// A config that is still missing means no server list, so a retry is scheduled
			// instead.
			if (this.config == null) {
				starting.set(false);
				this.startChannelCheckSchedule();
			} else {
				this.startTime = System.currentTimeMillis();
				// An existing client only reopens its socket; otherwise a client is built on the
				// new config and opened.
				if (this.channelClient != null) {
					this.channelClient.openChannel();
				} else {
					this.initCloudChannelClient();
					this.tryToOpenChannel();
				}
			}
		} catch (Throwable t) {
			starting.set(false);
			Log.e("AliPush", "initOrOpenChannel : " + t.getMessage(), t);
			// IOExceptions are logged and swallowed; any other failure is rethrown wrapped in
			// IllegalArgumentException.
			if (!(t instanceof IOException)) {
				throw new IllegalArgumentException(t);
			}
		}
	}

	private void initConfig(ConfigType type, boolean forceReload) {
		ConfigManager configManager = new ConfigManager(
				hostService.getApplicationContext(),
				this.mainAppID, this.mainAppKey,
				this.systemSettings.vipServerURL, this.mainVersion);
		this.config = configManager.loadConfig(type, forceReload);
		// The servers and deviceID change only on a successful load, so a failed load keeps the
		// previous values.
		if (this.config != null) {
			this.serverInfoList = this.config.servers;
            this.deviceID = this.config.deviceID;
		}
        Log.d("AliPush", "initConfig ... (" + (this.config != null) + ")");
	}

	private void initCloudChannelClient() {
		try {
			// The public key text is fed to the client as its bytes in the platform default
			// charset.
			InputStream pubkeyIS = new ByteArrayInputStream(
					this.config.publicKey.getBytes());

			// Only the first server is used. An empty list throws IndexOutOfBoundsException, which
			// the catch below rethrows wrapped.
			ServerInfo firstServer = this.serverInfoList.get(0);
			
			// The old client is cancelled before being replaced, so its callbacks don't run
			// alongside the new one.
			if (channelClient != null) {
				channelClient.cancel();
			}
			this.channelClient = new InternalCloudChannelClient(
					pubkeyIS,
					new ServerCallback() {

						public void onChannelOpening() {
							readyFormCommunicate.set(false);
							try {
								messageBroadcastHandler
								.onChannelStatusChanged(
										hostService
												.getApplicationContext(),
												serviceHandler,
												ChannelStatus.CONNECTING);
							} catch (Exception ee) {
							}
						}

						public void onChannelOpened() {
							starting.set(false);

							Log.d("AliPush", wellformatNumber(++channel_open_count)
									+ " -- onChannelOpened ("
									+ (System.currentTimeMillis() - startTime) + " ms) - "
									+ keepAlive + " - (" + VERSION + ")");
							// Reset so the onConnect and onReconnect logs measure only the
							// handshake time.
							startTime = System.currentTimeMillis();
							if (connectionToken != null) {
								Log.i("AliPush", "-- protocol: reconnect");
								networkTaskHelper.executeNetworkTask(new NetworkTask() {

									@Override
									public void invoke() throws ChannelException {
										// netChanged is true only when a previous address exists
										// and differs. Example: last "a", now "b" gives true; on
										// the first reconnect lastServerIPAddress is null, so it
										// gives false.
										String currentIP = serverInfoList.get(0).ip;
										boolean netChanged = false;
										if (lastServerIPAddress != null) {
											if (!lastServerIPAddress.equals(currentIP)) {
												netChanged = true;
											} else {
												netChanged = false;
											}
										}
										lastServerIPAddress = currentIP;
										// 重连本次通道信道
										channelClient.reconnect(mainVersion, networkInfo.toByte(), deviceID,
												connectionToken, netChanged);
									}

									@Override
									public void onException(ChannelException e) {
										// If the reconnect can't be sent, a full connect is tried
										// instead.
										Log.e("AliPush", "onChannelOpened", e);
										tryToConnect();
									}
								}, "PushLock-onChannelOpened");
							} else {
								tryToConnect();
							}
						}

						public void onChannelBroken() {

							// Only reports the status; no retry is scheduled from here.
							starting.set(false);

							Log.e("AliPush", wellformatNumber(++channel_broken_count)
									+ " -- onChannelBroken");

							try {
								messageBroadcastHandler
								.onChannelStatusChanged(
										hostService
												.getApplicationContext(),
												serviceHandler,
												ChannelStatus.DISCONNECTED);
							} catch (Exception ee) {
							}

						}

						public void onSocketTimeout() {
							// The first timeout after a check, with the socket still connected,
							// tries one ping. Later timeouts, or a closed socket, go to
							// startChannelCheckSchedule.
							if (socket_timeout_retry_count < 1
									&& channelClient != null
									&& channelClient.isConnected()) {
								Log.w("AliPush", "fast resume ....");

								networkTaskHelper.executeNetworkTask(new NetworkTask() {

									@Override
									public void invoke() throws ChannelException {
										ping();
									}

									@Override
									public void onException(ChannelException e) {
										startChannelCheckSchedule();
									}
								}, "PushLock-onSocketTimeout");
							} else {
								Log.e("AliPush", wellformatNumber(++timeout_count)
										+ " -- timeout ....");
								startChannelCheckSchedule();
							}
							// Counted either way; startChannelCheckSchedule sets it back to 0.
							socket_timeout_retry_count++;
						}

						public void onChannelOpenFailed(Exception e) {
							starting.set(false);
							try {
								messageBroadcastHandler
								.onChannelStatusChanged(
										hostService
												.getApplicationContext(),
												serviceHandler,
												ChannelStatus.DISCONNECTED);
							} catch (Exception ee) {
							}
							Log.e("AliPush", wellformatNumber(++channel_open_failed_count)
									+ " -- onChannelOpenFailed", e);
							// Cleared so reportMessage queues offline tasks until the next
							// successful handshake.
							readyFormCommunicate.set(false);
							startChannelCheckSchedule();
						}

						public void onConnect(ConnectACK response) {
							boolean rtn = (StatusCode.success == response.statusCode);
							Log.d("AliPush", wellformatNumber(++connect_count)
									+ " -- onConnect ("
									+ (System.currentTimeMillis() - startTime) + " ms) " + rtn + " (" + mainAppID + ")");
							if (rtn) {
								// The server's keep-alive value replaces the local default for
								// later alarms.
								keepAlive = response.keepAlive;

								try {
									messageBroadcastHandler
									.onChannelStatusChanged(
											hostService
													.getApplicationContext(),
													serviceHandler,
													ChannelStatus.CONNECTED);
								} catch (Exception ee) {
								}
								readyFormCommunicate.set(true);

								// The version listener is told only about a non-blank path,
								// trimmed.
								if (response.latestSDKPath != null
										&& !response.latestSDKPath.trim()
										.equals("")) {
									if (versionListener != null) {
										versionListener
										.onVersionChanged(response.latestSDKPath
												.trim());
									}
								}

								connectionToken = response.connectionToken;
								// On success the pending retry is cancelled, keep-alive restarts,
								// retries are allowed again and queued offline tasks are flushed
								// over this client. Note that the retry counters are reset only by
								// the connectivity receiver.
								AlarmUtils.cancelAlarm(
										hostService.getApplicationContext(),
										retryConnectPendingIntent);
								startOrUpdateKeepAliveSchedule();
								canRetry.set(true);

								offlineTaskManager.executeOfflineTask(
										channelClient, serviceHandler);
							} else if (StatusCode.reject_unknow_error == response.statusCode) {
								// reject : unkown_error
								startChannelCheckSchedule();
							} else if (StatusCode.reject_identity_invalid == response.statusCode) {
								// Bad credentials close the channel after a toast, and no retry is
								// scheduled from this branch.
								try {
									String msg = wellformatNumber(++invalid_token_count)
											+ " -- Invalid appID or appKey (" + mainAppID + ")";
									Log.e("AliPush", msg);
									showMessage(msg);
									channelClient.closeChannel();
								} catch (ChannelException e) {
								}
							}else if (StatusCode.reject_version_mismatch == response.statusCode){
                              // A version mismatch reloads server config with a forced reinit,
                              // which drops the client and token.
                              initOrOpenChannel(ConfigType.server,true);
							}
						}

						public void onReconnect(ReconnectACK response) {

							boolean rtn = (StatusCode.success == response.statusCode);
							Log.d("AliPush", wellformatNumber(++reconnect_count)
									+ " -- onReconnect ("
									+ (System.currentTimeMillis() - startTime) + " ms) " + rtn);
							if (rtn) {
								keepAlive = response.keepAlive;

								try {
									messageBroadcastHandler
									.onChannelStatusChanged(
											hostService
													.getApplicationContext(),
													serviceHandler,
													ChannelStatus.CONNECTED);
								} catch (Exception ee) {
								}
								readyFormCommunicate.set(true);
								connectionToken = response.connectionToken;
								AlarmUtils.cancelAlarm(
										hostService.getApplicationContext(),
										retryConnectPendingIntent);
								startOrUpdateKeepAliveSchedule();
								canRetry.set(true);

								offlineTaskManager.executeOfflineTask(
										channelClient, serviceHandler);
							} else if (StatusCode.reject_unknow_error == response.statusCode) {
								// reject : unkown_error
								startChannelCheckSchedule();
							} else if (StatusCode.reject_invalid_token == response.statusCode) {
								// reject : invalid_token
								Log.i("AliPush", wellformatNumber(++invalid_token_count)
										+ " -- onReconnect (token invalid)");
								// A rejected token falls back to a full connect on the same
								// socket.
								tryToConnect();
							}else if (StatusCode.reject_version_mismatch == response.statusCode){
                                initOrOpenChannel(ConfigType.server,true);
							}

						}

						@Override
						public void onAttach(AttachACK response) {
							// Any server answer pushes the keep-alive alarm out again.
							startOrUpdateKeepAliveSchedule();
						}

						@Override
						public void onDetach(DetachACK response) {
							startOrUpdateKeepAliveSchedule();
							if (response.statusCode == StatusCode.success) {
								// A detach is matched by appID here, while the detach receiver
								// removes by package name.
								appMappingHelper.removeApp(response.appID);

							}
						}

						@Override
						public void onPing(PingRequest request) {
							// 这是服务端发给客户端的请求数据报。客户端需要应答pong数据报。
							networkTaskHelper.executeNetworkTask(new NetworkTask() {

								@Override
								public void invoke() throws ChannelException {
									// A server-initiated ping must be answered; a failed pong
									// schedules a check.
									channelClient.pong();
								}

								@Override
								public void onException(ChannelException e) {
									startChannelCheckSchedule();
								}
							}, "PushLock-onPing");
						}

						@Override
						public void onPingResponse(PingRequestACK response) {
							// 客户端发送ping数据报，服务端在这个方法中返回应答pong数据报

							Log.i("AliPush", wellformatNumber(++real_heartbeat_count)
									+ " -- Real heartbeat ("
									+ (System.currentTimeMillis() - startTime)
									+ " ms)");

							readyFormCommunicate.set(true);

							// Set before notifyAll so that ping(), when woken, sees the response.
							lastPingResponse = response;

							try {
								synchronized (pingStatusLock) {
									pingStatusLock.notifyAll();
								}
							} catch (Throwable t) {
							}

						}

						public void onPush(Push message) {
							Log.d("AliPush", wellformatNumber(++message_count)
									+ " -- Receive msg (" + message.appID
									+ " - " + message.messageID + ")");
							readyFormCommunicate.set(true);
							startOrUpdateKeepAliveSchedule();
							// The client is passed along with the message to the broadcast
							// handler.
							messageBroadcastHandler.onReceivedMessage(message,hostService.getApplicationContext(),serviceHandler,channelClient);
						}

						@Override
						public void onInnerResponse(InnerResponse response) {
							startOrUpdateKeepAliveSchedule();
						}

						@Override
						public void onUnknownSession(UnknownSession response) {

							// The session is gone, so the client is cancelled and keep-alive
							// stopped before recovery starts.
							channelClient.cancel();
							cancelKeepAliveSchedule();

							Log.w("AliPush", wellformatNumber(++unknown_session_count)
									+ " -- onUnknownSession ("
									+ response.statusCode.code() + ")");

							switch (response.statusCode) {
							case reject_ca_expired: {
								// An expired certificate forces the public key config to reload
								// and a new client to be built.
								initOrOpenChannel(ConfigType.pubkey,true);
								break;
							}
							case reject_untrust_data:
							case reject_token_expired: {
								// Dropping the token before reopening makes onChannelOpened send a
								// full connect.
								connectionToken = null;
								tryToOpenChannel();

								break;
							}
							case reject_invalid_token:
								// 需要发送连接数据报重新打开信道、连接信道
								connectionToken = null;
								// An invalid token needs only a fresh connect, not a new socket.
								tryToConnect();

								break;
							default: {
								break;
							}
							}

						}

						@Override
						public void onInvalidDataPacket(
								InvalidDataPacket invalidDataPacket) {
							Log.w("AliPush", wellformatNumber(++invalid_packet_count)
									+ " -- onInvalidDataPacket");

							// The packet can't be trusted, so the session is rebuilt with a full
							// connect.
							connectionToken = null;
							tryToConnect();
						}

					}, new ServerInfo(firstServer.ip, firstServer.port));

		} catch (Throwable t) {
			if (!(t instanceof IOException)) {
				throw new IllegalArgumentException(t);
			}
		}

	}

	public void showMessage(final String message) {
		// The toast is posted to the main looper because the callers run on background threads.
		new Handler(hostService.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(hostService.getApplicationContext(),
						message, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void tryToConnect() {
		// Cleared at once, not inside the task, so a channel opening meanwhile also takes the
		// connect path.
		this.connectionToken = null;
		
		networkTaskHelper.executeNetworkTask(new NetworkTask() {

			@Override
			public void invoke() throws ChannelException {
				// A new seed key is made for each connect attempt.
				seedKey = SecurityService.getInstance().generateSeedKey();

				Log.i("AliPush", "-- protocol: connect");

				channelClient.connect(mainVersion,
						networkInfo.toByte(), deviceID, mainAppID, mainAppKey,
						seedKey, mainAppAccount,
						mainPackageName);
			}

			@Override
			public void onException(ChannelException e) {
				startChannelCheckSchedule();
			}
		}, "PushLock-tryToConnect");
	}

	private void tryToOpenChannel() {
		networkTaskHelper.executeNetworkTask(new NetworkTask() {

			@Override
			public void invoke() throws ChannelException {
				Log.w("AliPush", "tryToOpenChannel .... (" + VERSION
						+ ")");

				startTime = System.currentTimeMillis();
				channelClient.openChannel();
			}

			@Override
			public void onException(ChannelException e) {
				startChannelCheckSchedule();
			}
		}, "PushLock-tryToOpenChannel");

	}

	private int heartbeat_running_count = 1;
	/**
	 * 15 * 1000 = 15000 ms, the longest ping() waits for a pong.
	 */
	public static int heartbeat_response_timeout = 15 * 1000;
	private static final int REAL_HEARTBEAT_CYCLE = 4;

	private void startOrUpdateKeepAliveSchedule() {
		heartbeat_running_count = 1;

		// Called after each successful handshake and each inbound packet, so the keep-alive alarm
		// restarts with the current keepAlive.
		AlarmUtils.startAlarm(hostService.getApplicationContext(),
				keepAlivePendingIntent, keepAlive, true);
	}

	private void cancelKeepAliveSchedule() {
		AlarmUtils.cancelAlarm(hostService.getApplicationContext(),
				keepAlivePendingIntent);
	}

	public void startChannelCheckSchedule() {

		// A new failure cycle allows onSocketTimeout one fast ping again.
		socket_timeout_retry_count = 0;
		this.cancelKeepAliveSchedule();

		// Nothing is scheduled while retries are disabled or there is no network.
		if (canRetry.get() && NetworkUtils.isNetworkAvailabe(hostService.getApplicationContext())) {

			Log.w("AliPush", "try to reconnect (" + (retry_count+1) + "/" + (retry_round+1)
					+ ")");

			// Five calls each set a short retry alarm (retry_count 1 to 5). The sixth finds 5 > 4,
			// resets the count and starts round 1 with a forced server reinit. After five more,
			// round 2 disables retries until the network changes.
			if (retry_count > MAX_RETRY_COUNT) {
				retry_delay = 0;
				retry_count = 0;
				retry_round++;

				if (retry_round >= 2) {
					canRetry.set(false);
				} else {
					initOrOpenChannel(ConfigType.server, true);
				}

			} else {
				retry_count++;
				// The value 3 goes to AlarmUtils as the delay of the one-shot reconnect alarm.
				retry_delay = 3;
				AlarmUtils.startAlarm(hostService.getApplicationContext(),
						retryConnectPendingIntent, retry_delay, false);
			}
		}
	}

	private void ping() throws ChannelException {
		// Cleared first so that a response from an earlier ping isn't taken as this one's answer.
		lastPingResponse = null;
		startTime = System.currentTimeMillis();
		channelClient.ping();

		// 等待ping应答，最长heartbeat_response_timeout毫秒

		try {
			synchronized (pingStatusLock) {
				// onPingResponse wakes this wait. If the response lands before the wait starts,
				// the full timeout passes, but the non-null check below still succeeds.
				pingStatusLock.wait(heartbeat_response_timeout);
			}
		} catch (Throwable t) {
		}

		// No answer in time throws, and the caller's onException then schedules a channel check.
		if (lastPingResponse == null) {
			String msg = "network maybe not ok !";
			Log.e("AliPush", msg);
			throw new ChannelException(msg, null);
		}
	}

	private String wellformatNumber(int t) {
		// Zero-pads to six digits, e.g. 42 gives "000042"; larger numbers print in full.
		return String.format("%06d", t);
	}

	public CloudChannelClient getChannelClient() {
		return channelClient;
	}

	public String getDeviceID() {
		return this.deviceID;
	}

	public void addOfflineTask(OfflineTask task) {
		offlineTaskManager.addTask(task);
	}

	public void wakeup() {
		// Does nothing without a network; it opens only if there is no client or the channel isn't
		// ready, and it keeps the current config.
		if (!NetworkUtils.isNetworkAvailabe(hostService.getApplicationContext())) {
			return;
		}
		if (channelClient == null || !this.isReadyForCommunicate()) {
			initOrOpenChannel(ConfigType.server, false);
		}
	}

	public byte getSDKVersion() {
		return VERSION;
	}

	public void ackMessage(final int appID, final long messageID, final byte type) {
		// Ack failures are only logged and are not queued for later.
		networkTaskHelper.executeNetworkTask(new NetworkTask() {

			@Override
			public void invoke() throws ChannelException {
				channelClient.pushAck(messageID,appID,type);
			}

			@Override
			public void onException(ChannelException e) {
				Log.e("AliPush", "pushAck error", e);
			}
		}, "PushLock-ackMessage");
	}
	
	public void reportMessage(int appID, long messageId, byte type, boolean persistence) {
		final ReportTask task = new ReportTask();
		task.setAppID(appID);
		task.setMsgId(messageId);
		task.setStatus(type);
		
		// When ready, the report is sent on the service thread; if sending fails, or the channel
		// isn't ready, it is queued and sent after the next successful connect or reconnect.
		if (this.isReadyForCommunicate()) {
			serviceHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						task.execute(channelClient);
					} catch (Throwable e) {
						Log.e("AliPush", "report error", e);
						addOfflineTask(task);
					}
				}
			});
		} else {
			addOfflineTask(task);
		}
	}

	public Handler getServiceHandler() {
		return serviceHandler;
	}

	public boolean isReadyForCommunicate() {
		return readyFormCommunicate.get();
	}

	public String getMainPackageName() {
		return mainPackageName;
	}
	
	public Map<String, Map<String, String>> getAppMapping(){
		return AppMappingHelper.getAppMapping();
	}

	public AppMappingHelper getAppMappingHelper(){
		return appMappingHelper;
	}
	
	private MessageBroadcastHandler messageBroadcastHandler;
	private PendingIntent keepAlivePendingIntent;
	private PendingIntent retryConnectPendingIntent;
	private final BroadcastReceiver appDetachEventReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The action check keeps out any other broadcast delivered to this receiver.
			if (intent == null || !DETACH_ACTIION.equals(intent.getAction())) {
				return;
			}

			String packageName = intent.getStringExtra(PACKAGE_NAME);
			appMappingHelper.removeApp(packageName);

		}
	};

	public static final String KEEP_ALIVE_ACTION = "com.alibaba.cpush.KEEP_ALIVE";
	public static final String RECONNECT_ACTION = "com.alibaba.cpush.RECONNECT_ACTION";

	/** the signature permission that the apps sharing the channel hold, for their broadcasts to each other */
	public static final String CHANNEL_PERMISSION = "com.alibaba.cchannel.permission.CHANNEL";

	private static final String DETACH_ACTIION = "com.alibaba.cchannel.app.detach";
	private static final IntentFilter DETACH_FILTER = new IntentFilter(
			DETACH_ACTIION);

	public final static byte VERSION = 5;


	private static final int DEFAULT_RETRY_STEP = 3;

	private HandlerThread serviceHandlerThread;

	private Handler serviceHandler;

	private String lastServerIPAddress;

	private NetworkInfo networkInfo;

	private final int MAX_RETRY_COUNT = 4;

	/**
	 * Cleared by startChannelCheckSchedule after two retry rounds; set again on a successful
	 * handshake or a network change.
	 */
	private AtomicBoolean canRetry = new AtomicBoolean(true);

	/**
	 * True only between a successful handshake or inbound traffic and the next channel failure; it
	 * gates reportMessage and wakeup.
	 */
	private AtomicBoolean readyFormCommunicate = new AtomicBoolean(false);

	private int keepAlive;

	private int retry_step = DEFAULT_RETRY_STEP;

	private int retry_count = 0;
	private int retry_delay = 0;
	private int retry_round = 0;

	private int socket_timeout_retry_count = 0;


	private volatile PingRequestACK lastPingResponse;
	private Object pingStatusLock = new Object();

	/**
	 * Starts at creation time, so connectivity broadcasts in the first 8 seconds are ignored.
	 */
	private long lastConnectivityNotificationTimestamp = System.currentTimeMillis();

	private final BroadcastReceiver networkChangeBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent == null || !"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
				return;
			}

			final long currentTimestamp = System.currentTimeMillis();

			// Broadcasts within 8000 ms of the last accepted one are dropped, e.g. one at +5 s is
			// ignored and one at +9 s is handled.
			if (currentTimestamp - lastConnectivityNotificationTimestamp <= 8000) {
				return;
			}

			networkInfo = new NetworkInfo(NetworkUtils.getNetworkSP(hostService), NetworkUtils.getNetworkType(hostService));
			Log.w("AliPush", "network changed ("
					+ networkInfo.networkType.name() + ")");
			lastConnectivityNotificationTimestamp = currentTimestamp;
			// A network change restores the full retry budget and allows retries again.
			retry_count = 0;
			retry_delay = 0;
			retry_step = DEFAULT_RETRY_STEP;
			retry_round = 0;

			canRetry.set(true);

			// With a client the socket is just reopened; without one the full init path runs.
			if (channelClient != null) {
				tryToOpenChannel();
			} else {
				initOrOpenChannel();
			}
		}
	};

	/**
	 * Guards doInitOrOpenChannel; see the rules at its check.
	 */
	private AtomicBoolean starting = new AtomicBoolean(false);

}
