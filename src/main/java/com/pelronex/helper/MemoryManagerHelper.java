package com.pelronex.helper;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;

import com.pelronex.customPrefs.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Singleton of file-size, storage and app-folder helpers; the first getInstance call creates it.
 */
public class MemoryManagerHelper {

	// singleton implementation
	private static MemoryManagerHelper instance = null;

	/**
	 * 2^30 bytes; both sides of the space check are divided by it, so the comparison still works
	 * in bytes.
	 */
	private final long GB_UNIT = 1073741824;

	private MemoryManagerHelper() {

	}

	public static MemoryManagerHelper getInstance() {
		if (instance == null) {
			instance = new MemoryManagerHelper();
		}

		return instance;
	}

	/**
	 * Formats a byte count with 1024-based units, for example 1500 gives "1.46 KB", 150000 gives
	 * "146 KB" and 20000 gives "19.5 KB".
	 */
	public String getFileSize(float elemLen) {
		// Values below 1000 stay in bytes, larger ones are divided by 1024 for each higher unit
		String[] units = { "B", "KB", "MB", "GB", "TB" }; // The units from small to large
		String finalSize = "";

		int nrOfDiv = 0; //Indicating nr. of divisions

		if (elemLen < 1000) { //Less than 1000 bytes
			finalSize = String.format("%.0f", elemLen) + " " + units[nrOfDiv];
		} else {
			// Stops at TB, so larger values keep a number above 1024 in TB.
			while ((elemLen >= 1024)&&(nrOfDiv < units.length - 1)) {
				elemLen = elemLen / 1024; //True division
				nrOfDiv = nrOfDiv + 1; //Index of the next possible unit (the upper one)
			}
			// After the loop the value can still be from 1000 to 1023.99, which would print as
			// four digits.
			if (elemLen < 1000) { //If the value we get is valid
				finalSize = String.format("%.2f", elemLen); //Values < 1000 will have [.00] two decimals
				// The decimals shrink as the integer part grows, so the result stays at about four
				// significant characters.
				if(finalSize.length()==6){//Values between [100.00 and 1000]=6chars
					finalSize = String.format("%.0f", elemLen);		    //will have no decimals
				}else
					if(finalSize.length()==5){ //Values between [10.00 and 99.99]=5chars
						finalSize = String.format("%.1f", elemLen);    //will have one decimal
					} //else-we have chars<=4 and they have [.00] two decimals
				finalSize = finalSize + " " + units[nrOfDiv];
			} else {//Else the number has 4 digits [1000 up to 1023.99]
				//We still have the possibility to divide by 1024 and pass to higher unit
				if ((nrOfDiv + 1) < units.length) {//If there is a higher unit
					elemLen = elemLen / 1024;
				    finalSize = String.format("%.2f", elemLen); //two decimals
					finalSize = finalSize + " "
							+ units[nrOfDiv + 1]; //Pass to higher unit
				} else { //If our unit was already the highest unit (no more to divide anymore)
					finalSize = String.format("%.0f", elemLen); //No decimals
					finalSize = finalSize + " " + units[nrOfDiv];
				}
			}
		}

		return finalSize;
	}

	/**
	 * Returns true when the file must be downloaded again. A local file that differs in date or
	 * size, or has no known size, is deleted first.
	 */
	public boolean checkDetailsLastModif(File newFile, String lastModif,
			String oldLength){
		boolean continueDown = true;
		if(newFile.exists()){
			//Existing file , check for modifications
			long originalLastModif = ((Long.parseLong(lastModif))/1000)*1000;//Truncate to whole seconds
			if(newFile.lastModified() ==  originalLastModif){
				if(oldLength!=null){
					//File was not modified, check for size
					String lengthBytes = String.valueOf(newFile.length());
					if(lengthBytes.equals(oldLength)) {
						// Calculated length of file is the same as the real one
						continueDown = false; //File already found and normal, DOWNLOAD CANCELLED
					}else{
						newFile.delete();
					}
				}else{
					newFile.delete();
				}
			}
			else{
				newFile.delete();
			}
		}
		return continueDown;
	}

	/**
	 * Creates the app folder, then each level of cardPath below it. mkdir creates only one level,
	 * so the levels are made in order.
	 */
	public void createFolders(String cardPath){
		//First create your APP folder in base Folder
		String appFolder = Environment.getExternalStorageDirectory()+"/COMODO Cloud";
		File yourAppDir = new File(appFolder);
		if(!yourAppDir.exists()) {
			yourAppDir.mkdir();
		}
		String folderPath = cardPath.replace(appFolder+"/", ""); //Get the folder path without the base
		while (folderPath != null && folderPath.length() > 0) {
			// Each pass takes the text up to the next "/" as one level, for example "a/b/" gives
			// ".../a" and then ".../a/b".
			String folder = "/" + folderPath.substring(0, folderPath.indexOf("/"));
			folderPath = folderPath.substring(folderPath.indexOf("/") + 1);
			appFolder += folder;
			yourAppDir = new File(appFolder);
			if (!yourAppDir.exists()) {
				//create folders one level at a time
				yourAppDir.mkdir();
			}
		}
	}

	public String getCardPathFromUri(Uri uri, Activity context){
		String selectedImagePath;
		if(uri.toString().startsWith("file://")){
			selectedImagePath=uri.getPath();
		}else {
			String[] projection = {MediaStore.Images.Media.DATA};
			Cursor cursor = context.managedQuery(uri, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			selectedImagePath = cursor.getString(column_index);
		}
		return selectedImagePath;
	}

	private long fileLengthSum;

	/**
	 * Resets the total. getCacheSpace only adds to it, so call this before each measurement.
	 */
	public void setFileLengthSum(){
		fileLengthSum = 0;
	}

	public long getFileLengthSum(){
		return fileLengthSum;
	}

	/**
	 * Adds the sizes of all files under dirPath to fileLengthSum. Directories themselves add
	 * nothing.
	 */
	public void getCacheSpace(String dirPath){
		File f = new File(dirPath);
		if(f.isDirectory()){
			File[] listFiles = f.listFiles();
			for(File file : listFiles){
				if(file.isDirectory()){
					getCacheSpace(file.getAbsolutePath()); //recursive call
				}else{
					fileLengthSum = fileLengthSum + file.length();
				}
			}
		}
	}

	/**
	 * Deletes bottom-up, because File.delete cannot remove a directory that is not empty.
	 */
	public void deleteAllFiles(String path){
		File f = new File(path);
		if(f.isDirectory()){
			File[] listFiles = f.listFiles();
			for(File file : listFiles){
				if(file.isDirectory()){
					deleteAllFiles(file.getAbsolutePath()); //recursive call
				}
				file.delete();
			}
		}
		if(f.exists()){
			f.delete();
		}
	}

	public File createURLfile(){
		String appFolder = Environment.getExternalStorageDirectory()+"/COMODO Cloud/";
		File yourAppDir = new File(appFolder);

		if(!yourAppDir.exists()) {
			// appFolder ends with "/", so nothing is left after the base and only the app folder
			// is created.
			createFolders(appFolder);
		}

		FileOutputStream fos;
		String fileName = UserInfo.name;
		// The encoding also escapes "/", so the user name stays one file name.
		fileName = Uri.encode(fileName); //Encode as URI
		fileName+=".url";

		File bookmark = new File(appFolder, fileName);
		try {
			bookmark.createNewFile();
			fos = new FileOutputStream(bookmark);

			String fileContent="[InternetShortcut]\n";
			String url = "URL="+UserInfo.url;
			fileContent = fileContent+url;

			fos.write(fileContent.getBytes());
			fos.close();
			return bookmark;
		} catch (FileNotFoundException e) {
			Log.e("BookmarkInfo", e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("BookmarkInfo", e.getMessage());
		}
		return null;
	}

	/**
	 * size is in bytes. Text that is not a number gives false, and a negative size such as -1
	 * always passes.
	 */
	public boolean availableSpaceOnDevice(String size) {

		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

		// Both factors are cast to double first, so large cards do not overflow.
		double sdAvailSize = (double) stat.getAvailableBlocks() * (double) stat.getBlockSize()
				/ GB_UNIT;

		//Get req space in "long" format
		long fileSize = 0;

		try {
			fileSize = Long.valueOf(size);
		} catch(NumberFormatException e){
			return false;
		}
		return !(sdAvailSize < ((double) fileSize/GB_UNIT));
	}

}
