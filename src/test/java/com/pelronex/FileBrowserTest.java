/*
 * Drives the file browser, search and share-in screens under Robolectric against the server seeded
 * in setUp, checking listings, navigation, opening, downloading, sharing, renaming, deleting and
 * uploading. setUp must run first: it logs a user in on Wi-Fi, registers free storage and MIME
 * mappings, and uploads a docs folder, notes.txt, photo.jpg and link.url, so every test starts
 * from the eight-row root listing that openBrowser waits for. Helpers read rows from the adapter's
 * cursors by the fileName column and turn a name into a position for clicks and for proxied
 * context menu items, so actions target rows by name rather than by index. Asynchronous work is
 * awaited through waitUntil on list visibility, started activities, toasts or notifications.
 */
package com.pelronex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.pelronex.api.ApiExecutor;
import com.pelronex.api.ApiFacade;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.customPrefs.UserInfoTest;
import com.pelronex.db.Database;
import com.pelronex.db.VirtualDatabase;
import com.pelronex.helper.NotificationHelper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The online file browser against the backup server's stand-in. */
public class FileBrowserTest extends AppTest {
	/**
	 * Ids handed to onContextItemSelected: CONTEXT_ID rows are told apart by their title, while
	 * NEW_ID and UPLOAD_ID actions are told apart by their order, with an empty title.
	 */
	private static final int CONTEXT_ID = 12345, NEW_ID = 54321, UPLOAD_ID = 51234;
	private Application app;
	/**
	 * Local folder where opened and downloaded files land, mirroring the server path below
	 * /default; for example /default/docs/notes.txt ends up at docs/notes.txt inside it.
	 */
	private File appFolder;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A Wi-Fi connection lets listings reach the server;
		// withoutConnectionShowsTheCacheOrTheEmptyMessage later removes it to force the cached
		// path.
		UserInfoTest.setNetwork(app, ConnectivityManager.TYPE_WIFI);
		// Free blocks on external storage let downloads pass the space check;
		// downloadsThatFailOpenNothingAndSayWhy registers zero free blocks to force the no-space
		// path and then restores these values.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// These mappings give photo.jpg the image/jpeg type that the open and search tests assert.
		shadowOf(mime).addExtensionMimeTypeMapping("txt", "text/plain");
		shadowOf(mime).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		appFolder = new File(Environment.getExternalStorageDirectory(), "COMODO Cloud");
		loggedInUser(app);
		NotificationHelper.getInstance(app);
		// The docs folder is created first so notes.txt can be uploaded into it; the root then
		// holds docs, link.url and photo.jpg below the five library rows.
		ApiFacade.getInstance().makeNewFolder("/default/docs");
		put("/default/docs", "notes.txt", "hello");
		put("/default", "photo.jpg", "jpeg-bytes");
		put("/default", "link.url", "[InternetShortcut]\nURL=http://example.org/page");
	}

	/**
	 * Writes the content as UTF-8 into a fresh temporary directory, so the file keeps exactly the
	 * name given, such as "my 100% photo.jpg", and that name is what the server lists after
	 * upload.
	 */
	private static File local(String name, String content) throws Exception {
		File f = new File(Files.createTempDirectory("local").toFile(), name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static void put(String folder, String name, String content) throws Exception {
		// A false result from the upload fails setUp or the test at once, rather than surfacing
		// later as a missing row.
		assertTrue(ApiExecutor.getInstance().upload(local(name, content).getPath(), folder));
	}

	/**
	 * Returns names in adapter order; each adapter item is a cursor positioned on its row, read at
	 * the fileName column.
	 */
	private static List<String> rows(ListActivity a) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = a.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Cursor c = (Cursor) adapter.getItem(i);
			names.add(c.getString(c.getColumnIndex("fileName")));
		}
		return names;
	}

	private static void showsRows(ListActivity a, String... names) {
		try {
			// Both a visible list and an exact, ordered match are required, so a stale listing or
			// a list hidden behind the empty message does not pass.
			waitUntil(() -> a.getListView().getVisibility() == View.VISIBLE && rows(a).equals(List.of(names)));
		} catch (AssertionError e) {
			// Replaces the wait's failure with the rows and visibility actually seen.
			throw new AssertionError("shows " + rows(a) + " " + a.getListView().getVisibility());
		}
	}

	private static int position(ListActivity a, String name) {
		// indexOf gives -1 for a name that is not listed.
		return rows(a).indexOf(name);
	}

	private static void tap(ListActivity a, String name) {
		// The click carries the row position only, with no view and an id of 0.
		a.getListView().performItemClick(null, position(a, name), 0);
	}

	/** A menu item as Android hands it to onContextItemSelected. */
	private static MenuItem item(int id, int order, String title, int position) {
		// Carries the row position as a long-pressed list row would, so the activity finds the
		// target through getMenuInfo.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		// A dynamic proxy answers the four getters below; every other MenuItem method returns
		// null, so a call to one with a primitive return type would throw.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "getItemId": return id;
					case "getOrder": return order;
					case "getTitle": return title;
					case "getMenuInfo": return info;
					default: return null;
					}
				});
	}

	private static void contextItem(ListActivity a, String name, int title) {
		// The action is chosen by its localized title, since every such item shares CONTEXT_ID.
		a.onContextItemSelected(item(CONTEXT_ID, 0, a.getString(title), position(a, name)));
	}

	private ActivityController<FileManagerActivity> openBrowser() {
		// setup() runs the activity through create, start and resume; the expected rows are the
		// five libraries followed by the seeded root entries in name order.
		ActivityController<FileManagerActivity> c = Robolectric.buildActivity(FileManagerActivity.class).setup();
		showsRows(c.get(), "Bookmarks", "Documents", "Music", "Pictures", "Videos", "docs", "link.url", "photo.jpg");
		return c;
	}

	private static Intent nextStarted(Activity a) {
		// Peeks first so the intent is taken only once it exists; getNextStartedActivity then
		// removes it, so the next call waits for the following start.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static void answerDialog(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// With null the dialog is only confirmed, as for delete; otherwise the text goes into the
		// rename field before the positive button is clicked.
		if (text != null) {
			((EditText) d.findViewById(R.id.rename)).setText(text);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private String serverList(String path) {
		// Element 1 of the result holds the listing as JSON text, which tests search by substring
		// or parse as a JSONArray.
		return ApiFacade.getInstance().list(path)[1];
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static String fetch(String link) throws Exception {
		// Reads the body served at the link, proving the link itself delivers the file's content.
		try (InputStream in = new URL(link).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The title of the download queue's completion notification, which is then taken away. */
	private String downloadEnded() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling notification 111 after reading its title makes the next call wait for a new
		// completion instead of finding this one again.
		waitUntil(() -> shadowOf(nm).getNotification(111) != null);
		String title = String.valueOf(shadowOf(nm).getNotification(111).extras.getCharSequence(Notification.EXTRA_TITLE));
		nm.cancel(111);
		return title;
	}

	@Test
	public void browsesFoldersWithIconsAndGoesBack() {
		ActivityController<FileManagerActivity> c = openBrowser();
		FileManagerActivity fm = c.get();
		View photo = fm.getListAdapter().getView(position(fm, "photo.jpg"), null, fm.getListView());
		// "jpeg-bytes" is ten characters, so the photo's subtitle starts with its size "10 B ".
		assertTrue(((android.widget.TextView) photo.findViewById(R.id.rowSubtitle)).getText().toString().startsWith("10 B "));
		assertEquals(R.drawable.file_picture, shadowOf(((ImageView) photo.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		View docs = fm.getListAdapter().getView(position(fm, "docs"), null, fm.getListView());
		assertEquals(R.drawable.folder, shadowOf(((ImageView) docs.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		tap(fm, "docs");
		showsRows(fm, "notes.txt");
		assertEquals("docs", ((android.widget.TextView) fm.findViewById(R.id.path)).getText().toString());
		// Up, back and home each return from docs to the root listing; back pressed at the root
		// finishes the activity.
		fm.upButton(null);
		showsRows(fm, "Bookmarks", "Documents", "Music", "Pictures", "Videos", "docs", "link.url", "photo.jpg");
		tap(fm, "docs");
		showsRows(fm, "notes.txt");
		fm.onBackPressed();
		showsRows(fm, "Bookmarks", "Documents", "Music", "Pictures", "Videos", "docs", "link.url", "photo.jpg");
		tap(fm, "docs");
		showsRows(fm, "notes.txt");
		fm.homeButton(null);
		showsRows(fm, "Bookmarks", "Documents", "Music", "Pictures", "Videos", "docs", "link.url", "photo.jpg");
		fm.onBackPressed();
		assertTrue(fm.isFinishing());
	}

	@Test
	public void opensWithAnActionBarForItsMenu() {
		assertTrue(openBrowser().get().getActionBar().isShowing());
	}

	@Test
	public void withoutConnectionShowsTheCacheOrTheEmptyMessage() {
		openBrowser().pause().stop().destroy();
		// The first browser cached the root listing, so a browser opened with no network still
		// shows it, while docs, never listed before, shows only the empty message with the list
		// invisible.
		UserInfoTest.setNetwork(app, null);
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		showsRows(fm, "Bookmarks", "Documents", "Music", "Pictures", "Videos", "docs", "link.url", "photo.jpg");
		tap(fm, "docs");
		waitUntil(() -> fm.findViewById(R.id.emptyMsg).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, fm.getListView().getVisibility());
	}

	@Test
	public void virtualLibraryShowsOnlyItsKind() {
		FileManagerActivity fm = openBrowser().get();
		// The Pictures library lists the image file and the docs folder, leaving out notes.txt and
		// link.url.
		tap(fm, "Pictures");
		showsRows(fm, "docs", "photo.jpg");
		fm.upButton(null);
		showsRows(fm, "Bookmarks", "Documents", "Music", "Pictures", "Videos", "docs", "link.url", "photo.jpg");
	}

	@Test
	public void openDownloadsIntoTheAppFolderAndOpensByKind() throws Exception {
		FileManagerActivity fm = openBrowser().get();
		// Tapping a .url file starts an intent whose data is the URL from its shortcut text.
		tap(fm, "link.url");
		Intent link = nextStarted(fm);
		assertEquals(Uri.parse("http://example.org/page"), link.getData());

		// Open first downloads the file into the app folder, then starts ACTION_VIEW with the
		// mapped MIME type.
		contextItem(fm, "photo.jpg", R.string.open);
		Intent view = nextStarted(fm);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		assertEquals("jpeg-bytes", read(new File(appFolder, "photo.jpg")));

		tap(fm, "docs");
		showsRows(fm, "notes.txt");
		// Text files go to the editor activity with a file Uri of the local copy under docs.
		tap(fm, "notes.txt");
		Intent editor = nextStarted(fm);
		assertEquals("com.pelronex.texteditor.QuteEditor", editor.getComponent().getClassName());
		File notes = new File(appFolder, "docs/notes.txt");
		assertEquals(Uri.fromFile(notes), editor.getData());
		assertEquals("hello", read(notes));

		// Already there and unchanged since the listing: opened without fetching again.
		put("/default/docs", "notes.txt", "changed on the server");
		tap(fm, "notes.txt");
		assertEquals(Uri.fromFile(notes), nextStarted(fm).getData());
		assertEquals("hello", read(notes));
		fm.upButton(null);
		showsRows(fm, "Bookmarks", "Documents", "Music", "Pictures", "Videos", "docs", "link.url", "photo.jpg");
	}

	@Test
	public void fileTappedInTheSearchResultsOpensAndASavedTextGoesBack() throws Exception {
		// Search reads its base folder from this static field, so it is set before the activity is
		// built; the query "o" matches docs, notes.txt and photo.jpg at any depth below it.
		FileManagerActivity.pathWithFilesToShow = "/default";
		SearchFileActivity search = Robolectric.buildActivity(SearchFileActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "o")).setup().get();
		showsRows(search, "docs", "notes.txt", "photo.jpg");
		tap(search, "notes.txt");
		Intent editor = nextStarted(search);
		assertEquals("com.pelronex.texteditor.QuteEditor", editor.getComponent().getClassName());
		// Writing the local copy and returning RESULT_OK with its Uri plays the editor saving the
		// file, which must upload the new text to the same server path.
		Files.write(new File(appFolder, "docs/notes.txt").toPath(), "edited".getBytes(StandardCharsets.UTF_8));
		shadowOf(search).receiveResult(editor, Activity.RESULT_OK, new Intent().setData(editor.getData()));
		waitForUploadComplete();
		// Element 1 of the direct-link result is the URL; fetching it shows the server now holds
		// the edited text.
		assertEquals("edited", fetch(ApiFacade.getInstance().getDirectLink("/default/docs/notes.txt")[1]));

		tap(search, "photo.jpg");
		assertEquals("image/jpeg", nextStarted(search).getType());

		contextItem(search, "photo.jpg", R.string.share_link);
		// Sharing starts a chooser, so the actual send intent is its EXTRA_INTENT.
		Intent send = nextStarted(search).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
	}

	@Test
	public void downloadIsQueuedWithNotifications() throws Exception {
		FileManagerActivity fm = openBrowser().get();
		// Notification 101 is already posted when the action returns, and 111 appears once the
		// download ends, after which the file is in the app folder.
		contextItem(fm, "photo.jpg", R.string.download);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(101));
		waitUntil(() -> shadowOf(nm).getNotification(111) != null);
		assertEquals("jpeg-bytes", read(new File(appFolder, "photo.jpg")));
	}

	@Test
	public void fileWhoseLinkHasEscapesOpensDownloadsAndSharesWhole() throws Exception {
		FileManagerActivity fm = openBrowser().get();
		// Added after the first listing, the file appears once docs is listed; its space and
		// percent sign must survive the open, download and share links.
		put("/default/docs", "my 100% photo.jpg", "escaped");
		tap(fm, "docs");
		showsRows(fm, "my 100% photo.jpg", "notes.txt");
		contextItem(fm, "my 100% photo.jpg", R.string.open);
		assertEquals("image/jpeg", nextStarted(fm).getType());
		File local = new File(appFolder, "docs/my 100% photo.jpg");
		assertEquals("escaped", read(local));

		// Deleting the local copy makes the download below fetch the file again.
		assertTrue(local.delete());
		contextItem(fm, "my 100% photo.jpg", R.string.download);
		// The completion title is the download_completed string followed by "!".
		assertEquals(app.getString(R.string.download_completed) + "!", downloadEnded());
		assertEquals("escaped", read(local));

		contextItem(fm, "my 100% photo.jpg", R.string.share_link);
		Intent send = nextStarted(fm).getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is a link that serves the file's full content.
		assertEquals("escaped", fetch(send.getStringExtra(Intent.EXTRA_TEXT)));
	}

	@Test
	public void downloadsThatFailOpenNothingAndSayWhy() throws Exception {
		FileManagerActivity fm = openBrowser().get();
		// Zero available blocks: opening toasts no_space_available_on_device, the queued download
		// ends under that title, and no file is written.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 0, 0);
		tap(fm, "photo.jpg");
		waitUntil(() -> app.getString(R.string.no_space_available_on_device).equals(ShadowToast.getTextOfLatestToast()));
		contextItem(fm, "photo.jpg", R.string.download);
		assertEquals(app.getString(R.string.no_space_available_on_device) + "!", downloadEnded());
		assertFalse(new File(appFolder, "photo.jpg").exists());
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

		// Gone from the server since the listing.
		ApiFacade.getInstance().delete("/default/photo.jpg");
		contextItem(fm, "photo.jpg", R.string.download);
		// The row is still listed, but the download ends with the download_failed title.
		assertEquals(app.getString(R.string.download_failed) + "!", downloadEnded());

		// A folder stands where the local copy goes.
		assertTrue(new File(appFolder, "link.url/kept").mkdirs());
		tap(fm, "link.url");
		// With a folder at the target path both the open and the download fail.
		waitUntil(() -> app.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast()));
		contextItem(fm, "link.url", R.string.download);
		assertEquals(app.getString(R.string.download_failed) + "!", downloadEnded());
		// None of the failed opens started an activity.
		assertNull(shadowOf(fm).peekNextStartedActivity());
	}

	@Test
	public void listingWithABadItemLeavesTheCacheWritable() throws Exception {
		openBrowser();
		Database db = UserInfo.getInstance().getDatabase(app);
		VirtualDatabase virtual = UserInfo.getInstance().getVirtualDatabase(app);
		// bad holds a single item with only a collection flag, so the inserts on the first thread
		// fail; good is the live root listing from the server.
		String bad = "[{\"collection\":false}]", good = serverList("/default/");
		// An exception thrown on this thread does not reach the test, and join returns once the
		// thread ends either way.
		Thread failing = new Thread(() -> {
			db.insertResources(bad, "/default/", null);
			virtual.insertVirtualFiles(bad, "/default/", "Pictures");
		});
		failing.start();
		failing.join();
		Thread next = new Thread(() -> {
			db.insertResources(good, "/default/", null);
			virtual.insertVirtualFiles(good, "/default/", "Pictures");
		});
		next.start();
		// The bounded join stops the test from hanging: if the failed insert left the cache
		// locked, this thread would still be alive after five seconds.
		next.join(5000);
		assertFalse("the cache stays locked", next.isAlive());
		// The count matches the eight rows the root listing shows.
		assertEquals(8, db.queryAll("/default/").getCount());
	}

	@Test
	public void sharesAndCopiesLinksAndSharesFiles() throws Exception {
		FileManagerActivity fm = openBrowser().get();
		contextItem(fm, "photo.jpg", R.string.share_link);
		Intent send = nextStarted(fm).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is a link that serves the photo's bytes.
		assertEquals("jpeg-bytes", fetch(send.getStringExtra(Intent.EXTRA_TEXT)));

		contextItem(fm, "photo.jpg", R.string.copy_link);
		waitUntil(() -> app.getString(R.string.copy_link_msg).equals(ShadowToast.getTextOfLatestToast()));
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy link confirms with the copy_link_msg toast and puts on the clipboard a link under
		// the server's /file/ path.
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(server.url() + "/file/"));

		contextItem(fm, "photo.jpg", R.string.share_file);
		Intent stream = nextStarted(fm).getParcelableExtra(Intent.EXTRA_INTENT);
		// Share file sends the local copy in the app folder as EXTRA_STREAM, wrapped in a chooser.
		assertEquals(Uri.fromFile(new File(appFolder, "photo.jpg")), stream.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void renameDeleteAndNewFolderChangeTheServerAndTheList() {
		FileManagerActivity fm = openBrowser().get();
		contextItem(fm, "photo.jpg", R.string.rename);
		answerDialog("picture.jpg");
		// Each change shows in the list without a manual refresh.
		showsRows(fm, "Bookmarks", "Documents", "Music", "Pictures", "Videos", "docs", "link.url", "picture.jpg");

		contextItem(fm, "docs", R.string.delete);
		answerDialog(null);
		showsRows(fm, "Bookmarks", "Documents", "Music", "Pictures", "Videos", "link.url", "picture.jpg");

		// NEW_ID with order 4 makes a folder named from the dialog; albums sorts among the
		// folders, before the files.
		fm.onContextItemSelected(item(NEW_ID, 4, "", 0));
		answerDialog("albums");
		showsRows(fm, "Bookmarks", "Documents", "Music", "Pictures", "Videos", "albums", "link.url", "picture.jpg");
		String root = serverList("/default/");
		// The server root reflects all three changes, not only the local list.
		assertTrue(root, root.contains("albums") && root.contains("picture.jpg") && !root.contains("docs"));
	}

	@Test
	public void fileDeletedInALibraryLeavesItsList() {
		FileManagerActivity fm = openBrowser().get();
		tap(fm, "Pictures");
		showsRows(fm, "docs", "photo.jpg");
		contextItem(fm, "photo.jpg", R.string.delete);
		answerDialog(null);
		// Deleting inside a library removes the row from that library's own list.
		showsRows(fm, "docs");
	}

	private void waitForUploadComplete() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 113 marks a finished upload; cancelling all notifications makes the next
		// upload's wait need a fresh one.
		waitUntil(() -> shadowOf(nm).getNotification(113) != null);
		nm.cancelAll();
	}

	/** Android's media store as far as the camera intent needs it: scanning a file gives its Uri. */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Every method name is answered the same way: arg is taken as a file path and returned
			// as a file Uri under EXTRA_STREAM; the other operations return null or 0.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void newTextFileOpensTheEditorAndUploadsTheSavedFile() throws Exception {
		// Registered under MediaStore.AUTHORITY so the app's calls to the media store reach the
		// provider above.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		FileManagerActivity fm = openBrowser().get();
		tap(fm, "docs");
		showsRows(fm, "notes.txt");
		// NEW_ID with order 3 creates a file in the local docs folder and starts the editor for a
		// result; the file is written and RESULT_OK returned to trigger its upload.
		fm.onContextItemSelected(item(NEW_ID, 3, "", 0));
		Intent editor = shadowOf(fm).getNextStartedActivityForResult().intent;
		File created = new File(editor.getData().getPath());
		assertEquals(new File(appFolder, "docs"), created.getParentFile());
		Files.write(created.toPath(), "typed".getBytes(StandardCharsets.UTF_8));
		shadowOf(fm).receiveResult(editor, Activity.RESULT_OK, new Intent().setData(editor.getData()));
		waitForUploadComplete();
		assertTrue(serverList("/default/docs/").contains(created.getName()));

		// Order 0 starts the camera with an output Uri; three bytes are written there and the
		// result carries no data intent.
		fm.onContextItemSelected(item(NEW_ID, 0, "", 0));
		Intent camera = shadowOf(fm).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(shot.toPath(), new byte[] {1, 2, 3});
		shadowOf(fm).receiveResult(camera, Activity.RESULT_OK, null);
		waitForUploadComplete();
		assertTrue(serverList("/default/docs/").contains(shot.getName()));

		fm.onContextItemSelected(item(NEW_ID, 2, "", 0));
		Intent audio = shadowOf(fm).getNextStartedActivityForResult().intent;
		// Order 2 uploads the file whose Uri comes back as the result; the earlier shot must stay
		// unchanged.
		shadowOf(fm).receiveResult(audio, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local("memo.mp3", "sound"))));
		waitForUploadComplete();
		assertTrue(serverList("/default/docs/").contains("memo.mp3"));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(shot.toPath()));

		// Order 1 starts video capture; only the .3gp extension is checked on the server, not the
		// recorded file's name.
		fm.onContextItemSelected(item(NEW_ID, 1, "", 0));
		Intent video = shadowOf(fm).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
		File recorded = local("recorded.3gp", "video");
		shadowOf(fm).receiveResult(video, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
		waitForUploadComplete();
		assertTrue(serverList("/default/docs/").contains(".3gp"));
	}

	@Test
	public void uploadSendsThePickedFileToTheFolderShown() throws Exception {
		FileManagerActivity fm = openBrowser().get();
		// UPLOAD_ID with order 3 opens a chooser; the picked file's Uri comes back as the result
		// and is uploaded to the folder shown.
		fm.onContextItemSelected(item(UPLOAD_ID, 3, "", 0));
		Intent chooser = shadowOf(fm).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		File picked = local("report.pdf", "pdf");
		shadowOf(fm).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitForUploadComplete();
		// The refresh option lists the root again, so report.pdf appears once the upload has
		// finished.
		fm.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.refresh));
		showsRows(fm, "Bookmarks", "Documents", "Music", "Pictures", "Videos", "docs", "link.url", "photo.jpg", "report.pdf");
	}

	private FileManagerActivity sharedInto(Intent send) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_run", 1).commit();
		// MainActivity receives the share and starts the browser; that started intent is replayed
		// into a new FileManagerActivity, whose bottom bar lets the user pick the target folder.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		Intent fmIntent = shadowOf(main).getNextStartedActivity();
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, fmIntent).setup().get();
		assertEquals(View.VISIBLE, fm.findViewById(R.id.layoutExplorerBottom).getVisibility());
		waitUntil(() -> rows(fm).contains("photo.jpg"));
		return fm;
	}

	@Test
	public void filesAndLinksSharedIntoTheAppAreSentToTheChosenFolder() throws Exception {
		File shared = local("holiday.jpg", "sun");
		FileManagerActivity fm = sharedInto(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
		tap(fm, "docs");
		showsRows(fm, "notes.txt");
		// sendShare uploads into the folder shown, docs here, and finishes the activity.
		fm.sendShare(null);
		waitUntil(fm::isFinishing);
		assertTrue(serverList("/default/docs/").contains("holiday.jpg"));

		// A shared link with a subject becomes a .url file named after the subject and uploaded
		// without leaving a local copy.
		fm = sharedInto(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://example.org/news").putExtra(Intent.EXTRA_SUBJECT, "News"));
		fm.sendShare(null);
		waitUntil(fm::isFinishing);
		assertTrue(serverList("/default/").contains("News.url"));
		assertFalse(new File(appFolder, "News.url").exists());

		// Without a subject the .url name is not asserted, so the root is scanned for .url files
		// other than the two known ones, and exactly one must hold the shortcut text.
		fm = sharedInto(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.org/other"));
		fm.sendShare(null);
		waitUntil(fm::isFinishing);
		JSONArray root = new JSONArray(serverList("/default/"));
		List<String> bookmarks = new ArrayList<>();
		for (int i = 0; i < root.length(); i++) {
			String path = root.getJSONObject(i).getString("path");
			if (path.endsWith(".url") && !path.equals("/default/link.url") && !path.equals("/default/News.url")) {
				bookmarks.add(fetch(ApiFacade.getInstance().getDirectLink(path)[1]));
			}
		}
		assertEquals(List.of("[InternetShortcut]\nURL=http://example.org/other"), bookmarks);

		fm = sharedInto(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
		// Cancelling finishes the activity at once and clears UserInfo.Share.
		fm.cancelShare(null);
		assertTrue(fm.isFinishing());
		assertFalse(com.pelronex.customPrefs.UserInfo.Share);
	}

	@Test
	public void searchFindsFilesAndFoldersBelowTheFolderShown() {
		FileManagerActivity.pathWithFilesToShow = "/default";
		SearchFileActivity search = Robolectric.buildActivity(SearchFileActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "o")).setup().get();
		// Back pressed on the top results finishes the search.
		showsRows(search, "docs", "notes.txt", "photo.jpg");
		search.onBackPressed();
		assertTrue(search.isFinishing());

		search = Robolectric.buildActivity(SearchFileActivity.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "doc")).setup().get();
		showsRows(search, "docs");
		// Results are browsable: opening docs lists its content, and back pressed returns to the
		// results instead of finishing.
		tap(search, "docs");
		showsRows(search, "notes.txt");
		search.onBackPressed();
		showsRows(search, "docs");
	}
}
