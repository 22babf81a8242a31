/*
 * Runs one contacts sync when it receives the contacts start action, then reports the result the
 * same way as the call-history receiver. The background step takes one of two paths. While
 * UserInfo reports a first sync, it runs FirstSyncClass. Otherwise it runs SecondSyncClass, which
 * builds the current lists, calls the getters that read previous lists from file, and derives
 * delete, merge, import and export lists. Both paths call
 * generatePreviousServerNamesAndDeviceNames after startManagingTasks. onPostExecute clears the
 * shared busy flag, and sendBroadcasts saves a status text and advances the queue.
 */
package com.pelronex.syncReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelronex.R;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.syncClasses.FirstSyncClass;
import com.pelronex.syncClasses.SecondSyncClass;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ContactsSyncReceiver extends BroadcastReceiver {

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
		if (action.equals("start_comodo_sync_contacts")) {
			// editor is kept in a field for sendBroadcasts, which runs later on the main thread.
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			editor = preferences.edit();
			if (UserInfo.getInstance().canPerformSync()) {
				new AsyncTask<Void, Integer, Integer>() {

					@Override
					protected void onPreExecute() {
						// The busy flag is saved before the work starts, so the queue puts
						// sync_now requests behind this task.
						UserInfo.getInstance().setBroadcastSyncInProgress(true);
						UserInfo.getInstance().setWhichSyncIsInProgress("contacts");
						UserInfo.getInstance().saveToPrefs();
					}

					@Override
					protected Integer doInBackground(Void... params) {
						// Checked again on the worker thread, because conditions may have changed
						// since onReceive.
						if (UserInfo.getInstance().canPerformSync()) {
							// getFirstSync stays true until a first sync ends with no server,
							// write or cancel flag set.
							if (UserInfo.getInstance().getFirstSync()) {

								// Start first contacts sync here

								FirstSyncClass firstContactsSync = new FirstSyncClass(ctx);
								firstContactsSync.setButtonKey("contacts_sync");
								firstContactsSync.setMessageKey("contacts_message");
								firstContactsSync.generateServerDisplayNames(0);
								firstContactsSync.generateDeviceDisplayNames();
								firstContactsSync.generateImportList();
								firstContactsSync.generateExportList();
								firstContactsSync.generateMergeList();
								firstContactsSync.startManagingTasks();
								// This is called before the flags are checked, so it runs even
								// when the sync was stopped.
								firstContactsSync.generatePreviousServerNamesAndDeviceNames(0);

								// Flags are checked in priority order: server error gives 3, then
								// write error gives 4, then cancel gives 2. For example, a
								// cancelled run that also failed to write reports 4.
								if(firstContactsSync.isServerError()){
									return 3;
								}
								else if(firstContactsSync.isErrorWritingFile()){
									return 4;
								}
								else if(firstContactsSync.isCancel()){
									return 2;
								}
								// setFirstSync true to false, only once the first sync has ended well
								UserInfo.getInstance().setFirstSync(false);

							} else {
								// Start second sync here

								SecondSyncClass secondContactsSync = new SecondSyncClass(ctx);
								secondContactsSync.setButtonKey("contacts_sync");
								secondContactsSync.setMessageKey("contacts_message");
								secondContactsSync.generateCurrentServer(0);
								secondContactsSync.generateCurrentDevice();
								// The steps run in a fixed sequence: current lists, previous
								// lists, differences, delete lists, merge, import and export
								// lists, then startManagingTasks.
								secondContactsSync.getPreviousDeviceListFromFile();
								secondContactsSync.getPreviousServerListFromFile();
								secondContactsSync.generatePrevDevice_currentDevice();
								secondContactsSync.generatePrevServer_currentServer();
								secondContactsSync.generateDeleteFromDeviceList();
								secondContactsSync.generateDeleteFromServerList();
								secondContactsSync.generateMergeList();
								secondContactsSync.generateImportList();
								secondContactsSync.generateExportList();
								secondContactsSync.startManagingTasks();
								secondContactsSync.generatePreviousServerNamesAndDeviceNames(0);
								// Priority here is server 3, write 4, read 5, then cancel 2. Code
								// 5 is possible only on this path, because only this path calls
								// the from-file getters.
								if(secondContactsSync.isServerError()){
									return 3;
								}
								else if(secondContactsSync.isErrorWritingFile()){
									return 4;
								}
								else if(secondContactsSync.isErrorReadingFile()){
									return 5;
								}
								else if(secondContactsSync.isCancel()){
									return 2;
								}
							}
							// Both paths reach success, code 1, when no flag was set.
							return 1;
						}
						else{
							// Cannot perform sync because of the
							// given reason (low battery, mobile
							// connection or other)
							return 0;
						}
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						// This runs on the main thread. The busy flag is cleared before the finish
						// broadcast, so the next queued task does not find a sync still in
						// progress.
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
	 * Extends the shared mapping with codes 4 and 5 for file write and read errors. For code 2 the
	 * first matching cause wins, in the order user cancel, battery at or below 25, forbidden
	 * mobile connection, no internet. Every other code, including 0, takes the unavailable texts.
	 */
	private String getErrorMessage(int result){
		String errorMessage="";
		if (result == 3) {
			// Server error
			errorMessage = ctx.getString(R.string.server_error_message);
		} else if (result == 4) {
			errorMessage = ctx.getString(R.string.sync_there_was_an_error_writing_to_file);
		}else if (result == 5) {
			errorMessage = ctx.getString(R.string.sync_there_was_an_error_reading_file);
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
		} 
		else {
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
	 * commit writes contacts_message to disk before change_status asks listeners to refresh the
	 * contacts_sync button from that key. The finish broadcast with delete_value true then removes
	 * this task from the queue head and starts the next one.
	 */
	private void sendBroadcasts(int result){
		String message="";
		if (result == 1) {
			Calendar c = Calendar.getInstance();
		    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		    String resultdate = sdf.format(new Date(c.getTimeInMillis()));
			message =ctx.getString(R.string.last_sync) + " " + resultdate;
		} else {
			message = getErrorMessage(result);
		}
			//save values
		editor.putString("contacts_message",message);
		editor.commit();
			//send broadcasts
		Intent intent = new Intent("change_status");
		intent.putExtra("button_key", "contacts_sync");
		intent.putExtra("pref_key", "contacts_message");
		ctx.sendBroadcast(intent);
			
		Intent manageListIntent = new Intent("comodo_sync_is_finished");
		manageListIntent.putExtra("delete_value", true);
		ctx.sendBroadcast(manageListIntent);
	}
}
