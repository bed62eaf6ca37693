/*
 * Turns server pushes and channel status changes into Android broadcasts. The factory builds
 * DefaultImpl over an app mapping keyed by UID string, with "appID" and "packageName" values, into
 * which initAppMapping first merges the attach tasks held by the OfflineTaskManager. A push goes
 * to the package whose appID matches; a push for an unmapped appID makes the client detach that
 * appID from the server.
 */
package com.alibaba.cchannel.kernel;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.alibaba.cchannel.kernel.support.AttachTask;
import com.alibaba.cchannel.kernel.support.OfflineTaskManager;
import com.alibaba.cpush.client.ChannelStatus;
import com.alibaba.cpush.client.CloudChannelClient;
import com.alibaba.cpush.codec.Push;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class MessageBroadcastHandlerFactory {

	public MessageBroadcastHandler createPushMessageHandler(Map<String, Map<String, String>> appMapping, OfflineTaskManager offlineTaskManager) {
		return new DefaultImpl(appMapping, offlineTaskManager);
	}
	
	public class DefaultImpl implements MessageBroadcastHandler {
		
		private Map<String, Map<String, String>> appMapping;
		
		public DefaultImpl(Map<String, Map<String, String>> appMapping, OfflineTaskManager offlineTaskManager) {
			this.appMapping = initAppMapping(appMapping, offlineTaskManager);
		}
		
		/**
		 * The given map is changed in place and kept, or a new HashMap is used when it is null;
		 * each attach task replaces the whole entry for its UID, so other keys such as appKey in
		 * that entry are dropped.
		 */
		private Map<String, Map<String, String>> initAppMapping(Map<String, Map<String, String>> appMapping, 
				OfflineTaskManager offlineTaskManager) {
			if (appMapping == null) {
				appMapping = new HashMap<String, Map<String, String>>();
			}
			List<AttachTask> attachlist = offlineTaskManager.getAttachService().getAttachList();
			if (attachlist != null && attachlist.size() > 0) {
				for (AttachTask attach : attachlist) {
					Map<String, String> maps = new HashMap<String, String>();
					maps.put("appID", "" + attach.getAppId());
					maps.put("packageName", attach.getPackageName());
					appMapping.put("" + attach.getUid(), maps);
				}
			}
			return appMapping;
		}
		
		@Override
		public void onReceivedMessage(Push push, Context context, Handler handler, CloudChannelClient channelClient) {
			Intent intent = new Intent();
			intent.setAction("com.alibaba.cchannel.action.NOTIFICATION");
			
			String packageName = null;
			Set<Entry<String, Map<String, String>>> entrys =  appMapping.entrySet();
			Iterator<Entry<String, Map<String, String>>> iterator = entrys.iterator();
			// When several entries share the appID, the last one in iteration order wins.
			while (iterator.hasNext()) {
				Entry<String, Map<String, String>> entry = iterator.next();
				Map<String, String> items = entry.getValue();
				if (items != null) {
					if (push.appID == Integer.parseInt(items.get("appID"))) {
						packageName = items.get("packageName");
					}
				}
			}
			if (packageName != null) {
				intent.setPackage(packageName);
				intent.putExtra("message_data", push.content);
				intent.putExtra("appId", push.appID);
				intent.putExtra("messageId", push.messageID);
				// From API 12, FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach apps in the
				// stopped state; setFlags replaces any flags already on the intent.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
	        		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	        	}
				context.sendBroadcast(intent);
			} else {
				// No app is mapped to this appID, so the server is asked to detach it; the
				// returned future is not awaited.
				try {
					channelClient.detach(push.appID);
				} catch (Exception e) {
					Log.e("AliPush", "detach", e);
				}
			}
		}

		@Override
		public void onChannelStatusChanged(Context context, Handler handler, ChannelStatus channelStatus) {
			// No package is set, so every receiver registered for this action gets the status.
			Intent intent = new Intent("com.alibaba.cchannel.action.CHANNEL_STATUS");
			intent.putExtra("channel_status", convertStatus(channelStatus));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
        		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        	}
			context.sendBroadcast(intent);
		}
		
		/**
		 * Any status other than the three listed maps to null.
		 */
		private String convertStatus(ChannelStatus status) {
			return ChannelStatus.CONNECTED == status ? "connected" : 
					ChannelStatus.CONNECTING == status ? "connecting" : 
					ChannelStatus.DISCONNECTED == status ? "disconnected" : null;
		}
	}
}
