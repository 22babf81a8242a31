/*
 * Starts MainActivity with last_run already set and watches the update check it runs. The server's
 * VERSION file is downloaded into the app's files folder. A version code of 2 brings up the
 * dialog, while the default of 1 does not. A finished check is stored as a time so that it is not
 * repeated at once.
 */
package com.pelronex.autocheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelronex.AppTest;
import com.pelronex.MainActivity;
import com.pelronex.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update check that MainActivity starts, against the VERSION file of the server's stand-in. */
public class AutoUpdateTest extends AppTest {
	private Application app;

	@Before
	public void acceptedEula() {
		app = RuntimeEnvironment.getApplication();
		// Marks an earlier run in the preferences before MainActivity starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_run", 1).commit();
	}

	/**
	 * The downloaded copy of VERSION; its presence shows that a check fetched the file.
	 */
	private File versionFile() {
		return new File(app.getFilesDir(), "VERSION");
	}

	@Test
	public void newerVersionShowsTheDialogWhoseYesOpensTheStore() {
		server.setVersion(2);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.new_version_available), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link carries the app's package as its id parameter.
		assertTrue(store.getDataString().contains("id=com.pelronex"));
	}

	@Test
	public void sameVersionStoresTheCheckTimeAndIsNotCheckedAgainRightAway() throws Exception {
		Robolectric.setupActivity(MainActivity.class);
		PreferenceLookuper lookuper = ComodoPimApplication.getPreferenceLookuper(app);
		// A stored check time above zero means the check has completed once.
		waitUntil(() -> lookuper.getLastDateCheckForUpdate() > 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Deleting the copy lets the next start show whether it fetches again; the file must stay
		// absent because the stored time is too recent.
		assertTrue(versionFile().delete());
		Robolectric.setupActivity(MainActivity.class);
		// A wait for something that must not happen can only be a fixed pause, long enough for an
		// asynchronous check to write the file.
		Thread.sleep(300);
		assertFalse(versionFile().exists());
	}

	@Test
	public void autoUpdateOffFetchesNothing() throws Exception {
		// With auto_update set to false, nothing may be downloaded, even though a newer version is
		// offered.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_update", false).commit();
		server.setVersion(2);
		Robolectric.setupActivity(MainActivity.class);
		Thread.sleep(300);
		assertFalse(versionFile().exists());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
