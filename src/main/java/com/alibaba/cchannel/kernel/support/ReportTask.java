/*
 * A message report as stored in SQLite. execute sends only msgId, appID and status as a push ack;
 * id and runCount are there for bookkeeping.
 */
package com.alibaba.cchannel.kernel.support;

import com.alibaba.cpush.client.CloudChannelClient;

/**
 * The report of what became of a pushed message; kept in SQLite while it cannot be sent.
 */
public class ReportTask implements OfflineTask {

	/**
	 * Row id from the table's AUTOINCREMENT column.
	 */
	private long id;
	private long msgId;
	private byte status;
	private long runCount;
	private int appID;

	@Override
	public void execute(CloudChannelClient channelClient) throws Exception {
		channelClient.pushAck(msgId, appID, status);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public long getRunCount() {
		return runCount;
	}

	public void setRunCount(long runCount) {
		this.runCount = runCount;
	}

	public int getAppID() {
		return appID;
	}

	public void setAppID(int appID) {
		this.appID = appID;
	}
}
