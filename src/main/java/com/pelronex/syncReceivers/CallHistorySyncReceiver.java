/*
 * Runs one call-log sync when it receives the call-history start action, then reports how it went.
 * The work runs in an AsyncTask. onPreExecute marks the shared UserInfo as busy with call_history.
 * doInBackground drives a LogSyncClass through building its lists and managing tasks, then returns
 * a result code. onPostExecute clears the busy flag, and sendBroadcasts stores a status message
 * and signals the queue. The codes are 0 for unavailable, 1 for success, 2 for stopped and 3 for
 * server error.
 */
package com.pelronex.syncReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import com.pelronex.R;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.syncClasses.LogSyncClass;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CallHistorySyncReceiver extends BroadcastReceiver {

	private final Uri CallHistoryUri = CallLog.Calls.CONTENT_URI;
	/**
	 * Both paths include Build.MODEL, so every device of the same model uses the same folder.
	 */
	private final String serverPath = "/default/Sync/Android/" + Build.MODEL + "/Call History/";
	private final String sdCardPath = Environment.getExternalStorageDirectory() + "/COMODO Cloud/Sync/Android/" + Build.MODEL + "/Call History/";
	/**
	 * ctx and editor are set in onReceive and read later by sendBroadcasts, which runs on the main
	 * thread after the background work ends.
	 */
	private Context ctx;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		this.ctx = context;
		// A broadcast can start a fresh process, before anything has created UserInfo.
		if (UserInfo.getInstance() == null) {
			UserInfo.getInstance(context.getApplicationContext()).loadFromPrefs();
		}
		// Any other action is ignored and sends nothing, not even a finish broadcast.
		if (action.equals("start_comodo_sync_call_history")) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			editor = preferences.edit();
			// When sync is not possible, no task starts and result 0 is reported at once, so the
			// queue still moves on to its next entry.
			if (UserInfo.getInstance().canPerformSync()) {
				new AsyncTask<Void, Integer, Integer>() {

					@Override
					protected void onPreExecute() {
						// The busy flag is saved before the work starts, so a sync_now request
						// that comes in meanwhile is queued right behind this task, not ahead of
						// it.
						UserInfo.getInstance().setBroadcastSyncInProgress(true);
						UserInfo.getInstance().setWhichSyncIsInProgress("call_history");
						UserInfo.getInstance().saveToPrefs();
					}

					@Override
					protected Integer doInBackground(Void... params) {
						// Checked again on the worker thread, because battery or connection may
						// have changed since onReceive.
						if (UserInfo.getInstance().canPerformSync()) {
							LogSyncClass callHistoryLog = new LogSyncClass(ctx);
							callHistoryLog.setLogUri(CallHistoryUri);
							callHistoryLog.setSdCardPath(sdCardPath);
							callHistoryLog.setServerPath(serverPath);
							callHistoryLog.setButtonKey("call_history_sync");
							callHistoryLog.setMessageKey("call_history_message");
							callHistoryLog.generateServerList(0);
							callHistoryLog.generateDeviceListOfXmls();
							callHistoryLog.generateExportList();
							callHistoryLog.startManagingTasks();
							// A server error outranks a cancel: if both flags are set, the result
							// is 3.
							if (callHistoryLog.isServerError()) {
								return 3;
							} else if (callHistoryLog.isCancel()) {
								return 2;
							} else {
								return 1;
							}
						} else {
							return 0;
						}
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						// This runs on the main thread. The busy flag is cleared before
						// sendBroadcasts, so the next task that the queue starts does not find a
						// sync still marked in progress.
						UserInfo.getInstance().setBroadcastSyncInProgress(false);
						UserInfo.getInstance().setWhichSyncIsInProgress(null);
						UserInfo.getInstance().saveToPrefs();
						sendBroadcasts(result);
					}

				}.execute();
			}
			else{
				sendBroadcasts(0);
			}
		}
	}

	/**
	 * Turns a result code other than 1 into a user message. For code 2 the first matching cause
	 * wins, checked in this order: user cancel, battery at or below 25, mobile connection without
	 * permission, no internet. For example, battery at 20 on a forbidden mobile link gives the low
	 * battery text. Every other code, 0 included, takes the unavailable branch.
	 */
	private String getErrorMessage(int result){
		String errorMessage="";
		if (result == 3) {
			// Server error
			errorMessage = ctx.getString(R.string.server_error_message);
		} else if (result == 2) {
			// something went wrong so operation was stopped
			if(UserInfo.getInstance().isCancelSyncByUser()){
				errorMessage = ctx.getString(R.string.sync_canceled_by_user);
			}
			else if (UserInfo.getInstance().getBatteryLevel()<=25){
				errorMessage = ctx.getString(R.string.low_battery_message_stop);
			}
			else if(UserInfo.getInstance().isMobileConnection() && !UserInfo.getInstance().getPerformSyncOnMobileCon()){
				errorMessage = ctx.getString(R.string.mobile_connection_message_stop);
			}
			else if(!UserInfo.getInstance().isInternetConnection()){
				errorMessage = ctx.getString(R.string.no_internet_connection_message_stop);
			}
			else{
				errorMessage = ctx.getString(R.string.unknown_reason_message_stop);
			}
		} else {
			// Device unavailable for sync
			if (UserInfo.getInstance().getBatteryLevel()<=25){
				// not enought battery
				errorMessage = ctx.getString(R.string.low_battery_message_unavailable);
			}
			else if(UserInfo.getInstance().isMobileConnection() && !UserInfo.getInstance().getPerformSyncOnMobileCon()){
				// does not have wifi and mobile connection prohibited by settings
				errorMessage = ctx.getString(R.string.mobile_connection_message_unavailable);
			}
			else if(!UserInfo.getInstance().isInternetConnection()){
				// does not have any connection at all
				errorMessage = ctx.getString(R.string.no_internet_connection_message_unavailable);	
			}
			else{
				errorMessage = ctx.getString(R.string.unknown_reason_message_unavailable);	
			}
		}
		return errorMessage;
	}
	
	/**
	 * commit writes call_history_message to disk before change_status tells listeners which button
	 * and preference key to refresh. The finish broadcast with delete_value true then makes the
	 * queue drop its head entry and start the next one.
	 */
	private void sendBroadcasts(int result){
		String message="";
		if (result == 1) {
			Calendar c = Calendar.getInstance();
		    // On success the message is last_sync followed by the day-month-year and 24-hour time,
		    // in the default locale and time zone.
		    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		    String resultdate = sdf.format(new Date(c.getTimeInMillis()));
			message =ctx.getString(R.string.last_sync) + " " + resultdate;
		} else {
			message = getErrorMessage(result);
		}
			//save values
		editor.putString("call_history_message",message);
		editor.commit();
			//send broadcasts
		Intent intent = new Intent("change_status");
		intent.putExtra("button_key", "call_history_sync");
		intent.putExtra("pref_key", "call_history_message");
		ctx.sendBroadcast(intent);
			
		Intent manageListIntent = new Intent("comodo_sync_is_finished");
		manageListIntent.putExtra("delete_value", true);
		ctx.sendBroadcast(manageListIntent);
	}
	
}
