/*
 * Exercises the contacts sync end to end. The test writes contacts into a ContactsProvider
 * registered under the contacts authority and uploads JSON files to the server folder, starts a
 * sync by broadcast, then compares both sides. device flattens the phone's rows into a sorted
 * name-to-details map, and onServer fetches a file through a direct link. sync waits both for the
 * stored message and for the in-progress name to clear, so consecutive syncs never overlap.
 */
package com.pelronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.pelronex.api.ApiExecutor;
import com.pelronex.api.ApiFacade;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.customPrefs.UserInfoTest;

import contactsprovider.ContactsProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The contacts sync between the phone's address book and the stand-in server. */
public class ContactsSyncTest extends AppTest {
	/**
	 * Server folder holding one JSON file per contact, named after the contact's first and last
	 * name.
	 */
	private static final String FOLDER = "/default/Sync/Contacts/";
	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Battery above 25 percent and Wi-Fi make canPerformSync pass, so the sync is not refused.
		UserInfoTest.setBattery(app, 80);
		UserInfoTest.setNetwork(app, ConnectivityManager.TYPE_WIFI);
		loggedInUser(app);
	}

	private void addData(long id, String mimetype, String column, String value) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, mimetype);
		v.put(column, value);
		resolver.insert(Data.CONTENT_URI, v);
	}

	/** A contact as the user saves it on the phone: a name and one detail. */
	private long addContact(String first, String last, String mimetype, String value) {
		// An empty raw contact gives the id that the name and detail rows point to.
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, id);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, first);
		name.put(StructuredName.FAMILY_NAME, last);
		resolver.insert(Data.CONTENT_URI, name);
		addData(id, mimetype, Data.DATA1, value);
		return id;
	}

	/** The phone's contacts: display name to the values of their other rows. */
	private Map<String, String> device() {
		Map<String, String> contacts = new TreeMap<>();
		try (Cursor names = resolver.query(Data.CONTENT_URI, null, Data.MIMETYPE + " = ?",
				new String[] {StructuredName.CONTENT_ITEM_TYPE}, null)) {
			while (names.moveToNext()) {
				String id = names.getString(names.getColumnIndex(Data.CONTACT_ID));
				StringBuilder details = new StringBuilder();
				try (Cursor rows = resolver.query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " != ?",
						new String[] {id, StructuredName.CONTENT_ITEM_TYPE}, Data.DATA1)) {
					while (rows.moveToNext()) {
						details.append(rows.getString(rows.getColumnIndex(Data.DATA1))).append(' ');
					}
				}
				contacts.put(names.getString(names.getColumnIndex(StructuredName.GIVEN_NAME)) + " "
						+ names.getString(names.getColumnIndex(StructuredName.FAMILY_NAME)), details.toString().trim());
			}
		}
		return contacts;
	}

	private static void putOnServer(String name, String json) throws Exception {
		File f = new File(Files.createTempDirectory("contact").toFile(), name + ".json");
		Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
		// The upload must succeed, or the test fails here rather than in a later comparison.
		assertTrue(ApiExecutor.getInstance().upload(f.getPath(), FOLDER));
	}

	private static String onServer(String name) throws Exception {
		String[] link = ApiFacade.getInstance().getDirectLink(FOLDER + name + ".json");
		// Anything but OK as the first element means the file is treated as absent and null is
		// returned.
		if (!link[0].equals("OK")) {
			return null;
		}
		try (InputStream in = new URL(link[1]).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void sync() {
		sync("Last sync ");
	}

	/** Runs a contacts sync and waits until its message starts with the given text. */
	private void sync(String message) {
		// Removes the previous sync's message first, or the wait below could pass at once on a
		// stale one.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("contacts_message").commit();
		app.sendBroadcast(new Intent("start_comodo_sync_contacts"));
		waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app).getString("contacts_message", "").startsWith(message));
		// Waiting for the in-progress name to clear as well keeps the next broadcast from reaching
		// a sync that is still running.
		waitUntil(() -> UserInfo.getInstance().getWhichSyncIsInProgress() == null);
	}

	/**
	 * Ann exists only on the phone, Cara only on the server, and Bob on both with different
	 * details, so one sync covers upload, download and merge.
	 */
	private void firstSync() throws Exception {
		addContact("Ann", "Lee", Phone.CONTENT_ITEM_TYPE, "555-1");
		addContact("Bob", "Stone", Email.CONTENT_ITEM_TYPE, "bob@mail.example");
		putOnServer("Bob Stone", "{\"FirstName\":\"Bob\",\"LastName\":\"Stone\",\"Phone\":[{\"Number\":\"555-2\",\"Type\":2}]}");
		putOnServer("Cara Diaz", "{\"FirstName\":\"Cara\",\"LastName\":\"Diaz\",\"Phone\":[{\"Number\":\"555-3\",\"Type\":2}]}");
		sync();
	}

	@Test
	public void firstSyncCopiesBothWaysAndMergesContactsOnBothSides() throws Exception {
		firstSync();
		assertTrue(onServer("Ann Lee").contains("555-1"));
		assertEquals("555-3", device().get("Cara Diaz"));
		assertEquals("555-2 bob@mail.example", device().get("Bob Stone"));
		String bob = onServer("Bob Stone");
		assertTrue(bob, bob.contains("555-2") && bob.contains("bob@mail.example"));
		// Three, not four: the two Bob records became one contact.
		assertEquals(3, device().size());
		// Both snapshot files must exist after a successful first sync, and firstSync must be
		// cleared.
		assertTrue(new File(app.getFilesDir(), "PreviousDevice.txt").exists());
		assertTrue(new File(app.getFilesDir(), "PreviousServer.txt").exists());
		assertFalse(UserInfo.getInstance().getFirstSync());

		// Changed on the server only, since the first sync: the phone takes the server's copy.
		Thread.sleep(5);
		putOnServer("Cara Diaz", "{\"FirstName\":\"Cara\",\"LastName\":\"Diaz\",\"Phone\":[{\"Number\":\"555-3\",\"Type\":2}],\"Note\":\"new job\"}");
		sync();
		assertEquals("555-3 new job", device().get("Cara Diaz"));
	}

	@Test
	public void laterSyncsCarryDeletionsChangesAndNewContacts() throws Exception {
		firstSync();
		// One change of each kind goes in before a single sync: a delete on the phone, a delete on
		// the server, an added number, a new phone contact and a new server file.
		String annId;
		try (Cursor c = resolver.query(Data.CONTENT_URI, null, StructuredName.GIVEN_NAME + " = ?", new String[] {"Ann"}, null)) {
			c.moveToFirst();
			annId = c.getString(c.getColumnIndex(Data.RAW_CONTACT_ID));
		}
		resolver.delete(RawContacts.CONTENT_URI, "_id = ?", new String[] {annId});
		ApiFacade.getInstance().delete(FOLDER + "Cara Diaz.json");
		try (Cursor c = resolver.query(Data.CONTENT_URI, null, StructuredName.GIVEN_NAME + " = ?", new String[] {"Bob"}, null)) {
			c.moveToFirst();
			addData(c.getLong(c.getColumnIndex(Data.RAW_CONTACT_ID)), Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "555-9");
		}
		addContact("Dan", "Fox", Phone.CONTENT_ITEM_TYPE, "555-4");
		putOnServer("Eve Gray", "{\"FirstName\":\"Eve\",\"LastName\":\"Gray\",\"Phone\":[{\"Number\":\"555-5\"}]}");
		sync();

		// Each deletion carried over to the other side rather than being copied back.
		assertEquals(null, onServer("Ann Lee"));
		assertFalse(device().containsKey("Cara Diaz"));
		assertTrue(onServer("Bob Stone").contains("555-9"));
		assertTrue(onServer("Dan Fox").contains("555-4"));
		assertEquals("555-5", device().get("Eve Gray"));

		Thread.sleep(5);
		putOnServer("Eve Gray", "{\"FirstName\":\"Eve\",\"LastName\":\"Gray\",\"Phone\":[{\"Number\":\"555-5\"}],\"Note\":\"met at work\"}");
		sync();
		assertEquals("555-5 met at work", device().get("Eve Gray"));
		// Bob, Dan and Eve remain after the deletions.
		assertEquals(3, device().size());

		// A server copy that can't be made into a contact leaves the phone's as it was.
		Thread.sleep(5);
		putOnServer("Eve Gray", "not a contact");
		sync();
		assertEquals("555-5 met at work", device().get("Eve Gray"));
	}

	@Test
	public void contactsSyncThatFailsStartsOverAsAFirstSync() throws Exception {
		String email = UserInfo.getInstance().getUsername();
		// A password the server no longer accepts makes the sync fail with the server error, and
		// firstSync stays true.
		UserInfo.getInstance().saveUserInfo(email, "changed-elsewhere");
		sync(app.getString(R.string.server_error_message));
		assertTrue(UserInfo.getInstance().getFirstSync());

		UserInfo.getInstance().saveUserInfo(email, "password1");
		firstSync();
		assertFalse(UserInfo.getInstance().getFirstSync());
		// Overwriting the phone snapshot with unreadable bytes makes the next sync fail on reading
		// it and reset firstSync; the sync after that succeeds as a first sync.
		Files.write(new File(app.getFilesDir(), "PreviousDevice.txt").toPath(), new byte[] {1, 2, 3});
		sync(app.getString(R.string.sync_there_was_an_error_reading_file));
		assertTrue(UserInfo.getInstance().getFirstSync());
		sync();
		assertFalse(UserInfo.getInstance().getFirstSync());
	}
}
