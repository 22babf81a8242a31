/*
 * Runs an SMS sync when a "start_comodo_sync_sms" broadcast arrives and reports the result.
 * onReceive ensures UserInfo exists and, if sync is allowed, starts an AsyncTask. onPreExecute
 * records "sms" as the running sync, doInBackground configures a LogSyncClass with the SMS content
 * URI, a local folder on external storage and a server folder, and onPostExecute clears the record
 * and calls sendBroadcasts. Result codes are 0 for not allowed, 1 for done, 2 for cancelled and 3
 * for server error. sendBroadcasts converts the code to text, saves it under "sms_message" and
 * notifies listeners through the ctx and editor fields set in onReceive.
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

import com.pelronex.R;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.syncClasses.LogSyncClass;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This class controls the SMS Sync process.
 * 
 */
public class SmsSyncReceiver extends BroadcastReceiver {

	/**
	 * Parsed into a Uri only when the LogSyncClass is configured.
	 */
	private final String SmsUri = "content://sms";	
	/**
	 * The remote folder keyed by device model, e.g. "/default/Sync/Android/ABC/SMS/" for model
	 * "ABC".
	 */
	private final String serverPath = "/default/Sync/Android/" + Build.MODEL + "/SMS/";
	/**
	 * A local folder under external storage, also keyed by model, handed to LogSyncClass as its SD
	 * card path.
	 */
	private final String sdCardPath = Environment.getExternalStorageDirectory() + "/COMODO Cloud/Sync/Android/" + Build.MODEL + "/SMS/";
	private Context ctx;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		ctx = context;
		// A broadcast can start a fresh process, before anything has created UserInfo.
		if (UserInfo.getInstance() == null) {
			UserInfo.getInstance(context.getApplicationContext()).loadFromPrefs();
		}
		
		// Other actions do nothing, so no status is written for them.
		if (action.equals("start_comodo_sync_sms")) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			editor = preferences.edit();
			
			// If sync is refused here, code 0 is reported at once without starting a task.
			if(UserInfo.getInstance().canPerformSync()){
				new AsyncTask<Void, Integer, Integer>(){

			        @Override
					protected void onPreExecute() {
					    UserInfo.getInstance().setBroadcastSyncInProgress(true);
					    UserInfo.getInstance().setWhichSyncIsInProgress("sms");
					    UserInfo.getInstance().saveToPrefs();
					}
			        
			        @Override
					protected Integer doInBackground(Void... params)
					{
						Integer result = 0;
						// Rechecked in the background; if sync has become disallowed, the task
						// returns 0 and reports an "unavailable" text.
						if(UserInfo.getInstance().canPerformSync()){
							
							LogSyncClass smsLog = new LogSyncClass(ctx);
							smsLog.setLogUri(Uri.parse(SmsUri));
							smsLog.setSdCardPath(sdCardPath);
							smsLog.setServerPath(serverPath);
							smsLog.setButtonKey("sms_sync");
							smsLog.setMessageKey("sms_message");				
							// Unlike the media receivers, the device list step here is
							// generateDeviceListOfXmls; all list steps still precede
							// startManagingTasks.
							smsLog.generateServerList(0);
							smsLog.generateDeviceListOfXmls();
							smsLog.generateExportList();
							smsLog.startManagingTasks();
							
							// The server error flag is checked before the cancel flag, so 3 takes
							// priority over 2.
							if(smsLog.isServerError()){
								result = 3;
							}
							else{
							    if(smsLog.isCancel()){
							    	result = 2;
							    }
							    else{
							    	result = 1;
							    }
							}
						}
						return result;
					}

			        @Override
					protected void onPostExecute(Integer result) {
						super.onPostExecute(result);
						// The running-sync state is reset and persisted before sendBroadcasts
						// notifies listeners.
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
	 * Maps codes other than 1 to text. 3 gives the server error text; 2 gives a "stop" text chosen
	 * by user cancel, battery at or below 25, mobile data without permission, no internet, or else
	 * unknown. Any other code picks an "unavailable" text by the same order without the
	 * user-cancel test. Example: code 2 on mobile data with mobile sync off and battery 50 gives
	 * mobile_connection_message_stop.
	 */
	private String getErrorMessage(int result){
		return (result == 3) ? ctx.getString(R.string.server_error_message) : 
			   (result == 2) ? ((UserInfo.getInstance().isCancelSyncByUser()) ? ctx.getString(R.string.sync_canceled_by_user) : 
				                ((UserInfo.getInstance().getBatteryLevel() <= 25) ? ctx.getString(R.string.low_battery_message_stop) :
					            ((UserInfo.getInstance().isMobileConnection() && UserInfo.getInstance().getPerformSyncOnMobileCon()==false) ? ctx.getString(R.string.mobile_connection_message_stop) :
						        (!UserInfo.getInstance().isInternetConnection()) ? ctx.getString(R.string.no_internet_connection_message_stop) :
						        ctx.getString(R.string.unknown_reason_message_stop)
					            ))) : (UserInfo.getInstance().getBatteryLevel() <= 25) ? ctx.getString(R.string.low_battery_message_unavailable) :
			   (UserInfo.getInstance().isMobileConnection() && UserInfo.getInstance().getPerformSyncOnMobileCon()==false) ? ctx.getString(R.string.mobile_connection_message_unavailable) :
			   (!UserInfo.getInstance().isInternetConnection()) ? ctx.getString(R.string.no_internet_connection_message_unavailable) :
			    ctx.getString(R.string.unknown_reason_message_unavailable);
	}
	
	private void sendBroadcasts(int result){
		
		String message;
		
		// Success stores "last sync" with the current local time in day-month-year 24-hour form.
		if(result == 1){
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			String last_sync = sdf.format(new Date(cal.getTimeInMillis()));
			message = ctx.getString(R.string.last_sync) + " " + last_sync;
		}
		else{
			message = getErrorMessage(result);			
		}
		
		// Committed synchronously so that listeners find the text when the broadcast arrives.
		editor.putString("sms_message", message);
		editor.commit();
		
		// Carries the preference key so the receiver can read the new "sms_message" text.
		Intent intent = new Intent("change_status");
		intent.putExtra("button_key", "sms_sync");
		intent.putExtra("pref_key", "sms_message");
		ctx.sendBroadcast(intent);
		// A final broadcast announcing that the sync is finished, with delete_value set to true.
		Intent manageListIntent = new Intent("comodo_sync_is_finished");
		manageListIntent.putExtra("delete_value", true);
		ctx.sendBroadcast(manageListIntent);
	}
	
}
