/*
 * Runs a first-time, two-way sync between the device's contacts and a server folder that holds one
 * .json file per contact. Contacts are matched by a display name built from their structured name.
 * The caller lists server and device names, then builds the task list by calling the import,
 * export and merge generators in that order, and then runs startManagingTasks. Last,
 * generatePreviousServerNamesAndDeviceNames saves a snapshot of server modification times and
 * device versions. Every public step checks canPerformSync and the shared cancel flag, so a failed
 * step turns the later steps into no-ops, and progress text is saved to preferences and broadcast.
 */
package com.pelronex.syncClasses;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Pair;

import com.pelronex.R;
import com.pelronex.api.ApiExecutor;
import com.pelronex.api.ApiFacade;
import com.pelronex.api.ApiHelper;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.helper.MemoryManagerHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstSyncClass {

	/**
	 * Server folder that is listed and uploaded to; downloads fetch serverPath + name + extension
	 * from it.
	 */
	private final String serverPath = "/default/Sync/Contacts/";
	/**
	 * Local staging folder; uploads read the file at sdCardPath + name + ".json".
	 */
	private final String sdCardPath = Environment.getExternalStorageDirectory() + "/COMODO Cloud/Sync/Contacts/";
	/**
	 * Parent of the staging folder; all of its files are deleted after every task, so no staged
	 * file outlives its task.
	 */
	private final String sdCardPathToDelete = Environment.getExternalStorageDirectory() + "/COMODO Cloud/Sync";
	private final String extension = ".json";

	/**
	 * Server names with folder and extension stripped, e.g. "Jane Doe".
	 */
	private ArrayList<String> serverDisplayNames;
	private ArrayList<String> deviceDisplayNames;
	/**
	 * Maps a display name to a contact id; if two contacts share a name, the list holds it twice
	 * but the map keeps only the later id.
	 */
	private Map<String, String> deviceDisplayNamesAndIds;
	/**
	 * Each pair is a display name plus a task code: 1 download, 2 upload, 3 merge.
	 */
	private ArrayList<Pair<String, Integer>> taskList;
	/**
	 * Fixed when task processing starts; together with resolvedTasks it drives the progress
	 * percentage.
	 */
	private long numberOfTasks;
	private long resolvedTasks;
	private Context ctx;
	/**
	 * Once set, every later public step skips its work.
	 */
	private boolean cancel;
	private boolean serverError;
	private boolean errorWritingFile;

	/**
	 * Preference keys passed in each status broadcast; the message text is stored under
	 * messageKey.
	 */
	private String buttonKey;
	private String messageKey;
	private SharedPreferences.Editor editor;

	/**
	 * Names of app-private files that hold the serialized snapshot maps.
	 */
	private final String previousDevice = "PreviousDevice.txt";
	private final String previousServer = "PreviousServer.txt";

	private Map<String, Integer> prevDevice;
	private Map<String, Long> prevServer;

	public FirstSyncClass(Context c) {
		ctx = c;
		cancel = false;
		serverError = false;
		errorWritingFile = false;
		resolvedTasks = 0;
		editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
	}

	public boolean isCancel() {
		return cancel;
	}

	public boolean isServerError() {
		return serverError;
	}

	public boolean isErrorWritingFile() {
		return errorWritingFile;
	}

	public void setButtonKey(String pref) {
		buttonKey = pref;
	}

	public void setMessageKey(String key) {
		messageKey = key;
	}

	/**
	 * attemptsNo starts at 0 and each non-OK listing retries with attemptsNo + 1. A call with 0
	 * that fails recurses with 1, and if that fails, 2 ends it, so at most two requests are made.
	 * On giving up, serverError is set unless the user cancelled.
	 */
	public void generateServerDisplayNames(int attemptsNo) {
		if(!UserInfo.getInstance().canPerformSync())
			cancel = true;
		if(attemptsNo == 2 || cancel) {
			if(!UserInfo.getInstance().isCancelSyncByUser())
				serverError = true;
			cancel = true;
		}
		else {
			// A first attempt shows the waiting message and a retry shows the retrying message.
			if(attemptsNo != 0)
				sendIntent(ctx.getString(R.string.retrying_to_connect_to_server));
			else
				sendIntent(ctx.getString(R.string.waiting_for_server));
			String[] response = ApiFacade.getInstance().list(serverPath);	//list the .json files on the server
			// Only a non-OK response is retried. An OK response with a body that can't be read
			// whole is a server error, so no contact left out of it is taken as new.
			if(response[0].equals("OK")) {
				serverDisplayNames = new ArrayList<String>();
				try {
					JSONArray serverResponse = new JSONArray(response[1]);
					for(int i=0; i<serverResponse.length(); i++) {
						// A malformed entry makes it a server error, which stops the sync.
						try {
							JSONObject file = serverResponse.getJSONObject(i);
							String fileName = file.getString("path");
							boolean isFolder = file.getBoolean("collection");
							if(fileName.endsWith(extension) && !isFolder) {
								// Example: "/default/Sync/Contacts/Jane Doe.json" becomes "Jane
								// Doe".
								fileName = fileName.substring(fileName.lastIndexOf("/") + 1).replace(extension, "");
								serverDisplayNames.add(fileName);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							serverError = true;
							cancel = true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					serverError = true;
					cancel = true;
				}	
			}
			else 
				generateServerDisplayNames(attemptsNo + 1);
		}
	}

	/**
	 * Reads every contact, takes the first structured-name row of each, and builds its display
	 * name. Contacts whose name comes out empty are left out, so they are never synced.
	 */
	public void generateDeviceDisplayNames() {
		if(!UserInfo.getInstance().canPerformSync())
			cancel = true;
		if(!cancel) {
			sendIntent(ctx.getString(R.string.getting_local_files)); //The service gets all available display names
			deviceDisplayNames = new ArrayList<String>();
			deviceDisplayNamesAndIds = new HashMap<String, String>();
			Cursor phones = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,null,null, null);
			if(phones != null) {
				if(phones.moveToFirst()) {
					do {	//Get contact id
						String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
						// One query per contact id, limited to the structured-name MIME type.
						Cursor nameCur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
								ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?", 
								new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, id}, null);
						if(nameCur != null) { //Get the fields first name, last name, prefix and suffix
							if(nameCur.moveToFirst()) {
								String first_name = nameCur.getString(nameCur.getColumnIndex(
										ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
								String last_name = nameCur.getString(nameCur.getColumnIndex(
										ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
								String prefix = nameCur.getString(nameCur.getColumnIndex(
										ContactsContract.CommonDataKinds.StructuredName.PREFIX));
								String suffix = nameCur.getString(nameCur.getColumnIndex(
										ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
								String displayName = displayNameDevice(first_name, last_name, prefix, suffix); //Form the display name
								if(displayName != null && displayName.length() > 0) {
									deviceDisplayNames.add(displayName);
									deviceDisplayNamesAndIds.put(displayName, id);
								}
							}
						}
						// Each per-contact cursor is closed before the next contact, so only one
						// stays open at a time.
						if(nameCur != null)
							nameCur.close();
					}while(phones.moveToNext());
				}
			}
			if(phones != null)
				phones.close();
		}
	}

	/**
	 * Joins the name parts as prefix, first, last and then ", suffix", skipping empty parts and
	 * trimming the result. Prefix "Dr", first "Jane", last "Doe" and suffix "Jr" give "Dr Jane
	 * Doe, Jr". First name "Jane" alone gives "Jane". A suffix "Jr" alone gives ", Jr". When every
	 * part is empty the result is "", never null.
	 */
	private String displayNameDevice(String fName, String lName, String pName, String sName) {
		String displayName = "";
		if((pName != null && pName.length() > 0) || (fName != null && fName.length() > 0) || //display name is formed like
				(lName != null && lName.length() > 0) || (sName != null && sName.length() > 0))	//this: prefix + firstName + lastName + suffix
		{
			if(pName != null && pName.length() > 0)
				displayName = pName + " ";
			if(fName != null && fName.length() > 0)
				displayName += fName + " ";
			if(lName != null && lName.length() > 0)
				displayName += lName;
			if(sName != null && sName.length() > 0)
				displayName += ", " + sName;
			displayName = displayName.trim();
		}
		return displayName;
	}

	/**
	 * Must run before the export and merge steps, because only this step creates taskList; the
	 * later steps append to it. Server names absent from the device become download tasks.
	 */
	public void generateImportList() {
		if(!UserInfo.getInstance().canPerformSync())
			cancel = true;
		if(!cancel) {
			sendIntent(ctx.getString(R.string.getting_local_files));
			taskList = new ArrayList<Pair<String,Integer>>();
			for(int i=0; i<serverDisplayNames.size(); i++) {
				String displayName = serverDisplayNames.get(i);
				if(!deviceDisplayNames.contains(displayName))
					taskList.add(new Pair<String, Integer>(displayName, 1)); //Download task
			}
		}
	}

	/**
	 * Device names absent from the server become upload tasks, appended after the downloads.
	 */
	public void generateExportList() {
		if(!UserInfo.getInstance().canPerformSync())
			cancel = true;
		if(!cancel) {
			sendIntent(ctx.getString(R.string.getting_local_files));
			for(int i=0; i<deviceDisplayNames.size(); i++) {
				String displayName = deviceDisplayNames.get(i);
				if(!serverDisplayNames.contains(displayName))
					taskList.add(new Pair<String, Integer>(displayName, 2)); //Upload task
			}
		}
	}

	/**
	 * Names present on both sides become merge tasks. With server {A, B} and device {B, C}, the
	 * list becomes A(1), C(2), B(3).
	 */
	public void generateMergeList() {
		if(!UserInfo.getInstance().canPerformSync())
			cancel = true;
		if(!cancel) {
			sendIntent(ctx.getString(R.string.getting_local_files));
			for(int i=0; i<deviceDisplayNames.size(); i++) {
				String displayName = deviceDisplayNames.get(i);
				if(serverDisplayNames.contains(displayName))
					taskList.add(new Pair<String, Integer>(displayName, 3));  //Merge task
			}
		}
	}

	/**
	 * Always works on the head of the list. On success the head is removed; on failure the same
	 * head is retried. resolvedTasks counts both finished and skipped tasks, so the progress
	 * reaches 100 either way.
	 */
	public void startManagingTasks() {
		if(!UserInfo.getInstance().canPerformSync())
			cancel = true;
		int skippedFiles = 0;
		if(!cancel) {  //Tasks are executed in the order they were added to the list
			numberOfTasks = taskList.size();
			calculatePercentageAndSend();
		}
		int attempt = 0;
		while(taskList != null && !taskList.isEmpty() && !cancel) { 
			// If sync is no longer allowed, the task at the head still runs in this pass, and the
			// loop stops before the next one.
			if(!UserInfo.getInstance().canPerformSync())
				cancel = true;
			Pair<String, Integer> contact = taskList.get(0);
			int exitCode = 0;
			String displayName = null;
			switch(contact.second) { //Depending on the task, the service will call the appropriate methods
			case 1:
				displayName = contact.first;
				// A downloaded file becomes a new device contact, and its new id is recorded under
				// the same name.
				boolean isDownloaded = downloadFile(displayName);
				if(isDownloaded) { //If the display name has been downloaded, then it creates a new contact 
					CreateContactClass cc = new CreateContactClass(displayName, ctx);
					cc.createContact();
					if(cc.isContactCreated())			//with available details from display name .json file 
						deviceDisplayNamesAndIds.put(displayName, String.valueOf(cc.getContactID()));	
					else							//If it cannot be created then the task is considered to be failed
						exitCode = -1;
				}
				else
					exitCode = -1; //Errors are encountered during some methods
				// The staging folder is cleared whether the task succeeded or not.
				MemoryManagerHelper.getInstance().deleteAllFiles(sdCardPathToDelete); //Delete all files
				break;
			case 2:
				displayName = contact.first;
				// The id comes from the device scan, or from a contact created or merged earlier
				// in this run.
				String displayNameID = deviceDisplayNamesAndIds.get(displayName);	//ID from device display names
				CreateJsonClass cj = new CreateJsonClass(displayName, displayNameID, ctx);  //Create a new .json from contact details
				cj.createJson();
				if(cj.isFileCompleted()) {
					// The name becomes the staged file name, e.g. "Jane Doe" becomes "Jane
					// Doe.json".
					displayName += extension;
					boolean isUploaded = ApiExecutor.getInstance().uploadForSync(sdCardPath + displayName, serverPath); //Upload the file
					if(!isUploaded)
						exitCode = -1;
				}
				else
					exitCode = -1;
				MemoryManagerHelper.getInstance().deleteAllFiles(sdCardPathToDelete);
				break;
			case 3:
				displayName = contact.first;
				boolean isMerged = downloadFile(displayName); //Download the file
				if(isMerged) {
					displayNameID = deviceDisplayNamesAndIds.get(displayName);	
					MergeDetailsClass mergeDetails = new MergeDetailsClass(displayNameID, displayName, ctx);
					mergeDetails.mergeContacts();	//Start merging
					if(mergeDetails.isMergeSuccessfull()) {
						displayName += extension;
						boolean isUploaded = ApiExecutor.getInstance().uploadForSync(sdCardPath + displayName, serverPath);
						if(isUploaded) {
							// After a successful upload, the name now points to the id that the
							// merge reports.
							deviceDisplayNamesAndIds.remove(contact.first);
							deviceDisplayNamesAndIds.put(contact.first, mergeDetails.getID());
						}
						else exitCode = -1;
					}
					else exitCode = -1;
				}
				else
					exitCode = -1;
				MemoryManagerHelper.getInstance().deleteAllFiles(sdCardPathToDelete);
				break;
			}
			if(exitCode == 0) { //If the download, upload or merge actions are not failed, then: 
				taskList.remove(0);
				attempt = 0;	//restart attempts
				resolvedTasks++; 
				calculatePercentageAndSend();
			}
			else
				attempt++;
			// After two failures of one task in a row, that task is dropped and counted as
			// skipped. A task that fails, succeeds on the retry and is removed resets attempt to
			// 0.
			if(attempt == 2) { //If the task is failed two times, then it is skipped
				skippedFiles++;
				taskList.remove(0);
				attempt = 0;
				resolvedTasks++;
				calculatePercentageAndSend();
			}
		}
		// The sync is cancelled only when every task was skipped. Three tasks with three skips
		// cancel it; an empty task list does not.
		if(skippedFiles == numberOfTasks && skippedFiles != 0) //every task was skipped
			cancel = true;
	}

	/**
	 * Lists the server folder again and, for each .json file, records its lastModified time and
	 * the version of the device contact with the same name. Both maps are then serialized to
	 * app-private files. A non-OK listing is retried once. Reaching attemptsNo 2 sets only cancel,
	 * not serverError.
	 */
	public void generatePreviousServerNamesAndDeviceNames(int attemptsNo) { //service saves previous display names and their version
		if(!UserInfo.getInstance().canPerformSync())	//from device and server
			cancel = true;
		if(!cancel && attemptsNo != 2) {
			sendIntent(ctx.getString(R.string.saving_data));
			String[] response = ApiFacade.getInstance().list(serverPath); //Get all .json files from server
			if(response[0].equals("OK")) {
				try {
					// Both maps are created before the response is parsed, so a body that fails to
					// parse is saved as empty maps rather than null.
					prevDevice = new HashMap<String, Integer>();
					prevServer = new HashMap<String, Long>();
					JSONArray items = new JSONArray(response[1]);
					for(int i=0; i<items.length(); i++) {
						try {
							JSONObject item = items.getJSONObject(i);
							boolean isFolder = item.getBoolean("collection");
							if(!isFolder) {
								String contactFile = item.getString("path");
								long lMod = item.getLong("lastModified");
								if(contactFile.endsWith(extension)) {
									contactFile = contactFile.substring(contactFile.lastIndexOf("/")+1);
									contactFile = contactFile.replace(extension, "");
									prevServer.put(contactFile, lMod); //put the display name and its last modification time
									// The version is -1 when no device contact has this name, and
									// -2 when the contact has no raw contact row.
									int version = getVersionOfContactWithDisplayName(contactFile); //Get version of the \
									prevDevice.put(contactFile, version);	//device contact with this display name
								}
							}
						}catch(Exception e) {
							// A bad entry is skipped and the loop goes on with the next one.
							serverError = true;
						}
					}
				}catch(Exception e) {
					serverError = true;
					e.printStackTrace();
				}
				// Each map is written in its own try block, so a failure writing the first file
				// doesn't stop the second.
				FileOutputStream out;
				try {
					out = ctx.openFileOutput(previousDevice, Context.MODE_PRIVATE);
					ObjectOutputStream oout = new ObjectOutputStream(out);
					oout.writeObject(prevDevice);
					oout.flush();
					oout.close();
				} catch(Exception e) {
					errorWritingFile = true;
				}
				try {
					out = ctx.openFileOutput(previousServer, Context.MODE_PRIVATE);
					ObjectOutputStream oout = new ObjectOutputStream(out);
					oout.writeObject(prevServer);
					oout.flush();
					oout.close();
				} catch(Exception e) {
					errorWritingFile = true;
				}
			}
			else {
				// Both flags are cleared so the retry's result decides them.
				serverError = false;	//reset the error flags and retry
				errorWritingFile = false;	
				generatePreviousServerNamesAndDeviceNames(attemptsNo + 1);
			}
		}
		else
			cancel = true;
	}

	/**
	 * Fetches a direct link for the contact's file and copies it into the staging folder in
	 * 1024-byte chunks. Returns false on a non-OK link response or on any exception while
	 * downloading.
	 */
	private boolean downloadFile(String fileName) {  //download the .json file
		boolean fileDownloaded = false;
		String[] response = ApiFacade.getInstance().getDirectLink(serverPath + fileName + extension); //get the direct link
		if(response[0].equals("OK")) {
			MemoryManagerHelper.getInstance().createFolders(sdCardPath);
			try {
				File contactFile = new File(sdCardPath, fileName + extension);
				URL linkURL = new URL(response[1]);
				// The multi-argument URI constructor percent-encodes characters that are illegal
				// in a URL, such as the spaces in "Jane Doe.json".
				URI linkURI = new URI(linkURL.getProtocol(), linkURL.getUserInfo(), 
						linkURL.getHost(), linkURL.getPort(), linkURL.getPath(),
						linkURL.getQuery(), linkURL.getRef());
				linkURL = new URL(ApiHelper.keepEscapes(linkURI.toASCIIString()));
				linkURL.openConnection().connect();
				InputStream in = new BufferedInputStream(linkURL.openStream());
				OutputStream out = new FileOutputStream(contactFile.getPath());
				byte data[] = new byte[1024];
				int count;
				while((count = in.read(data)) != -1) {
					out.write(data, 0, count);
				}			
				out.flush();
				out.close();
				in.close();
				fileDownloaded = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return fileDownloaded;
	}

	/**
	 * Scans contacts in cursor order, rebuilds each one's display name the same way as the device
	 * scan, and stops at the first match. Returns -1 when no contact matches.
	 */
	private int getVersionOfContactWithDisplayName(String displayName) {
		int version = -1;
		Cursor phones = ctx.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null,null,null, null);
		if(phones != null) {
			if(phones.moveToFirst()) {
				do {
					String contactId = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
					Cursor nameCur = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
							ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?", 
							new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactId}, null);
					if(nameCur != null) {
						if(nameCur.moveToFirst()) {
							String first_name = nameCur.getString(nameCur.getColumnIndex(
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
							String last_name = nameCur.getString(nameCur.getColumnIndex(
									ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
							String prefix = nameCur.getString(nameCur.getColumnIndex(
									ContactsContract.CommonDataKinds.StructuredName.PREFIX));
							String suffix = nameCur.getString(nameCur.getColumnIndex(
									ContactsContract.CommonDataKinds.StructuredName.SUFFIX));
							String displayName2Compare = displayNameDevice(first_name, last_name, prefix, suffix);
							if(displayName2Compare != null && displayName2Compare.length() > 0 && 
									displayName2Compare.equals(displayName))
								version = getVersionOfContactWithID(contactId);
						}
					}
					nameCur.close();
				}while(phones.moveToNext() && version == -1);
			}
		}
		phones.close();
		return version;
	}

	/**
	 * Reads the "version" column of the first raw contact linked to the contact. A contact made of
	 * several raw contacts reports only the first one's version.
	 */
	private int getVersionOfContactWithID(String contactID) { //gets the version of contact
		int version = -2;
		// The id is the contact's, so its raw contact is found by contact_id.
		Cursor rawC = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, null,
				ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[] {contactID}, null);
		if(rawC != null) {
			if(rawC.moveToFirst()) {
				version = rawC.getInt(rawC.getColumnIndex("version"));
				rawC.close();
			}
			else
				rawC.close();
		}
		return version;
	}

	/**
	 * Integer division rounds down: 3 of 7 tasks gives 300 / 7 = 42.
	 */
	private void calculatePercentageAndSend() {
		long resolvedPercentage;
		if(numberOfTasks == 0) //in case no files are synced backup is shown as 100 %
			resolvedPercentage = 100;
		else
			resolvedPercentage = resolvedTasks*100/numberOfTasks;
		sendIntent(ctx.getString(R.string.in_progress) + ": " + String.valueOf(resolvedPercentage) + " " + 
				ctx.getString(R.string.percentage_complete));
	}

	/**
	 * The text reaches receivers only through preferences; the intent carries just the two keys.
	 * commit writes the text synchronously, so it is saved before the broadcast is sent.
	 */
	private void sendIntent(String message) {
		editor.putString(messageKey, message);
		editor.commit();
		Intent messageToBeShown = new Intent("change_status");
		messageToBeShown.putExtra("button_key", buttonKey);
		messageToBeShown.putExtra("pref_key", messageKey);
		ctx.sendBroadcast(messageToBeShown);
	}
}
