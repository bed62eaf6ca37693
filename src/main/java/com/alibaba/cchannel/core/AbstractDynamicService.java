/*
 * Holds the app identity and settings for a service that is not an Android Service itself but
 * works through one. The host passes itself in and forwards onCreate, which resolves the server
 * URL from the host app's meta-data. Each setter keeps its value both in a field and in the
 * "connection_info" preferences, so the value outlives the process.
 */
package com.alibaba.cchannel.core;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of a service that runs inside a host Service, which hands on its life cycle.
 */
public abstract class AbstractDynamicService {

	/**
	 * Filled in onCreate; after that call vipServerURL is never null.
	 */
	public static class SystemSettings {
		public String vipServerURL;
	}

	public static final int START_NOT_STICKY = Service.START_NOT_STICKY;

	public static final String VIP_SERVER_URL = "vipServerURL";
	public static final String DEFAULT_VIP_SERVER_URL = "http://manager.channel.aliyun.com/init.html";

	protected Service hostService;
	protected VersionListener versionListener;

	protected int mainAppID;
	protected String mainAppKey;
	protected String mainAppAccount;
	protected String mainPackageName;

	protected final AtomicBoolean started = new AtomicBoolean(false);
	protected final SystemSettings systemSettings = new SystemSettings();

	public AbstractDynamicService() {
	}

	public AbstractDynamicService(Service hostService, VersionListener versionListener) {
		this.hostService = hostService;
		this.versionListener = versionListener;
	}

	/**
	 * Keeps DEFAULT_VIP_SERVER_URL when the package has no meta-data, the key is absent, or the
	 * package is not found.
	 */
	public void onCreate() {
		this.mainPackageName = hostService.getPackageName();
		this.systemSettings.vipServerURL = DEFAULT_VIP_SERVER_URL;
		try {
			Bundle metaData = hostService.getPackageManager().getApplicationInfo(mainPackageName,
					PackageManager.GET_META_DATA).metaData;
			if (metaData != null && metaData.getString(VIP_SERVER_URL) != null) {
				this.systemSettings.vipServerURL = metaData.getString(VIP_SERVER_URL);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public Service getHostService() {
		return hostService;
	}

	/**
	 * True when the host app is built debuggable.
	 */
	public boolean isDevelopModel() {
		return (hostService.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public void setAppID(int appID) {
		this.mainAppID = appID;
		// apply() returns at once and writes to disk in the background, so later reads through
		// these preferences see the value before the file does.
		connectionInfo().edit().putInt("appId", appID).apply();
	}

	public void setAppKey(String appKey) {
		this.mainAppKey = appKey;
		connectionInfo().edit().putString("appKey", appKey).apply();
	}

	public void setAppAccount(String account) {
		this.mainAppAccount = account;
		connectionInfo().edit().putString("account", account).apply();
	}

	/**
	 * All three setters share this one private file, reached through the application context.
	 */
	private SharedPreferences connectionInfo() {
		return hostService.getApplicationContext().getSharedPreferences("connection_info", Context.MODE_PRIVATE);
	}
}
