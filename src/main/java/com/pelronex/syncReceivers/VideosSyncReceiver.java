/*
 * Runs a video sync when a broadcast with the start-sync action arrives, and reports the outcome.
 * If UserInfo allows a sync, a background task marks the sync as in progress and drives a
 * MediaSyncClass set up for device videos, reducing the run to a result code. On completion the
 * flags are cleared and sendBroadcasts stores a status message in default preferences and sends
 * two broadcasts. The ctx and editor fields, set in onReceive, are shared with the later
 * callbacks.
 */
package com.pelronex.syncReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.pelronex.R;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.syncClasses.MediaSyncClass;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VideosSyncReceiver extends BroadcastReceiver {

	private final Uri VideoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	/**
	 * Includes the device model, so each model syncs videos into its own server folder.
	 */
	private final String serverPath =  "/default/Sync/Android/" + Build.MODEL + "/Video/";
	
	/**
	 * Kept so the async callbacks and message helpers can reach the Context after onReceive
	 * returns.
	 */
	private Context ctx;
	
	private SharedPreferences preferences;
	/**
	 * Set only in the start-sync branch, before any path that reaches sendBroadcasts, which writes
	 * through it.
	 */
	private SharedPreferences.Editor editor;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ctx = context;
		// A broadcast can start a fresh process, before anything has created UserInfo.
		if (UserInfo.getInstance() == null) {
			UserInfo.getInstance(context.getApplicationContext()).loadFromPrefs();
		}
		if (action.equals("start_comodo_sync_videos")) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			editor = preferences.edit();
			// The same check is repeated in doInBackground, because conditions can change before
			// the task runs.
			if (UserInfo.getInstance().canPerformSync()) {
				new AsyncTask<Void, Integer, Integer>() {
					
					@Override
					protected void onPreExecute() {
						// Saved before the background work starts, so other readers of the stored
						// UserInfo see a sync running.
						UserInfo.getInstance().setBroadcastSyncInProgress(true);
						UserInfo.getInstance().setWhichSyncIsInProgress("videos");
						UserInfo.getInstance().saveToPrefs();
					}

					@Override
					protected Integer doInBackground(Void... params) {
						int result = 0;
						// If this fails, result stays 0 and is reported with an "unavailable"
						// message.
						if (UserInfo.getInstance().canPerformSync()) {
							MediaSyncClass videosMedia = new MediaSyncClass(ctx);
							videosMedia.setMediaUri(VideoUri);
							videosMedia.setServerPath(serverPath);
							videosMedia.setNameColumn(MediaStore.Video.Media.DISPLAY_NAME);
							videosMedia.setDataColumn(MediaStore.Video.Media.DATA);
							videosMedia.setButtonKey("videos_sync");
							videosMedia.setMessageKey("videos_message");
							// Generate Server List
							videosMedia.generateServerList(0);
							// Generate Device List
							videosMedia.generateDeviceList();
							// Generate Export List
							videosMedia.generateExportList();
							// Export and Import Videos
							videosMedia.startManagingTasks();
							
							// Result codes: 3 server error, which outranks a cancel; 2 cancelled;
							// 1 success; 0 not run.
							if (videosMedia.isServerError()) {
								result = 3;
							} else if (videosMedia.isCancel()) {
								result = 2;
							} else {
								result = 1;
							}
							
						}
						return result;
					}

					@Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						// Flags are cleared and saved before the result is broadcast.
						UserInfo.getInstance().setBroadcastSyncInProgress(false);
						UserInfo.getInstance().setWhichSyncIsInProgress(null);
						UserInfo.getInstance().saveToPrefs();
						sendBroadcasts(result);
					}
					
				}.execute();
			} else {
				sendBroadcasts(0);
			}
		} 
	}
	
	/**
	 * For code 3 returns the server error text. For code 2 the stop reason is tested in order:
	 * user cancel, battery at or below 25, mobile data without permission, no internet, otherwise
	 * unknown. Any other code gets the same checks, except user cancel, with "unavailable" texts.
	 * For example, code 2 with no user cancel and battery 20 yields the low-battery stop message.
	 */
	private String getErrorMessage(int result) {
		String errorMessage;
		if (result == 3) {
			errorMessage = ctx.getString(R.string.server_error_message);
		} else if (result == 2) {
			if (UserInfo.getInstance().isCancelSyncByUser()) {
				errorMessage = ctx.getString(R.string.sync_canceled_by_user);
			} else if (UserInfo.getInstance().getBatteryLevel() <= 25) {
				errorMessage = ctx.getString(R.string.low_battery_message_stop);
			} else if (UserInfo.getInstance().isMobileConnection() && !UserInfo.getInstance().getPerformSyncOnMobileCon()) {
				errorMessage = ctx.getString(R.string.mobile_connection_message_stop);
			} else if (!UserInfo.getInstance().isInternetConnection()) {
				errorMessage = ctx.getString(R.string.no_internet_connection_message_stop); 
			} else {
				errorMessage = ctx.getString(R.string.unknown_reason_message_stop);
			}
		} else {
			if (UserInfo.getInstance().getBatteryLevel() <= 25) {
				errorMessage = ctx.getString(R.string.low_battery_message_unavailable);
			} else if (UserInfo.getInstance().isMobileConnection() && !UserInfo.getInstance().getPerformSyncOnMobileCon()) {
				errorMessage = ctx.getString(R.string.mobile_connection_message_unavailable);
			} else if (!UserInfo.getInstance().isInternetConnection()) {
				errorMessage = ctx.getString(R.string.no_internet_connection_message_unavailable);
			} else {
				errorMessage = ctx.getString(R.string.unknown_reason_message_unavailable);
			}
		}
		return errorMessage;
	}
	
	private void sendBroadcasts(int result) {
		String message = null;

		if (result == 1) {
			Calendar c = Calendar.getInstance();
			// Day-month-year with 24-hour time, appended to the last-sync label.
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			String formattedDate = df.format(new Date(c.getTimeInMillis()));
			message = ctx.getString(R.string.last_sync) + " " + formattedDate;
		} else {
			message = getErrorMessage(result);
		}

		editor.putString("videos_message", message);
		// commit writes synchronously, so the message is stored before the broadcast tells
		// listeners to read it.
		editor.commit();
		
		Intent intent = new Intent("change_status");
		// Tells the listener which button to update and which preference holds its message.
		intent.putExtra("button_key", "videos_sync");
		intent.putExtra("pref_key", "videos_message");
		ctx.sendBroadcast(intent);

		Intent manageListIntent = new Intent("comodo_sync_is_finished");
		manageListIntent.putExtra("delete_value", true);
		ctx.sendBroadcast(manageListIntent);
	}

}
