/*
 * Schedules and cancels alarms that start a service. Alarms use elapsed-realtime wake-ups, so time
 * asleep counts and the device is woken.
 */
package com.alibaba.cchannel.core.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmUtils {

	public static PendingIntent createPendingIntent(Context context, Class<?> serviceClass, String action) {
		Intent intent = new Intent(context, serviceClass);
		intent.setAction(action);
		// Request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent for the same class
		// and action, so cancelAlarm matches what startAlarm set.
		return PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * @param seconds delay, and interval when repeating
	 */
	public static void startAlarm(Context context, PendingIntent operation, int seconds, boolean repeating) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The long multiply avoids int overflow; 270 seconds fires 270000 ms from now and then
		// repeats every 270000 ms.
		long triggerAt = SystemClock.elapsedRealtime() + seconds * 1000L;
		if (repeating) {
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, seconds * 1000L, operation);
		} else {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, operation);
		}
	}

	public static void cancelAlarm(Context context, PendingIntent operation) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(operation);
	}
}
