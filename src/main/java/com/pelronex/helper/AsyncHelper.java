/*
 * Runs the app's remote file operations off the main thread as AsyncTask subclasses. Each task
 * calls ApiFacade, updates the local resource databases on success, and reports back on the UI
 * thread by toast or by a broadcast sent under BROADCAST_PERMISSION. Results travel as string
 * arrays: the first slot is compared with "OK" for success or with ApiFacade.MESSAGE_ERROR for a
 * toast, and the second holds the payload or the message. The singleton holds the Activity and the
 * shared ProgressBar, which must be set before any task runs, since the tasks' callbacks read
 * both. Rename, Delete and MakeFolder start a List, ListVirtual or Search on success, and those
 * listing tasks broadcast "refreshUI" when they finish.
 */
package com.pelronex.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelronex.R;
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
import java.util.Date;

public class AsyncHelper {

	/**
	 * Created on the first getInstance call and shared by every caller afterwards.
	 */
	private static AsyncHelper instance = null;
	/**
	 * The screens' broadcasts go out and are taken in under this signature permission, so other
	 * apps can neither send them nor read them.
	 */
	public static final String BROADCAST_PERMISSION = "com.pelronex.permission.BROADCAST";
	/**
	 * Passed to every cancel call, so a task already inside doInBackground has its thread
	 * interrupted as well as being flagged cancelled.
	 */
	private final boolean mayInterruptIfRunning = true;

	/**
	 * Latest task of each kind handed out by its getter; cancelAsyncTasks cancels these and clears
	 * them to null.
	 */
	private Rename renameAsync;
	private Delete deleteAsync;
	private MakeFolder makeFolderAsync;
	private Search searchAsync;
	private List listAsync;
	private DownloadFile downloadFileAsync;
	private GetLink getLinkAsync;
	private ListVirtual listVirtualAsync;

	/**
	 * Source of strings, toasts, broadcasts and databases, and owner of the loading dialogs.
	 */
	private Activity activity = null;
	/**
	 * Screen-wide progress bar that the listing tasks show while loading and the dialog-based
	 * tasks hide.
	 */
	private ProgressBar generalLoading = null;

	private AsyncHelper() {
	}

	/**
	 * Later calls return the same object, along with whatever activity and progress bar were last
	 * set on it.
	 */
	public static AsyncHelper getInstance() {
		if (instance == null) {
			instance = new AsyncHelper();
		}
		return instance;
	}

	/**
	 * Tasks read this field when their callbacks run rather than keeping their own copy, so a new
	 * activity also applies to tasks already started.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setGeneralLoading(ProgressBar generalLoading) {
		this.generalLoading = generalLoading;
	}

	/**
	 * Each getter makes a new, unstarted task and records it over the earlier one, so only the
	 * latest task of a kind can be reached by cancelAsyncTasks; the caller must still execute it.
	 */
	public Rename getRenameAsync() {
		this.renameAsync = new Rename();
		return this.renameAsync;
	}

	public Delete getDeleteAsync() {
		this.deleteAsync = new Delete();
		return this.deleteAsync;
	}

	public MakeFolder getMakeFolderAsync() {
		this.makeFolderAsync = new MakeFolder();
		return this.makeFolderAsync;
	}

	public GetLink getGetLinkAsync() {
		this.getLinkAsync = new GetLink();
		return this.getLinkAsync;
	}

	public List getListAsync() {
		this.listAsync = new List();
		return this.listAsync;
	}

	public ListVirtual getListVirtualAsync() {
		this.listVirtualAsync = new ListVirtual();
		return this.listVirtualAsync;
	}

	/**
	 * Unlike the other getters, this one takes the parameters up front because the constructor
	 * works out the local path and whether a download is needed; doInBackground ignores its own
	 * arguments.
	 */
	public DownloadFile getDownloadFileAsync(String[] params) {
		this.downloadFileAsync = new DownloadFile(params);
		return this.downloadFileAsync;
	}

	public Search getSearchAsync() {
		this.searchAsync = new Search();
		return this.searchAsync;
	}

	/**
	 * Only recorded tasks are cancelled; refresh tasks started inside onPostExecute are never
	 * recorded and keep running. Clearing each field makes a second call do nothing to those
	 * tasks.
	 */
	public void cancelAsyncTasks() {
		if (searchAsync != null) {
			this.searchAsync.cancel(mayInterruptIfRunning);
			this.searchAsync = null;
		}
		if (deleteAsync != null) {
			this.deleteAsync.cancel(mayInterruptIfRunning);
			this.deleteAsync = null;
		}
		if (renameAsync != null) {
			this.renameAsync.cancel(mayInterruptIfRunning);
			this.renameAsync = null;
		}
		if (makeFolderAsync != null) {
			this.makeFolderAsync.cancel(mayInterruptIfRunning);
			this.makeFolderAsync = null;
		}
		if (listAsync != null) {
			this.listAsync.cancel(mayInterruptIfRunning);
			this.listAsync = null;
		}
		if (getLinkAsync != null) {
			this.getLinkAsync.cancel(mayInterruptIfRunning);
			this.getLinkAsync = null;
		}
		if (listVirtualAsync != null) {
			this.listVirtualAsync.cancel(mayInterruptIfRunning);
			this.listVirtualAsync = null;
		}
		if (downloadFileAsync != null) {
			this.downloadFileAsync.cancel(mayInterruptIfRunning);
			this.downloadFileAsync = null;
		}
	}

	/**
	 * Builds, but does not show, a dialog that can be cancelled with the back key; cancelling it
	 * stops all recorded tasks, not only the one that showed it.
	 */
	public ProgressDialog createLoadingDialog() {
		ProgressDialog loading = new ProgressDialog(activity);
		loading.setCancelable(true);
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				AsyncHelper.this.cancelAsyncTasks();
				dialog.dismiss();
			}
		});
		return loading;
	}

	/**
	 * Searches a folder for a key and stores the hits in the resource database under the folder
	 * path with a trailing slash and a "search" tag.
	 */
	public class Search extends AsyncTask<String, Integer, String[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			generalLoading.setVisibility(View.VISIBLE);
		}

		@Override
		protected String[] doInBackground(String... params) {
			// params[0] = folder from where to search
			// params[1] = search key
			String[] result = null;
			if (!isCancelled()) {
				result = ApiFacade.getInstance().search(params[0], params[1]);
			}

			// Only an "OK" result is stored; any other status leaves the database as it was.
			if (!isCancelled() && result[0].equals("OK")) {
				// The trailing slash is added because Search is handed the folder without one. For
				// example, "/default/a" is stored as "/default/a/".
				UserInfo.getInstance().getDatabase(activity).insertResources(result[1], params[0] + "/", "search");
			}
			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);

			if (result[0].equals(ApiFacade.MESSAGE_ERROR)) {
				Toast.makeText(activity, result[1], Toast.LENGTH_SHORT).show();
			}

			// The broadcast goes out even after an error, so the screen redraws from whatever the
			// database holds.
			Intent refreshUI = new Intent("refreshUI");
			activity.sendBroadcast(refreshUI, BROADCAST_PERMISSION);
		}
	}

	/**
	 * Renames a file or folder behind a modal dialog, then on success starts a refresh task for
	 * the place the item was shown from.
	 */
	public class Rename extends AsyncTask<String, Integer, String[]> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute or onCancelled, so it belongs to
		 * this one run.
		 */
		private ProgressDialog loading;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loading.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The shared bar is hidden because the modal dialog shows progress instead.
			generalLoading.setVisibility(View.INVISIBLE);
			loading = createLoadingDialog();
			loading.setMessage(activity.getString(R.string.loading_title_message));
			if (loading != null && !loading.isShowing()) {
				loading.show();
			}
		}

		@Override
		protected String[] doInBackground(String... params) {
			// params[0] = link to rename
			// params[1] = file name
			// params[2] = is folder
			// params[3] = virtual category for list virtual
			// params[4] = search key when renamed from search

			String[] result = null;
			if (!isCancelled()) {
				result = ApiFacade.getInstance().rename(params[0], params[1], Boolean.parseBoolean(params[2]));
			}

			// Packs five slots for onPostExecute: status, message, parent folder with trailing
			// slash, virtual category and search key. The last two may be null, which picks the
			// refresh. For example, "/default/a/old.txt" gives the parent "/default/a/".
			return new String[] { result[0], result[1], parentFolder(params[0]), params[3] , params[4]};
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}

			if (result[0].equals(ApiFacade.MESSAGE_ERROR)) {
				Toast.makeText(activity, result[1], Toast.LENGTH_SHORT).show();
			}
			else {
				// Refresh priority: a search key reruns the search, a virtual category relists it,
				// and otherwise the parent folder is listed. Search, like ListVirtual, takes the
				// folder without its trailing slash.
				if(result[4] != null){
					new Search().execute(new String[] { result[2].substring(0, result[2].length()-1), result[4] });
				} else {
				if (result[3] == null) {
					// List gets the folder with its trailing slash, since List stores rows under
					// its argument unchanged while Search and ListVirtual append the slash
					// themselves.
					new List().execute(new String[] { result[2] });
				}else{
					new ListVirtual().execute(new String[] { result[2].substring(0, result[2].length()-1),result[3] });
				}}

			}
		}
	}

	/**
	 * The folder that holds a link. For example, "/default/a/b/" loses its trailing slash to
	 * become "/default/a/b", which is cut after the last "/" to give "/default/a/".
	 */
	private static String parentFolder(String link) {
		if (link.endsWith("/")) {
			link = link.substring(0, link.length() - 1);
		}
		// A link with no "/" gives an empty string, because lastIndexOf returns -1 and the cut
		// ends at index 0.
		return link.substring(0, link.lastIndexOf("/") + 1);
	}

	/**
	 * Deletes a file or folder on the server, removes its rows from the resource database, then
	 * refreshes in the same order as Rename.
	 */
	public class Delete extends AsyncTask<String, Integer, String[]> {

		private ProgressDialog loading;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loading.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			generalLoading.setVisibility(View.INVISIBLE);
			loading = createLoadingDialog();
			loading.setMessage(activity.getString(R.string.loading_title_message));
			if (loading != null && !loading.isShowing()) {
				loading.show();
			}
		}

		@Override
		protected String[] doInBackground(String... params) {
			// params[0] = link to delete
			// params[1] = is folder
			// params[2] = virtual category for list virtual
			// params[3] = search key when deleted from search

			String[] result = null;
			if (!isCancelled()) {
				result = ApiFacade.getInstance().delete(params[0]);
			}

			if (!isCancelled() && result[0].equals("OK")) {
				// For a folder, the rows under it go first and then the folder's own row; a file
				// loses only its row. The flag is compared without case, so "TRUE" also counts as
				// a folder.
				if (params[1].equalsIgnoreCase("true")) {
					UserInfo.getInstance().getDatabase(activity).deleteRecursive(params[0]);
					UserInfo.getInstance().getDatabase(activity).deleteSingleRow(params[0]);
				} else {
					UserInfo.getInstance().getDatabase(activity).deleteSingleRow(params[0]);
				}
			}

			// Same five-slot layout as Rename, with the folder that held the deleted link.
			return new String[] { result[0], result[1], parentFolder(params[0]), params[2] , params[3]};
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}

			if (result[0].equals(ApiFacade.MESSAGE_ERROR)) {
				Toast.makeText(activity, result[1], Toast.LENGTH_SHORT).show();
			}else{
				if(result[4] != null){
					new Search().execute(new String[] { result[2].substring(0, result[2].length()-1), result[4] });
				}else
				if (result[3] == null) {
					new List().execute(new String[] { result[2] });
				}else{
					new ListVirtual().execute(new String[] { result[2].substring(0, result[2].length()-1),result[3] });
				}
			}
		}
	}

	/**
	 * Creates a folder inside a given folder, then relists that folder; unlike Rename and Delete
	 * it has no search branch.
	 */
	public class MakeFolder extends AsyncTask<String, Integer, String[]> {

		private ProgressDialog loading;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loading.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			generalLoading.setVisibility(View.INVISIBLE);
			loading = createLoadingDialog();
			loading.setMessage(activity.getString(R.string.loading_title_message));
			if (loading != null && !loading.isShowing()) {
				loading.show();
			}
		}

		@Override
		protected String[] doInBackground(String... params) {
			// params[0] = link to make new folder
			// params[1] = new folder name
			// params[2] = virtual category for list virtual
			String[] result = null;
			if (!isCancelled()) {
				// The folder link must end with "/" because the name is appended directly. For
				// example, "/default/a/" plus "new" gives "/default/a/new".
				result = ApiFacade.getInstance().makeNewFolder(params[0] + params[1]);
			}

			// Four slots rather than five: the containing folder is relisted as it is, since the
			// new folder lives inside it.
			return new String[] { result[0], result[1], params[0], params[2] };
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}

			if (result[0].equals(ApiFacade.MESSAGE_ERROR)) {
				Toast.makeText(activity, result[1], Toast.LENGTH_SHORT).show();
			} else {
				if (result[3] == null) {
					new List().execute(new String[] { result[2] });
				}else{
					// ListVirtual takes the folder without its trailing slash. For example,
					// "/default/a/" becomes "/default/a".
					new ListVirtual().execute(new String[] { result[2].substring(0, result[2].length()-1),result[3] });
				}
			}
		}

	}

	/**
	 * Lists one folder, stores its entries in the resource database under exactly the given path,
	 * and broadcasts "refreshUI".
	 */
	public class List extends AsyncTask<String, Integer, String[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no connection the bar stays hidden, but the task still runs and its broadcast
			// still redraws from stored rows.
			if (UserInfo.getInstance().isInternetConnection()) {
				generalLoading.setVisibility(View.VISIBLE);
			} else {
				generalLoading.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		protected String[] doInBackground(String... params) {
			// params[0] = folder to list
			String[] result = null;
			if (!isCancelled()) {
				result = ApiFacade.getInstance().list(params[0]);
			}

			if (!isCancelled() && result[0].equals("OK")) {
				// Stored with a null tag, where Search passes "search".
				UserInfo.getInstance().getDatabase(activity).insertResources(result[1], params[0], null);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);

			if (result[0].equals(ApiFacade.MESSAGE_ERROR)) {
				Toast.makeText(activity, result[1], Toast.LENGTH_SHORT).show();
			}

			Intent refreshUI = new Intent("refreshUI");
			activity.sendBroadcast(refreshUI, BROADCAST_PERMISSION);
		}

	}

	/**
	 * Lists a virtual category within a folder into the separate virtual database, adding the
	 * trailing slash to the folder as Search does.
	 */
	public class ListVirtual extends AsyncTask<String, Integer, String[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (UserInfo.getInstance().isInternetConnection()) {
				generalLoading.setVisibility(View.VISIBLE);
			} else {
				generalLoading.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		protected String[] doInBackground(String... params) {
			// params[0] = folder to list
			// params[1] = virtual category
			String[] result = null;
			if (!isCancelled()) {
				// The category is lowercased for the server call but stored in its original case.
				result = ApiFacade.getInstance().listinVirtual(params[0], params[1].toLowerCase());
			}

			if (!isCancelled() && result[0].equals("OK")) {
				UserInfo.getInstance().getVirtualDatabase(activity)
						.insertVirtualFiles(result[1], params[0] + "/", params[1]);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);

			if (result[0].equals(ApiFacade.MESSAGE_ERROR)) {
				Toast.makeText(activity, result[1], Toast.LENGTH_SHORT).show();
			}

			Intent refreshUI = new Intent("refreshUI");
			activity.sendBroadcast(refreshUI, BROADCAST_PERMISSION);
		}

	}

	/**
	 * Asks the server for a share link and on success broadcasts it as the "url" extra of
	 * "manageShare"; onPostExecute does not read the resource passed in the third slot.
	 */
	public class GetLink extends AsyncTask<String, Integer, String[]> {
		private ProgressDialog loading;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loading.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			generalLoading.setVisibility(View.INVISIBLE);
			loading = createLoadingDialog();
			loading.setMessage(activity.getString(R.string.loading_title_message));
			if (loading != null && !loading.isShowing()) {
				loading.show();
			}
		}

		@Override
		protected String[] doInBackground(String... params) {
			// params[0] = resource to share
			String[] result = null;
			if (!isCancelled()) {
				result = ApiFacade.getInstance().shareResource(params[0]);
			}

			return new String[] { result[0], result[1], params[0] };
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}

			if (result[0].equals(ApiFacade.MESSAGE_ERROR)) {
				Toast.makeText(activity, result[1], Toast.LENGTH_SHORT).show();
			} else {
				Intent urlIntent = new Intent("manageShare");
				urlIntent.putExtra("url", result[1]);
				activity.sendBroadcast(urlIntent, BROADCAST_PERMISSION);
			}
		}
	}

	/**
	 * Downloads a remote file into the mirrored local folder, or skips the download when
	 * MemoryManagerHelper reports the local copy needs none. It then broadcasts "openFile" or
	 * "manageShare" with the local path, chosen by the task string.
	 */
	public class DownloadFile extends AsyncTask<String, Integer, String[]> {

		private String fileName;
		private String lastModified;
		private String length;
		private String sdCardPath;
		private String task;
		private ProgressDialog loading;
		private File output;
		/**
		 * False means the existing local file is handed on at once in onPreExecute, and no
		 * download takes place.
		 */
		private boolean showDialog;
		/**
		 * Computed once in the constructor and checked before any network call or disk write.
		 */
		private boolean insideBase;

		public DownloadFile(String[] params) {
			// params[0] - file path
			// params[1] - file name
			// params[2] - lastModif
			// params[3] - task
			// params[4] - resourceLength

			fileName = params[1];
			sdCardPath = params[0];
			lastModified = params[2];
			length = params[4];
			task = params[3];

			// Maps the remote root to local storage. For example, "/default/docs/" becomes
			// "<external storage>/<app folder>/docs/".
			sdCardPath = sdCardPath.replaceFirst("/default/",
					Environment.getExternalStorageDirectory() + "/COMODO Cloud/");
			output = new File(sdCardPath, fileName);
			insideBase = isInsideBase(output);

			showDialog = true;
			// Only an existing file inside the base is compared with the remote date and length;
			// in every other case a download is assumed.
			if (insideBase && output.exists()) {
				showDialog = MemoryManagerHelper.getInstance().checkDetailsLastModif(output, lastModified,
						length);
			}
		}

		private boolean isInsideBase(File file) {
			try {
				// The canonical path resolves ".." and links. The trailing separator stops a
				// sibling folder whose name starts with the app folder's from matching. An
				// IOException counts as outside.
				String base = new File(Environment.getExternalStorageDirectory(), "COMODO Cloud")
						.getCanonicalPath() + File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (loading != null && !loading.isShowing()) {
				loading.dismiss();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			generalLoading.setVisibility(View.INVISIBLE);
			loading = null;
			loading = createLoadingDialog();
			loading.setTitle(activity.getString(R.string.downloading_file));
			loading.setMessage("0 " + activity.getString(R.string.percentage_complete));
			// showDialog can be false only for a file inside the base, so a path outside it never
			// reaches these broadcasts.
			if (showDialog) {
				loading.show();
			} else {
				output = new File(sdCardPath, fileName);
				if (task.equals("open")) {
					Intent share = new Intent("openFile");
					share.putExtra("path", output.getAbsolutePath());
					activity.sendBroadcast(share, BROADCAST_PERMISSION);
				} else {
					Intent share = new Intent("manageShare");
					share.putExtra("url", output.getAbsolutePath());
					activity.sendBroadcast(share, BROADCAST_PERMISSION);
				}
			}
		}

		@Override
		protected String[] doInBackground(String... params) {

			String[] result = new String[2];

			// Checked first, so nothing is fetched or written for a target outside the base.
			if (!insideBase) {
				result[0] = ApiFacade.MESSAGE_ERROR;
				result[1] = activity.getString(R.string.task_canceled);

			} else if (!MemoryManagerHelper.getInstance().availableSpaceOnDevice(length)) {
				result[0] = ApiFacade.MESSAGE_ERROR;
				result[1] = activity.getString(R.string.no_space_available_on_device);

			} else {
				if (!isCancelled()) {
					if (showDialog) {
						output = new File(sdCardPath, fileName);
						boolean continueDownload = true;

						// The local copy is checked again because the file may have appeared since
						// the constructor ran.
						if (output.exists()) {
							continueDownload = MemoryManagerHelper.getInstance().checkDetailsLastModif(output,
									lastModified, length);
						}

						if (continueDownload) {
							// The local folders must exist before the output stream opens, since
							// FileOutputStream cannot create missing parent folders.
							MemoryManagerHelper.getInstance().createFolders(sdCardPath);

							// This reverses the constructor mapping. For example, "<external
							// storage>/<app folder>/docs/" plus "a.txt" gives
							// "/default/docs/a.txt".
							String getLink = sdCardPath.replace(Environment.getExternalStorageDirectory()
									+ "/COMODO Cloud/", "/default/");
							getLink += fileName;

							result = ApiFacade.getInstance().getDirectLink(getLink);

							if (result[0].equals("OK") && !isCancelled()) {
								String urlPath = result[1];

								try {
									// the actual file download goes in here
									URL url = new URL(urlPath);
									// The multi-argument URI constructor percent-encodes
									// characters such as spaces in the path, and toASCIIString
									// encodes non-ASCII ones. The string then passes through
									// ApiHelper.keepEscapes before it becomes a URL again.
									URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
											url.getPort(), url.getPath(), url.getQuery(), url.getRef());
									url = new URL(ApiHelper.keepEscapes(uri.toASCIIString()));

									URLConnection connection = url.openConnection();
									// This connection supplies only the content length; the bytes
									// are read through url.openStream.
									connection.connect();

									int fileLength = connection.getContentLength();
									InputStream input = new BufferedInputStream(url.openStream());
									OutputStream os = new FileOutputStream(output.getPath());

									byte data[] = new byte[1024];
									long total = 0;
									int count;
									while ((count = input.read(data)) != -1) {

										// On cancel the loop stops, and the partial file is still
										// flushed, closed and given the remote date.
										if (isCancelled()) {
											break;
										}
										total += count;
										// Worked out in long and cast last, when the length is
										// known. For example, 512 of 2048 bytes gives 25.
										if (fileLength > 0)
											publishProgress((int) (total * 100 / fileLength));
										os.write(data, 0, count);
									}
									os.flush();
									os.close();
									input.close();

									// lastModified is parsed as milliseconds and cut to whole
									// seconds. For example, 1234567 becomes 1234000. A non-numeric
									// value throws here and is reported as a failed download.
									output.setLastModified(new Date(Long.parseLong(lastModified) / 1000 * 1000)
											.getTime());

								} catch (Exception e) {
									// A failed download is reported, and nothing is opened or
									// shared.
									e.printStackTrace();
									result = new String[] { ApiFacade.MESSAGE_ERROR,
											activity.getString(R.string.download_failed) };
								}
							}

						}
					} else {
						result[0] = ApiFacade.MESSAGE_ERROR;
						result[1] = activity.getString(R.string.file_already_downloaded);

					}
				} else {
					result[0] = ApiFacade.MESSAGE_ERROR;
					result[1] = activity.getString(R.string.task_canceled);
				}
			}
			// The task string is carried along so onPostExecute can choose between opening and
			// sharing.
			return new String[] { result[0], result[1], task };
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// Runs on the UI thread for each publishProgress call and turns the percentage into
			// the dialog text.
			loading.setMessage(values[0] + " " + activity.getString(R.string.percentage_complete));
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			if (loading != null && loading.isShowing()) {
				loading.dismiss();
			}
			// When no download was needed, onPreExecute has already sent the broadcast, so nothing
			// more happens here.
			if (showDialog) {
				if (result[0].equals(ApiFacade.MESSAGE_ERROR)) {
					Toast.makeText(activity, result[1], Toast.LENGTH_SHORT).show();
				}
				// A file outside the base, or one not downloaded, gets only the toast and no
				// broadcast.
				if (!insideBase || result[0].equals(ApiFacade.MESSAGE_ERROR)) {
					return;
				}
				if (result[2].equals("open")) {
					Intent share = new Intent("openFile");
					share.putExtra("path", output.getAbsolutePath());
					activity.sendBroadcast(share, BROADCAST_PERMISSION);
				} else {
					Intent share = new Intent("manageShare");
					share.putExtra("url", output.getAbsolutePath());
					activity.sendBroadcast(share, BROADCAST_PERMISSION);
				}
			}
		}
	}
}
