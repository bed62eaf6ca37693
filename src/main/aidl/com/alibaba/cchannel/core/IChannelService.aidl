package com.alibaba.cchannel.core;

interface IChannelService {
	String getDeviceID();
	boolean addTag(String tag);
	boolean removeTag(String tag);
	void bindAccount(int appID, String appKey, String account);
	void _mappingMaster(int appID, String account);
	void unbindAccount();
	void unregister();
	String innerRequest(String url, String requestBody);
	void wakeup();
	void reportMessage(long messageId, byte type, boolean persistence);
	void setAcceptTime(int startH, int startMS, int endH, int endMS);
	String getMainPackageName();
	List<String> getAttachedApplications();
	byte getSDKVersion();
	void restart();
	boolean isReadyForCommunicate();
}
