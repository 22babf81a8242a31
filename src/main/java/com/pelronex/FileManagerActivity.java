/*
 * Shows the remote files, folders and virtual folders cached in a local database as a list, and
 * lets the user browse them and start open, download, share, rename, delete, create and upload
 * actions. Navigation state is held in the static pathWithFilesToShow together with parentPath and
 * inVirtual. Each redraw re-queries the database for that path through setVisibility, while
 * requestUpdate asks AsyncHelper to fetch a fresh listing and a later "refreshUI" broadcast
 * redraws the list. When UserInfo.Share is set, the screen acts as a destination picker: menus are
 * suppressed, folderLevels tracks depth, and sendShare uploads into the current folder and
 * finishes. Results from the camera, editor and pickers return to onActivityResult, which queues
 * an upload through NotificationHelper.
 */
package com.pelronex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelronex.api.ApiExecutor;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.db.DbCursorAdapter;
import com.pelronex.helper.AsyncHelper;
import com.pelronex.helper.MemoryManagerHelper;
import com.pelronex.helper.NotificationHelper;
import com.pelronex.helper.UIhelper;
import com.pelronex.texteditor.QuteEditor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;

public class FileManagerActivity extends ListActivity {
	/**
	 * Request codes that let onActivityResult tell apart audio picks, camera photos, recorded
	 * videos and new text files.
	 */
	private static final int PICK_NEW_CODE = 1;
	private static final int PICK_NEW_IMAGE = 2;
	private static final int PICK_NEW_VIDEO = 3;
	private static final int CREATE_NEW_TXT = 4;

	/**
	 * Package-visible because the static openFile uses it as the request code for the text editor,
	 * so an edited text comes back to onActivityResult and is uploaded.
	 */
	static final int TXT_IS_MODIFIED = 5;
	private static final int NOT_MODIFIED = 11;
	/**
	 * Used both as the request code for every upload picker and as the result code set before this
	 * screen finishes, which tells the caller an upload or share flow ended.
	 */
	private static final int UploadCode = 1472;
	/**
	 * Opened in a browser by the positive button of the subscription warning.
	 */
	private final String renewUrl = "https://secure.vendor.example/home/purchase.php?pid=16&dp=1y";

	private AlertDialog subscriptionWarning = null;
	/**
	 * 7 × 24 × 3600 × 1000 = 604800000 ms, the window before expiry in which onCreate shows the
	 * "will expire" warning.
	 */
	private long aWeekInterval = 604800000;
	
	/**
	 * Short names for the visibility flags passed to setVisibility in querryRequestUpdate and the
	 * refreshUI handler.
	 */
	private final int invisible = View.INVISIBLE;
	private final int visible = View.VISIBLE;

	private ProgressBar generalLoading;
	private DbCursorAdapter mAdapter = null;
	private LinearLayout progressBarLayout;
	private TextView titlePath = null;
	private TextView noFilesMessage = null;
	private RelativeLayout bottomLayout = null;

	private final String TAG = "FileManagerActivity";
	/**
	 * Parent of the current folder, ending in "/", taken from the clicked row; upFunctionality
	 * moves to it and then recomputes it, because only one level is stored.
	 */
	private String parentPath = null;
	/**
	 * Current remote folder with no trailing slash; the root is "/default". Every query appends
	 * "/". It is static, so it outlives this activity, which is why onCreate and cancelShare reset
	 * it.
	 */
	public static String pathWithFilesToShow = "/default";
	/**
	 * Name of the virtual folder being shown, or null in the normal tree; when set, queries switch
	 * to the virtual database and requestUpdate to the virtual listing.
	 */
	private String inVirtual = null;

	/**
	 * Item ids that mark the three menu groups; onContextItemSelected first branches on these ids,
	 * then on the title or order of the item.
	 */
	private final int contextId = 12345;
	private final int newId = 54321;
	private final int uploadID = 51234;
	/**
	 * Which menu onCreateContextMenu builds next; it is set just before openContextMenu and reset
	 * to Context after every build or selection, so a later long-press shows the item menu.
	 */
	private contextMenuType menuTypeToDisplay;
	/**
	 * Remembered between the menu choice and the "manageShare" broadcast, because the link or file
	 * arrives asynchronously.
	 */
	private shareType chosenShareType;
	/**
	 * Target file for a photo, video or new text; it is kept in a field because onActivityResult
	 * needs it after the other activity returns.
	 */
	private File temporaryCaptureFile = null;

	/**
	 * Called when the activity is first created. Warns about an expired or
	 * soon expiring subscription and sets up the list of online files.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.explorer);
		// Extras are present only when the caller passed "checkDate", an expiry time in
		// milliseconds compared below against the device clock.
		Bundle extras = getIntent().getExtras(); 
		if(extras != null){
			AlertDialog.Builder subscriptionBuilder = new AlertDialog.Builder(this);
			// The dialog is built once with both buttons; only its title and message depend on
			// which branch below shows it.
			subscriptionWarning = subscriptionBuilder.create();
			subscriptionWarning.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.renew), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(renewUrl));
							startActivity(browserIntent);
						}
			});
			subscriptionWarning.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.later), 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
			});

			String expDateString = extras.getString("checkDate");
			long expirationDate = Long.valueOf(expDateString);
			Calendar c = Calendar.getInstance();
			long deviceDate = c.getTimeInMillis();
			
			// Example: if checkDate is three days ahead, the first test fails but expiry < now +
			// 604800000, so the "will expire" text is shown; more than a week ahead shows nothing.
			if(expirationDate < deviceDate){
				subscriptionWarning.setTitle(getString(R.string.supscription_expired));
				subscriptionWarning.setMessage(getString(R.string.subscription_expired_message));
				subscriptionWarning.show();
			}
			else if (expirationDate < (deviceDate + aWeekInterval)){
				subscriptionWarning.setTitle(getString(R.string.subscription_will_expire));
				subscriptionWarning.setMessage(getString(R.string.subscription_will_expire_message));
				subscriptionWarning.show(); 
			}
		}
		// The bottom bar is visible only in share mode.
		bottomLayout = (RelativeLayout)findViewById(R.id.layoutExplorerBottom);
		if (UserInfo.Share)
			bottomLayout.setVisibility(View.VISIBLE);
		else
			bottomLayout.setVisibility(View.GONE);

		titlePath = (TextView)findViewById(R.id.path);
		titlePath.setText(getString(R.string.online_files));

		generalLoading = (ProgressBar)findViewById(R.id.generalUILoading);
		generalLoading.setVisibility(View.INVISIBLE);
		
		progressBarLayout = (LinearLayout)findViewById(R.id.layoutForProgressBar);
		noFilesMessage = (TextView)findViewById(R.id.emptyMsg);
		// Starts with the progress area shown and both the message and the list hidden, until
		// querryRequestUpdate in onResume decides what to show.
		setVisibility(visible, invisible, invisible, false);

		// Registering the list lets both a long-press and openContextMenu from the options menu
		// reach onCreateContextMenu.
		menuTypeToDisplay = contextMenuType.Context;
		registerForContextMenu(getListView());
		// The static path may still hold a folder from an earlier instance, so each new screen
		// starts at the root.
		pathWithFilesToShow = "/default";
		inVirtual = null;

		// The UserInfo singleton can be absent, for example after the process restarts, so it is
		// rebuilt from preferences before its database is used.
		if(UserInfo.getInstance() == null)
			UserInfo.getInstance(getApplicationContext()).loadFromPrefs();
		// Initial cursor for the root, "/default/"; later redraws swap it through changeCursor.
		mAdapter = new DbCursorAdapter(getApplicationContext(), UserInfo.getInstance().getDatabase(
				getApplicationContext()).queryAll(pathWithFilesToShow + "/"));

		setListAdapter(mAdapter);
	}

	/**
	 * Called to cancel the share process.
	 * @param v - UI view to which the function is attached
	 */
	public void cancelShare(View v){
		// Stops pending helper tasks and clears the global share state so later screens act
		// normally; -100 is the reset value that onBackPressed checks.
		AsyncHelper.getInstance().cancelAsyncTasks();
		UserInfo.Share = false;
		UserInfo.folderLevels = -100;
		UserInfo.name = null;
		UserInfo.url = null;
		UserInfo.Type = null;
		pathWithFilesToShow = "/default";
		inVirtual = null;
		setResult(UploadCode);
		finish();	  
	}

	/**
	 * Called to send the file or the URL.
	 * @param v - UI view to which the function is attached
	 */
	public void sendShare(View v){
		// Both remain "" if UserInfo.Type is neither "url" nor "file".
		String original_path = "";
		String file_name = "";

		if(UserInfo.Type.equals("url")){
			// A shared URL is first written to a temporary bookmark file; null means the write
			// failed, so the share stops with a toast.
			File bookmark = MemoryManagerHelper.getInstance().createURLfile();
			if(bookmark == null){
				Toast.makeText(getApplicationContext(), getString(R.string.there_was_an_error_writing_to_file), Toast.LENGTH_SHORT).show();
				return;
			}
			original_path = bookmark.getAbsolutePath();
			file_name = bookmark.getName();
		}else if (UserInfo.Type.equals("file")) {
			original_path = MemoryManagerHelper.getInstance().getCardPathFromUri(
					UserInfo.fleUri, FileManagerActivity.this);
			// The name is the text after the last "/"; with no slash, lastIndexOf gives -1 and the
			// whole path is kept.
			file_name = original_path.substring(original_path.lastIndexOf("/") + 1);
		}

		// Final copies so the anonymous AsyncTask can read them.
		final String originalPath = original_path;
		final String fileName = file_name;

		new AsyncTask<Void, Integer, String>(){
			ProgressDialog loading;

			protected void onPreExecute() {
				loading = AsyncHelper.getInstance().createLoadingDialog();
				loading.setMessage(getString(R.string.loading_title_message));
				loading.show();
			}

			@Override
			protected String doInBackground(Void... params) {
				boolean success;
				String result = null;
				try {
					// Uploads into the folder the user navigated to; false or an exception leaves
					// result null, and onPostExecute reports that as a failure.
					success = ApiExecutor.getInstance().upload(originalPath, pathWithFilesToShow);
					if(success){
						result = fileName;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				NotificationManager nm = (NotificationManager) getApplicationContext()
						.getSystemService(NOTIFICATION_SERVICE);

				CharSequence tickerText;
				CharSequence contentTitle;
				CharSequence contentText;

				// A null result selects the failure texts; otherwise the file name is shown as
				// uploaded.
				if(result == null){
					tickerText = getString(R.string.upload_failed);
					contentTitle = getString(R.string.upload_failed);
					contentText = getString(R.string.failed_to_upload_file) + " " + fileName;
				}else{
					tickerText = getString(R.string.File) + " " + getString(R.string.uploaded);
					contentTitle = getString(R.string.File) + " " + getString(R.string.uploaded);
					contentText = getString(R.string.File) + " " + fileName + " " + getString(R.string.uploaded);
				}

				int icon = R.drawable.ic_launcher;

				long when = System.currentTimeMillis();
				// The "!" is added to the title in both the success and the failure case.
				contentTitle += "!";

				Intent notificationIntent = new Intent(getApplicationContext(), FileManagerActivity.class);
				// Tapping the notification reopens this screen.
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
						notificationIntent, 0);

				Notification shareNotification = new Notification(icon, tickerText, when);

				// FLAG_AUTO_CANCEL removes the notification once it is tapped.
				shareNotification.flags = shareNotification.flags | Notification.FLAG_AUTO_CANCEL;

				shareNotification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText,
						contentIntent);
				// A fixed id, so a new share notification replaces the previous one instead of
				// stacking.
				nm.notify(1515, shareNotification);

				// The temporary bookmark is removed after the attempt, whether it succeeded or
				// not.
				if(UserInfo.Type.equals("url")){
					// remove the temporary url file
					File file = new File(originalPath);
					if(file.exists())
						file.delete();
				}

				// Same reset as cancelShare, except that UserInfo.name, url and Type are left as
				// they are.
				AsyncHelper.getInstance().cancelAsyncTasks();
				UserInfo.Share = false;
				UserInfo.folderLevels = -100;
				pathWithFilesToShow = "/default";
				inVirtual = null;
				setResult(UploadCode);

				// The dialog is dismissed before finish so it is not left attached to a finished
				// activity.
				if(loading != null && loading.isShowing())
					loading.dismiss();

				finish();	
			}

			@Override            
			protected void onCancelled() {
				// A cancelled task also removes the temporary bookmark, because onPostExecute will
				// not run.
				if(UserInfo.Type.equals("url")){
					// remove the temporary url file
					File file = new File(originalPath);
					if(file.exists())
						file.delete();
				}
			}
		}.execute();
	}

	/**
	 *   Used to set the visibility of UI elements
	 * @param loaging - progress bar visibility
	 * @param noFiles - status message visibility
	 * @param list - ListView visibility
	 * @param queryUpdate - set true if the ListView is visible and need to update
	 */
	public void setVisibility(int loaging, int noFiles, int list, boolean queryUpdate){
		// The small general spinner is always hidden here; only progressBarLayout follows the
		// loaging argument.
		generalLoading.setVisibility(View.INVISIBLE);
		progressBarLayout.setVisibility(loaging);
		noFilesMessage.setVisibility(noFiles);
		this.getListView().setVisibility(list);
		// When asked, re-queries the database chosen by inVirtual; for example, path
		// "/default/Docs" is queried as "/default/Docs/".
		if(queryUpdate){
			Cursor c = null;
			if(inVirtual == null){
				c = UserInfo.getInstance().getDatabase(getApplicationContext()).
						queryAll(pathWithFilesToShow + "/");
			}
			else{
				c = UserInfo.getInstance().getVirtualDatabase(getApplicationContext()).
				queryAll(pathWithFilesToShow + "/", inVirtual);
			}
			// The adapter switches to the new cursor, so the list shows the current folder.
			mAdapter.changeCursor(c);
		}
	}

	/**
	 *   Used to obtain the number od FILES, DIRECTORIES and VIRTUALS on current path.
	 * @return int = number of entries
	 */
	public int getTheNumberOfFilesInDB(){
		// Uses a separate cursor that is counted and closed, so the adapter's cursor is left
		// untouched.
		Cursor c = null;
		if(inVirtual == null){
			c = UserInfo.getInstance().getDatabase(getApplicationContext()).
					queryAll(pathWithFilesToShow + "/");
		}
		else{
			c = UserInfo.getInstance().getVirtualDatabase(getApplicationContext()).
			queryAll(pathWithFilesToShow + "/", inVirtual);
		}
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 *   Use to launch a get_list/get_list_virtual request usually after setVisibility.
	 */
	public void requestUpdate(){
		// Without a connection nothing is requested, and the cached rows stay as they are.
		if(UserInfo.getInstance().isInternetConnection()){
			if(inVirtual != null){
				// The virtual listing takes the path without a trailing slash plus the virtual
				// folder name; the normal listing takes the path with "/".
				AsyncHelper.getInstance().getListVirtualAsync().execute(
						new String[] {pathWithFilesToShow, inVirtual});
			}
			else{
				AsyncHelper.getInstance().getListAsync().execute(
						new String[] {pathWithFilesToShow + "/"});
			}
		}
	}
	
	/**
	 *   Used to populate list, by getting data fron DB. Call querry only if database is populated.
	 */
	public void querryRequestUpdate(){
		// Online with an empty cache shows the progress area while the fetch runs; offline with an
		// empty cache shows the no-files message; any cached rows are shown at once in both cases.
		if(UserInfo.getInstance().isInternetConnection()){
			if (getTheNumberOfFilesInDB() == 0){
				setVisibility(visible, invisible, invisible, false);
			}
			else{
				setVisibility(invisible, invisible, visible, true);
			}
			// The network fetch is started only after the cached view is drawn, so stale rows
			// appear until the refreshed listing arrives.
			requestUpdate();
		}
		else{
			if (getTheNumberOfFilesInDB() == 0){
				setVisibility(invisible, visible, invisible, false);
			}
			else{
				setVisibility(invisible, invisible, visible, true);
			}
		}
	}

	/***************************************Activity life time functions***************************************/
	@Override
	protected void onResume() {
		super.onResume();

		// "manageShare", "refreshUI" and "openFile" are the actions executeTasks handles; the
		// permission limits delivery to senders that hold AsyncHelper.BROADCAST_PERMISSION.
		IntentFilter filter = new IntentFilter();
        filter.addAction("manageShare");
		filter.addAction("refreshUI");
		filter.addAction("openFile");
        registerReceiver(executeTasks, filter, AsyncHelper.BROADCAST_PERMISSION, null);  

        unregisterReceiver(executeTasks);
        registerReceiver(executeTasks, filter, AsyncHelper.BROADCAST_PERMISSION, null);
        
        // Helpers receive this instance and its spinner so their tasks and dialogs act on the
        // screen now in front.
        AsyncHelper.getInstance().setGeneralLoading(generalLoading);
		AsyncHelper.getInstance().setActivity(this);
		UIhelper.getInstance().setCtx(this);
		// Redraws and refetches on each resume, because uploads or edits may have changed the
		// folder while the screen was paused.
		querryRequestUpdate();
	}

	/**
	 * Pairs with the registration in onResume, so broadcasts are not handled while the screen is
	 * in the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(executeTasks);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		inVirtual = null;
	}
	/************************************End of Activity life time functions************************************/


	/***********************************************Menu functions*********************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In share mode no options menu is shown.
		if(UserInfo.Share){
			return false;
		}
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.search:
			onSearchRequested();
			break;
		case R.id.sync:
			Intent i = new Intent(this, SyncPrefsActivity.class);
			startActivity(i);
			break;
		// New and Upload reuse the context-menu mechanism: the type is set first, then
		// onCreateContextMenu builds the matching items.
		case R.id.new_file:
			menuTypeToDisplay = contextMenuType.New;
			openContextMenu(getListView()); 
			break;
		case R.id.refresh:
			requestUpdate();
			break;
		case R.id.upload:
			menuTypeToDisplay = contextMenuType.Upload;
			openContextMenu(getListView()); 
			break;
		case R.id.settings:
			Intent intent = new Intent(this, SettingsPreferenceActivity.class);
			startActivity(intent);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	/*********************************************End of Menu functions********************************************/

	/******************************************Functions for ListView**********************************************/

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter item is the cursor already moved to the clicked row.
		Cursor c = (Cursor)getListAdapter().getItem(position);

		String name = c.getString(c.getColumnIndex("fileName"));
		String collection = c.getString(c.getColumnIndex("collection"));
		String path = c.getString(c.getColumnIndex("parentPath"));
		String length = c.getString(c.getColumnIndex("resourceLength"));

		// The "collection" column is "true" for a folder, "false" for a file, and any other value
		// is treated as a virtual folder.
		if(collection.equals("true")){
			// this is a folder
			if(UserInfo.Share) UserInfo.folderLevels ++;
			parentPath = path;
			// parentPath from the row ends in "/", so "/default/" + "Docs" gives "/default/Docs".
			pathWithFilesToShow = parentPath + name;
			titlePath.setText(name);
			querryRequestUpdate();		
		} else if(collection.equals("false")) {
			// this is a file, so download it and open the corresponding editor
			if(UserInfo.Share) return;

			String TimeStamp = c.getString(c.getColumnIndex("lastModified"));

			
			if(UserInfo.getInstance().isInternetConnection()){
				// The download task receives the row's path, name, timestamp and length, plus
				// "open" as its mode.
				AsyncHelper.getInstance().getDownloadFileAsync(
						new String[] {path, name, TimeStamp, "open", length}).execute(new String[0]);
			}else{
				Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
			}
			 
		}else{
			// this is a virtual folder
			if(UserInfo.Share) UserInfo.folderLevels ++;
			// The current path is kept; only inVirtual changes, which switches queries to the
			// virtual database.
			inVirtual = name;
			titlePath.setText(name);
			querryRequestUpdate();			
		}
	}

	@Override
	public void onBackPressed() {
		// At depth 0 in share mode, back leaves share mode and finishes; -100 marks that share
		// depth is not being tracked.
		if (UserInfo.folderLevels != -100 && UserInfo.folderLevels == 0 ){
			AsyncHelper.getInstance().cancelAsyncTasks();
			UserInfo.Share = false;
			UserInfo.folderLevels = -100;
			setResult(UploadCode);
			finish();
		}else{
			// At the root outside a virtual folder, back closes the screen; otherwise it moves up
			// one level.
			if (pathWithFilesToShow.equals("/default") && inVirtual == null){
				setResult(UploadCode);
				finish();
			}else{
				upFunctionality();
			}
		}
	}

	/**
	 *   Called on Up btn press or when back btn is pressed.
	 */
	public void upFunctionality(){
		// Inside a real folder, go to the stored parent; outside one, the only way up is to leave
		// a virtual folder.
		if (!pathWithFilesToShow.equals("/default")){
			if(UserInfo.Share) UserInfo.folderLevels -= 1;
			pathWithFilesToShow = parentPath;

			String name;

			// Example: parentPath "/default/" becomes "/default", and the title shows the root
			// label, or the virtual folder name if inVirtual is still set.
			if(pathWithFilesToShow.equals("/default/")){
				pathWithFilesToShow = pathWithFilesToShow.substring(0,pathWithFilesToShow.length() - 1);
				if(inVirtual == null) name = getString(R.string.online_files);
				else name = inVirtual;
			}
			else{
				// Example: parentPath "/default/A/B/" gives path "/default/A/B", title "B" and a
				// new parentPath of "/default/A/", ready for the next step up.
				pathWithFilesToShow = pathWithFilesToShow.substring(0,pathWithFilesToShow.length() - 1);
				name = pathWithFilesToShow.substring(pathWithFilesToShow.lastIndexOf("/") + 1);
				parentPath = pathWithFilesToShow.substring(0,pathWithFilesToShow.lastIndexOf("/") + 1);
			}
			titlePath.setText(name);
			querryRequestUpdate();
		}else{
			if(UserInfo.Share) UserInfo.folderLevels -= 1;
			// At the root, clearing inVirtual returns from a virtual folder to the normal tree.
			if(inVirtual != null){
				inVirtual = null;
				titlePath.setText(getString(R.string.online_files));
				querryRequestUpdate();
			}
		}
	}

	/**
	 *   Called when Up button is pressed.
	 * @param button - UI view to which the function is attached
	 */
	public void upButton(View button){
		upFunctionality();
	}

	/**
	 *   Called when Home button is pressed.
	 * @param button - UI view to which the function is attached
	 */
	public void homeButton(View button){
		// Returning home in share mode resets the depth to 0, so the next back press ends the
		// share.
		if(UserInfo.Share) UserInfo.folderLevels = 0;
		pathWithFilesToShow = "/default";
		inVirtual = null;
		titlePath.setText(getString(R.string.online_files));
		querryRequestUpdate();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
		// In share mode nothing is added, so no menu appears.
		if (UserInfo.Share){
		}else{
			super.onCreateContextMenu(menu, v, menuInfo);
			// All item entries share contextId and differ only in order; onContextItemSelected
			// matches them by title, so the titles must stay distinct.
			if(menuTypeToDisplay == contextMenuType.Context){
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo; 
				int position= info.position;
				Cursor c = (Cursor)getListAdapter().getItem(position);
				String name = c.getString(c.getColumnIndex("fileName"));
				String collection = c.getString(c.getColumnIndex("collection"));

				menu.setHeaderTitle(name);
				// Files get the full set of actions; folders get open, share link and copy link,
				// plus rename and delete only when the value is "true", so virtual folders cannot
				// be renamed or deleted.
				if(collection.equals("false")){
					menu.add(0, contextId, 0, getString(R.string.open));
					menu.add(0, contextId, 1, getString(R.string.download));
					menu.add(0, contextId, 2, getString(R.string.share_link));
					menu.add(0, contextId, 3, getString(R.string.share_file));
					menu.add(0, contextId, 4, getString(R.string.copy_link));
					menu.add(0, contextId, 5, getString(R.string.rename));
					menu.add(0, contextId, 6, getString(R.string.delete));
				}
				else{
					menu.add(0, contextId, 0, getString(R.string.open));
					menu.add(0, contextId, 1, getString(R.string.share_link));
					menu.add(0, contextId, 2, getString(R.string.copy_link));

					if(collection.equals("true")){
						menu.add(0, contextId, 3, getString(R.string.rename));
						menu.add(0, contextId, 4, getString(R.string.delete));
					}
				}
			}
			else if(menuTypeToDisplay == contextMenuType.New){
				// The order values 0–4 are the case labels in onContextItemSelected's newId
				// switch; reordering them here would launch the wrong action.
				menu.setHeaderTitle(getString(R.string.what_would_you_like_to_create));
				menu.add(0, newId, 0, getString(R.string.picture));
				menu.add(0, newId, 1, getString(R.string.video));
				menu.add(0, newId, 2, getString(R.string.audio));
				menu.add(0, newId, 3, getString(R.string.text_file));
				menu.add(0, newId, 4, getString(R.string.folder));
			}
			else if(menuTypeToDisplay == contextMenuType.Upload){
				// The order values 0–3 select the MIME filter in the uploadID switch.
				menu.setHeaderTitle(getString(R.string.create_new_msg));
				menu.add(0, uploadID, 0, getString(R.string.picture));
				menu.add(0, uploadID, 1, getString(R.string.video));
				menu.add(0, uploadID, 2, getString(R.string.audio));
				menu.add(0, uploadID, 3, getString(R.string.any_file));
			}
			// Reset after each build, so a later long-press shows the item menu again.
			menuTypeToDisplay = contextMenuType.Context;
		}
	}

	@Override 
	public boolean onContextItemSelected(MenuItem item) { 
		// Reset here as well, in case a menu was opened but its build was skipped.
		menuTypeToDisplay = contextMenuType.Context;
		// Every menu action needs a connection; without one, only a toast is shown.
		if(UserInfo.getInstance().isInternetConnection()){
			if(item.getItemId() == contextId){
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
				int position= info.position;
				Cursor c = (Cursor)getListAdapter().getItem(position);
				String name = c.getString(c.getColumnIndex("fileName"));
				String collection = c.getString(c.getColumnIndex("collection"));
				String path = c.getString(c.getColumnIndex("parentPath"));
				String length = c.getString(c.getColumnIndex("resourceLength"));

				// Items are told apart by comparing their titles with the localized strings used
				// to build them.
				if(item.getTitle().equals(getString(R.string.open))){
					if (collection.equals("false")){
						String TimeStamp = c.getString(c.getColumnIndex("lastModified"));
						if(UserInfo.getInstance().isInternetConnection()){
							AsyncHelper.getInstance().getDownloadFileAsync(
									new String[] {path, name, TimeStamp, "open", length}).execute(new String[0]);
						}else{
							Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
						}
					}else{
						if(UserInfo.Share) UserInfo.folderLevels ++;
						// A virtual folder ("z") only sets inVirtual; the path and title are left
						// unchanged.
						if(collection.equals("z"))
							inVirtual = name;
						else{
							parentPath = path;
							pathWithFilesToShow = parentPath + name;
							titlePath.setText(name);
						}
						querryRequestUpdate();
					}
				}
				else if (item.getTitle().equals(getString(R.string.rename))){
					// The dialog receives the current folder, the row type and the virtual name.
					UIhelper.getInstance().buildRenameDialog(name, pathWithFilesToShow, collection, inVirtual, null);
				}
				else if (item.getTitle().equals(getString(R.string.delete))){
					// The full remote path with a trailing slash, e.g. "/default/" + "a.txt" + "/"
					// = "/default/a.txt/".
					UIhelper.getInstance().buildDeleteDialog(path+name+"/", collection, inVirtual, null);
				}
				else if (item.getTitle().equals(getString(R.string.share_link))){
					// The link comes back later in a "manageShare" broadcast, and executeTasks
					// uses chosenShareType to send it as text.
					chosenShareType = shareType.Link;
					if(UserInfo.getInstance().isInternetConnection()){
						AsyncHelper.getInstance().getGetLinkAsync().execute(path + name + "/");
					}else{
						Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					}
				}
				else if (item.getTitle().equals(getString(R.string.copy_link))){
					// Same link request as Share link; the stored Copy type makes manageShareType
					// put the link on the clipboard instead.
					chosenShareType = shareType.Copy;
					if(UserInfo.getInstance().isInternetConnection()){
						AsyncHelper.getInstance().getGetLinkAsync().execute(path + name + "/");
					}else{
						Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					}
				}
				else if (item.getTitle().equals(getString(R.string.share_file))){
					// The download runs in "manageShare" mode; because the type is File,
					// executeTasks treats the broadcast's "url" extra as a local file path.
					chosenShareType = shareType.File;
					String TimeStamp = c.getString(c.getColumnIndex("lastModified"));
					if(UserInfo.getInstance().isInternetConnection()){
						AsyncHelper.getInstance().getDownloadFileAsync(
								new String[] {path, name, TimeStamp, "manageShare", length}).execute(new String[0]);
					}else{
						Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					}
				}
				else if (item.getTitle().equals(getString(R.string.download))){
					String TimeStamp = c.getString(c.getColumnIndex("lastModified"));
					if(UserInfo.getInstance().isInternetConnection()){
						// The download is queued through NotificationHelper with path, name,
						// timestamp and length.
						NotificationHelper.getInstance().addDownloadMessage(new String[] {path, name, TimeStamp, length});
					}else{
						Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
					}
				}
			}
			else if(item.getItemId() == newId){
				Intent intent = new Intent();
				String auxCurrentPath;

				// Maps the remote folder to a local folder on external storage by replacing the
				// "/default" prefix; the root gets its trailing slash inside the replacement, and
				// subfolders get "/" appended.
				if(pathWithFilesToShow.equals("/default"))
					auxCurrentPath = pathWithFilesToShow.replaceFirst("/default", Environment.getExternalStorageDirectory() + "/COMODO Cloud/"); 
				else
					auxCurrentPath = pathWithFilesToShow.replaceFirst("/default", Environment.getExternalStorageDirectory() + "/COMODO Cloud") + "/";

				switch(item.getOrder()){
				case 0:
					// new photo 
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					// The file name comes from the current time to the second plus the extension.
					String tempImageFileName = (String)DateFormat.format("yyyy-MM-dd-HH-mm-ss", new Date()) + ".jpg";
					MemoryManagerHelper.getInstance().createFolders(auxCurrentPath);
					temporaryCaptureFile = new File(auxCurrentPath, tempImageFileName);
					// EXTRA_OUTPUT makes the camera write the photo to temporaryCaptureFile, which
					// onActivityResult then uploads.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(temporaryCaptureFile));
					startActivityForResult(intent, PICK_NEW_IMAGE);
					break;
				case 1:
					// new video
					intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
					// No EXTRA_OUTPUT is given, so the recorder chooses its own location and
					// returns it in the result Intent.
					String tempVideoFileName = (String)DateFormat.format("yyyy-MM-dd-HH-mm-ss", new Date()) + ".3gp";
					MemoryManagerHelper.getInstance().createFolders(auxCurrentPath);
					temporaryCaptureFile = new File(auxCurrentPath, tempVideoFileName);
					startActivityForResult(intent, PICK_NEW_VIDEO);
					break;
				case 2:
					// new audio
					intent.setAction(Intent.ACTION_GET_CONTENT);
					intent.setType("audio/*");
					// Audio is picked from existing content, not recorded, so its result is
					// handled like an upload.
					startActivityForResult(Intent.createChooser(intent, getString(R.string.audio)), PICK_NEW_CODE);
					break;
				case 3:
					// new text file
					String tempTextFileName = (String)DateFormat.format("yyyy-MM-dd-HH-mm-ss", new Date()) + ".txt";
					MemoryManagerHelper.getInstance().createFolders(auxCurrentPath);
					temporaryCaptureFile = new File(auxCurrentPath, tempTextFileName);
					// The editor is given a file that does not exist yet; its result comes back as
					// CREATE_NEW_TXT.
					intent.setData(Uri.fromFile(temporaryCaptureFile));
					intent.setClass(this,
							QuteEditor.class);
					startActivityForResult(intent, CREATE_NEW_TXT);
					break;
				case 4:
					// new folder
					UIhelper.getInstance().buildMakeFolderDialog(pathWithFilesToShow, inVirtual);
					break;
				default:
					break;
				}
			}
			else if(item.getItemId() == uploadID){
				// All upload pickers share UploadCode; only the MIME filter differs by item order.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				switch(item.getOrder()){
				case 0:
					// upload photo
					intent.setType("image/*");
					startActivityForResult(Intent.createChooser(intent, getString(R.string.picture)), UploadCode);
					break;
				case 1:
					// upload video
					intent.setType("video/*");
					startActivityForResult(Intent.createChooser(intent, getString(R.string.video)), UploadCode);
					break;
				case 2:
					// upload audio
					intent.setType("audio/*");
					startActivityForResult(Intent.createChooser(intent, getString(R.string.audio)), UploadCode);
					break;
				case 3:
					// all file extensions
					intent.setType("*/*");
					startActivityForResult(Intent.createChooser(intent, getString(R.string.any_file)), UploadCode);
					break;
				default:
					break;
				}
			}
		} else {
			Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
		}
		return true; 
	}

	/**
	 * Receives helper results while the screen is resumed and routes them to sharing, redrawing or
	 * opening a file.
	 */
	private BroadcastReceiver executeTasks = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "url" extra holds either a link or, for a file share, the local path of the
			// downloaded file.
			if (intent.getAction().equals("manageShare")){
				String url = intent.getStringExtra("url");
				if(chosenShareType == shareType.File)
					manageShareType(null, new File(url));
				else
					manageShareType(url, null);
			}
			else if (intent.getAction().equals("refreshUI")){
				// The same redraw as the offline branch of querryRequestUpdate, with no new
				// network request, so a refresh does not start another fetch.
				if (getTheNumberOfFilesInDB() == 0){
					setVisibility(invisible, visible, invisible, false);
				}
				else{
					setVisibility(invisible, invisible, visible, true);
				}
			}
			else if (intent.getAction().equals("openFile")){
				// The "path" extra names a local file, which openFile hands to a suitable viewer
				// or editor.
				String path = intent.getStringExtra("path");
				File fileToOpen = new File(path);
				openFile(FileManagerActivity.this, fileToOpen);
			}
		}
	};

	/**
	 *   Used to define the type of context menu to display.
	 */
	private enum contextMenuType{
		Context,
		New,
		Upload
	}

	/**
	 *   Used to define share type.
	 */
	private enum shareType{
		/**
		 * Stored in chosenShareType until the result broadcast arrives.
		 */
		Link,
		File,
		Copy
	}

	/**
	 *   Used to manage share items.
	 */
	public void manageShareType(String url, File file){
		switch (chosenShareType) {
		case Link:
			// A link is sent as plain text through a chooser.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
			startActivity(Intent.createChooser(emailIntent, getString(R.string.share_link)));
			break;

		case File:
			Intent shareFile = new Intent(android.content.Intent.ACTION_SEND);
			String fileName = file.getName();
			// The extension is the text after the last "."; with no dot, the whole name is looked
			// up, and an unknown type leaves the Intent without a type.
			fileName = fileName.substring(fileName.lastIndexOf(".")+1);
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName);
			if (type != null) {
				shareFile.setType(type);
			}
			shareFile.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));
			startActivity(Intent.createChooser(shareFile, "Share file"));
			break;

		case Copy:
			// Uses the text-only ClipboardManager from android.text and confirms the copy with a
			// toast.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(url);
			Toast.makeText(getApplicationContext(), getString(R.string.copy_link_msg), Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}
	/*******************************************End of Functions for ListView******************************************/

	/*******************************************Functions for creating new files******************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Resolved below to the local file to upload; results other than RESULT_OK are ignored.
		String path = null;

		if (resultCode == RESULT_OK) {
			switch(requestCode){
			case PICK_NEW_CODE:
			// Picker results give a content Uri, which is resolved to a path on the device.
			case UploadCode:
				Uri uri = intent.getData();
				path = MemoryManagerHelper.getInstance().getCardPathFromUri(uri, FileManagerActivity.this);
				String upPath1 = path.substring(path.lastIndexOf("/") + 1);
				break;
			case PICK_NEW_IMAGE:
			case PICK_NEW_VIDEO:
				// Camera and recorder results use the file chosen before launching them.
				path = temporaryCaptureFile.getAbsolutePath();
				break;
			case CREATE_NEW_TXT:
			case TXT_IS_MODIFIED:
				// The editor returns the file Uri it saved to.
				Uri textUri = intent.getData();
				path = textUri.getPath();
				String upPath2 = path.substring(path.lastIndexOf("/") + 1);
				break;
			}

			if(UserInfo.getInstance().isInternetConnection()){
				final String pathForNotification = path;
				
				// The background part copies the recorded video into the capture file, and
				// onPostExecute then queues the upload on the UI thread.
				new AsyncTask<String, Integer, Void>() {
					@Override
					protected Void doInBackground(String... params) {
						Uri uri = null;
						String originalPath;
						// Guards against a result with no Intent, in which case uri stays null.
						if(intent != null){
							uri = intent.getData();
						}
						// Only a recorded video is copied to the capture file; a picked audio file
						// is uploaded from where it is.
						if ((requestCode != PICK_NEW_IMAGE) && (requestCode != CREATE_NEW_TXT) &&
								(requestCode != TXT_IS_MODIFIED) && (requestCode != UploadCode) &&
								(requestCode != PICK_NEW_CODE)){
							originalPath = MemoryManagerHelper.getInstance().getCardPathFromUri(uri,
									FileManagerActivity.this);

							try {
								InputStream is = new FileInputStream(new File(originalPath));
								OutputStream os = new FileOutputStream(temporaryCaptureFile);
								// Copies in 2048-byte chunks until read returns -1 at end of
								// stream.
								byte[] buffer = new byte[2048];

								int len;
								while((len = is.read(buffer)) != -1){
									os.write(buffer, 0, len);
								}
								os.flush();
								is.close();
								os.close();
							} catch (Exception e) {
								Log.e(TAG, "exception while writing file: ", e);
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						// Queues the upload with the local path and the remote folder current when
						// the task finishes.
						NotificationHelper.getInstance().addUploadMessage(new String[] {pathForNotification, pathWithFilesToShow});
					}
				}.execute(path, pathWithFilesToShow);
			}else{
				Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
			}
		}
	}
	/******************************************End of Functions for creating new files******************************************/

	/*********************************************Search customization**************************************************/
	@Override
	public boolean onSearchRequested() {
		if(UserInfo.getInstance().isInternetConnection()){
			// Clears previous search marks in the database before the search UI opens; offline, no
			// search is started.
			UserInfo.getInstance().getDatabase(getApplicationContext()).deleteSearchColumn();
			return super.onSearchRequested();
		}else{
			return false;
		}
	}

	/**
	 * Opens a file with a suitable program. Bookmark (.url) files open their link, text files
	 * open in QuteEditor and other files are viewed by their mime type, falling back to any type.
	 * @param activity - the screen that opens it and gets the editor's result.
	 * @param output - the file to be open.
	 */
	static void openFile(Activity activity, File output) {
		String fileName = output.getName();
		// The extension is compared ignoring case, so "Site.URL" also counts as a bookmark.
		if (fileName.substring(fileName.lastIndexOf(".")+1).equalsIgnoreCase("url")) {
			String bookmarkUrl = getBookmarkUrl(output);
			Intent openIntent;
			// A bookmark without a "URL=" line is opened as an ordinary file of its MIME type.
			if (bookmarkUrl != null) {
				openIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(bookmarkUrl));
			} else {
				openIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(output));
				openIntent.setDataAndType(Uri.fromFile(output), getFileIntentType(fileName));
			}
			activity.startActivity(openIntent);
		}else {
			// Any type containing "text", such as "text/plain", opens in the editor for a result,
			// so saved edits return to the given activity as TXT_IS_MODIFIED.
			if (getFileIntentType(fileName).contains("text")) {
				Intent openIntent = new Intent(activity,
						QuteEditor.class);
				openIntent.setData(Uri.fromFile(output));
				activity.startActivityForResult(openIntent, TXT_IS_MODIFIED);
			} else {
				Intent openIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(output));
				openIntent.setDataAndType(Uri.fromFile(output), getFileIntentType(fileName));
				try {
					activity.startActivity(openIntent);
				} catch (Exception e) {
					openIntent.setDataAndType(Uri.fromFile(output), "*/*");
					activity.startActivity(openIntent);
				}
			}
		}
	}

	/**
	 * Gets the mime type of a file from its name extension, through the MimeTypeMap class.
	 * @param fileName - The name of the file to examine.
	 * @return The type of the file. If not found "*&#47;*" is used.
	 */

	public static String getFileIntentType(String fileName){
		// Example: "a.txt" gives "txt"; a name with no dot is looked up in full.
		String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (type == null)
			type = "*/*";
		return type;
	}
	/**
	 * Get an URl from the file given if there is any. Looks in the file for  "URL=".
	 * The format is URL=thedesiredlink.
	 * @param f - The file that could contain an URL.
	 * @return The URL found in the file. Otherwise it returns null.
	 */

	public static String getBookmarkUrl(File f){
		// Stays null when no line contains "URL=" or the file cannot be read.
		String url = null;
		try {
			InputStream is = new FileInputStream(f);
			// ISO-8859-1 maps every byte to a character, so reading never fails on encoding.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"), 8);
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (line.contains("URL=")) {
					// Takes everything after the first "URL=" on the first matching line; e.g.
					// "URL=abc" gives "abc".
					url = line.substring(line.indexOf("URL=")+4);
					break;
				}
			}
			reader.close();
		} catch (IOException e) {
		}
		return url;
	}	
}
