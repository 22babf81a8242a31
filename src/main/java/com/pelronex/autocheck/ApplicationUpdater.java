/*
 * Compares the version code in a downloaded version file with the installed app's version code
 * and, when the remote one is higher, offers either an APK already downloaded for that version or
 * the store page. Downloads arrive through onDownloadCompleted, which sends the version file to
 * checkVersionFile and any other file to the install prompt. When an AutoUpdater is given, it is
 * told of each outcome; without one the check runs on its own. Dialogs are built in Runnables
 * posted to the handler.
 */
package com.pelronex.autocheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelronex.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

public class ApplicationUpdater extends BaseUpdater
{
    protected static final String TAG = "ApplicationUpdater";

    /**
     * Null when built with the first constructor; every call on it is guarded by a null check.
     */
    private AutoUpdater autoUpdater; //for auto update background
    private PreferenceLookuper preference;
    protected Dialog dlgCompleted;


    public ApplicationUpdater(Activity context, String strAppName, Handler handler, boolean isShowDialog){
        super(context, handler, isShowDialog);
        downloadURL = strAppName;
        preference = ComodoPimApplication.getPreferenceLookuper(context);
    }

	public ApplicationUpdater(AutoUpdater autoUpdater, Activity context, String strAppName, Handler handler, boolean isShowDialog)
    {
        super(context, handler, isShowDialog);
        this.autoUpdater = autoUpdater;
        downloadURL = strAppName;
        preference = ComodoPimApplication.getPreferenceLookuper(context);
    }

    @Override
    public void onTimeOut()
    {
        // After the base class shows its timeout dialog (only when dialogs are on), the background
        // check is marked as no longer running.
        super.onTimeOut();
        if(autoUpdater != null){
            autoUpdater.setCheckCompleted();
        }
    }

    @Override
    protected void checkVersionFile(File myTempFile)
    {
    	Log.i(TAG, "BaseUpdater.checkVersionFile()");
    	FileInputStream fis = null;
        BufferedReader reader = null;
    	try
    	{
            fis = new FileInputStream(myTempFile);
            reader = new BufferedReader(new InputStreamReader(fis));
			String line = null;
			// Each line is read as key=value, and only the key "app" counts: a line "app=42" sets
			// iVersionApk to 42, and other keys are skipped. A value that is not an integer throws
			// and ends in the catch below.
			while ((line = reader.readLine()) != null)
			{
			    line = line.trim();
			    int index = line.indexOf("=");
			    // A line without "=", such as a blank one, holds no entry.
			    if (index < 0)
			        continue;
			    String key = line.substring(0, index);
			    String value = line.substring(index + 1);
			    if (key.equals("app"))
			    {
			        iVersionApk = Integer.parseInt(value);
			    }
			    Log.i(TAG, "apk version: "+ iVersionApk);
            }
		} catch (Exception e)
		{
			e.printStackTrace();
			// An unread file ends the check as a failed download does, without comparing.
			onTimeOut();
			return;
		} finally
        {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		
		// The local version code is compared as a float with the remote integer: a remote 42
		// against an installed 41 takes the update path, and an equal or lower remote value counts
		// as up to date.
		AppInfoManager appInfoMgr = new AppInfoManager();
		float iVersion = appInfoMgr.getAppVersionCode(contxt.getPackageName());
		Log.i(TAG, "remote app version: "+ iVersionApk + " local app version: " + iVersion);
		if (iVersionApk > iVersion)
		{
            if(autoUpdater != null){
                // The callback decides whether to go on; a dialog is shown only when it returns
                // true.
                if(autoUpdater.newApkVersionFound(iVersionApk)){
                    showUpdateDialogOrInstallDialog(appInfoMgr);
                }
            }
            else{
                showUpdateDialogOrInstallDialog(appInfoMgr);
            }
        }
        else{
            if(autoUpdater != null){
                autoUpdater.newApkVersionNotFound();
            }
            // The "latest" toast appears only when dialogs are on, but the check time is stored
            // either way.
            showLatest(R.string.update_is_latest);
            updateTime();
        }
    }

	@Override
	protected String getFileEx() {
		return ".apk";
	}

	@Override
	protected void onDownloadCompleted(File myTempFile, boolean isCompleted) {

        // The version file is saved under the name in fileNameVersion, so a name match tells it
        // apart from a downloaded APK.
        if (myTempFile.getName().equals(fileNameVersion)) {
            checkVersionFile(myTempFile);
        }
        else {
            // The path is stored so a later check can find this APK and offer it for install
            // without downloading it again.
            preference.setApkName(myTempFile.getAbsolutePath());
            updateTime();
            showInstallDlg(myTempFile);
        }
	}

	@Override
	protected void updateTime() {
		// Stores the current time in milliseconds under last_update_apk_time; commit writes
		// synchronously.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(contxt);
        SharedPreferences.Editor edit = sp.edit();
        Date date = new Date();
        long now = date.getTime();
        edit.putLong("last_update_apk_time", now);
        edit.commit();
	}

	/**
	 * Serves both buttons of the install prompt; the button is fixed when the listener is built,
	 * so onClick acts on its stored which value, not on the one passed in.
	 */
	private final class DownloadCompletedButtonListener 
    		implements DialogInterface.OnClickListener
    {
    	private int which;
    	private Dialog dialog;
    	private final File myTempFile;
    	
    	public DownloadCompletedButtonListener(int which, Dialog dialog1, File myTempFile) {
            this.which = which;
            this.dialog = dialog1;
            this.myTempFile = myTempFile;
        }
    	
		@Override
		public void onClick(DialogInterface dialog_, int which_) {
			switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            {
            	try{
                    // The APK sits in the app's private files directory, so it is made readable by
                    // others (mode 644) for the installer, which runs as another app. If the
                    // command fails, this is logged and the install is tried anyway.
                    String command = "chmod 644 " + myTempFile.getAbsolutePath();
                    Log.i(TAG, "command = " + command);
                    Runtime runtime = Runtime.getRuntime();
                    runtime.exec(command);
                }
                catch(IOException e){
                    Log.i(TAG, "chmod fail!!!!");
                    e.printStackTrace();
                }
            	openFile(myTempFile);
                break;
            }

            default:
                break;
            }
			dialog_.dismiss();
		}
    	
    }
    
    private void openFile(File f)
    {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);

        // For an .apk name getMIMEType gives the package-archive type, so the system package
        // installer takes this intent.
        String type = getMIMEType(f);
        intent.setDataAndType(Uri.fromFile(f), type);
        contxt.startActivity(intent);
    }
    
    private void showInstallDlg(final File myTempFile){
    	// The dialog is built inside a posted Runnable, on the handler's thread, and dlgCompleted
    	// keeps the latest prompt.
    	mHandler.post(new Runnable() {
            public void run() {
        		AlertDialog.Builder builder;
                
                builder = new AlertDialog.Builder(contxt)
                    .setTitle(R.string.update_tips_title)
                    .setMessage(R.string.update_apk_downloaded)
                    .setPositiveButton(R.string.common_yes, new DownloadCompletedButtonListener(DialogInterface.BUTTON_POSITIVE, dlgCompleted, myTempFile))
                    .setNegativeButton(R.string.common_no, new DownloadCompletedButtonListener(DialogInterface.BUTTON_NEGATIVE, dlgCompleted, myTempFile));
                dlgCompleted = builder.create();
                dlgCompleted.show();
            }
        });
    }

    /**
     * download new installer apk, check local apk, install, or show update dialog
     */
    private void showUpdateDialogOrInstallDialog(AppInfoManager appInfoMgr)
    {
        // apkName is the path saved by an earlier finished download, or null if none was saved.
        // That file is reused only when its version code equals the remote one; a deleted or
        // unreadable file reads as 0 and, against a positive remote version, leads to the update
        // dialog.
        String apkName = preference.getApkName();
        if(apkName != null){
            float fVersionFromPkg = appInfoMgr.getAppVersionCodeFromApk(apkName);
            Log.i(TAG, "pkg: " + fVersionFromPkg + "config version: " + iVersionApk);
            if(fVersionFromPkg == iVersionApk){
                // local version is new, so we can directly install this apk
                showInstallDlg(new File(apkName));
            }
            else{
                // local version is old
                showUpdateDlg(R.string.update_new_version_available);
            }
        }
        else{
            // new version is available
            showUpdateDlg(R.string.update_new_version_available);
        }
    }

}
