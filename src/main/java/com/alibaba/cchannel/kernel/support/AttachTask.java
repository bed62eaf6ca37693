/*
 * Mutable bean for an attached app: uid, app id, package name, account and status. Setters take
 * any value without checks, and the class has no equals, so two tasks with the same app id count
 * as different objects.
 */
package com.alibaba.cchannel.kernel.support;

/**
 * An app attached to the channel, as the attach list keeps it.
 */
public class AttachTask {

	private int uid;
	private int appId;
	private String packageName;
	private String account;
	private int status;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getAppId() {
		return appId;
	}

	public void setAppId(int appId) {
		this.appId = appId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
