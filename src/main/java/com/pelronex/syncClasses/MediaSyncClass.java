package com.pelronex.syncClasses;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;

import com.pelronex.R;
import com.pelronex.api.ApiExecutor;
import com.pelronex.api.ApiFacade;
import com.pelronex.customPrefs.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Syncs files listed by mediaUri to serverPath, keeping each file's folder relative to external
 * storage.
 */
public class MediaSyncClass {

	private String buttonKey;
	private String messageKey;

	private Uri mediaUri;
	private String nameColumn;
	private String dataColumn;

	private String serverPath;
	private Context ctx;

	private long numberOfTasks;
	private long resolvedTasks;

	private boolean cancel;
	private boolean serverError; 

	private SharedPreferences.Editor editor;

	private ArrayList<String> serverList;
	private Map<String, String> deviceList;
	private ArrayList<Pair<String,String>> taskList;
	private ArrayList<String> foldersOnServer;

	public MediaSyncClass(Context ctx) {
		this.ctx = ctx;

		cancel = false; 
		serverError = false; 

		serverList = new ArrayList<String>();
		deviceList = new HashMap<String, String>();

		taskList = new ArrayList<Pair<String,String>>();
		foldersOnServer = new ArrayList<String>();

		resolvedTasks = 0;

		editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public void setMediaUri(Uri mediaUri) {
		this.mediaUri = mediaUri;
	}

	public void setNameColumn(String nameColumn) {
		this.nameColumn = nameColumn;
	}

	public void setDataColumn(String dataColumn) {
		this.dataColumn = dataColumn;
	}

	public boolean isCancel() {
		return cancel;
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
	 * Makes at most two list requests. Attempts 0 and 1 query the server; attempt 2 or a refused
	 * sync sets cancel. serverError is raised only when the user did not cancel.
	 */
	public void generateServerList(int numberOfAttempts) {
		// Need to check for limits...
		if (!UserInfo.getInstance().canPerformSync())
			cancel = true;

		if (numberOfAttempts == 2 || cancel) {
			if(!UserInfo.getInstance().isCancelSyncByUser())
				serverError = true;
			
			cancel = true;
		} else {
			if (numberOfAttempts != 0) {
				sendIntent(ctx.getString(R.string.retrying_to_connect_to_server));
			} else // On first attempt
			{
				sendIntent(ctx.getString(R.string.waiting_for_server)); 
			}

			String[] response = ApiFacade.getInstance().list(serverPath); // Receive
																			// the
																			// JSON
																			// response
																			// as
																			// a
																			// String

			if (response[0].equals("OK")) {
				try { // Create a JSON array using the String
					JSONArray serverResponseArray = new JSONArray(response[1]);
					// FIRST FOR WHICH WILL LOAD THE OTHER FILES FROM THE INNER
					// FOLDERS
					for (int i = 0; i < serverResponseArray.length(); i++) {
						JSONObject jsonObject = serverResponseArray.getJSONObject(i);

						// "collection" true marks a folder. Folders are queued for listing and
						// files are recorded by relative path.
						boolean type = jsonObject.getBoolean("collection");
						String fileName = jsonObject.getString("path");
						

						// See if the response is a file or a folder (collection)
						if (!type) {
							// replace removes every occurrence of serverPath, e.g. serverPath
							// "/sync/" and "/sync/DCIM/a.jpg" give "DCIM/a.jpg". Names are
							// appended without clearing serverList first.
							String nameToInsert = fileName.replace(serverPath, "");
							serverList.add(nameToInsert);
						} else {
							foldersOnServer.add(fileName);
						}
					}

					// Folder listing starts from a fresh attempt count of 0.
					generateOtherServerNames(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				generateServerList(numberOfAttempts + 1); // Increase number of
															// attempts
			}
		}

	}
	
	/**
	 * Lists the folders of foldersOnServer in turn, from the head; nested folders go to the tail. The
	 * head is removed only after a successful parse, so a retry lists the same folder again.
	 */
	public void generateOtherServerNames(int numberOfAttempts) {
		// Need to check for limits...
		if (!UserInfo.getInstance().canPerformSync())
			cancel = true;

		if (numberOfAttempts == 2 || cancel) {
			if(!UserInfo.getInstance().isCancelSyncByUser())
				serverError = true;
			cancel = true;
		} else {
			if (numberOfAttempts != 0) {
				sendIntent(ctx.getString(R.string.retrying_to_connect_to_server));
			} else // On first attempt
			{
				sendIntent(ctx.getString(R.string.waiting_for_server));
			}

			// With no queued folders nothing is requested.
			if (foldersOnServer != null && foldersOnServer.size() > 0) {
				String newPath = foldersOnServer.get(0);

				String[] response = ApiFacade.getInstance().list(newPath); // Receive
																				// the
																				// JSON
																				// response
																				// as
																				// a
																				// String

				if (response[0].equals("OK")) {
					try { // Create a JSON array using the String
						JSONArray serverResponseArray = new JSONArray(
								response[1]);
						// FIRST FOR WHICH WILL LOAD THE OTHER FILES FROM THE INNER
						// FOLDERS
						for (int i = 0; i < serverResponseArray.length(); i++) {
							JSONObject jsonObject = serverResponseArray
									.getJSONObject(i);

							boolean type = jsonObject.getBoolean("collection");
							String fileName = jsonObject.getString("path");

							// See if the response is a file or a folder
							// (collection)
							if (!type) {
								String nameToInsert = fileName.replace(
										serverPath, "");
								serverList.add(nameToInsert);
							} else {
								foldersOnServer.add(fileName);
							}
						}

						foldersOnServer.remove(0);
						generateOtherServerNames(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					generateOtherServerNames(numberOfAttempts + 1); // Increase number
																// of attempts
				}
			}
		}
	}

	/**
	 * Collects path-to-name pairs from mediaUri. Keys are the dataColumn value, so two files with
	 * the same name in two folders are both kept.
	 */
	public void generateDeviceList() {
		// Need to check for limits...
		if (!UserInfo.getInstance().canPerformSync())
			cancel = true;

		if (!cancel) {
			sendIntent(ctx.getString(R.string.getting_local_files));

			String fileName;
			String fileData;

			// Get all the media files in a cursor
			ContentResolver cr = ctx.getContentResolver();
			Cursor c = cr.query(mediaUri, null, null, null, null);

			if (c != null && c.moveToFirst()) {
				do {
					// Get the field values
					fileName = c.getString(c.getColumnIndexOrThrow(nameColumn));
					fileData = c.getString(c.getColumnIndexOrThrow(dataColumn));

					deviceList.put(fileData, fileName);

				} while (c.moveToNext());
			}

			if (c != null)
				c.close();
		}
	}

	/**
	 * Queues each local file whose path relative to external storage is not in serverList, e.g.
	 * "DCIM/a.jpg" under the storage root. Nothing is queued when deviceList is empty.
	 */
	public void generateExportList() {
		// Need to check for limits...
		if (!UserInfo.getInstance().canPerformSync())
			cancel = true;

		if (!cancel && !deviceList.isEmpty()) {
			for(int i = 0; i < serverList.size(); i++)
			{
				Log.i("mata2", serverList.get(i)); 
			}
			
			sendIntent(ctx.getString(R.string.getting_local_files));

			Set<String> keys = deviceList.keySet(); 
			Iterator<String> i = keys.iterator();
			
			while (i.hasNext()) {
				String key = i.next();
				String url = key;
				url = url.replace(Environment.getExternalStorageDirectory()+"/","");
				
				Log.e("mata",url); 
				if (!serverList.contains(url)) {
					Pair<String, String> deviceListElement = new Pair<String, String>(deviceList.get(key), key);
					taskList.add(deviceListElement);
				}
			}
		}
	}

	/**
	 * Uploads tasks from the head of the list. A task failing twice in a row is dropped and
	 * counted as failed, and a success resets the try count.
	 */
	public void startManagingTasks() {
		// Need to check for limits...
		if (!UserInfo.getInstance().canPerformSync())
			cancel = true;

		int numberOfTries = 0;
		int numberOfFails = 0;

		if (!cancel && taskList != null) {
			numberOfTasks = taskList.size();
			calculatePercentageAndSend();
		}

		while (taskList != null && !taskList.isEmpty() && numberOfTries != 2
				&& !cancel) {

			// Need to check for limits...
			if (!UserInfo.getInstance().canPerformSync())
				cancel = true;

			// A cancel set just above takes effect at the next loop check, so this task is still
			// uploaded.
			Pair<String, String> currentTask = taskList.get(0); 
			
			String uploadUrl = currentTask.second; 
			String nameToInsert = currentTask.first;
			
			// Builds the destination folder as serverPath plus the relative path with the file
			// name removed. For example, "/sync/" with "DCIM/a.jpg" and name "a.jpg" gives
			// "/sync/DCIM/".
			String uri = serverPath+uploadUrl.replace(Environment.getExternalStorageDirectory()+"/", ""); 
			
			uri = uri.replace(nameToInsert, "");
			
			boolean uploadCompelted = ApiExecutor.getInstance().uploadForSync(uploadUrl, uri);

			if (uploadCompelted) {
				taskList.remove(0);
				numberOfTries = 0;
				resolvedTasks++;
				calculatePercentageAndSend();
			} else {
				numberOfTries++;
			}

			if (numberOfTries == 2) {
				numberOfFails++;
				taskList.remove(0);
				numberOfTries = 0;
				resolvedTasks++;
				calculatePercentageAndSend();
			}
		}

		// Same as numberOfFails == numberOfTasks && numberOfFails != 0. Cancel happens only when
		// there were tasks and every one failed.
		if (!(numberOfFails != numberOfTasks || numberOfFails == 0))
			cancel = true;
	}

	private void calculatePercentageAndSend() {
		// Calculate percentage and send it out
		long percentage;
		// No tasks shows 100 without dividing by zero. Otherwise integer division rounds down,
		// e.g. 2 of 3 gives 66.
		if (numberOfTasks == 0) {
			percentage = 100;
		} else {
			percentage = (resolvedTasks * 100) / numberOfTasks;
		}

		sendIntent(ctx.getString(R.string.in_progress) + ": "
				+ String.valueOf(percentage) + " "
				+ ctx.getString(R.string.percentage_complete));
	}

	private void sendIntent(String message) {
		// commit is synchronous, so the message is stored before the broadcast tells receivers to
		// read pref_key.
		editor.putString(messageKey, message);
		editor.commit();

		Intent messageToBeShown = new Intent("change_status");
		messageToBeShown.putExtra("button_key", buttonKey);
		messageToBeShown.putExtra("pref_key", messageKey);
		ctx.sendBroadcast(messageToBeShown);
	}
}
