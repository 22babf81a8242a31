/*
 * Relays each received broadcast, such as the alarm StartServiceReceiver schedules, as an implicit
 * "repeating_broadcast" intent.
 */
package com.pelronex.syncReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RepeatingBroadcast extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent().setAction("repeating_broadcast"));
	}
	
}
