/*
 * Keeps an in-memory queue of sync type names and starts them one at a time by broadcast. The
 * start prefix is joined with the head name to form the action that a per-type receiver, such as
 * the contacts or call-history one, handles. When that receiver finishes, it broadcasts
 * comodo_sync_is_finished with delete_value true, and ManageListBroadcastReceiver removes the head
 * entry and starts the next one. Timer broadcasts fill the queue from the autosync settings, and
 * sync_now requests move ahead of waiting tasks. The receivers are registered without a handler,
 * so they run on the main thread.
 */
package com.pelronex.syncReceivers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import com.pelronex.R;
import com.pelronex.customPrefs.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class ComodoSync extends Service {

	/**
	 * Lets a bound component reach this service and call addElement or addList directly.
	 */
	private final IBinder mBinder = new MyBinder();
	private SyncNowReceiver syncNowReceiver = new SyncNowReceiver();
	private FinishServiceReceiver finishReceiver = new FinishServiceReceiver();
	private TimerReceiver timerReceiver = new TimerReceiver();
	private ManageListBroadcastReceiver manageListReceiver = new ManageListBroadcastReceiver();
	/**
	 * Index 0 is the task that was last started or is about to start. Later entries wait their
	 * turn.
	 */
	private List<String> myList;
	/**
	 * Joined with a queue name to form the start action of the matching sync receiver.
	 */
	private String startComodoSync = "start_comodo_sync_";
	private ClearListWhenChangingOnManual clearListReceiver = new ClearListWhenChangingOnManual();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		myList = new ArrayList<String>();		
		// All five receivers are registered here and unregistered in onDestroy. Unregistering a
		// receiver that was never registered throws, so both places must stay in step.
		registerReceiver(finishReceiver, new IntentFilter("close_service"));
		registerReceiver(timerReceiver, new IntentFilter("repeating_broadcast"));
		registerReceiver(syncNowReceiver, new IntentFilter("sync_now"));
		registerReceiver(manageListReceiver, new IntentFilter("comodo_sync_is_finished"));
		registerReceiver(clearListReceiver, new IntentFilter("clear_service_list"));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(syncNowReceiver);
		unregisterReceiver(finishReceiver);
		unregisterReceiver(timerReceiver);
		unregisterReceiver(manageListReceiver);
		unregisterReceiver(clearListReceiver);
		if(myList!=null){
			myList.clear();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command sends repeating_broadcast, so TimerReceiver refills the queue and
		// starts it if it was idle.
		Intent manageListIntent = new Intent("repeating_broadcast");
		sendBroadcast(manageListIntent);
		return super.onStartCommand(intent, flags, startId);
	}

	public class SyncNowReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("sync_now")){
				// Add the task at the top of the array with higher priority
				String key = intent.getStringExtra("sync_now");
				addElement(key, "now");
				if (myList!=null && myList.size() == 1 && !UserInfo.getInstance().isBroadcastSyncInProgress()) {
					// Only if there is only one task regardless of priority
					// then it will start the broadcast
					// Otherwise that task will start automatically whenever the one in progress finishes
					Intent manageListIntent = new Intent("comodo_sync_is_finished");
					// delete_value false tells ManageListBroadcastReceiver to start the head entry
					// without removing it first.
					manageListIntent.putExtra("delete_value", false);
					sendBroadcast(manageListIntent);
				}
			}
		}
		
	}

	/**
	 * With "later", the element is appended if it is not already queued. With any other value and
	 * a sync in progress, it goes to index 1, right behind the running head. For example, [music,
	 * sms] plus contacts gives [music, contacts, sms]. With no sync in progress, it is inserted at
	 * index 0 without checking for an existing copy.
	 */
	public void addElement(String element, String now) {
		if (myList == null) {
			myList = new ArrayList<String>();
		}
		if (now.equals("later")) {
			// Add to the end of the list if it does not exist
			if (!myList.contains(element)) {
				myList.add(element);
			}
		} else {
			if(UserInfo.getInstance().isBroadcastSyncInProgress()){
				if (!myList.contains(element)) {
					// Add to the second place if there is already another task in progress
					if (myList.isEmpty()){
						myList.add(0, element);
					}
					else if(myList.size()== 1){
						myList.add(element);
					}
					else{
						myList.add(1, element);
					}
				} else if (myList.size() > 1 && !myList.get(0).equals(element)) {
					myList.remove(element);
					myList.add(1, element);
				} 
			}
			else{
				myList.add(0, element);
			}
		}
	}

	/**
	 * Appends every type whose autosync flag is on, in the fixed order music, pictures, videos,
	 * contacts, call history, sms. Nothing is added when both timers are manual. Nothing is added
	 * either when the mobile timer is not manual but mobile sync is disallowed, whatever the
	 * current connection.
	 */
	public void addList(Context ctx) {
		// Covers a restarted process, where no UserInfo exists yet and settings must be reloaded.
		if(UserInfo.getInstance()==null){
			UserInfo.getInstance(ctx.getApplicationContext());
			UserInfo.getInstance().loadFromPrefs();
		}
		// Add the list of all available operations for auto sync

		if (UserInfo.getInstance().getWifiTimerOption().equals(ctx.getString(R.string.manual)) 
				&& UserInfo.getInstance().getMobileTimerOption().equals(ctx.getString(R.string.manual))) {
			return;
		} else {
			// Skips auto sync if the mobile timer is set but sync over mobile connection is not allowed
			if (!UserInfo.getInstance().getMobileTimerOption().equals(ctx.getString(R.string.manual)) && 
					!UserInfo.getInstance().getPerformSyncOnMobileCon()) {
				return;
			}
		}
		if (UserInfo.getInstance().isAutosyncMusic()) {
			addElement("music", "later");
		}
		if (UserInfo.getInstance().isAutosyncPictures()) {
			addElement("pictures", "later");
		}
		if (UserInfo.getInstance().isAutosyncVideos()) {
			addElement("videos", "later");
		}
		if (UserInfo.getInstance().isAutosyncContacts()) {
			addElement("contacts", "later");
		}
		if (UserInfo.getInstance().isAutosyncCallHistory()) {
			addElement("call_history", "later");
		}
		if (UserInfo.getInstance().isAutosyncSMS()) {
			addElement("sms", "later");
		}
	}

	public class MyBinder extends Binder {
		public ComodoSync getService() {
			return ComodoSync.this;
		}
	}

	public class FinishServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("close_service")) {
				context.stopService(new Intent(context, ComodoSync.class));
			}
		}

	}

	public class ManageListBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// An empty list ignores the broadcast. delete_value defaults to true, so a finish
			// broadcast without the extra also removes the head.
			if (intent.getAction().equals("comodo_sync_is_finished") && myList != null && !myList.isEmpty()) {
				if (intent.getBooleanExtra("delete_value", true)) {
					myList.remove(0);
					// The user-cancel flag is cleared once per finished task, so an earlier cancel
					// is not reported against the next task.
					UserInfo.getInstance().setCancelSyncByUser(false);
					UserInfo.getInstance().saveToPrefs();
				}
				if (myList != null && !myList.isEmpty()) {
					context.sendBroadcast(new Intent().setAction(startComodoSync + myList.get(0)));
				}
			}
		}

	}

	public class TimerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("repeating_broadcast")) {
				boolean sendBroadcast = false;
				// A non-empty queue already has a running head whose finish broadcast will advance
				// it, so only a queue that was idle gets started here.
				sendBroadcast = myList.isEmpty();
				// Will be sent only if the list was empty before adding
				addList(context);
				if (sendBroadcast) {
					Intent manageListIntent = new Intent("comodo_sync_is_finished");
					manageListIntent.putExtra("delete_value", false);
					sendBroadcast(manageListIntent);
				}
			}
		}

	}

	public class ClearListWhenChangingOnManual extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("clear_service_list")){
				// Drops running and pending entries alike. A sync already running still finishes,
				// and its finish broadcast then finds an empty list and does nothing.
				myList.clear();
			}
		}
		
	}
}
