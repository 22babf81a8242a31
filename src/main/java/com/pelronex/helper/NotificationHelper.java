/*
 * Queues file downloads and uploads and runs them one at a time, showing their progress in
 * status-bar notifications. A caller adds a request with addDownloadMessage or addUploadMessage.
 * The first request of a batch creates an ongoing notification and starts the matching
 * startManaging method. Each AsyncTask's onPostExecute removes the finished head entry and calls
 * that method again until the list is empty. Then it swaps the ongoing notification for a
 * completion one. A failure clears the rest of the queue and shows the error text in the
 * completion notification. Downloads are mapped into the app folder on external storage and must
 * stay inside it.
 */
package com.pelronex.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.pelronex.FileManagerActivity;
import com.pelronex.R;
import com.pelronex.api.ApiExecutor;
import com.pelronex.api.ApiFacade;
import com.pelronex.api.ApiHelper;
import com.pelronex.customPrefs.UserInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

/**
 * A single shared instance holds both queues, both counters and all four notifications. The
 * AsyncTask callbacks that change them run on the main thread.
 */
public class NotificationHelper {

	// Singleton implementation
	private static NotificationHelper instance;

	/**
	 * Fixed ids make each notify call replace the notification already shown under that id, and
	 * cancel remove it.
	 */
	private final int DOWNLOADING_ID = 101;
	private final int DOWNLOAD_COMPLETE_ID = 111;

	private final int UPLOADING_ID = 103;
	private final int UPLOAD_COMPLETE_ID = 113;

	private NotificationManager notifManager;

	/**
	 * The context from the first getInstance(Context) call is kept for the life of the singleton.
	 */
	private Context context;

	/**
	 * Download messages to be processed in order to display
	 * download notifications
	 */
	private ArrayList<String[]> downloadMessages;

	/**
	 * Upload messages to be processed in order to display
	 * upload notifications
	 */
	private ArrayList<String[]> uploadMessages;

	/**
	 * Current download number. Used in order to
	 * display x of x
	 */
	private int currentDownload;


	/**
	 * Current upload number. Used in order to
	 * display x of x
	 */
	private int currentUpload;

	/**
	 * Notification displayed while downloading
	 */
	private Notification downloadingNotification = null;


	/**
	 * Notification displayed when download is complete
	 */
	private Notification downloadCompleteNotification = null;

	/**
	 * Notification displayed while uploading
	 */
	private Notification uploadingNotification = null;


	/**
	 * Notification displayed when upload is complete
	 */
	private Notification uploadCompleteNotification = null;

	/**
	 * Counters start at 1 so that the first file of a batch reads "1 of n".
	 */
	private NotificationHelper(Context ctx) {
		context = ctx;
		uploadMessages = new ArrayList<String[]>();
		downloadMessages = new ArrayList<String[]>();

		currentDownload = 1;
		currentUpload = 1;

		notifManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The context is used only on the first call; later calls ignore it and return the existing
	 * instance.
	 */
	public static NotificationHelper getInstance(Context ctx) {
		if (instance == null) {
			instance = new NotificationHelper(ctx);
		}

		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has run at least once.
	 */
	public static NotificationHelper getInstance() {
		return instance;
	}

	/**
	 * Only builds the object; nothing is posted here. addDownloadMessage calls it right after
	 * adding the first entry, so number starts at 1. startManagingDownloadMessages replaces the
	 * placeholder texts before the first notify.
	 */
	private void createDownloadingNotification() {
		currentDownload = 1;
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = context.getString(R.string.downloading);
		long when = System.currentTimeMillis();

		CharSequence contentTitle = "Downloading x of x";
		CharSequence contentText =  "% file name";
		Intent notificationIntent = new Intent(context,
				FileManagerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		downloadingNotification = new Notification(icon, tickerText, when);
		downloadingNotification.number = downloadMessages.size();
		// An ongoing event cannot be cleared by the user while the batch runs.
		downloadingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		downloadingNotification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
	}

	private void createUploadingNotification() {
		currentUpload = 1;
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = context.getString(R.string.uploading);
		long when = System.currentTimeMillis();

		CharSequence contentTitle = "Uploading x of x";
		CharSequence contentText =  " file name";
		Intent notificationIntent = new Intent(context,
				FileManagerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		uploadingNotification = new Notification(icon, tickerText, when);
		// Starts at 1 for the upload that addUploadMessage has just queued; each later add raises
		// it.
		uploadingNotification.number = 1;
		uploadingNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		uploadingNotification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
	}

	/**
	 * Posts the result of an upload batch at once; the title is either the completed or the failed
	 * string, and number is the batch's file count.
	 */
	private void createUploadCompleteNotification(int number, String title) {
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = title;
		long when = System.currentTimeMillis();

		CharSequence contentTitle = title + "!";
		CharSequence contentText = number + " " + context.getString(R.string.files);
		Intent notificationIntent = new Intent(context,
				FileManagerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		// The object is created once and reused for later batches, so its ticker text and time
		// keep the values from the first creation.
		if(uploadCompleteNotification==null){
			uploadCompleteNotification = new Notification(icon, tickerText, when);
		}
		uploadCompleteNotification.number = number;
		// Auto-cancel removes the notification when the user taps it.
		uploadCompleteNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		uploadCompleteNotification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		notifManager.notify(UPLOAD_COMPLETE_ID, uploadCompleteNotification);
	}

	/**
	 * Download counterpart of createUploadCompleteNotification, posted under its own id.
	 */
	private void createDownloadCompleteNotification(int number, String title) {
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = title;
		long when = System.currentTimeMillis();

		CharSequence contentTitle = title + "!";
		CharSequence contentText = number + " " + context.getString(R.string.files);
		Intent notificationIntent = new Intent(context,
				FileManagerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		if(downloadCompleteNotification==null){
			downloadCompleteNotification = new Notification(icon, tickerText, when);
		}
		downloadCompleteNotification.number = number;
		downloadCompleteNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		downloadCompleteNotification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		notifManager.notify(DOWNLOAD_COMPLETE_ID, downloadCompleteNotification);
	}

	private void cancelNotification(int id) {
		notifManager.cancel(id);
	}

	/**
	 * checkExistingFile returns false only when an unchanged local copy already exists; that
	 * request is dropped with a toast. Otherwise the request joins the running batch, raising its
	 * total, or it starts a new batch.
	 */
	public void addDownloadMessage(String[] target) {
		if(!checkExistingFile(target)){
			Toast.makeText(context, context.getString(R.string.file_already_downloaded), Toast.LENGTH_SHORT).show();
		}else {
			downloadMessages.add(target);
			if (downloadingNotification != null) {
				downloadingNotification.number = downloadingNotification.number + 1;
			} else {
				createDownloadingNotification();
				startManagingDownloadMessages();
			}
		}

	}

	/**
	 * Uploads are queued without any local check.
	 */
	public void addUploadMessage(String[] target) {
		uploadMessages.add(target);
		if(uploadingNotification!=null){
			uploadingNotification.number = uploadingNotification.number + 1;
		}else{
			createUploadingNotification();
			startManagingUploadMessages();
		}
	}

	//[0] = cardPath, [1] = fileName, [2] = lastModif, [3] = length
	private void startManagingDownloadMessages(){
		// An empty queue means the batch has finished. The notification's number, the count of
		// files added to the batch, becomes the file count in the completion message.
		if(downloadMessages.isEmpty()){
			int number = downloadingNotification.number;
			cancelNotification(DOWNLOADING_ID);
			downloadingNotification = null;
			createDownloadCompleteNotification(number, context.getString(R.string.download_completed));
			return;
		}

		// The head is only read here. It stays at index 0 during the transfer and is removed in
		// onPostExecute after success.
		final String[] msgToUpdate = downloadMessages.get(0);
		// For example, with currentDownload 2 and number 5, the title is the downloading string
		// followed by "2 of 5".
		CharSequence contentTitle = context.getString(R.string.downloading) + currentDownload + " " + context.getString(R.string.of) + " " + downloadingNotification.number;
		CharSequence contentText = "0% " + msgToUpdate[1];
		Intent notificationIntent = new Intent(context,
				FileManagerActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		downloadingNotification.setLatestEventInfo(context, contentTitle, contentText,
				contentIntent);
		notifManager.notify(DOWNLOADING_ID, downloadingNotification);

		// One task per file. The next one is started from onPostExecute, so downloads never
		// overlap.
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				String errorMsg = null;
				String fileName = params[1];
				String cardPath = params[0];
				String fileLastModif = params[2];
				// A leading "/default/" is swapped for the app folder path. For example,
				// "/default/docs/" becomes the external storage path followed by the app folder
				// and "/docs/".
				cardPath = cardPath.replaceFirst("/default/", Environment.getExternalStorageDirectory() + "/COMODO Cloud/");
				File newFile = new File(cardPath, fileName);
				// The canonical check rejects a folder or name that resolves outside the app
				// folder, for example through "..". Returning an error ends the whole queue.
				if (!isInsideAppFolder(new File(cardPath)) || !isInsideAppFolder(newFile)) {
					return context.getString(R.string.download_failed);
				}
				// Creates each missing directory level below the app folder before the file is
				// written.
				MemoryManagerHelper.getInstance().createFolders(cardPath);
				// The lookup uses the unmapped remote path plus the file name. The result is used
				// only when element 0 is "OK", with the URL in element 1.
				String[] result = ApiFacade.getInstance().getDirectLink(params[0] + params[1]);
				if (result[0].equals("OK")) {
					String urlPath = result[1];
					try {
						URL url = new URL(urlPath);
						// The multi-argument URI constructor quotes characters that are illegal in
						// a URL, such as spaces. toASCIIString then escapes any non-ASCII
						// characters.
						URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
							url.getQuery(), url.getRef());
						url = new URL(ApiHelper.keepEscapes(uri.toASCIIString()));

						URLConnection conexion = url.openConnection();
						conexion.connect();
						// this will be useful to display download percentage
						// might be -1: server did not report the length
						int lenghtOfFile = conexion.getContentLength();

						// An unknown length of -1 converts to a negative size, so the space check
						// passes for it.
						boolean availableSpace = MemoryManagerHelper.getInstance().availableSpaceOnDevice(String.valueOf(lenghtOfFile));
						// When space is short nothing is written, so a local copy is kept, and the
						// error ends the queue.
						if (!availableSpace) {
							errorMsg = context.getString(R.string.no_space_available_on_device);
							return errorMsg;
						}
						// download the file
						InputStream input = new BufferedInputStream(url.openStream());
						OutputStream output = new FileOutputStream(newFile.getPath());

						byte data[] = new byte[1024];
						long total = 0;
						int count;
						// Reads in 1 KB chunks. A lost connection stops the loop before the chunk
						// is written, which leaves a partial file.
						while ((count = input.read(data)) != -1) {
							if(!UserInfo.getInstance().isInternetConnection())
							break;
							// Progress example: 512000 of 1024000 bytes read gives 50.
							total += count;
							// publishing the progress, when the length is known
							if (lenghtOfFile > 0)
								publishProgress((int) ((total * 100) / lenghtOfFile));
							output.write(data, 0, count);
						}
						// The error is recorded, but the streams are still closed and the
						// timestamp is still set below.
						if(!UserInfo.getInstance().isInternetConnection())
							errorMsg = context.getString(R.string.download_failed);
						// flushing output
						output.flush();
						// closing streams
						output.close();
						input.close();

						// Truncates to whole seconds, for example 1234567 becomes 1234000. This
						// matches the truncated value that checkDetailsLastModif compares with, so
						// a later request for the same unchanged file is skipped.
						fileLastModif = String.valueOf(((Long.parseLong(fileLastModif)) / 1000) * 1000);
						newFile.setLastModified(new Date(Long.parseLong(fileLastModif)).getTime());

					} catch (Exception e) {
						// Any failure lands here, including a malformed URL, a stream error or a
						// non-numeric lastModif.
						e.printStackTrace();
						errorMsg = context.getString(R.string.download_failed);
					}
					// A null result means success and lets onPostExecute move on to the next file.
					return errorMsg;
				}
				// No link means no download, which ends the queue as a failure.
				return context.getString(R.string.download_failed);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				// Runs on the main thread and reads the current total, which may have grown since
				// the task started.
				CharSequence contentTitle = context.getString(R.string.downloading) + currentDownload + " " + context.getString(R.string.of) + " " + downloadingNotification.number;
				CharSequence contentText = values[0] + "% " + msgToUpdate[1];
				Intent notificationIntent = new Intent(context,
						FileManagerActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						notificationIntent, 0);
				downloadingNotification.setLatestEventInfo(context, contentTitle, contentText,
						contentIntent);
				notifManager.notify(DOWNLOADING_ID, downloadingNotification);
			}

			@Override
			protected void onPostExecute(String errorMsg) {
				super.onPostExecute(errorMsg);
				// Any error drops the remaining requests. The error text becomes the completion
				// title, shown with the batch's file count.
				if (errorMsg != null) {
					downloadMessages.clear();
					int number = downloadingNotification.number;
					cancelNotification(DOWNLOADING_ID);
					downloadingNotification = null;
					createDownloadCompleteNotification(number, errorMsg);
				} else {
					// On success the finished head is removed and the counter advanced. The
					// recursive call then starts the next file, or posts completion if the queue
					// is empty.
					downloadMessages.remove(0);
					currentDownload++;
					startManagingDownloadMessages();
				}
			}

		}.execute(msgToUpdate);
	}

	/**
	 * Same loop as for downloads. Element 0 of each message is shown as the notification text, and
	 * elements 0 and 1 go to the upload call.
	 */
	private void startManagingUploadMessages(){
		if(uploadMessages.isEmpty()){
			int number = uploadingNotification.number;
			cancelNotification(UPLOADING_ID);
			uploadingNotification = null;
			createUploadCompleteNotification( number, context.getString(R.string.upload_complete));
		}else{
			final String[] msgToUpdate = uploadMessages.get(0);
			CharSequence contentTitle = context.getString(R.string.uploading) + currentUpload + " " + context.getString(R.string.of) + " " + uploadingNotification.number;
			CharSequence contentText = msgToUpdate[0];
			Intent notificationIntent = new Intent(context,
					FileManagerActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);
			uploadingNotification.setLatestEventInfo(context, contentTitle, contentText,
					contentIntent);
			notifManager.notify(UPLOADING_ID, uploadingNotification);

			new AsyncTask<String, Integer, Boolean>() {

				@Override
				protected Boolean doInBackground(String... params) {
					return ApiExecutor.getInstance().upload(params[0],
							params[1]);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					// A failed upload clears the rest of the queue and ends the batch with the
					// failed message.
					if(!result){
						uploadMessages.clear();
						int number = uploadingNotification.number;
						cancelNotification(UPLOADING_ID);
						uploadingNotification = null;
						createUploadCompleteNotification( number, context.getString(R.string.upload_failed));
					}else{

						uploadMessages.remove(0);
						currentUpload++;
						startManagingUploadMessages();
					}
				}

			}.execute(msgToUpdate);
		}
	}

	/**
	 * Details use the layout [folder, name, lastModif, length]. The copy is compared only when it
	 * exists and resolves inside the app folder. checkDetailsLastModif returns false when the
	 * timestamp and length both match; otherwise it deletes the stale file and returns true.
	 */
	private boolean checkExistingFile(String[] details){
		boolean continueDownload = true;
		String cardPath = details[0], fileName = details[1], lastModif=details[2], length=details[3];
		cardPath = cardPath.replaceFirst("/default/", Environment.getExternalStorageDirectory()+"/COMODO Cloud/");
		File newFile = new File(cardPath, fileName);
		if(newFile.exists() && isInsideAppFolder(new File(cardPath)) && isInsideAppFolder(newFile)){
			// existing file, compare it with the remote details
			continueDownload = MemoryManagerHelper.getInstance().checkDetailsLastModif(newFile, lastModif, length);
		}
		return continueDownload;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Matching base plus a separator keeps a
	 * sibling folder whose name only begins with the base name from passing. An IOException counts
	 * as outside.
	 */
	private boolean isInsideAppFolder(File file) {
		try {
			String base = new File(Environment.getExternalStorageDirectory(), "COMODO Cloud").getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(base) || path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}
