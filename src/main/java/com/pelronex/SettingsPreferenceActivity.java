/*
 * Builds a settings screen from the settings_pref XML, then fills it in after a background request
 * finishes. onCreate loads the preferences, prepares a shared progress dialog and two alert
 * dialogs, and starts getSpace. getSpace fetches used and total space, the local cache size and
 * the subscription expiry, then on the main thread calls configurePreferences to set summaries and
 * listeners before showing whichever alerts apply. Most changes go to the UserInfo singleton and
 * are saved with saveToPrefs. onResume and onConfigurationChanged switch titles by orientation,
 * and logout wipes local data before returning to MainActivity.
 */
package com.pelronex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.pelronex.api.ApiFacade;
import com.pelronex.customPrefs.CustomCheckBoxPreference;
import com.pelronex.customPrefs.CustomPreference;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.helper.MemoryManagerHelper;

import java.io.File;
import java.util.Calendar;

/**
 * The preference screen is only partly usable until getSpace ends, because every click and change
 * listener is attached in configurePreferences, which runs from that task's onPostExecute or
 * onCancelled.
 */
public class SettingsPreferenceActivity extends PreferenceActivity {
	/**
	 * Default shared preferences for the application context, read by onResume to restore checkbox
	 * states and list summaries under the same keys the preferences use.
	 */
	private SharedPreferences savedPreferences;
	private final String helpUrl = "http://help.example/topic-154-1-453-4850-Introduction.html";
	private final String buyUrl = "https://secure.example/home/purchase.php?pid=16&dp=1y", renewUrl = "https://secure.example/home/purchase.php?pid=16&dp=1y";
	private final String TAG = "SettingActivity";
	/**
	 * Kept as "1.0" if the package lookup in configurePreferences fails; it is then used in the
	 * About summary and the problem report.
	 */
	private String versionName = "1.0";
	/* Timers */
	private ListPreference mobileListPref = null, wifiListPref = null;
	/* CheckBox */
	private CustomPreference tellFriends = null;
	/**
	 * These three fields are looked up again in onResume, because onResume can run before
	 * configurePreferences has assigned them.
	 */
	private CustomCheckBoxPreference autoUpdateCheckBox = null;
	private CustomCheckBoxPreference performSync = null;

	/* Loading loadingSpaceRequest implementation */
	private ProgressDialog loadingSpaceRequest = null;
	/**
	 * Created in onCreate but shown only from getSpace.onPostExecute, when the low-space flag at
	 * index 3 of the result is "true".
	 */
	private AlertDialog outOfMemoryDialog = null;
	/**
	 * Its title and message are set only just before it is shown, choosing between the expired and
	 * about-to-expire texts.
	 */
	private AlertDialog subscriptionWarning = null;
	/**
	 * One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604800000, added to the device time to
	 * set the warning window.
	 */
	private long aWeekInterval = 604800000;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The preference tree must be inflated first, since findPreference in every later method
		// depends on it.
		addPreferencesFromResource(R.xml.settings_pref);

		// With readAgain set to false, XML defaults are written only when defaults have not yet
		// been applied, so values the user has already chosen are kept.
		PreferenceManager.setDefaultValues(getApplicationContext(),
				R.xml.settings_pref, false);

		savedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// One progress dialog is shared by the space request and by clearCache, which changes its
		// message to the deleting text.
		loadingSpaceRequest = new ProgressDialog(SettingsPreferenceActivity.this);
		loadingSpaceRequest.setMessage(getString(R.string.loading));

		/* Show alert dialog if space is low */
		AlertDialog.Builder outOfMemoryBuilder = new AlertDialog.Builder(
				SettingsPreferenceActivity.this);
		outOfMemoryBuilder.setMessage(getString(R.string.out_of_memory_message));
		outOfMemoryBuilder.setTitle(getString(R.string.low_space));
		outOfMemoryDialog = outOfMemoryBuilder.create();

		// The positive button opens the purchase page in whatever app handles ACTION_VIEW for that
		// URI.
		outOfMemoryDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.buy),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/* Go to browser to buy */
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse(buyUrl));
						startActivity(intent);
					}
				});

		outOfMemoryDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

		/* Show alert if subscription will expire */
		AlertDialog.Builder subscriptionBuilder = new AlertDialog.Builder(
				SettingsPreferenceActivity.this);
		subscriptionWarning = subscriptionBuilder.create();

		subscriptionWarning.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.renew),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/* Go to browser to renew */

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri
								.parse(renewUrl));
						startActivity(intent);
					}
				});

		subscriptionWarning.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(R.string.later),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();					}
				});

		/* Get Used space and total space */
		getSpace getSpaceProcces = new getSpace();
		// The space request starts last, after both dialogs exist, because its onPostExecute may
		// show either of them.
		getSpaceProcces.execute();

	}

	/**
	 * Called once on the main thread with the used-space text and the cache-size text. It sets
	 * static summaries and attaches listeners. Every key must exist in settings_pref, or
	 * findPreference returns null and the next call throws.
	 */
	public void configurePreferences(String resUsedSpace, String cacheStatus) {

		Preference userName = findPreference("set_user_name");
		userName.setSummary(UserInfo.getInstance().getUsername());

		Preference space = findPreference("set_space_used");
		// resUsedSpace is for example "X of Y" from the API, or "0" when the request failed or was
		// cancelled.
		space.setSummary("Currently using " + resUsedSpace);

		Preference buySpace = findPreference("buy_space");
		buySpace.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri
						.parse(buyUrl));
				startActivity(intent);
				// Returning false from a click listener lets the preference go on with its default
				// click handling.
				return false;
			}
		});

		Preference logout = findPreference("logout");
		logout.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				SettingsPreferenceActivity.this.logout();
				return false;
			}
		});

		/**
		 * About
		 */
		Preference appVersion = findPreference("app_version");
		try {
			// The installed version replaces the "1.0" default. The same field is later read by
			// the problem report.
			versionName = getPackageManager().getPackageInfo(getPackageName(),
					0).versionName;
		} catch (PackageManager.NameNotFoundException e) {

			Log.e(TAG, e.getMessage());
		}

		appVersion.setSummary(versionName);

		autoUpdateCheckBox = (CustomCheckBoxPreference) findPreference("auto_update");
		autoUpdateCheckBox
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					// Returning false tells the framework not to store newValue itself. The
					// listener stores it in UserInfo and then calls setChecked by hand so the
					// checkbox shows the new state.
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						UserInfo.getInstance().setAutoCheck(
								(Boolean) newValue);
						autoUpdateCheckBox.setChecked((Boolean) newValue);
						return false;
					}
				});

		tellFriends = (CustomPreference) findPreference("tell_friends");
		tellFriends.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				// A null address leaves the recipient blank, so the user picks whom to send to.
				composeMail(null, getString(R.string.try_cos),
						getString(R.string.try_email_msg),
						getString(R.string.tell_friends));

				return false;
			}
		});

		Preference reportProblem = findPreference("report_problem");
		reportProblem
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						// The body joins the app version, device model, OS release and session id.
						// Each label comes from a string resource.
						String reportInfo = getString(R.string.info_version)
								+ " " + versionName;
						reportInfo += getString(R.string.device_name) + " "
								+ Build.MODEL + " " + Build.VERSION.RELEASE;
						reportInfo += getString(R.string.uid) + " "
								+ UserInfo.getInstance().getSessionID();

						// "%v" in the subject resource is replaced with the current versionName.
						composeMail(
								"support@support.example",
								getString(R.string.report_subj).replace("%v",
										versionName), reportInfo,
								getString(R.string.report_problem));

						return false;
					}
				});

		Preference help = findPreference("help");
		help.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri
						.parse(helpUrl));
				startActivity(i);

				return false;
			}
		});

		/* Cache status */
		Preference cache = findPreference("cache_status");
		// cacheStatus is the formatted size that getSpace worked out from the cache directory on
		// external storage.
		cache.setSummary(getResources().getString(R.string.currently_using_)
				+ " " + cacheStatus);

		Preference clearCache = findPreference("clear_cache");
		clearCache
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						clearCache();
						return false;
					}
				});
		/* End clear cache */

		performSync = (CustomCheckBoxPreference) findPreference("perform_sync_on_mobile");
		// The checkbox starts from the UserInfo value, not from the stored preference. onResume
		// sets it from savedPreferences instead.
		performSync.setChecked(UserInfo.getInstance()
				.getPerformSyncOnMobileCon());
		performSync
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						// The value is saved to UserInfo first and read back, so the checkbox
						// always shows what UserInfo holds, not the raw newValue.
						UserInfo.getInstance()
								.setPerformSyncOnMobileCon(
										(Boolean) newValue);
						UserInfo.getInstance().saveToPrefs();
						performSync.setChecked(UserInfo.getInstance()
								.getPerformSyncOnMobileCon());
						return false;
					}
				});

		/* Timers */
		mobileListPref = (ListPreference) findPreference("MOBILE");

		// Set listener so we can update summary when a new entry is selected
		mobileListPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						ListPreference mylist = (ListPreference) preference;
						// The summary shows the raw value string chosen, not the entry label.
						mylist.setSummary((String) newValue);

						UserInfo.getInstance().setMobileTimerOption(
								(String) newValue);
						UserInfo.getInstance().saveToPrefs();

						// Since the listener returns false, ListPreference does not store
						// newValue. setValue stores the option read back from UserInfo.
						mylist.setValue(UserInfo.getInstance()
								.getMobileTimerOption());

						// Sends a "modify_time" broadcast so any receiver can reschedule with the
						// new mobile timer.
						sendBroadcast(new Intent().setAction("modify_time"));

						return false;
					}
				});

		wifiListPref = (ListPreference) findPreference("WIFI");

		// Set listener so we can update summary when a new entry is selected
		wifiListPref
				.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						ListPreference mylist = (ListPreference) preference;
						// The Wi-Fi timer is handled the same way as the mobile one: summary, save
						// to UserInfo, write the value back, then broadcast "modify_time".
						mylist.setSummary((String) newValue);

						UserInfo.getInstance().setWifiTimerOption(
								(String) newValue);
						UserInfo.getInstance().saveToPrefs();

						mylist.setValue(UserInfo.getInstance()
								.getWifiTimerOption());

						sendBroadcast(new Intent().setAction("modify_time"));

						return false;
					}
				});

	} // end configurePreferences

	/**
	 * Deletes the local cache folder on external storage in the background, showing the shared
	 * progress dialog until it is done.
	 */
	private void clearCache() {
		final String sdCardRootPath = Environment.getExternalStorageDirectory()
				+ "/COMODO Cloud";
		// The path is passed through execute and read as params[0], so the task uses only its
		// argument, not the enclosing local.
		AsyncTask<String, Integer, Void> cleanUp = new AsyncTask<String, Integer, Void>() {

			@Override
			protected void onPreExecute() {
				loadingSpaceRequest.setMessage(getString(R.string.deleting));
				loadingSpaceRequest.show();
			}

			@Override
			protected Void doInBackground(String... params) {

				/* Delete all files in root directory */
				MemoryManagerHelper.getInstance().deleteAllFiles(params[0]);

				// The files are deleted first because File.delete removes a directory only when it
				// is empty.
				File rootDirectory = new File(params[0]);
				rootDirectory.delete();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

				Preference cache = findPreference("cache_status");
				// The summary is set straight to zero bytes without measuring the folder again.
				cache.setSummary(getString(R.string.currently_using_) + " 0"
						+ " Bytes");

				loadingSpaceRequest.dismiss();
			}

		};
		cleanUp.execute(new String[] { sdCardRootPath });

	}

	/**
	 * Builds an ACTION_SEND intent and lets the user pick an app. Each null argument just leaves
	 * out its extra, and chooserMessage titles the chooser.
	 */
	private void composeMail(String email, String subj, String text,
			String chooserMessage) {

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");

		if (email != null) {
			String[] emailTo = { email };
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, emailTo);
		}

		if (subj != null)
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);

		if (text != null)
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

		startActivity(Intent.createChooser(emailIntent, chooserMessage));

	}

	/**
	 * Asks for confirmation. Only the Yes button acts, and only when UserInfo reports a
	 * connection; otherwise it shows a no-connection toast.
	 */
	private void logout() {
		final AlertDialog logoutDialog = new AlertDialog.Builder(
				SettingsPreferenceActivity.this).create();

		logoutDialog.setTitle(getString(R.string.logout_confirm));

		logoutDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(R.string.yes),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						if (UserInfo.getInstance().isInternetConnection()) {

							// The request runs off the main thread, and its result is handled back on it.
							new AsyncTask<Void, Void, String[]>() {
								@Override
								protected String[] doInBackground(Void... params) {
									// The session id is read here, before onPostExecute clears
									// UserInfo, so the server gets the id that is still valid.
									return ApiFacade.getInstance().logout(
											UserInfo.getInstance().getSessionID());
								}

								@Override
								protected void onPostExecute(String[] result) {
									// result[0] holds the status. On any status other than "OK",
									// result[1] is shown as the error text and no local data is
									// touched.
									if (result[0].equals("OK")) {

										/* Clear databases */

										UserInfo.getInstance()
												.getDatabase(
														SettingsPreferenceActivity.this
																.getApplicationContext())
												.clearDatabase();
										// Both the regular and the virtual database are cleared
										// before UserInfo.clear, because each is reached through
										// UserInfo with this context.
										UserInfo.getInstance()
												.getVirtualDatabase(
														SettingsPreferenceActivity.this
																.getApplicationContext())
												.clearDatabase();

										/* Clear userinfo */

										UserInfo.getInstance().clear();

										/* Remove dirs */
										MemoryManagerHelper.getInstance()
												.deleteAllFiles(
														Environment
																.getExternalStorageDirectory()
																+ "/COMODO Cloud");
										// The directory itself is removed only after
										// deleteAllFiles, since File.delete fails on a non-empty
										// directory.
										File rootDirectory = new File(
												Environment.getExternalStorageDirectory()
														+ "/COMODO Cloud");
										rootDirectory.delete();

										Toast.makeText(getApplicationContext(),
												R.string.logout_succeeded_,
												Toast.LENGTH_SHORT).show();

										Intent intent = new Intent(
												SettingsPreferenceActivity.this,
												MainActivity.class);
										// CLEAR_TOP with SINGLE_TOP finishes activities above an
										// existing MainActivity in the task and hands it the
										// intent instead of creating a new one.
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP);

										// A "close_service" broadcast goes out before MainActivity
										// is started.
										sendBroadcast(new Intent()
												.setAction("close_service"));

										startActivity(intent);
									} else {
										Toast.makeText(getApplicationContext(),
												result[1], Toast.LENGTH_SHORT).show();
									}
								}
							}.execute();

						} else {
							Toast.makeText(getApplicationContext(),
									R.string.no_internet_connection,
									Toast.LENGTH_SHORT).show();
						}

					}
				});

		logoutDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
				getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Do nothing
					}
				});

		logoutDialog.show();

	}

	/**
	 * Runs the space, cache and expiry queries off the main thread and returns a String array.
	 * Index 0 is the status, 1 the used-space text, 2 the cache size, 3 the low-space flag as
	 * "true" or "false", and 4 the expiry in milliseconds or null.
	 */
	public class getSpace extends AsyncTask<Void, Integer, String[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingSpaceRequest.show();
		}

		@Override
		protected String[] doInBackground(Void... params) {

			// Index 3 starts as "false", so any early failure means no low-space alert.
			String[] returnString = new String[6];

			returnString[3] = "false";
			String[] result = new String[6];
			if (UserInfo.getInstance().isInternetConnection()) {

				result = ApiFacade.getInstance().getSpace("used");

				// For an OK result, index 1 is the used text, 2 the total text, and 3 and 4 the
				// raw used and total numbers parsed below.
				if (result[0].equals("OK")) {
					result[1] += " " + getString(R.string.of) + " "
							+ result[2];

					try {

						long used = Long.valueOf(result[3]);
						long total = Long.valueOf(result[4]);

						// Integer percent, for example used 850 and total 1000 gives 85000 / 1000
						// = 85, which is above 80, so the flag becomes "true". Exactly 80 stays
						// "false". A total of 0 throws ArithmeticException, which the catch below
						// absorbs.
						long availableSpacePercent = (100 * used) / total;

						/* If used is bigger than 80% show alert dialog */
						if (availableSpacePercent > 80) {
							returnString[3] = "true";
						} else {
							returnString[3] = "false";
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				// Offline, the status is set to MESSAGE_ERROR and the text to a no-connection
				// message, which onPostExecute shows as a toast.
				result[0] = ApiFacade.MESSAGE_ERROR;
				result[1] = getApplicationContext().getString(
						R.string.no_internet_connection);
			}

			/* Cache status */
			MemoryManagerHelper.getInstance().setFileLengthSum();
			// setFileLengthSum runs before getCacheSpace so the helper's running total is ready
			// before the folder is measured.
			MemoryManagerHelper.getInstance().getCacheSpace(
					Environment.getExternalStorageDirectory() + "/COMODO Cloud");
			String res = MemoryManagerHelper.getInstance().getFileSize(
					MemoryManagerHelper.getInstance().getFileLengthSum());

			returnString[0] = result[0];
			returnString[1] = result[1];
			returnString[2] = res;

			// Connectivity is checked again here. If it is lost or the call fails, index 4 stays
			// null.
			if (UserInfo.getInstance().isInternetConnection()) {

				String[] expDate = ApiFacade.getInstance()
						.subscriptionExpirationDate();
				if (expDate[0].equals("OK")) {
					returnString[4] = expDate[1];
				}
			}

			return returnString;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// After the error toast, index 1 becomes "0", so the space summary reads "Currently
			// using 0".
			if (result[0].equals(ApiFacade.MESSAGE_ERROR)) {
				Toast.makeText(getApplicationContext(), result[1],
						Toast.LENGTH_SHORT).show();

				result[1] = String.valueOf(0);

			}

			/* Configure preferences */
			configurePreferences(result[1], result[2]);

			loadingSpaceRequest.dismiss();

			/* Check if subscription will expire */
			try {
				// A null or non-numeric index 4 throws NumberFormatException here, so no
				// subscription warning is shown.
				long expirationDate = Long.valueOf(result[4]);
				Calendar c = Calendar.getInstance();
				long deviceDate = c.getTimeInMillis();

				// A date before now counts as expired. A date within the next 604800000 ms gets
				// the about-to-expire texts, and anything later shows nothing.
				if (expirationDate < deviceDate) {

					subscriptionWarning.setTitle(getString(R.string.supscription_expired));
					subscriptionWarning.setMessage(getString(R.string.subscription_expired_message));
					
					subscriptionWarning.show();

				} else if (expirationDate < (deviceDate + aWeekInterval)) {
					subscriptionWarning.setTitle(getString(R.string.subscription_will_expire));
					subscriptionWarning.setMessage(getString(R.string.subscription_will_expire_message));
					
					subscriptionWarning.show();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The low-space alert can appear together with the subscription warning, since both
			// checks run on their own.
			if (result[3].equals("true"))
				outOfMemoryDialog.show();

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			/* Configure preferences */
			configurePreferences("0", "0");

			loadingSpaceRequest.dismiss();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The preferences are looked up again because getSpace may not have finished, which would
		// leave these fields null.
		mobileListPref = (ListPreference) findPreference("MOBILE");
		wifiListPref = (ListPreference) findPreference("WIFI");
		autoUpdateCheckBox = (CustomCheckBoxPreference) findPreference("auto_update");
		tellFriends = (CustomPreference) findPreference("tell_friends");
		performSync = (CustomCheckBoxPreference) findPreference("perform_sync_on_mobile");

		int orientation = getResources().getConfiguration().orientation;

		// Landscape uses the single-line titles and portrait uses the "_rows" variants. Any other
		// orientation leaves the titles unchanged.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

			autoUpdateCheckBox.setTitle(getString(R.string.auto_check_update));
			tellFriends.setTitle(getString(R.string.tell_friends_about_comodo_cloud));
			performSync.setTitle(getString(R.string.perform_sync));
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

			autoUpdateCheckBox.setTitle(getString(R.string.auto_check_update_rows));
			tellFriends.setTitle(getString(R.string.tell_friends_about_comodo_cloud_rows));
			performSync.setTitle(getString(R.string.perform_sync_rows));
		}
		// These states come from savedPreferences, not UserInfo, with fallbacks of true, the
		// manual string and the ten-minute string when a key is missing.
		performSync.setChecked(savedPreferences.getBoolean("perform_sync_on_mobile", true));
		
		mobileListPref.setSummary(savedPreferences.getString("MOBILE",
				getString(R.string.manual)));
		wifiListPref.setSummary(savedPreferences.getString("WIFI",
				getString(R.string.ten_min)));
		autoUpdateCheckBox.setChecked(savedPreferences.getBoolean("auto_update",
				true));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		
		// Applies the same orientation-based title choice as onResume, but uses the new
		// configuration's orientation.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			autoUpdateCheckBox.setTitle(getString(R.string.auto_check_update));
			tellFriends.setTitle(getString(R.string.tell_friends_about_comodo_cloud));
			performSync.setTitle(getString(R.string.perform_sync));
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

			autoUpdateCheckBox.setTitle(getString(R.string.auto_check_update_rows));
			tellFriends.setTitle(getString(R.string.tell_friends_about_comodo_cloud_rows));
			performSync.setTitle(getString(R.string.perform_sync_rows));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// UserInfo is saved once more when the activity is destroyed, covering any changes not yet
		// written by a listener.
		UserInfo.getInstance().saveToPrefs();

	}

}
