/*
 * Holds login, network checks, sync settings and sync progress for the whole app in one lazily
 * built instance backed by the default SharedPreferences. getInstance(Context) must run first.
 * loadFromPrefs then copies every stored key into fields, setters change only those fields, and
 * saveToPrefs writes them all back in one commit. canPerformSync combines the user cancel flag,
 * the battery level and the current network into one answer. isEnabledState and
 * getAutomaticSyncMsg compare the two timer options with the manual string, and the two databases
 * are opened on first request and kept open in the instance.
 */
package com.pelronex.customPrefs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.pelronex.R;
import com.pelronex.db.Database;
import com.pelronex.db.VirtualDatabase;

/**
 * The app's global user and sync state, kept in the default SharedPreferences. The timer, sync on
 * mobile and auto update values use the keys of the settings screen (MOBILE, WIFI,
 * perform_sync_on_mobile, auto_update).
 */
public class UserInfo {
	/* Share state set by MainActivity when another app sends a file or a link */
	public static boolean Share = false;
	public static int folderLevels = -100;
	public static String Type = null;
	public static String name = null;
	public static String url = null;
	public static Uri fleUri = null;

	/**
	 * Set only by getInstance(Context); until then getInstance() returns null.
	 */
	private static UserInfo instance = null;

	/**
	 * Always the application context, so holding it here keeps no Activity alive.
	 */
	private Context ctx;
	private SharedPreferences prefs;
	private Database database = null;
	private VirtualDatabase virtualDatabase = null;

	private String username = null;
	private String password = null;
	private boolean logged = false;
	private String sessionID = null;

	/**
	 * These initial values match the defaults loadFromPrefs uses, so an instance that was never
	 * loaded behaves like one loaded from empty preferences.
	 */
	private boolean performSyncOnMobileCon = true;
	private String mobileTimerOption;
	private String wifiTimerOption;
	private boolean autoCheck = true;

	private boolean autosyncMusic, autosyncPictures, autosyncVideos, autosyncContacts,
			autosyncCallHistory, autosyncSMS;

	/**
	 * Sync progress is persisted with the settings, so a new process reading the preferences sees
	 * the same in-progress name and flags.
	 */
	private String whichSyncIsInProgress = null;
	private boolean broadcastSyncInProgress = false;
	private boolean cancelSyncByUser = false;
	private boolean firstSync = true;

	/**
	 * Timer options are filled here because wifiTimerSet and mobileTimerSet call equals on them
	 * and would fail on null before loadFromPrefs runs.
	 */
	private UserInfo(Context context) {
		ctx = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		mobileTimerOption = ctx.getString(R.string.manual);
		wifiTimerOption = ctx.getString(R.string.ten_min);
	}

	public static UserInfo getInstance() {
		return instance;
	}

	public static UserInfo getInstance(Context context) {
		if (instance == null) {
			// The first caller's context decides; later calls return the same instance whatever
			// context they pass.
			instance = new UserInfo(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Call once after getInstance(Context) and before reading anything; it also discards setter
	 * changes that were not yet saved.
	 */
	public void loadFromPrefs() {
		username = prefs.getString("username", null);
		password = prefs.getString("password", null);
		logged = prefs.getBoolean("logged", false);
		sessionID = prefs.getString("session_id", null);
		performSyncOnMobileCon = prefs.getBoolean("perform_sync_on_mobile", true);
		mobileTimerOption = prefs.getString("MOBILE", ctx.getString(R.string.manual));
		wifiTimerOption = prefs.getString("WIFI", ctx.getString(R.string.ten_min));
		autoCheck = prefs.getBoolean("auto_update", true);
		autosyncMusic = prefs.getBoolean("autosync_music", false);
		autosyncPictures = prefs.getBoolean("autosync_pictures", false);
		autosyncVideos = prefs.getBoolean("autosync_videos", false);
		autosyncContacts = prefs.getBoolean("autosync_contacts", false);
		autosyncCallHistory = prefs.getBoolean("autosync_call_history", false);
		autosyncSMS = prefs.getBoolean("autosync_sms", false);
		whichSyncIsInProgress = prefs.getString("which_sync_in_progress", null);
		broadcastSyncInProgress = prefs.getBoolean("broadcast_sync_in_progress", false);
		cancelSyncByUser = prefs.getBoolean("cancel_sync_by_user", false);
		firstSync = prefs.getBoolean("first_sync", true);
	}

	/**
	 * Writes every field, not just the changed ones, and commit blocks until they are stored;
	 * calling it on an instance that was never loaded replaces the stored values with the
	 * defaults.
	 */
	public void saveToPrefs() {
		prefs.edit()
				.putString("username", username)
				.putString("password", password)
				.putBoolean("logged", logged)
				.putString("session_id", sessionID)
				.putBoolean("perform_sync_on_mobile", performSyncOnMobileCon)
				.putString("MOBILE", mobileTimerOption)
				.putString("WIFI", wifiTimerOption)
				.putBoolean("auto_update", autoCheck)
				.putBoolean("autosync_music", autosyncMusic)
				.putBoolean("autosync_pictures", autosyncPictures)
				.putBoolean("autosync_videos", autosyncVideos)
				.putBoolean("autosync_contacts", autosyncContacts)
				.putBoolean("autosync_call_history", autosyncCallHistory)
				.putBoolean("autosync_sms", autosyncSMS)
				.putString("which_sync_in_progress", whichSyncIsInProgress)
				.putBoolean("broadcast_sync_in_progress", broadcastSyncInProgress)
				.putBoolean("cancel_sync_by_user", cancelSyncByUser)
				.putBoolean("first_sync", firstSync)
				.commit();
	}

	/** Remembers the credentials of a successful login; ApiHelper sends them with every request. */
	public void saveUserInfo(String user, String pass) {
		username = user;
		password = pass;
		logged = true;
		saveToPrefs();
	}

	/** Forgets the user at logout. */
	public void clear() {
		// Timers, sync on mobile and the autosync flags survive logout; only account and
		// sync-progress state go back to their initial values, and firstSync is true again.
		username = null;
		password = null;
		logged = false;
		sessionID = null;
		whichSyncIsInProgress = null;
		broadcastSyncInProgress = false;
		cancelSyncByUser = false;
		firstSync = true;
		saveToPrefs();
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public boolean getLogged() {
		return logged;
	}

	public String getSessionID() {
		return sessionID;
	}

	/**
	 * Kept in memory only; it reaches the preferences at the next saveToPrefs.
	 */
	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	/**
	 * May return null when no network is active, which both callers check.
	 */
	private NetworkInfo activeNetwork() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public boolean isInternetConnection() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	public boolean isMobileConnection() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** The battery percentage from the sticky battery broadcast, or -1 when none was sent. */
	public int getBatteryLevel() {
		Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return -1;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Integer math truncates: level 199 of scale 200 gives 99, and level 40 of scale 200 gives
		// 20; a missing level or a non-positive scale gives -1.
		return (level < 0 || scale <= 0) ? -1 : level * 100 / scale;
	}

	/** False for each reason the sync receivers' getErrorMessage lists. */
	public boolean canPerformSync() {
		// The checks run in this order and stop at the first false, so a user cancel skips the
		// battery read and the network lookups. Example: on mobile data with sync on mobile off,
		// the third term is false whatever the battery; on Wi-Fi it is true. A level of exactly
		// 25, or -1 when no broadcast was sent, fails the second term.
		return !cancelSyncByUser
				&& getBatteryLevel() > 25
				&& !(isMobileConnection() && !performSyncOnMobileCon)
				&& isInternetConnection();
	}

	/**
	 * Created and opened once with the application context; later calls ignore their context, and
	 * nothing in this class closes it.
	 */
	public Database getDatabase(Context context) {
		if (database == null) {
			database = new Database(context.getApplicationContext());
			database.open();
		}
		return database;
	}

	public VirtualDatabase getVirtualDatabase(Context context) {
		if (virtualDatabase == null) {
			virtualDatabase = new VirtualDatabase(context.getApplicationContext());
			virtualDatabase.open();
		}
		return virtualDatabase;
	}

	public boolean getPerformSyncOnMobileCon() {
		return performSyncOnMobileCon;
	}

	/**
	 * This and the setters below change memory only; saveToPrefs must follow for the value to
	 * survive a restart or reach loadFromPrefs.
	 */
	public void setPerformSyncOnMobileCon(boolean performSyncOnMobileCon) {
		this.performSyncOnMobileCon = performSyncOnMobileCon;
	}

	public String getMobileTimerOption() {
		return mobileTimerOption;
	}

	public void setMobileTimerOption(String mobileTimerOption) {
		this.mobileTimerOption = mobileTimerOption;
	}

	public String getWifiTimerOption() {
		return wifiTimerOption;
	}

	public void setWifiTimerOption(String wifiTimerOption) {
		this.wifiTimerOption = wifiTimerOption;
	}

	public void setAutoCheck(boolean autoCheck) {
		this.autoCheck = autoCheck;
	}

	private boolean wifiTimerSet() {
		// A timer counts as set for any value other than the localized manual string, so the
		// stored option must be exactly that text to mean off.
		return !wifiTimerOption.equals(ctx.getString(R.string.manual));
	}

	private boolean mobileTimerSet() {
		return !mobileTimerOption.equals(ctx.getString(R.string.manual));
	}

	/**
	 * Whether the auto-sync check boxes can be changed: a timer lets something sync by itself. As
	 * in ComodoSync.addList, nothing does while the mobile timer is set and sync on mobile data is off.
	 */
	public boolean isEnabledState() {
		// Example: Wi-Fi manual, mobile ten minutes and sync on mobile off give (false or true)
		// and not (true and true), so false; with sync on mobile on the result is true.
		return (wifiTimerSet() || mobileTimerSet()) && !(mobileTimerSet() && !performSyncOnMobileCon);
	}

	/** The summary under the auto-sync check boxes, or null when both timers apply. */
	public String getAutomaticSyncMsg() {
		// Checked first, so the later branches only see states where at least one timer applies.
		if (!isEnabledState()) {
			return ctx.getString(R.string.automatic_sync_not_set);
		}
		if (wifiTimerSet() && mobileTimerSet()) {
			return null;
		}
		if (wifiTimerSet()) {
			return ctx.getString(R.string.automatic_sync_wifi_only);
		}
		// Reached only with Wi-Fi on manual and the mobile timer set, which isEnabledState allows
		// only when sync on mobile is on.
		return ctx.getString(R.string.automatic_sync_mobile_only);
	}

	public boolean isAutosyncMusic() {
		return autosyncMusic;
	}

	public void setAutosyncMusic(boolean autosyncMusic) {
		this.autosyncMusic = autosyncMusic;
	}

	public boolean isAutosyncPictures() {
		return autosyncPictures;
	}

	public void setAutosyncPictures(boolean autosyncPictures) {
		this.autosyncPictures = autosyncPictures;
	}

	public boolean isAutosyncVideos() {
		return autosyncVideos;
	}

	public void setAutosyncVideos(boolean autosyncVideos) {
		this.autosyncVideos = autosyncVideos;
	}

	public boolean isAutosyncContacts() {
		return autosyncContacts;
	}

	public void setAutosyncContacts(boolean autosyncContacts) {
		this.autosyncContacts = autosyncContacts;
	}

	public boolean isAutosyncCallHistory() {
		return autosyncCallHistory;
	}

	public void setAutosyncCallHistory(boolean autosyncCallHistory) {
		this.autosyncCallHistory = autosyncCallHistory;
	}

	public boolean isAutosyncSMS() {
		return autosyncSMS;
	}

	public void setAutosyncSMS(boolean autosyncSMS) {
		this.autosyncSMS = autosyncSMS;
	}

	public String getWhichSyncIsInProgress() {
		return whichSyncIsInProgress;
	}

	public void setWhichSyncIsInProgress(String whichSyncIsInProgress) {
		this.whichSyncIsInProgress = whichSyncIsInProgress;
	}

	public boolean isBroadcastSyncInProgress() {
		return broadcastSyncInProgress;
	}

	public void setBroadcastSyncInProgress(boolean broadcastSyncInProgress) {
		this.broadcastSyncInProgress = broadcastSyncInProgress;
	}

	public boolean isCancelSyncByUser() {
		return cancelSyncByUser;
	}

	public void setCancelSyncByUser(boolean cancelSyncByUser) {
		this.cancelSyncByUser = cancelSyncByUser;
	}

	/** True until the first contacts sync has run. */
	public boolean getFirstSync() {
		return firstSync;
	}

	public void setFirstSync(boolean firstSync) {
		this.firstSync = firstSync;
	}
}
