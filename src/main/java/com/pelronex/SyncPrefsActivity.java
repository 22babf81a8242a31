/*
 * Preference screen for six sync categories: music, pictures, videos, contacts, call history and
 * SMS. Each category has a clickable entry whose summary is its last stored status message, and an
 * auto-sync checkbox backed by UserInfo. Clicking an entry broadcasts "sync_now" with the category
 * name. Clicking the category already syncing also requests cancellation and aborts the shared
 * HTTP request and client in the background. While resumed, a "change_status" receiver refreshes
 * one entry's summary from a shared-preference key named in the broadcast.
 */
package com.pelronex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelronex.api.ApiExecutor;
import com.pelronex.customPrefs.UserInfo;

public class SyncPrefsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener
{
	/**
	 * The first six values equal the entry keys used as literals below. Adding auto gives the
	 * checkbox keys, e.g. "music_sync" + "_auto" = "music_sync_auto".
	 */
	public static final String 
		musicSync = "music_sync",
		picturesSync = "pictures_sync", 
		videosSync = "videos_sync",
		contactsSync = "contacts_sync", 
		callHistorySync = "call_history_sync", 
		smsSync = "sms_sync",
		auto = "_auto";
		
	/**
	 * Default shared preferences holding each category's status text under "<category>_message".
	 */
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.sync_prefs);  

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		buttonsPrefs();
		checkBoxPrefs();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Registered in onResume and unregistered in onPause, so summaries update only while the
		// screen is in front. The two calls must stay paired, because unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		registerReceiver(changeStatus, new IntentFilter("change_status"));
	}

	private BroadcastReceiver changeStatus = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().equals("change_status"))
			{
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

				// button_key names the preference entry to update, and pref_key names the
				// shared-preference key holding its message.
				String key = intent.getStringExtra("button_key");				
				Preference defaultPref = SyncPrefsActivity.this.findPreference(key);

				String keyForPrefs = intent.getStringExtra("pref_key");

				// The fallback is the last_sync text, a space and the never text, used when no
				// message is stored under pref_key.
				String lastSync = new StringBuilder(getString(R.string.last_sync)).append(" ").append(getString(R.string.never)).toString();

				String message = preferences.getString(keyForPrefs, lastSync);

				defaultPref.setSummary(message);
			}
		}	
	};

	@Override
	protected void onPause()
	{
		super.onPause();
		unregisterReceiver(changeStatus);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Writes the UserInfo state to preferences when the screen is destroyed.
		UserInfo.getInstance().saveToPrefs();
	}
	
	/**
	 * Shows the last stored sync status of every sync operation
	 */
	public void buttonsPrefs()
	{
		Preference musicSync = findPreference("music_sync");

		String message = new StringBuilder(getString(R.string.last_sync)).append(" ").append(getString(R.string.never)).toString();
		// Message keys are the entry key with "_sync" replaced by "_message", e.g. "music_sync"
		// gives "music_message". These are the same keys that onPreferenceClick writes.
		String musicMessage = preferences.getString("music_message", message);

		musicSync.setSummary(musicMessage);
		musicSync.setOnPreferenceClickListener(this);

		Preference picturesSync = findPreference("pictures_sync");
		String picturesMessage = preferences.getString("pictures_message", message);
		picturesSync.setSummary(picturesMessage);
		picturesSync.setOnPreferenceClickListener(this);

		Preference videosSync = findPreference("videos_sync");
		String videosMessage = preferences.getString("videos_message", message);
		videosSync.setSummary(videosMessage);
		videosSync.setOnPreferenceClickListener(this);

		Preference contactsSync = findPreference("contacts_sync");
		String contactsMessage = preferences.getString("contacts_message", message);
		contactsSync.setSummary(contactsMessage);
		contactsSync.setOnPreferenceClickListener(this);

		Preference callHistorySync = findPreference("call_history_sync");
		String callHistoryMessage = preferences.getString("call_history_message", message);
		callHistorySync.setSummary(callHistoryMessage);
		callHistorySync.setOnPreferenceClickListener(this);

		Preference sms = findPreference("sms_sync");
		String smsMessage = preferences.getString("sms_message", message);
		sms.setSummary(smsMessage);
		sms.setOnPreferenceClickListener(this);
	}
	
	public void checkBoxPrefs()
	{
		// One flag decides whether all six checkboxes can be changed.
		boolean enabledState = UserInfo.getInstance().isEnabledState();
					
		CheckBoxPreference cbMusic = (CheckBoxPreference) findPreference("music_sync_auto");
		cbMusic.setChecked(UserInfo.getInstance().isAutosyncMusic());
		cbMusic.setEnabled(enabledState);
		cbMusic.setOnPreferenceChangeListener(this);

		CheckBoxPreference cbPictures = (CheckBoxPreference) findPreference("pictures_sync_auto");
		cbPictures.setChecked(UserInfo.getInstance().isAutosyncPictures());
		cbPictures.setEnabled(enabledState);
		cbPictures.setOnPreferenceChangeListener(this);

		CheckBoxPreference cbVideos = (CheckBoxPreference) findPreference("videos_sync_auto");
		cbVideos.setChecked(UserInfo.getInstance().isAutosyncVideos());
		cbVideos.setEnabled(enabledState);
		cbVideos.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference cbContacts = (CheckBoxPreference) findPreference("contacts_sync_auto");
		cbContacts.setChecked(UserInfo.getInstance().isAutosyncContacts());
		cbContacts.setEnabled(enabledState);
		cbContacts.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference cbCallHistory = (CheckBoxPreference) findPreference("call_history_sync_auto");
		cbCallHistory.setChecked(UserInfo.getInstance().isAutosyncCallHistory());
		cbCallHistory.setEnabled(enabledState);
		cbCallHistory.setOnPreferenceChangeListener(this);
		
		CheckBoxPreference cbSMS = (CheckBoxPreference) findPreference("sms_sync_auto");
		cbSMS.setChecked(UserInfo.getInstance().isAutosyncSMS());
		cbSMS.setEnabled(enabledState);
		cbSMS.setOnPreferenceChangeListener(this);
		
		// All six checkboxes share one summary, and a null message becomes empty text.
		String msg = UserInfo.getInstance().getAutomaticSyncMsg();
		
		if(msg==null)
		{
			msg = "";
		}
		
		cbMusic.setSummary(msg);
		cbPictures.setSummary(msg);
		cbVideos.setSummary(msg);
		cbContacts.setSummary(msg);
		cbCallHistory.setSummary(msg);
		cbSMS.setSummary(msg);
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object obj) 
	{
		CheckBoxPreference chb = (CheckBoxPreference) pref;
		String key = chb.getKey();
		
		// The category is found by substring, and the tests are separate ifs, not else-ifs. Each
		// checkbox key contains exactly one of these words, e.g. "call_history_sync_auto" matches
		// only "call", so each change updates one setting.
		if(key.contains("music"))
		{
			UserInfo.getInstance().setAutosyncMusic((Boolean)obj);
		}
		
		if(key.contains("pictures"))
		{
			UserInfo.getInstance().setAutosyncPictures((Boolean)obj);
		}
		
		if(key.contains("videos"))
		{
			UserInfo.getInstance().setAutosyncVideos((Boolean)obj);
		}
		
		if(key.contains("contacts"))
		{
			UserInfo.getInstance().setAutosyncContacts((Boolean)obj);
		}
		
		if(key.contains("call"))
		{
			UserInfo.getInstance().setAutosyncCallHistory((Boolean)obj);
		}
		
		if(key.contains("sms"))
		{
			UserInfo.getInstance().setAutosyncSMS((Boolean)obj);
		}
		
		UserInfo.getInstance().saveToPrefs();
		
		// The method returns false, so the framework does not store the new value itself. The box
		// is ticked here instead, and the value is kept only through UserInfo.saveToPrefs.
		chb.setChecked((Boolean)obj);
		
		return false;
	}	

	@Override
	public boolean onPreferenceClick(Preference pref)
	{
		// Turns the entry key into the category name: "music_sync" gives "music", and
		// "call_history_sync" gives "call_history".
		String key = pref.getKey().replace("_sync", "");	

		Intent it = new Intent();
		it.setAction("sync_now");		
		it.putExtra("sync_now", key);

		// If another category is syncing, this one is marked as waiting, both on screen and in its
		// stored message.
		if(UserInfo.getInstance().getWhichSyncIsInProgress()!=null && UserInfo.getInstance().getWhichSyncIsInProgress().equals(key)==false)
		{
			pref.setSummary(getString(R.string.waiting_to_sync));
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(new StringBuilder(key).append("_message").toString(), getString(R.string.waiting_to_sync));
			edit.commit();
		}
		
		// The broadcast is sent in every case, whether or not a sync is running.
		sendBroadcast(it);
		
		// Cancelling starts only once: while the cancel flag is set, further clicks on the running
		// category send the broadcast and nothing else.
		if(UserInfo.getInstance().getWhichSyncIsInProgress()!=null && UserInfo.getInstance().getWhichSyncIsInProgress().equals(key))
		{
			if(!UserInfo.getInstance().isCancelSyncByUser())
			{
				UserInfo.getInstance().setCancelSyncByUser(true);
				UserInfo.getInstance().saveToPrefs();
				
				pref.setSummary(getString(R.string.please_wait_to_cancel_sync));
				SharedPreferences.Editor edit = preferences.edit();
				edit.putString(new StringBuilder(key).append("_message").toString(), getString(R.string.please_wait_to_cancel_sync));
				edit.commit();
				
				new CancelSyncOperation().execute();
			}
		}
		
		return false;
	}
	
	private class CancelSyncOperation extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// This runs off the main thread because it touches network objects. It works on the
			// static request and client in ApiExecutor, first aborting the request if it is still
			// active, then shutting down the client's connection manager.
			if(ApiExecutor.postRequestforSync!=null && ApiExecutor.postRequestforSync.isAborted()==false)
				ApiExecutor.postRequestforSync.abort();
			
			if(ApiExecutor.clientForSync!=null)
			{
				ApiExecutor.clientForSync.getConnectionManager().shutdown();
			}
			
			return null;
		}
	}
}
