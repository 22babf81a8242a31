/*
 * Exercises the sync through broadcasts and the sync settings screen, then checks the result on
 * the server through ApiFacade. Before each test, one provider class answers the media, call log
 * and SMS authorities from rows the test adds. The battery and network are also set so that a sync
 * may run, and loggedInUser is called. A sync's outcome is read from the category's "_message"
 * shared preference and from UserInfo's in-progress category. Uploads are checked by listing
 * folders under SYNC or by downloading a file through a direct link.
 */
package com.pelronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.MediaStore;

import com.pelronex.api.ApiExecutor;
import com.pelronex.api.ApiFacade;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.customPrefs.UserInfoTest;
import com.pelronex.syncReceivers.ComodoSync;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.function.Predicate;

import org.apache.http.client.methods.HttpPost;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Background sync of the phone's media, call history and SMS against the stand-in server. */
public class SyncTest extends AppTest {
	/**
	 * These are the two columns every media row carries: the file's name and its full path on
	 * external storage.
	 */
	private static final String[] MEDIA = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
	/**
	 * Every category syncs below this folder, one per device model, in its own subfolder: music to
	 * SYNC + "Music/Music/", call history to SYNC + "Call History/".
	 */
	private static final String SYNC = "/default/Sync/Android/" + Build.MODEL + "/";
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// DeviceRows is static, so rows from an earlier test would be synced again unless they are
		// cleared first.
		DeviceRows.clear();
		for (String authority : new String[] {MediaStore.AUTHORITY, CallLog.AUTHORITY, "sms"}) {
			Robolectric.setupContentProvider(DeviceRows.class, authority);
		}
		// Battery at 80 and Wi-Fi pass every check in canPerformSync, so no sync is refused unless
		// a test changes them.
		UserInfoTest.setBattery(app, 80);
		UserInfoTest.setNetwork(app, ConnectivityManager.TYPE_WIFI);
		loggedInUser(app);
	}

	/**
	 * Writes the file under external storage, then adds a row pointing at its path, so a sync
	 * finds it through MediaStore and reads its bytes from disk. For example,
	 * ("Music/band/song.mp3", "la") makes a two-byte file and a row named song.mp3.
	 */
	private static File media(Uri uri, String relativePath, String content) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), relativePath);
		// Nested folders such as DCIM/Camera may not exist yet, so they are created first.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		DeviceRows.add(uri, MEDIA, f.getName(), f.getPath());
		return f;
	}

	private String message(String category) {
		// The preference is empty until the category reports; neither synced nor any refusal text
		// matches it, so waits keep polling.
		return PreferenceManager.getDefaultSharedPreferences(app).getString(category + "_message", "");
	}

	private void waitForMessage(String category, Predicate<String> done) {
		try {
			waitUntil(() -> done.test(message(category)));
		} catch (AssertionError e) {
			// The rethrow names the category and its last message, which tells why the sync did
			// not finish in time.
			throw new AssertionError(category + ": " + message(category));
		}
	}

	/**
	 * "Last sync never" is the summary before any sync, so a message counts as synced only once it
	 * names something other than never.
	 */
	private static boolean synced(String message) {
		return message.startsWith("Last sync ") && !message.endsWith("never");
	}

	private void run(String category) {
		// Each category has its own start action that ends in its name. The message only shows
		// that a sync finished, so the second wait also makes sure nothing is in progress before
		// the next run starts.
		app.sendBroadcast(new Intent("start_comodo_sync_" + category));
		waitForMessage(category, SyncTest::synced);
		waitUntil(() -> UserInfo.getInstance().getWhichSyncIsInProgress() == null);
	}

	private static String list(String path) {
		// ApiFacade replies come as an array whose element 1 holds the reply text; the tests only
		// search that text.
		return ApiFacade.getInstance().list(path)[1];
	}

	private static String serverFile(String path) throws Exception {
		// getDirectLink also puts its answer, a URL, in element 1; reading from it gives the
		// stored bytes, which are compared as UTF-8.
		try (InputStream in = new URL(ApiFacade.getInstance().getDirectLink(path)[1]).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String summary(SyncPrefsActivity s, String key) {
		// String.valueOf turns a null summary into "null" instead of throwing.
		return String.valueOf(s.findPreference(key).getSummary());
	}

	private static void tap(SyncPrefsActivity s, String key) {
		Preference p = s.findPreference(key);
		// Calls the click listener directly, as a tap on the preference would.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void syncScreenRunsCancelsAndQueuesCategories() throws Exception {
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", "la");
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.jpg", "pic");
		Robolectric.buildService(ComodoSync.class).create();
		SyncPrefsActivity s = Robolectric.setupActivity(SyncPrefsActivity.class);
		assertEquals("Last sync never", summary(s, "music_sync"));

		// The latch is opened only after the taps below, and the next wait makes sure music has
		// become the sync in progress before they happen.
		DeviceRows.gate = new CountDownLatch(1);
		tap(s, "music_sync");
		waitUntil(() -> "music".equals(UserInfo.getInstance().getWhichSyncIsInProgress()));
		// A tap on another category while music runs queues that category, and its summary shows
		// the waiting text.
		tap(s, "pictures_sync");
		assertEquals(app.getString(R.string.waiting_to_sync), summary(s, "pictures_sync"));
		// A second tap on the running category asks to cancel it; the summary says so until the
		// sync stops.
		tap(s, "music_sync");
		assertEquals(app.getString(R.string.please_wait_to_cancel_sync), summary(s, "music_sync"));
		DeviceRows.gate.countDown();

		// Pictures runs only after music has stopped, so once its summary shows a sync, the cancel
		// has been handled and music must show the cancel text.
		waitUntil(() -> synced(summary(s, "pictures_sync")));
		assertEquals(app.getString(R.string.sync_canceled_by_user), summary(s, "music_sync"));
		assertTrue(list(SYNC + "Pictures/DCIM/").contains("a.jpg"));
		assertFalse(list(SYNC + "Music/").contains("song"));
	}

	@Test
	public void autoSyncBoxesKeepTheirChoiceAndNeedATimer() {
		SyncPrefsActivity s = Robolectric.setupActivity(SyncPrefsActivity.class);
		CheckBoxPreference music = (CheckBoxPreference) s.findPreference("music_sync_auto");
		assertTrue(music.isEnabled());
		// Ticks the box through its change listener; the reopened screen shows whether the
		// listener kept the choice.
		music.getOnPreferenceChangeListener().onPreferenceChange(music, true);
		// With the Wi-Fi timer at Manual and the mobile timer at its Manual default, no timer is
		// set. The reopened box therefore stays checked but is disabled, with the not-set summary.
		UserInfo.getInstance().setWifiTimerOption("Manual");
		UserInfo.getInstance().saveToPrefs();

		s = Robolectric.setupActivity(SyncPrefsActivity.class);
		music = (CheckBoxPreference) s.findPreference("music_sync_auto");
		assertTrue(music.isChecked());
		assertFalse(music.isEnabled());
		assertEquals(app.getString(R.string.automatic_sync_not_set), String.valueOf(music.getSummary()));
	}

	@Test
	public void timerStartsTheServiceAndSyncsTheCheckedCategoriesInTurn() throws Exception {
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", "la");
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.jpg", "pic");
		UserInfo.getInstance().setAutosyncMusic(true);
		UserInfo.getInstance().setAutosyncPictures(true);
		UserInfo.getInstance().saveToPrefs();
		Robolectric.buildService(ComodoSync.class).create();

		// This is the timer's broadcast. It must start the sync service, sync the two checked
		// categories one after the other, and schedule a repeating alarm.
		app.sendBroadcast(new Intent("start_my_service"));
		waitForMessage("music", SyncTest::synced);
		waitForMessage("pictures", SyncTest::synced);
		assertEquals(ComodoSync.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Ten minutes is 600000 ms, matching the default Wi-Fi timer of "10 min" that UserInfoTest
		// checks.
		assertEquals(10 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());
		assertTrue(list(SYNC + "Music/Music/").contains("song.mp3"));
		assertTrue(list(SYNC + "Pictures/DCIM/").contains("a.jpg"));

		// After a reboot, an alarm whose PendingIntent carries the timer's action must be
		// scheduled again; the wait searches all alarms, not only the next one.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		waitUntil(() -> alarms.getScheduledAlarms().stream().anyMatch(
				a -> "start_my_service".equals(shadowOf(a.operation).getSavedIntent().getAction())));
	}

	@Test
	public void mediaIsUploadedOnceKeepingItsFolders() throws Exception {
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/band/song.mp3", "la");
		File picture = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/a.jpg", "pic");
		media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/clip.mp4", "film");
		run("music");
		run("pictures");
		run("videos");
		// Folders below the storage root are kept: "Music/band/song.mp3" lands at
		// Music/Music/band/song.mp3, pictures go under Pictures/, and videos under Video/.
		assertEquals("la", serverFile(SYNC + "Music/Music/band/song.mp3"));
		assertEquals("pic", serverFile(SYNC + "Pictures/DCIM/Camera/a.jpg"));
		assertEquals("film", serverFile(SYNC + "Video/Movies/clip.mp4"));

		// The file keeps its name and path but gets new content. The server still returns "pic",
		// so an uploaded file is not sent again even when it changes.
		Files.write(picture.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
		run("pictures");
		assertEquals("pic", serverFile(SYNC + "Pictures/DCIM/Camera/a.jpg"));
	}

	@Test
	public void mediaWithOneNameInTwoFoldersOrANonAsciiNameIsUploadedOnce() throws Exception {
		// Two files share the name "01 Intro.mp3" in different albums, so telling files apart by
		// name alone would upload only one of them.
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/Album One/01 Intro.mp3", "one");
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/Album Two/01 Intro.mp3", "two");
		// The non-ASCII name must survive both the upload and the percent-encoded download link.
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/Canci\u00f3n caf\u00e9.mp3", "cafe");
		run("music");
		assertEquals("one", serverFile(SYNC + "Music/Music/Album One/01 Intro.mp3"));
		assertEquals("two", serverFile(SYNC + "Music/Music/Album Two/01 Intro.mp3"));
		assertEquals("cafe", serverFile(SYNC + "Music/Music/Canci\u00f3n caf\u00e9.mp3"));
		String before = list(SYNC + "Music/Music/");
		// The listing includes each entry's dates, so an identical listing after a second run
		// shows nothing was uploaded again.
		run("music");
		assertEquals(before, list(SYNC + "Music/Music/"));
	}

	@Test
	public void callHistoryAndSmsRowsBecomeXmlFilesUploadedOnce() throws Exception {
		String[] calls = {"_id", "number", "date", "duration"};
		// The calendar uses the default time zone; the expected file names are this time's fields
		// as day-month-year-hour-minute-second.
		long first = new GregorianCalendar(2024, Calendar.JUNE, 5, 6, 10, 20).getTimeInMillis();
		// Twelve hours later, so its file name differs from the first only in the hour field, 06
		// becoming 18.
		long second = first + 12 * 3600 * 1000L;
		DeviceRows.add(CallLog.Calls.CONTENT_URI, calls, 1, "555-0101", first, 30);
		run("call_history");
		// Each row becomes its own XML file, named after the row's date.
		String firstName = "05-06-2024-06-10-20.xml";
		assertTrue(serverFile(SYNC + "Call History/" + firstName).contains("<number>555-0101</number>"));
		String before = list(SYNC + "Call History/");

		DeviceRows.add(CallLog.Calls.CONTENT_URI, calls, 2, "555-0102", second, 5);
		run("call_history");
		String after = list(SYNC + "Call History/");
		// The first entry's JSON object, from '{' to the first '}', includes its dates; finding it
		// unchanged in the new listing shows the first file was not uploaded again.
		String firstEntry = before.substring(before.indexOf('{'), before.indexOf('}') + 1);
		assertTrue(after.contains(firstEntry));
		assertTrue(serverFile(SYNC + "Call History/05-06-2024-18-10-20.xml").contains("<number>555-0102</number>"));

		DeviceRows.add(Uri.parse("content://sms"), new String[] {"_id", "address", "date", "body"}, 1, "555-0101", first, "hi");
		run("sms");
		assertTrue(serverFile(SYNC + "SMS/" + firstName).contains("<body>hi</body>"));
	}

	@Test
	public void syncBroadcastStartingAFreshProcessRuns() throws Exception {
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", "la");
		media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/a.jpg", "pic");
		// Dropping the in-memory singletons makes each broadcast start without them, as in a new
		// process.
		resetSingletons();
		run("music");
		resetSingletons();
		run("pictures");
		assertEquals("la", serverFile(SYNC + "Music/Music/song.mp3"));
		assertEquals("pic", serverFile(SYNC + "Pictures/DCIM/a.jpg"));
	}

	@Test
	public void syncThatCannotRunSaysWhy() {
		// At 25 percent the sync is refused, while 26 is accepted; a refused sync puts the reason
		// in its message instead of "Last sync".
		UserInfoTest.setBattery(app, 25);
		app.sendBroadcast(new Intent("start_comodo_sync_music"));
		waitForMessage("music", m -> m.equals(app.getString(R.string.low_battery_message_unavailable)));

		UserInfoTest.setBattery(app, 80);
		UserInfoTest.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
		// When syncing over mobile data is not allowed, a mobile network refuses the sync.
		UserInfo.getInstance().setPerformSyncOnMobileCon(false);
		app.sendBroadcast(new Intent("start_comodo_sync_sms"));
		waitForMessage("sms", m -> m.equals(app.getString(R.string.mobile_connection_message_unavailable)));

		// With no active network, the contacts sync reports that there is no internet.
		UserInfoTest.setNetwork(app, null);
		app.sendBroadcast(new Intent("start_comodo_sync_contacts"));
		waitForMessage("contacts", m -> m.equals(app.getString(R.string.no_internet_connection_message_unavailable)));
	}

	@Test
	public void connectionChangeToAManualTimerAbortsTheUploadInFlight() throws Exception {
		media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song.mp3", "la");
		// With the Wi-Fi timer at Manual, a connectivity change must abort the upload that is
		// running.
		UserInfo.getInstance().setWifiTimerOption("Manual");
		CountDownLatch gate = new CountDownLatch(1);
		// Uploads wait at this latch on the server, which holds the sync mid-upload while the
		// connectivity broadcast is sent.
		server.holdUploads(gate);
		try {
			app.sendBroadcast(new Intent("start_comodo_sync_music"));
			waitUntil(() -> server.heldUploads() == 1);
			// This is the request being sent now; it is kept so the same object can be checked for
			// abort after the broadcast.
			HttpPost upload = ApiExecutor.postRequestforSync;
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// The held upload can't end before the gate opens, so the sync task is still running.
			waitUntil(upload::isAborted);
		} finally {
			// Clearing and opening the gate in finally releases the held server thread even if the
			// wait fails, and later uploads go straight through.
			server.holdUploads(null);
			gate.countDown();
		}
		// After the upload is released, the aborted sync must still end.
		waitUntil(() -> UserInfo.getInstance().getWhichSyncIsInProgress() == null);
	}
}
