/*
 * When any broadcast arrives, schedules one wakeup alarm that sends a start_my_service broadcast
 * 40 seconds later.
 */
package com.pelronex.syncReceivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class BootCompletedReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent("start_my_service");
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent for this action, so after a
		// repeat run only the newest alarm stays live.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		// Set the alarm to go off in 40 seconds
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, 40);

		service.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
	}
}
