/*
 * Exposes the push channel to client apps over Binder: each call identifies the caller by its
 * Binder UID, resolves that UID to a package through the PackageManager and to an app record in
 * channelService's app mapping, keyed by the UID as a decimal string and holding "appID", "appKey"
 * and "packageName". Calls that talk to the server are wrapped as OfflineTask objects and passed
 * to executeTask, which runs them at once when the channel is ready and otherwise queues them on
 * channelService. Replies are awaited on the Future returned by CloudChannelClient, for
 * REQUEST_TIMEOUT seconds or 30 seconds depending on the call.
 */
package com.alibaba.cchannel.kernel;

import android.os.RemoteException;
import android.util.Log;

import com.alibaba.cchannel.core.IChannelService;
import com.alibaba.cchannel.core.utils.SystemUtils;
import com.alibaba.cchannel.kernel.support.OfflineTask;
import com.alibaba.cchannel.kernel.support.ReportTask;
import com.alibaba.cpush.client.CloudChannelClient;
import com.alibaba.cpush.codec.AttachACK;
import com.alibaba.cpush.codec.DetachACK;
import com.alibaba.cpush.codec.InnerResponse;
import com.alibaba.cpush.codec.StatusCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class IChannelServiceStub extends IChannelService.Stub {

	private static final String SET_ACCEPT_TIME_URL = "/alipushManagerService/setAppDeviceAcceptConfig";
	
	private static final String ADD_TAG = "/putTagOnDevice";
	private static final String REMOVE_TAG = "/delTagOnDevice";
	
	/**
	 * Seconds to wait on attach, detach and innerRequest replies; setAcceptTime and processTag
	 * wait 30 seconds instead.
	 */
	public static final int REQUEST_TIMEOUT = 15; // 15 seconds
	
	private ChannelService channelService;
	
	public IChannelServiceStub(ChannelService service) {
		this.channelService = service;
	}
	
	@Override
	public String getDeviceID() throws RemoteException {
		return channelService.getDeviceID();
	}

	@Override
	public boolean addTag(String tag) throws RemoteException {
		return processTag(tag, ADD_TAG);
	}

	@Override
	public boolean removeTag(String tag) throws RemoteException {
		return processTag(tag, REMOVE_TAG);
	}
	
	/**
	 * Attaches the calling app with the given account, but only when the caller's UID maps to a
	 * package and needToAttach approves the UID and account pair; the ACK is handled in
	 * buildAttachTask.
	 */
	@Override
	public void bindAccount(final int appID, final String appKey, String account) throws RemoteException {
		final int uid = getCallingUid();
		final String packageName = getPackageName(uid);
		if (packageName == null) {
			Log.e("AliPush", "bindAccount (invalid caller ...)");
		} else {
			if (channelService.getAppMappingHelper().needToAttach(uid, account)) {
				buildAttachTask(uid, appID, appKey, account, packageName, true);
			}
		}
	}

	/**
	 * Records a mapping for the caller without contacting the server, and only for the main
	 * package; a caller with no package yields null, which never equals the main package name and
	 * is rejected.
	 */
	@Override
	public void _mappingMaster(int appID, String account) {
		int uid = getCallingUid();
		String packageName = getPackageName(uid);
		if (!channelService.getMainPackageName().equals(packageName)) {
			Log.e("AliPush", "mappingMaster (invalid caller ...)");
		} else {
			channelService.getAppMappingHelper().mappingApp(uid, appID, packageName, account);
		}
	}
	
	/**
	 * Unbinds by attaching again with an empty account and the appID and appKey stored at bind
	 * time; callers with no app record are only logged by getAppInfo.
	 */
	@Override
	public void unbindAccount() throws RemoteException {
		int uid = getCallingUid();
		Map<String, String> appInfo = getAppInfo(uid);
		if (appInfo != null) {
			buildAttachTask(uid, Integer.parseInt(appInfo.get("appID")), appInfo.get("appKey"), "", getPackageName(getCallingUid()), false);
		}
	}

	@Override
	public void unregister() throws RemoteException {
		// Captured during the Binder call because the task may run later from the offline queue,
		// where getCallingUid would report this process instead of the client.
		final int uid = getCallingUid();
		OfflineTask task = new OfflineTask() {
			@Override
			public void execute(CloudChannelClient channelClient) throws Exception {
				Map<String, String> appInfo = IChannelServiceStub.this.getAppInfo(uid);
				if (appInfo != null) {
					Future<DetachACK> result = channelClient.detach(Integer.parseInt(appInfo.get("appID")));
					DetachACK ack = result.get(REQUEST_TIMEOUT,TimeUnit.SECONDS);
					// A null ACK is reported like a rejected identity, and in both cases the
					// mapping is still removed below; a TimeoutException from get instead skips
					// removeApp.
					if (ack == null || ack.statusCode == StatusCode.reject_identity_invalid) {
						String error = "Invalid appID or appKey";
						Log.e("AliPush", "unregister (" + error + ")");
						IChannelServiceStub.this.channelService.showMessage(error);
					}
					IChannelServiceStub.this.channelService.getAppMappingHelper().removeApp(uid);
				}
			}
		};
		executeTask(task);
	}

	/**
	 * Unlike executeTask, this never queues: with no connected client it throws at once. A null
	 * response yields null, and any failure, the 15 second timeout included, is rethrown as a
	 * RemoteException carrying the cause.
	 */
	@Override
	public String innerRequest(String url, String requestBody) throws RemoteException {
		CloudChannelClient channelClient = channelService.getChannelClient();
		if (channelClient == null || channelClient.isConnected() == false) {
			RemoteException remoteExecption = new RemoteException();
			remoteExecption.initCause(new RuntimeException("Channel is not opened!"));
			throw remoteExecption;
		} else {
			try {
				Future<InnerResponse> result = channelClient.innerRequest(url, requestBody);
				InnerResponse response = result.get(REQUEST_TIMEOUT, TimeUnit.SECONDS);
				return response != null ? response.responseBody : null;
			} catch (Exception e) {
				RemoteException remoteExecption = new RemoteException();
				remoteExecption.initCause(e);
				throw remoteExecption;
			}
		}
	}

	@Override
	public void wakeup() throws RemoteException {
		channelService.wakeup();
	}
	
	/**
	 * Callers without a usable appID are ignored. Persistent reports go through executeTask as a
	 * ReportTask, so they are queued while the channel is down; others are acknowledged directly
	 * through channelService.ackMessage.
	 */
	@Override
	public void reportMessage(long messageId, byte type, boolean persistence) throws RemoteException {
		int appID = getAppID(getCallingUid());
		if (appID != -1) {
			if (persistence) {
				ReportTask task = new ReportTask();
				task.setAppID(appID);
				task.setMsgId(messageId);
				task.setStatus(type);
				executeTask(task);
			} else {
				channelService.ackMessage(appID, messageId, type);
			}
		}
	}

	/**
	 * Sends the caller's accepted time window; startMS and endMS hold minutes, sent as startMinute
	 * and endMinute. The UID is captured now for the same reason as in unregister.
	 */
	@Override
	public void setAcceptTime(final int startH, final int startMS, final int endH, final int endMS) throws RemoteException {
		final int uid = getCallingUid();
		OfflineTask task = new OfflineTask() {
			@Override
			public void execute(CloudChannelClient channelClient) throws Exception {
				int appId = IChannelServiceStub.this.getAppID(uid);
				if (appId != -1) {
					try {
						// acceptType is 0 when every value is zero or start equals end (08:30 to
						// 08:30 gives 0), 2 for exactly 00:00 to 23:59, and 1 for any other window
						// such as 22:00 to 07:00.
						int acceptType = 1;
						if((startH == 0 && startMS == 0 && endH == 0 && endMS == 0) || (startH == endH && startMS == endMS) ){
							acceptType = 0;
						}else if(startH == 0 && startMS == 0 && endH == 23 && endMS == 59){
							acceptType = 2;
						}else{
							acceptType = 1;
						}
						
						JSONObject json = new JSONObject();
						json.put("appId", appId);
						json.put("deviceId", IChannelServiceStub.this.channelService.getDeviceID());
						json.put("acceptType", acceptType);
						json.put("startHour", startH);
						json.put("startMinute", startMS);
						json.put("endHour", endH);
						json.put("endMinute", endMS);
						
						Future<InnerResponse> result = channelClient.innerRequest(SET_ACCEPT_TIME_URL, json.toString());
						InnerResponse response = result.get(30*1000, TimeUnit.MILLISECONDS);
					} catch (Exception e) {
						// Rethrown so that, when executeTask runs the task directly, the client
						// receives it as a RemoteException.
						Log.e("AliPush", "setAcceptTime failed!", e);
						throw e;
					}
				}
			}
		};
		executeTask(task);
	}

	public String getMainPackageName() throws RemoteException {
		return channelService.getMainPackageName();
	}
	
	/**
	 * Collects the packageName of every mapped app, one per mapping entry, in the map's iteration
	 * order.
	 */
	public List<String> getAttachedApplications() throws RemoteException {
		List<String> apps = new ArrayList<String>();
		
		Map<String, Map<String, String>> mapping = channelService.getAppMapping();
		for (Map.Entry<String, Map<String, String>> entry : mapping.entrySet()) {
			apps.add(entry.getValue().get("packageName"));
		}
		return apps;
	}
	
	public byte getSDKVersion() {
		return channelService.getSDKVersion();
	}

	public void restart() throws RemoteException {
		SystemUtils.restartSelf(channelService.getHostService());
	}

	@Override
	public boolean isReadyForCommunicate() throws RemoteException {
		return channelService.isReadyForCommunicate();
	}
	
	/**
	 * Runs the task on the calling thread when channelService reports it ready, turning any
	 * failure into a RemoteException with the cause; otherwise the task goes to addOfflineTask and
	 * this call returns normally, so a failure in a later run never reaches this caller.
	 */
	private void executeTask(OfflineTask task) throws RemoteException {
		CloudChannelClient channelClient = channelService.getChannelClient();
		if (channelService.isReadyForCommunicate()) {
			try {
				task.execute(channelClient);
			} catch (Exception e) {
				RemoteException remoteExecption = new RemoteException();
				remoteExecption.initCause(e);
				throw remoteExecption;
			}
		} else {
			channelService.addOfflineTask(task);
		}
	}
	
	/**
	 * On an accepted ACK, records the mapping and then stores appKey into that record, which
	 * unbindAccount reuses; the put relies on mappingApp having created an entry under the UID
	 * string. isBind only selects the log wording.
	 */
	private void buildAttachTask(final int uid,final int appID, final String appKey, final String account, final String packageName, 
			final boolean isBind) throws RemoteException {
		OfflineTask task = new OfflineTask() {
			@Override
			public void execute(CloudChannelClient channelClient) throws Exception {
				Future<AttachACK> result = channelClient.attach (ChannelService.VERSION, appID, appKey, account, packageName);
				AttachACK ack = result.get(REQUEST_TIMEOUT,TimeUnit.SECONDS);
				if (ack == null || ack.statusCode == StatusCode.reject_identity_invalid) {
					String error = "Invalid appID or appKey (" + appID + ")";
					Log.e("AliPush", "bindAccount (" + error + ")");
					IChannelServiceStub.this.channelService.showMessage(error);
				} else {
					IChannelServiceStub.this.channelService.getAppMappingHelper().mappingApp(uid, appID, packageName, account);
					IChannelServiceStub.this.channelService.getAppMapping().get("" + uid).put("appKey", appKey);
					Log.d("AliPush", String.format("%s (%s) : %s , master(%s)", (isBind ? "bindAccount" : "unbindAccount"), appID, 
							ack.statusCode, IChannelServiceStub.this.channelService.getMainPackageName()));
				}
			}
		};
		executeTask(task);
	}
	
	/**
	 * Uses the first package of the UID, so with a shared UID only that one is reported; an
	 * unknown UID yields null.
	 */
	private String getPackageName(int uid) {
		String[] packages = channelService.getHostService().getPackageManager().getPackagesForUid(uid);
		return packages != null && packages.length > 0 ? packages[0] : null;
	}
	
	/**
	 * Returns null for callers without a record, logging their package name, which may itself be
	 * null.
	 */
	private Map<String, String> getAppInfo(int uid) {
		Map<String, String> appInfo = channelService.getAppMapping().get(""+uid);
		if (appInfo == null) {
			String packageName = getPackageName(uid);
			Log.e("AliPush", "unregister ('" + packageName + "' is not bind.)");
		}
		return appInfo;
	}
	
	/**
	 * Returns -1 when the caller has no record, the record lacks "appID", or its value does not
	 * parse as an int.
	 */
	private int getAppID(int uid) {
		Map<String, String> appInfo = getAppInfo(uid);
		if (appInfo != null) {
			if (appInfo.containsKey("appID")) {
				try {
					return Integer.parseInt(appInfo.get("appID"));
				} catch (Exception e) {}
			}
		}
		return -1;
	}

	/**
	 * Adds or removes a tag on the server for the calling app.
	 * @param tag the tag to add or remove.
	 * @param requestURL the server path of the tag operation.
	 * @return false if the caller is not bound or the request failed, true otherwise.
	 */
	private boolean processTag(String tag, String requestURL) throws RemoteException {
		boolean flag = false;
		int uid = getCallingUid() ;
		Map<String, String> appInfo = getAppInfo(uid) ;
		if (appInfo != null) {
			// The appId is sent as the string stored in the mapping. Any exception, a 30 second
			// timeout included, leaves flag false, as does a null response.
			try {
				JSONObject json = new JSONObject();
				json.put("appId", appInfo.get("appID"));
				json.put("tagName", tag);
				Future<InnerResponse> result = channelService.getChannelClient().innerRequest(requestURL, json.toString());
				InnerResponse response = result.get(30*1000, TimeUnit.MILLISECONDS);
				flag = response != null;
			} catch (Exception e) {
			}
		}
		return flag;
	}
}
