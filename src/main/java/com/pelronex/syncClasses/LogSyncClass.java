/*
 * Exports each row of a content provider as its own XML file, named by the row's date, and uploads
 * to the server only those files whose names the server listing lacks. Callers set the paths and
 * keys, then call generateServerList, generateDeviceListOfXmls, generateExportList and
 * startManagingTasks in that order. Each step reads the lists filled by the step before it. The
 * shared cancel flag makes later steps skip their work. Status and progress text is saved to
 * shared preferences and announced by a broadcast.
 */
package com.pelronex.syncClasses;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.pelronex.R;
import com.pelronex.api.ApiExecutor;
import com.pelronex.api.ApiFacade;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.helper.MemoryManagerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

public class LogSyncClass {
	
	
	private String buttonKey;
	private String messageKey;

	private Context ctx;

	private String serverPath;
	private Uri logUri; 
	/**
	 * A fixed folder under external storage, separate from sdCardPath, that startManagingTasks
	 * deletes at the end of every run.
	 */
	private final String sdCardPathToDelete = Environment.getExternalStorageDirectory()+"/COMODO Cloud/Sync";
	/**
	 * File names are joined straight onto this path, so it must end with a separator.
	 */
	private String sdCardPath; 
	private long numberOfTasks; 
	
	/**
	 * Once set by any step, it is never cleared, so each later step skips its work.
	 */
	private boolean cancel = false;
	private boolean serverError = false; 
	
	private SharedPreferences.Editor editor;

	private ArrayList<String> serverList; 
	private ArrayList<String> deviceList; 
	private ArrayList<String>taskList; 

	private long resolvedTasks; 
	
	public LogSyncClass(Context ctx){
		this.ctx = ctx;
		
		serverList = new ArrayList<String>();
		deviceList = new ArrayList<String>();
		taskList = new ArrayList<String>();
		
		resolvedTasks = 0; 
		editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit(); 
	}
	
	public boolean isCancel(){
		return cancel; 
	}
	
	public boolean isServerError(){
		return serverError; 
	}
	
	public void setServerPath(String serverPath){
		this.serverPath = serverPath; 
	}
	
	public void setLogUri(Uri logUri){
		this.logUri = logUri; 
	}

	public void setSdCardPath(String sdCardPath){
		this.sdCardPath = sdCardPath; 
	}
	
	public void setButtonKey(String buttonKey) {
		this.buttonKey = buttonKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	/**
	 * Pass 0 on the first call. Each failed listing calls this again with the count plus one.
	 * Trace: attempts 0 and 1 both fail, then the call with 2 sets cancel, and also serverError
	 * unless the user cancelled.
	 */
	public void generateServerList(int numberOfAttempts) {
		//Need to check for limits...
		if(!UserInfo.getInstance().canPerformSync())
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
			
			String[] response = ApiFacade.getInstance().list(serverPath);// Receive the JSON response as a String
			
			// response[0] carries the status and response[1] the JSON array body.
			if (response[0].equals("OK")) {
				serverList = new ArrayList<String>();
				
				try { // Create a JSON array using the String
					JSONArray serverResponseArray = new JSONArray(response[1]);
					
					//Getting the names only from the request
					for (int i = 0; i < serverResponseArray.length(); i++) {
						JSONObject jsonObject = serverResponseArray.getJSONObject(i);
						String fileName = jsonObject.getString("path");
						
						
						// A trailing slash is removed first, so "x/y/" yields "y" rather than an
						// empty name.
						if(fileName.endsWith("/"))
							fileName = fileName.substring(0, fileName.length()-1);
						
						
						String nameToInsert = fileName.substring(fileName.lastIndexOf("/")+1);
						serverList.add(nameToInsert); 
					}
					
				} catch (Exception e) {
					// A parse error keeps whatever names were added before it and does not trigger
					// a retry.
					e.printStackTrace();
				}
			} else {
				generateServerList(numberOfAttempts + 1); //Increase number of attempts
			}
		}
	}
	
	
	public void generateDeviceListOfXmls(){
		if(!cancel){
			sendIntent(ctx.getString(R.string.getting_local_files));
			//Create the directory
			MemoryManagerHelper.getInstance().createFolders(sdCardPath);
			
			//Get all the data from the logUri
			ContentResolver cr = ctx.getContentResolver();
			Cursor c = cr.query(logUri, null, null, null, null);
			if(c != null && c.moveToFirst()){
				
				do
				{
					try{
						String dateValue = c.getString(c.getColumnIndexOrThrow("date"));
						//Find the call date and convert it
						SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-HH-mm-ss");
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(Long.parseLong(dateValue));
						dateValue = sdf.format(cal.getTime())+".xml";
						
						
						//Create the file
						File xmlFile = new File(sdCardPath+dateValue); 
						if(xmlFile.exists())
							xmlFile.delete();
						
						xmlFile.createNewFile();
						
						
						//Put the String inside the file...However at the moment a file will be made for all the entrys
						FileOutputStream fos = new FileOutputStream(xmlFile);
						XmlSerializer serializer = Xml.newSerializer();
						serializer.setOutput(fos, "UTF-8");
						serializer.startDocument(null, true);
						serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
						serializer.startTag(null, "root");
						
						
						//Put the info in the file
						for(int i = 0; i< c.getColumnCount();i++){
							//Put the tag
							String tag = c.getColumnName(i); 
							serializer.startTag(null, tag);
							
							//Get the value
							String value = c.getString(i);
							if(value != null)
								serializer.text(value); 
							
							//Close the tag
							serializer.endTag(null, tag); 
						}
						
						//End the file
						serializer.endTag(null, "root");
						serializer.endDocument();
						serializer.flush();
						fos.close();
						
						//Add the dateValue to the deviceList 
						deviceList.add(dateValue); 
					}
					catch(Exception e){
						e.printStackTrace(); 
					}
				}
				while(c.moveToNext()); 
			}
			
			if(c != null)
				c.close(); 
		}
	}
	
	
	public void generateExportList(){
		if(!cancel){
			sendIntent(ctx.getString(R.string.getting_local_files));
			
			for(int i = 0; i < deviceList.size(); i++){
				String fileName = deviceList.get(i); 
				
				// Files are matched by bare name only, against the last path segments gathered
				// from the server.
				if(!serverList.contains(fileName)){
					taskList.add(fileName); 
				}
			}
		}
	}

	public void startManagingTasks(){
		//Need to check for limits...
		if(!UserInfo.getInstance().canPerformSync())
			cancel = true;
				
		int numberOfTries = 0;
		int numberOfFails = 0; 
		
		if (!cancel && taskList != null) {
			numberOfTasks = taskList.size();
			calculatePercentageAndSend();
		}
		
		while (taskList != null && !taskList.isEmpty()
				&& numberOfTries != 2 && !cancel) {
			
			//Need to check for limits...
			if(!UserInfo.getInstance().canPerformSync())
				cancel = true;
			
			
			// The head task is always the one tried. It is removed after a success or after its
			// second failure.
			String fileUrl = taskList.get(0); // Load the first file from the
												// list to be imported
			boolean uploadCompelted = ApiExecutor.getInstance().uploadForSync(sdCardPath+fileUrl, serverPath);

			if (uploadCompelted) {
				taskList.remove(0);
				numberOfTries = 0;
				resolvedTasks++;
				calculatePercentageAndSend();
			} else {
				numberOfTries++;
			}

		
			// A task that fails twice in a row is dropped and still counted as resolved, so the
			// percentage can reach 100.
			if (numberOfTries == 2) {
				numberOfFails++; 
				taskList.remove(0);
				numberOfTries = 0;
				resolvedTasks++;
				calculatePercentageAndSend();
			}
		}

		// This sets cancel only when every task failed and there was at least one. For example, 3
		// fails of 3 tasks cancels, while 2 of 3 or 0 of 0 does not.
		if (!(numberOfFails != numberOfTasks || numberOfFails == 0))
			cancel = true;
		
		
		// This runs whether or not the loop was cancelled.
		MemoryManagerHelper.getInstance().deleteAllFiles(sdCardPathToDelete); 
	}

	private void calculatePercentageAndSend() {
		// Calculate percentage and send it out
		long percentage;
		if (numberOfTasks == 0) {
			percentage = 100;
		} else {
			// Integer division truncates, so 3 resolved of 7 gives 300 / 7 = 42.
			percentage = (resolvedTasks * 100) / numberOfTasks;
		}

		sendIntent(ctx.getString(R.string.in_progress) + ": "+ String.valueOf(percentage) + " " + ctx.getString(R.string.percentage_complete));
	}

	private void sendIntent(String message){
		// The message is committed before the broadcast so a receiver can read it through
		// pref_key.
		editor.putString(messageKey, message);
		editor.commit(); 
		
		Intent messageToBeShown = new Intent("change_status");
		messageToBeShown.putExtra("button_key", buttonKey);
		messageToBeShown.putExtra("pref_key", messageKey);
		ctx.sendBroadcast(messageToBeShown);
	}

}
