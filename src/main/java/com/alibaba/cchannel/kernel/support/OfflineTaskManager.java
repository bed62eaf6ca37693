/*
 * Queues deferred tasks and runs them later on a Handler. Report tasks are persisted in the
 * message SQLite database, while other tasks stay in an in-memory list guarded by taskLock.
 * executeOfflineTask snapshots both, posts each task, and removes a task from its store only after
 * it executes without throwing, so a failed task remains for the next run. The constructor also
 * creates the AttachService that AppMappingHelper reads and writes.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.cchannel.core.utils.DynamicLibLoaderUtils;
import com.alibaba.cchannel.kernel.persistence.AttachService;
import com.alibaba.cchannel.kernel.persistence.sqlite.DBOpenHelper;
import com.alibaba.cchannel.kernel.persistence.sqlite.MsgSqliteService;
import com.alibaba.cpush.client.CloudChannelClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * this will hold the offline task:
 * <ul>
 * <li>attach</li>
 * <li>detach</li>
 * <li>report</li>
 * </ul>
 * and post these tasks to a Handler for execution
 */
public class OfflineTaskManager {
	private final Context context;
	private MsgSqliteService msgSqliteService;
	private AttachService attachService;
	private Object                taskLock  = new Object();
	/**
	 * Non-report tasks only; held in memory and therefore gone when the process ends; always
	 * accessed under taskLock.
	 */
	private List<OfflineTask>     taskLists = new ArrayList<OfflineTask>();
	public OfflineTaskManager(Context context){
		this.context = context;
		DBOpenHelper dbOpenHelper = new DBOpenHelper(context, this.getDbPath());
		this.msgSqliteService = new MsgSqliteService(dbOpenHelper);
		this.attachService = new AttachService(context);
		Log.i("AliPush", "init sqlite db success");
	}
	public AttachService getAttachService() {
		return attachService;
	}

	public MsgSqliteService getMsgSqliteService() {
		return msgSqliteService;
	}

	private String getDbPath(){
		// The database file sits in a database subfolder of the shared cache directory.
		return DynamicLibLoaderUtils.getCachePath(this.context).getAbsolutePath() + File.separator + "database"+ File.separator +"cpush_data.db";
	}
	
	public OfflineTaskManager addTask(OfflineTask task){
		Log.i("AliPush", "OfflineTaskManager: add task ...");
		synchronized (taskLock) {
			this.add(task);
		}
		return this;
	}

	/**
	 * Callers hold taskLock. A ReportTask is saved to SQLite; anything else goes to the list.
	 */
	private void add(OfflineTask task){
		if (task instanceof ReportTask) {
			ReportTask reportTask = (ReportTask) task;
			msgSqliteService.save(reportTask);
		} else {
			taskLists.add(task);
		}
	}

	private void remove(OfflineTask task){
		if (task instanceof ReportTask) {
			ReportTask reportTask = (ReportTask) task;
			msgSqliteService.remove(reportTask.getId());
		} else {
			taskLists.remove(task);
		}
	}

	public void executeOfflineTask(final CloudChannelClient client, final Handler handler ){
		//get offline task list
		List<OfflineTask> tmpTasks;
		synchronized (taskLock) {
			// Copied under the lock, so tasks added or removed while posting don't disturb the
			// loop.
			tmpTasks = new ArrayList<OfflineTask>(taskLists);
		}
		// At most 1000 stored reports are picked up per call.
		List<ReportTask> reportList = msgSqliteService.getMessageList(1000);
		if(reportList != null && reportList.size() > 0){
			tmpTasks.addAll(reportList);
		}

		//once for all execute
		for(final OfflineTask task : tmpTasks){
			// Each task is posted separately. A task still pending from an earlier call can be
			// posted again, because it is removed only after it runs.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						task.execute(client);
						synchronized (taskLock) {
							OfflineTaskManager.this.remove(task);
						}
					} catch (Throwable e) {
						Log.e("AliPush", "ex", e);
					}

				}
			});
		}
	}
}
