/*
 * Drives the settings screen under Robolectric with a logged-in user on Wi-Fi, checking its
 * summaries, warnings, logout, cache clearing, sync timer, check boxes and links. open() builds
 * the activity and waits until the space-used summary is filled, since that value arrives after
 * setup. Tests call the preferences' own click and change listeners directly rather than going
 * through views. shown() scans every shown dialog, because several warnings can be open at once
 * and the latest one alone would miss the others.
 */
package com.pelronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.pelronex.api.ApiExecutor;
import com.pelronex.customPrefs.CustomCheckBoxPreference;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.customPrefs.UserInfoTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen against the backup server's stand-in. */
public class SettingsTest extends AppTest {
	private Application app;
	/**
	 * The address returned by loggedInUser, used for the quota, the expiry and the user name
	 * summary.
	 */
	private String email;
	private File appFolder;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		UserInfoTest.setNetwork(app, ConnectivityManager.TYPE_WIFI);
		email = loggedInUser(app);
		appFolder = new File(Environment.getExternalStorageDirectory(), "COMODO Cloud");
	}

	private ActivityController<SettingsPreferenceActivity> open() {
		ActivityController<SettingsPreferenceActivity> c = Robolectric.buildActivity(SettingsPreferenceActivity.class).setup();
		waitUntil(() -> c.get().findPreference("set_space_used").getSummary() != null);
		return c;
	}

	private static String summary(SettingsPreferenceActivity s, String key) {
		// String.valueOf turns a missing summary into "null" instead of throwing.
		return String.valueOf(s.findPreference(key).getSummary());
	}

	private static void click(SettingsPreferenceActivity s, String key) {
		Preference p = s.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	private static void change(Preference p, Object value) {
		// Only the listener runs, so the stored value and summary change only if the listener
		// itself writes them.
		p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
	}

	private static boolean shown(String title) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return true;
			}
		}
		return false;
	}

	private Intent nextStarted(SettingsPreferenceActivity s) {
		waitUntil(() -> shadowOf(s).peekNextStartedActivity() != null);
		return shadowOf(s).getNextStartedActivity();
	}

	@Test
	public void opensWithAccountSpaceCacheVersionAndWarnings() throws Exception {
		File upload = File.createTempFile("space", ".bin");
		Files.write(upload.toPath(), new byte[90]);
		assertTrue(ApiExecutor.getInstance().upload(upload.getPath(), "/default"));
		// Ninety bytes stored against a 100-byte quota, with an expiry one second in the past,
		// raise both the low space and the expired warning; the summary reads "90 B of 100 B".
		server.setQuota(email, 100);
		server.setExpiry(email, System.currentTimeMillis() - 1000);
		appFolder.mkdirs();
		// Ten bytes in the app folder give the cache summary "10 B".
		Files.write(new File(appFolder, "cached.txt").toPath(), new byte[10]);

		SettingsPreferenceActivity s = open().get();
		assertEquals(email, summary(s, "set_user_name"));
		assertEquals("Currently using 90 B of 100 B", summary(s, "set_space_used"));
		assertEquals("Currently using 10 B", summary(s, "cache_status"));
		assertEquals("1.0", summary(s, "app_version"));
		assertTrue(shown(app.getString(R.string.low_space)));
		assertTrue(shown(app.getString(R.string.supscription_expired)));

		AlertDialog renew = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog's positive button starts an ACTION_VIEW intent.
		renew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Intent.ACTION_VIEW, nextStarted(s).getAction());
	}

	@Test
	public void withoutConnectionShowsTheToastAndZero() {
		UserInfoTest.setNetwork(app, null);
		SettingsPreferenceActivity s = open().get();
		assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
		// With no connection a toast is shown and the usage summary stays "Currently using 0".
		assertEquals("Currently using 0", summary(s, "set_space_used"));
	}

	private void confirmLogout(SettingsPreferenceActivity s) {
		click(s, "logout");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.logout_confirm), String.valueOf(shadowOf(confirm).getTitle()));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both a granted and a refused logout end with a toast, so this wait serves both tests.
		waitUntil(() -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void logoutForgetsEverythingAndReturnsToLogin() throws Exception {
		SettingsPreferenceActivity s = open().get();
		// Even an empty listing leaves rows for /default/ in the cache, as the next line requires,
		// so their removal by logout can be observed.
		UserInfo.getInstance().getDatabase(app).insertResources("[]", "/default/", null);
		assertTrue(UserInfo.getInstance().getDatabase(app).queryAll("/default/").getCount() > 0);
		new File(appFolder, "docs").mkdirs();

		confirmLogout(s);
		// Logout clears the login state, the cached rows and the app folder, and broadcasts
		// close_service before starting MainActivity.
		assertFalse(UserInfo.getInstance().getLogged());
		assertNull(UserInfo.getInstance().getUsername());
		assertEquals(0, UserInfo.getInstance().getDatabase(app).queryAll("/default/").getCount());
		assertFalse(appFolder.exists());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "close_service".equals(i.getAction())));
		Intent main = nextStarted(s);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		// With last_run stored, the MainActivity that logout starts stays on the screen offering
		// Sign up and starts nothing else.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_run", 1).commit();
		MainActivity landed = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertNull(shadowOf(landed).getNextStartedActivity());
		assertTrue(textsOnScreen(landed).contains("Sign up"));
	}

	@Test
	public void refusedLogoutShowsTheServersMessageAndKeepsTheUser() {
		SettingsPreferenceActivity s = open().get();
		// A changed local password makes the server refuse the logout; its message is toasted and
		// the user stays logged in.
		UserInfo.getInstance().saveUserInfo(email, "changed-elsewhere");
		confirmLogout(s);
		assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
		assertTrue(UserInfo.getInstance().getLogged());
	}

	@Test
	public void clearCacheDeletesTheLocalFolder() throws Exception {
		new File(appFolder, "docs").mkdirs();
		Files.write(new File(appFolder, "docs/a.txt").toPath(), new byte[5]);
		SettingsPreferenceActivity s = open().get();
		click(s, "clear_cache");
		// The emptied cache reads "0 Bytes", worded differently from the "10 B" shown when files
		// exist.
		waitUntil(() -> summary(s, "cache_status").equals("Currently using 0 Bytes"));
		assertFalse(appFolder.exists());
	}

	@Test
	public void timerChoiceIsStoredShownAndSetsTheAlarm() {
		SettingsPreferenceActivity s = open().get();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ListPreference wifi = (ListPreference) s.findPreference("WIFI");

		change(wifi, "Manual");
		waitUntil(() -> true);
		// Manual leaves no alarm scheduled.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		change(wifi, "15 min");
		assertEquals("15 min", PreferenceManager.getDefaultSharedPreferences(app).getString("WIFI", null));
		assertEquals("15 min", String.valueOf(wifi.getSummary()));
		waitUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		// 15 min is stored under WIFI, shown as the summary, and scheduled as a repeating alarm of
		// 15 × 60 × 1000 = 900000 ms.
		assertEquals(15 * 60 * 1000L, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());

		change(wifi, "Manual");
		waitUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() == null);
		// Back to Manual cancels the alarm and broadcasts clear_service_list.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "clear_service_list".equals(i.getAction())));
	}

	@Test
	public void checkBoxesKeepTheirChoiceAcrossAReopen() {
		ActivityController<SettingsPreferenceActivity> c = open();
		change(c.get().findPreference("perform_sync_on_mobile"), false);
		change(c.get().findPreference("auto_update"), false);
		c.pause().stop().destroy();

		SettingsPreferenceActivity again = open().get();
		// Both boxes stay unchecked after destroy and reopen, so the change listeners must persist
		// the choice.
		assertFalse(((CustomCheckBoxPreference) again.findPreference("perform_sync_on_mobile")).isChecked());
		assertFalse(((CustomCheckBoxPreference) again.findPreference("auto_update")).isChecked());
		assertEquals(app.getString(R.string.auto_check_update_rows), String.valueOf(again.findPreference("auto_update").getTitle()));
	}

	@Test
	public void mailAndWebLinksOpenTheirScreens() {
		SettingsPreferenceActivity s = open().get();
		click(s, "tell_friends");
		Intent mail = nextStarted(s).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// tell_friends starts a chooser wrapping a send intent with the try_cos subject.
		assertEquals(app.getString(R.string.try_cos), mail.getStringExtra(Intent.EXTRA_SUBJECT));

		click(s, "report_problem");
		Intent report = nextStarted(s).getParcelableExtra(Intent.EXTRA_INTENT);
		// report_problem addresses the support mailbox first and fills a body text.
		assertEquals("support@support.example", report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertNotNull(report.getStringExtra(Intent.EXTRA_TEXT));

		// help and buy_space each start an ACTION_VIEW intent.
		for (String web : new String[] {"help", "buy_space"}) {
			click(s, web);
			assertEquals(Intent.ACTION_VIEW, nextStarted(s).getAction());
		}
	}
}
