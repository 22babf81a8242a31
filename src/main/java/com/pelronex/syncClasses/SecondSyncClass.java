/*
 * Runs a two-way sync of the phone's contacts against the server folder /default/Sync/Contacts/,
 * which holds one .json file per contact named after its display name. Each sync compares the
 * snapshots saved by the previous sync (name to raw-contact version, and name to server
 * lastModified) with fresh listings of the device and the server. It turns the differences into a
 * queue of tasks (delete on device, delete on server, change or merge, import, export), runs them,
 * then rebuilds and saves the snapshots. The public steps share these fields and must run in that
 * order, because each step reads lists that earlier steps build. A shared cancel flag, set by any
 * failure or when UserInfo refuses the sync, makes every later step do nothing, and progress is
 * published through sendIntent.
 */
package com.pelronex.syncClasses;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Pair;

import com.pelronex.R;
import com.pelronex.api.ApiExecutor;
import com.pelronex.api.ApiFacade;
import com.pelronex.api.ApiHelper;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.helper.MemoryManagerHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of a sync run. Nothing ever sets cancel back to false, so once it is set no
 * public step on this instance does any more work.
 */
public class SecondSyncClass {

	/**
	 * Server folder that is listed, downloaded from and uploaded to. A contact's file is this path
	 * plus its display name plus extension, e.g. /default/Sync/Contacts/Jane Doe.json.
	 */
	private final String serverPath = "/default/Sync/Contacts/";

	/**
	 * Local staging folder: downloads are written here, and uploads read <name>.json from here.
	 */
	private final String sdCardPath = Environment.getExternalStorageDirectory() + "/COMODO Cloud/Sync/Contacts/";

	/**
	 * Parent of sdCardPath. deleteAllFiles clears it after each download or upload task, so staged
	 * files do not carry over from one task to the next.
	 */
	private final String sdCardPathToDelete = Environment.getExternalStorageDirectory() + "/COMODO Cloud/Sync";

	private final String extension = ".json";

	private Context ctx;

	/**
	 * Snapshot from the last sync: display name to raw-contact version as read then, or -1 for a
	 * name that had no device contact. Its keys are the names that were on the server after that
	 * sync.
	 */
	private Map<String, Integer> prevDevice;

	/**
	 * Snapshot from the last sync: display name to the server file's lastModified.
	 */
	private Map<String, Long> prevServer;

	/**
	 * Display names of the current device contacts, in query order. A name shared by two contacts
	 * appears twice here, while deviceDisplayNamesAndIds keeps only the id of the last one read.
	 */
	private ArrayList<String> currentDevice;

	// <Display Name, ID>
	private Map<String, String> deviceDisplayNamesAndIds;

	/**
	 * Names of the .json files now on the server, with the extension stripped.
	 */
	private ArrayList<String> currentServer;

	// <Display Name, lastModified>
	private Map<String, Long> serverDisplayNamesAndLastModified;

	/**
	 * Names in prevServer but missing from currentServer, i.e. deleted on the server since the
	 * last sync.
	 */
	private ArrayList<String> psCS;

	/**
	 * Names in prevDevice but missing from currentDevice, i.e. deleted on the device since the
	 * last sync.
	 */
	private ArrayList<String> pdCD;

	/**
	 * Work queue of (display name, task code): 1 delete from device, 2 delete from server, 3
	 * change or merge, 4 import, 5 export. generateDeleteFromDeviceList creates it, so that step
	 * must run before the other list builders add to it.
	 */
	private ArrayList<Pair<String, Integer>> taskList;

	/**
	 * Names present on both sides. Import and export skip these names so that no name is handled
	 * twice.
	 */
	private ArrayList<String> mergeList;

	private boolean cancel;

	private boolean errorWritingFile, errorReadingFile, serverError;

	/**
	 * Progress counters for calculatePercentageAndSend. resolvedTasks counts both finished and
	 * skipped tasks.
	 */
	private long resolvedTasks, numberOfTasks;

	/**
	 * Private app files holding the serialized prevDevice and prevServer maps.
	 */
	private final String previousDevice = "PreviousDevice.txt";

	private final String previousServer = "PreviousServer.txt";

	/**
	 * Editor of the default shared preferences. sendIntent stores each status message through it
	 * under messageKey.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Keys passed on by sendIntent as the preference key and as intent extras. They are sent as
	 * null until they are set.
	 */
	private String buttonKey, messageKey;

	public SecondSyncClass(Context ctx) {
		this.ctx = ctx;

		cancel = false;
		errorWritingFile = false;
		errorReadingFile = false;
		serverError = false;
		resolvedTasks = 0;

		editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
	}

	public boolean isCancel() {
		return cancel;
	}

	public boolean isErrorReadingFile() {
		return errorReadingFile;
	}

	public boolean isErrorWritingFile() {
		return errorWritingFile;
	}

	public boolean isServerError() {
		return serverError;
	}

	public void setButtonKey(String buttonKey) {
		this.buttonKey = buttonKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	/**
	 * Loads prevDevice from the private file written by generatePreviousServerNamesAndDeviceNames.
	 * The cast relies on that file holding a HashMap<String, Integer>.
	 */
	public void getPreviousDeviceListFromFile() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {

			sendIntent(ctx.getString(R.string.getting_local_files));

			try {

				FileInputStream fis = ctx.openFileInput(previousDevice);
				ObjectInputStream ois = new ObjectInputStream(fis);

				prevDevice = (HashMap<String, Integer>) ois.readObject();

				ois.close();

			} catch (Exception e) {
				// A snapshot that is missing or can't be read: the next sync is a first one.
				UserInfo.getInstance().setFirstSync(true);
				errorReadingFile = true;
				cancel = true;
			}

		}

	}

	/**
	 * Loads prevServer the same way. An unreadable file marks a first sync and cancels, just as
	 * for the device snapshot.
	 */
	public void getPreviousServerListFromFile() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {

			sendIntent(ctx.getString(R.string.getting_local_files));

			try {

				FileInputStream fis = ctx.openFileInput(previousServer);
				ObjectInputStream ois = new ObjectInputStream(fis);

				prevServer = (HashMap<String, Long>) ois.readObject();

				ois.close();

			} catch (Exception e) {
				UserInfo.getInstance().setFirstSync(true);
				errorReadingFile = true;
				cancel = true;
			}

		}

	}

	/**
	 * Lists the server folder into currentServer and serverDisplayNamesAndLastModified. attempt
	 * counts failed listings: a non-OK reply recurses with attempt + 1, so the list call runs at
	 * most twice ("waiting" message, then "retrying"), and attempt 2 lands in the else branch.
	 */
	public void generateCurrentServer(int attempt) {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!(attempt == 2) && !cancel) {

			if (!(attempt == 0)) {
				sendIntent(ctx.getString(R.string.retrying_to_connect_to_server));
			} else {
				sendIntent(ctx.getString(R.string.waiting_for_server));
			}

			String[] response = ApiFacade.getInstance().list(serverPath);

			// response[0] is the status and response[1] the JSON array of entries, each with path,
			// collection and lastModified.
			if (response[0].equals("OK")) {

				currentServer = new ArrayList<String>();
				serverDisplayNamesAndLastModified = new HashMap<String, Long>();

				try {
					JSONArray serverList = new JSONArray(response[1]);

					for (int index = 0; index < serverList.length(); index++) {

						try {

							JSONObject object = serverList.getJSONObject(index);

							String value = object.getString("path");

							boolean collection = object.getBoolean("collection");

							long lastModified = object.getLong("lastModified");

							// Only plain .json files count; folders are skipped. For the path
							// /default/Sync/Contacts/Jane Doe.json the name kept is Jane Doe.
							if (value.endsWith(extension) && !collection) {
								value = value.substring(value.lastIndexOf("/") + 1);
								value = value.replace(extension, "");

								currentServer.add(value);

								serverDisplayNamesAndLastModified.put(value, lastModified);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							// A listing that is not read whole stops the sync, so that no
							// contact left out of it looks deleted on the server.
							serverError = true;
							cancel = true;
						}

					}

				} catch (JSONException e) {
					e.printStackTrace();
					serverError = true;
					cancel = true;
				}

			} else {
				generateCurrentServer(attempt + 1);
			}

		} else {

			// This branch is reached after two failed listings, and also when cancel was already
			// set. In both cases serverError is raised unless the user cancelled the sync.
			if (!UserInfo.getInstance().isCancelSyncByUser()) {
				serverError = true;
			}

			cancel = true;
		}

	}

	/**
	 * Builds currentDevice and the name-to-id map from every contact that has a structured name.
	 * Contacts whose name parts join to an empty string are left out, so they never take part in
	 * the sync.
	 */
	public void generateCurrentDevice() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {

			sendIntent(ctx.getString(R.string.getting_local_files));

			currentDevice = new ArrayList<String>();

			deviceDisplayNamesAndIds = new HashMap<String, String>();

			// Contacts are read one by one, with one Data query per contact; only that contact's
			// first StructuredName row is used.
			Cursor contacts = ctx.getContentResolver().query(Contacts.CONTENT_URI, null, null, null, null);

			if (contacts != null) {
				if (contacts.moveToFirst()) {

					do {

						// get the contact's information
						String id = contacts.getString(contacts.getColumnIndex(Contacts._ID));

						// get the contact's variable information
						Cursor nameCursor = ctx.getContentResolver().query(Data.CONTENT_URI, null,
								Data.MIMETYPE + " = ? AND " + Data.CONTACT_ID + " = ?",
								new String[] { StructuredName.CONTENT_ITEM_TYPE, id }, null);

						if (nameCursor != null) {
							if (nameCursor.moveToFirst()) {

								String first_name = nameCursor.getString(nameCursor
										.getColumnIndex(StructuredName.GIVEN_NAME));
								String last_name = nameCursor.getString(nameCursor
										.getColumnIndex(StructuredName.FAMILY_NAME));
								String prefix = nameCursor.getString(nameCursor
										.getColumnIndex(StructuredName.PREFIX));
								String suffix = nameCursor.getString(nameCursor
										.getColumnIndex(StructuredName.SUFFIX));

								String displayName = displayNameDevice(first_name,
										last_name, prefix, suffix);

								if (displayName != null && displayName.length() > 0) {

									currentDevice.add(displayName);
									deviceDisplayNamesAndIds.put(displayName, id);
								}

							}
						}
						if (nameCursor != null) {
							nameCursor.close();
						}

					} while (contacts.moveToNext());
				}
			}
			if (contacts != null) {
				contacts.close();
			}
		}

	}

	/**
	 * Joins the name parts as prefix, given name, family name, then ", suffix", and trims the
	 * result. For example, Dr, Jane, Doe, Jr gives "Dr Jane Doe, Jr", and the given name Jane
	 * alone gives "Jane". Returns an empty string, never null, when every part is null or empty.
	 * getVersionOfContactWithDisplayName uses the same join, so its names match those in
	 * currentDevice and the server file names.
	 */
	private String displayNameDevice(String first_name, String last_name,
			String prefix, String suffix) {

		String displayName = "";

		if ((prefix != null && prefix.length() > 0)
				|| (first_name != null && first_name.length() > 0)
				|| (last_name != null && last_name.length() > 0)
				|| (suffix != null && suffix.length() > 0)) {

			if (prefix != null && prefix.length() > 0) {
				displayName += prefix + " ";
			}
			if (first_name != null && first_name.length() > 0) {
				displayName += first_name + " ";
			}
			if (last_name != null && last_name.length() > 0) {
				displayName += last_name;
			}
			if (suffix != null && suffix.length() > 0) {
				displayName += ", " + suffix;
			}

			// trim drops the trailing space left when no family name or suffix follows.
			displayName = displayName.trim();
		}

		return displayName;
	}

	/**
	 * Fills psCS. Needs prevServer and currentServer to be loaded first.
	 */
	public void generatePrevServer_currentServer() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {

			sendIntent(ctx.getString(R.string.getting_local_files));

			psCS = new ArrayList<String>();

			Set<String> keys = prevServer.keySet();
			Iterator<String> it = keys.iterator();

			while (it.hasNext()) {
				String value = it.next();

				if (!currentServer.contains(value)) {
					psCS.add(value);
				}

			}

		}

	}

	/**
	 * Fills pdCD. Needs prevDevice and currentDevice to be loaded first.
	 */
	public void generatePrevDevice_currentDevice() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {

			sendIntent(ctx.getString(R.string.getting_local_files));

			pdCD = new ArrayList<String>();

			Set<String> keys = prevDevice.keySet();
			Iterator<String> it = keys.iterator();

			while (it.hasNext()) {
				String value = it.next();

				if (!currentDevice.contains(value)) {
					pdCD.add(value);
				}

			}

		}

	}

	/**
	 * Creates taskList and queues a device delete for each name deleted on the server but not also
	 * on the device. A name gone from both sides needs no task.
	 */
	public void generateDeleteFromDeviceList() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {

			sendIntent(ctx.getString(R.string.getting_local_files));

			taskList = new ArrayList<Pair<String, Integer>>();

			for (int index = 0; index < psCS.size(); index++) {
				String name = psCS.get(index);

				if (!pdCD.contains(name)) {
					taskList.add(new Pair<String, Integer>(name, 1));
				}
			}

		}

	}

	/**
	 * Queues a server delete for each name deleted on the device but not on the server. Example:
	 * both snapshots hold A and B, the server now holds only B, and the device still holds A and
	 * B. Then psCS is {A} and pdCD is empty, so A gets task 1 and no name gets task 2.
	 */
	public void generateDeleteFromServerList() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {

			sendIntent(ctx.getString(R.string.getting_local_files));

			for (int index = 0; index < pdCD.size(); index++) {
				String name = pdCD.get(index);

				if (!psCS.contains(name)) {
					taskList.add(new Pair<String, Integer>(name, 2));
				}
			}

		}

	}

	/**
	 * Every name present on both sides gets task 3, whether or not either side changed.
	 * startManagingTasks decides later what, if anything, to do with it.
	 */
	public void generateMergeList() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {

			sendIntent(ctx.getString(R.string.getting_local_files));

			mergeList = new ArrayList<String>();

			for (int index = 0; index < currentServer.size(); index++) {
				String name = currentServer.get(index);

				if (currentDevice.contains(name)) {
					mergeList.add(name);
					taskList.add(new Pair<String, Integer>(name, 3));
				}
			}

		}

	}

	/**
	 * Queues an import for each server name that is absent from the last server snapshot and not
	 * already in mergeList, i.e. files added to the server since the last sync.
	 */
	public void generateImportList() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {
			sendIntent(ctx.getString(R.string.getting_local_files));

			ArrayList<String> csPS = new ArrayList<String>();

			Set<String> keysOfPreviousServer = prevServer.keySet();

			for (int index = 0; index < currentServer.size(); index++) {
				String name = currentServer.get(index);

				if (!keysOfPreviousServer.contains(name)) {
					csPS.add(name);
				}
			}

			for (int index = 0; index < csPS.size(); index++) {
				String name = csPS.get(index);

				if (!mergeList.contains(name)) {
					taskList.add(new Pair<String, Integer>(name, 4));
				}
			}

		}

	}

	/**
	 * Queues an export for each device name absent from the last device snapshot and not in
	 * mergeList. That snapshot only holds names that were on the server, so a contact whose upload
	 * failed is found here again at the next sync.
	 */
	public void generateExportList() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {

			sendIntent(ctx.getString(R.string.getting_local_files));

			ArrayList<String> cdPD = new ArrayList<String>();

			Set<String> KeysOfPreviousDevice = prevDevice.keySet();

			for (int index = 0; index < currentDevice.size(); index++) {
				String name = currentDevice.get(index);

				if (!KeysOfPreviousDevice.contains(name)) {
					cdPD.add(name);
				}
			}

			for (int index = 0; index < cdPD.size(); index++) {
				String name = cdPD.get(index);

				if (!mergeList.contains(name)) {
					taskList.add(new Pair<String, Integer>(name, 5));
				}
			}

		}

	}

	/**
	 * Works through taskList head first until it is empty or cancel is set. A failed task stays at
	 * the head and is retried once; after a second failure it is dropped and counted as skipped.
	 * Both outcomes advance resolvedTasks, so the percentage reaches 100 even with skips.
	 */
	public void startManagingTasks() {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel) {
			// numberOfTasks is fixed here, so the percentage keeps the same base while tasks are
			// removed.
			numberOfTasks = taskList.size();
			calculatePercentageAndSend();
		}

		int attempt = 0;
		int skipedFiles = 0;

		while (taskList != null && !taskList.isEmpty() && !cancel) {

			if (!UserInfo.getInstance().canPerformSync()) {
				cancel = true;
			}

			Pair<String, Integer> pair = taskList.get(0);

			// 0 means the task succeeded; every failure path sets -1.
			int task = 0;

			switch (pair.second) {

			case 1:
				/* deleteFromDevice */
				String contactName = pair.first;

				String contactID = deviceDisplayNamesAndIds.get(contactName);

				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

				// The id is the contact's, so its raw contacts are matched by contact_id.
				operations.add(ContentProviderOperation
						.newDelete(RawContacts.CONTENT_URI)
						.withSelection(RawContacts.CONTACT_ID + " =?", new String[] { contactID })
						.build());

				try {
					ctx.getContentResolver().applyBatch(
							ContactsContract.AUTHORITY, operations);
				} catch (Exception e) {
					task = -1;
				}

				break;

			case 2:
				/* deleteFromServer */
				String fileName = pair.first;

				// Deletes the server file named after the contact.
				String[] response = ApiFacade.getInstance().delete(serverPath + fileName + extension);

				if (!response[0].equals("OK")) {
					task = -1;
				}

				break;

			case 3:
				/* merge Only "Change" */
				String displayName = pair.first;

				// A name found in a snapshot was synced before, so only the side that changed
				// since then is copied. A name in neither snapshot exists on both sides for the
				// first time and is merged.
				if ((prevServer.get(displayName) != null)
						|| (prevDevice.get(displayName) != null)) {

					long previousLastModified = prevServer.get(displayName);
					long currentLastModified = serverDisplayNamesAndLastModified
							.get(displayName);

					int previousVersion = prevDevice.get(displayName);
					contactID = deviceDisplayNamesAndIds.get(displayName);
					// A device change shows as a higher raw-contact version, which the contacts
					// provider raises when the contact's data changes. A server change shows as a
					// newer lastModified.
					int currentVersion = getVersionOfContactWithID(contactID);

					// Server newer and device untouched: the server copy replaces the device
					// contact. If the device version also rose, the next branch runs and the
					// device copy wins. If neither side changed, nothing is done and the task
					// counts as done.
					if ((currentLastModified > previousLastModified)
							&& (currentVersion == previousVersion)) {
						// a simple import

						operations = new ArrayList<ContentProviderOperation>();

						try {
							boolean downloadCompleted = downloadFile(displayName);

							if (downloadCompleted) {
								CreateContactClass newContact = new CreateContactClass(
										displayName, ctx);
								newContact.createContact();

								if (newContact.isContactCreated()) {
									// The old raw contacts are deleted only once the server copy
									// is on the device, so the contact is neither lost nor
									// duplicated.
									operations.add(ContentProviderOperation
											.newDelete(RawContacts.CONTENT_URI)
											.withSelection(RawContacts.CONTACT_ID + " =? AND " + RawContacts._ID + " !=?",
													new String[] { contactID, String.valueOf(newContact.getContactID()) })
											.build());
									ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);

									// Maps the name to the contact just created, so later lookups
									// by this name find it.
									deviceDisplayNamesAndIds
											.put(displayName, String.valueOf(newContact.getContactID()));

								} else {
									task = -1;
								}

							} else {
								task = -1;
							}

							MemoryManagerHelper.getInstance().deleteAllFiles(sdCardPathToDelete);

						} catch (Exception e) {
							task = -1;
						}

					} else if (currentVersion > previousVersion) {
						// The contact was changed at least on the device

						CreateJsonClass contactToUpload = new CreateJsonClass(displayName, contactID, ctx);
						// Device newer: the JSON is rebuilt from the device contact and uploaded
						// over the server file.
						contactToUpload.createJson();

						if (contactToUpload.isFileCompleted()) {
							displayName = displayName + extension;

							boolean uploaded = ApiExecutor.getInstance().uploadForSync(sdCardPath + displayName, serverPath);

							if (!uploaded) {
								task = -1;
							}

						} else {
							task = -1;
						}

						MemoryManagerHelper.getInstance().deleteAllFiles(sdCardPathToDelete);

					}

				} else {
					// Merge
					String file_name = pair.first;

					// Name met on both sides for the first time: the server file is downloaded,
					// MergeDetailsClass merges it with the device contact, and the merged file is
					// uploaded back.
					boolean downloadCompleted = downloadFile(file_name);

					if (downloadCompleted) {

						contactID = deviceDisplayNamesAndIds.get(file_name);

						MergeDetailsClass mergeContacts = new MergeDetailsClass(
								contactID, file_name, ctx);
						mergeContacts.mergeContacts();

						if (mergeContacts.isMergeSuccessfull()) {

							file_name += extension;

							boolean uploaded = ApiExecutor.getInstance().uploadForSync(sdCardPath + file_name,serverPath);

							if (uploaded) {

								// The merged contact's id replaces the old one for this name.
								deviceDisplayNamesAndIds.remove(pair.first);
								deviceDisplayNamesAndIds.put(pair.first,
										mergeContacts.getID());

							} else {
								task = -1;
							}

						} else {
							task = -1;
						}

					} else {
						task = -1;
					}

					MemoryManagerHelper.getInstance().deleteAllFiles(sdCardPathToDelete);

				}

				break;

			case 4:
				/* import */
				String file_name = pair.first;

				// Downloads the server file and creates a device contact from it, recording the
				// new id under the name.
				boolean downloadCompleted = downloadFile(file_name);

				if (downloadCompleted) {
					CreateContactClass newContact = new CreateContactClass(file_name, ctx);
					newContact.createContact();

					if (newContact.isContactCreated()) {
						deviceDisplayNamesAndIds.put(file_name, String.valueOf(newContact.getContactID()));

					} else {
						task = -1;
					}

				} else {
					task = -1;
				}

				MemoryManagerHelper.getInstance().deleteAllFiles(sdCardPathToDelete);

				break;

			case 5:
				/* export */

				String contactDisplayName = pair.first;
				contactID = deviceDisplayNamesAndIds.get(contactDisplayName);

				// Builds the contact's JSON file from the device contact and uploads it from
				// sdCardPath to the server folder.
				CreateJsonClass contactToUpload = new CreateJsonClass(contactDisplayName, contactID, ctx);
				contactToUpload.createJson();

				if (contactToUpload.isFileCompleted()) {
					contactDisplayName = contactDisplayName + extension;

					boolean uploaded = ApiExecutor.getInstance().uploadForSync(sdCardPath + contactDisplayName,serverPath);

					if (!uploaded) {
						task = -1;
					}

				} else {
					task = -1;
				}

				MemoryManagerHelper.getInstance().deleteAllFiles(sdCardPathToDelete);

				break;

			}

			// Success: the task is dropped, the retry count is reset and progress is reported.
			if (task == 0) {
				taskList.remove(0);
				attempt = 0;
				resolvedTasks++;

				calculatePercentageAndSend();

			} else {
				attempt++;
			}

			// Second failure in a row for the head task: it is skipped so the queue moves on.
			if (attempt == 2) {
				skipedFiles++;
				taskList.remove(0);
				attempt = 0;
				resolvedTasks++;

				calculatePercentageAndSend();
			}

		}

		// Example: with three tasks that each fail twice, skipedFiles is 3, equal to
		// numberOfTasks, so cancel is set. With one success among them it is not.
		if ((skipedFiles == numberOfTasks) && (skipedFiles != 0)) {
			cancel = true;
		}

	}

	/**
	 * Gets a direct link for the contact's server file and streams it in 1024-byte chunks to
	 * sdCardPath/<name>.json. Returns true only when the whole copy finished; a non-OK link reply
	 * or any exception gives false.
	 */
	private boolean downloadFile(String file_name) {
		boolean downloadComplete = false;

		String[] response = ApiFacade.getInstance().getDirectLink(serverPath + file_name + extension);

		if (response[0].equals("OK")) {

			MemoryManagerHelper.getInstance().createFolders(sdCardPath);

			try {

				File output = new File(sdCardPath, file_name + extension);

				URL url = new URL(response[1]);
				// Rebuild the URL so that its parts are properly escaped
				URI uri = new URI(url.getProtocol(), url.getUserInfo(),
						url.getHost(), url.getPort(), url.getPath(),
						url.getQuery(), url.getRef());
				// The multi-argument URI constructor quotes characters that are illegal in each
				// part, so a space in Jane Doe.json becomes %20. toASCIIString also encodes
				// non-ASCII characters.
				url = new URL(ApiHelper.keepEscapes(uri.toASCIIString()));

				URLConnection connection = url.openConnection();
				connection.connect();

				InputStream input = new BufferedInputStream(url.openStream());
				OutputStream os = new FileOutputStream(output.getPath());

				byte data[] = new byte[1024];
				int count;

				while ((count = input.read(data)) != -1) {
					os.write(data, 0, count);
				}

				os.flush();
				os.close();
				input.close();

				downloadComplete = true;

			} catch (Exception e) {
				downloadComplete = false;
				e.printStackTrace();
			}

		}

		return downloadComplete;
	}

	/**
	 * After the tasks have run, rebuilds both snapshots from a fresh server listing and saves them
	 * for the next sync. Each .json file's name goes into prevServer with its lastModified, and
	 * into prevDevice with the version of the device contact of that name. Like
	 * generateCurrentServer, it retries the listing once on a non-OK reply.
	 */
	public void generatePreviousServerNamesAndDeviceNames(int attempt) {

		if (!UserInfo.getInstance().canPerformSync()) {
			cancel = true;
		}

		if (!cancel && !(attempt == 2)) {
			sendIntent(ctx.getString(R.string.saving_data));

			String[] response = ApiFacade.getInstance().list(serverPath);

			if (response[0].equals("OK")) {
				try {
					// The old maps are replaced, not updated, so names deleted during this sync
					// drop out of the snapshots.
					prevDevice.clear();
					prevDevice = null;

					prevServer.clear();
					prevServer = null;

					prevDevice = new HashMap<String, Integer>();
					prevServer = new HashMap<String, Long>();

					JSONArray serverList = new JSONArray(response[1]);

					for (int index = 0; index < serverList.length(); index++) {

						try {

							JSONObject object = serverList.getJSONObject(index);

							boolean collection = object.getBoolean("collection");

							if (!collection) {

								String value = object.getString("path");

								long lastModified = object.getLong("lastModified");

								if (value.endsWith(extension)) {

									value = value.substring(value.lastIndexOf("/") + 1);
									value = value.replace(extension, "");

									prevServer.put(value, lastModified);

									// The version is stored even when it is -1. A name still on
									// the server but missing from the device then appears in pdCD
									// at the next sync and is deleted from the server.
									int version = getVersionOfContactWithDisplayName(value);

									prevDevice.put(value, version);

								}

							}

						} catch (Exception e) {
							serverError = true;
						}

					}

				} catch (Exception e) {
					serverError = true;
					e.printStackTrace();
				}

				// A listing that could not be read keeps the previous snapshots on disk.
				if (serverError) {
					return;
				}

				// The two files are written independently; a failure in either one only raises
				// errorWritingFile.
				try {
					FileOutputStream fos = ctx.openFileOutput(previousDevice, Context.MODE_PRIVATE);

					ObjectOutputStream out = new ObjectOutputStream(fos);

					out.writeObject(prevDevice);

					out.flush();
					out.close();

				} catch (Exception e) {
					errorWritingFile = true;
				}

				try {
					FileOutputStream fos = ctx.openFileOutput(previousServer, Context.MODE_PRIVATE);

					ObjectOutputStream out = new ObjectOutputStream(fos);

					out.writeObject(prevServer);

					out.flush();
					out.close();

				} catch (Exception e) {
					errorWritingFile = true;
				}

			} else {
				serverError = false;
				errorWritingFile = false;
				generatePreviousServerNamesAndDeviceNames(attempt + 1);
			}

		} else {
			// Both listings failed: a server error, and the snapshots are not saved.
			if (attempt == 2) {
				// Reached on the second failed listing, and also when cancel was set before this
				// step.
				serverError = true;
			}
			cancel = true;
		}

	}

	/**
	 * Scans the contacts for the first one whose joined display name equals the given name and
	 * returns its raw-contact version, or -1 when none matches. Costs one Data query per contact
	 * until a match is found.
	 */
	private int getVersionOfContactWithDisplayName(String displayNameToCompare) {
		int version = -1;

		Cursor contacts = ctx.getContentResolver().query(Contacts.CONTENT_URI,
				null, null, null, null);

		if (contacts != null && contacts.moveToFirst()) {
			do {
				String id = contacts.getString(contacts.getColumnIndex(Contacts._ID));

				// get the contact's information
				Cursor nameCursor = ctx.getContentResolver().query(Data.CONTENT_URI, null,
						Data.MIMETYPE + " = ? AND " + Data.CONTACT_ID + " = ?",
						new String[] { StructuredName.CONTENT_ITEM_TYPE, id }, null);

				if (nameCursor != null && nameCursor.moveToFirst()) {

					String first_name = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.GIVEN_NAME));
					String last_name = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.FAMILY_NAME));
					String prefix = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.PREFIX));
					String suffix = nameCursor.getString(nameCursor.getColumnIndex(StructuredName.SUFFIX));

					String displayName = displayNameDevice(first_name, last_name, prefix, suffix);

					if (displayName != null && displayName.length() > 0) {

						if (displayName.equals(displayNameToCompare)) {

							version = getVersionOfContactWithID(id);
						}

					}

				}

				nameCursor.close();

			} while (contacts.moveToNext() && (version == -1));
		}

		contacts.close();

		return version;
	}

	/**
	 * Returns the version column of the contact's raw contact, or -1 when no row is found.
	 */
	private int getVersionOfContactWithID(String contactID) {
		Cursor c = ctx.getContentResolver().query(RawContacts.CONTENT_URI,
				null, RawContacts.CONTACT_ID + " = ?", new String[] { contactID }, null);

		// For a contact with several raw contacts, only the first row the query returns is used.
		if (c != null && c.moveToFirst()) {

			int version = c.getInt(c.getColumnIndex("version"));

			c.close();

			return version;

		} else {

			if (c != null) {
				c.close();
			}

			return -1;
		}

	}

	/**
	 * Integer percentage of resolved tasks, e.g. 1 of 3 gives 33. An empty queue shows 100 instead
	 * of dividing by zero.
	 */
	private void calculatePercentageAndSend() {
		long percentage;

		if (numberOfTasks == 0) {
			percentage = 100;
		} else {
			percentage = (100 * resolvedTasks) / numberOfTasks;
		}

		sendIntent(ctx.getString(R.string.in_progress) + ": " + String.valueOf(percentage) + " " + ctx.getString(R.string.percentage_complete));
	}

	/**
	 * Stores the message in shared preferences under messageKey, then broadcasts a change_status
	 * intent carrying both keys. commit writes synchronously, so a receiver that reads pref_key
	 * finds the new text.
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
