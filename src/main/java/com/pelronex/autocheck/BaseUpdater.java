/*
 * Holds the shared flow of an update check: check() tests the network, checkforVersion has
 * ComodoDownloader fetch the version file, and subclasses handle the result in onDownloadCompleted
 * and checkVersionFile. isShowCheckDialog separates a user-started check, which shows
 * no-connection and timeout dialogs and a toast, from a silent one that shows none of these. UI is
 * built in Runnables posted to mHandler, so it runs on that handler's thread in posting order.
 * Subclasses supply the file extension and how the check time is stored.
 */
package com.pelronex.autocheck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.pelronex.R;

import java.io.File;

public abstract class BaseUpdater
{
	private static final String TAG = "BaseUpdater";


	protected Dialog dlgUpdate;
	private Dialog mNetworkDlg;

	
	private Toast mToast;

	protected String downloadURL;
	/**
	 * Local name of the downloaded version file; subclasses compare file names against it.
	 */
	protected final String fileNameVersion = "VERSION";

	/**
	 * Remote version code from the version file; it stays 0 until a subclass parses it.
	 */
	protected int iVersionApk = 0;
	protected int versionCode = 0;
	protected String versionName = "";
	
	protected Context contxt;
	protected ComodoDownloader downloader;
	protected String fileEx;
	protected String fileNa;
	protected String currentFilePath;
	protected boolean isShowCheckDialog;
	
	protected Handler mHandler = null;
	
    private String fileName = null;

	/**
     * Returns true if there is a connected network.
     */
    public static boolean isNetworkAvailable(Context ctx)
    {
    	boolean bRet = false;
    	// Any exception while querying connectivity leaves the result false, as does a null active
    	// network.
    	try {
    		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    		NetworkInfo info = cm.getActiveNetworkInfo();
    		bRet = (info != null && info.isConnected());
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return bRet;
    }
    
    private final class OnDlgDismissListener
    		implements DialogInterface.OnClickListener
    {
        
        public OnDlgDismissListener() {
        }
        
		public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		}
    }
    
	public BaseUpdater(Activity context, Handler handler, boolean isShowDlg){
		downloader = new ComodoDownloader(context, handler);
		contxt = context;
		mHandler = handler;
		isShowCheckDialog = isShowDlg;
		// mToast stays null until this Runnable runs on the handler's thread; showLatest posts
		// through the same handler later, so its Runnable runs after this one.
		mHandler.post(new Runnable() {
            public void run() {
            	mToast = Toast.makeText(contxt, "", Toast.LENGTH_SHORT);
            }
		});

	}
	
	public boolean check() {

        boolean bChecking;
        Log.d(TAG, "check()->isNetworkAvailable()");
		// A missing network stops the check only when dialogs are on; a silent check goes on to
		// the download and returns true.
		if(!isNetworkAvailable(downloader.mContxt) && isShowCheckDialog){
			bChecking = false;
			mHandler.post(new Runnable() {
				public void run() {
					if (mNetworkDlg != null && mNetworkDlg.isShowing()) {
						mNetworkDlg.dismiss();
					}
					mNetworkDlg = new AlertDialog.Builder(contxt)
						.setTitle(R.string.update_checking)
			    		.setMessage(R.string.update_no_connection)
			    		.setPositiveButton(R.string.common_ok, 
							new OnDlgDismissListener())
			    		.create();
					mNetworkDlg.show();
				}
			});
		}
		else{
			checkforVersion();
			bChecking = true;
		}
		return bChecking;
	}


    public String getDestinationDir()
	{
		return contxt.getFilesDir().getAbsolutePath() + "/";
	}

	public void onTimeOut() {
		// Silent checks show nothing here; subclasses add their own timeout handling on top.
		if ( isShowCheckDialog ) {
			mHandler.post(new Runnable() {
				public void run() {
		    		Dialog dlg = new AlertDialog.Builder(contxt)
						.setTitle(R.string.update_checking)
		        		.setMessage(R.string.update_time_out)
		        		.setPositiveButton(R.string.common_ok, 
		            		new OnDlgDismissListener())
		        		.create();
		    		dlg.show();
				}
			});
		}
	}
	
    protected void checkforVersion(){
		// The download is stored under fileNameVersion and shows the waiting message only for a
		// user-started check.
		Log.i(TAG, "downloadVersionFile()");
		// The pelronex.update_url system property points the check at another server.
		downloader.startThreadDownload(this, System.getProperty("pelronex.update_url", contxt.getString(R.string.update_url_version_txt)),
				fileNameVersion, R.string.update_waiting, isShowCheckDialog);
	}


    protected String getMIMEType(File f) 
    {
        String type = "";
        String fName = f.getName();
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase(); 

        if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") 
        		|| end.equals("ogg") || end.equals("wav")) 
        { 
            type = "audio"; 
        } 
        else if (end.equals("3gp") || end.equals("mp4")) 
        { 
            type = "video"; 
        } 
        else if (end.equals("jpg") || end.equals("gif") || end.equals("png") ||
                end.equals("jpeg") || end.equals("bmp")) 
        { 
            type = "image"; 
        } 
        else if (end.equals("apk")) { 
            type = "application/vnd.android.package-archive"; 
        } 
        else 
        { 
            type = "*"; 
        } 
        // Only the apk type is a full MIME type; the others get a wildcard subtype.
        if (!end.equals("apk")) 
        { 
            type += "/*"; 
        }   
        return type; 
    } 


	protected void showLatest(final int iMsgRes)
    {
		if ( isShowCheckDialog ) {
			mHandler.post(new Runnable() {
				public void run() {
					mToast.setText(iMsgRes);
					mToast.show();
				}
			});
		}
    }

    protected abstract void onDownloadCompleted(File myTempFile, boolean isCompleted);

    protected abstract String getFileEx();

	protected abstract void updateTime();

	protected void checkVersionFile(File myTempFile)
    {

    }

    private String getFileName(){
        if (fileName == null)
        {
            // Caches the part of downloadURL between the last slash and the last dot, then adds
            // the subclass extension and the tmp_ prefix: "dir/app.txt" with ".apk" gives
            // "tmp_app.apk". The URL needs a dot after its last slash, or substring throws.
            int startIndex = downloadURL.lastIndexOf("/") + 1;
            int endIndex = downloadURL.lastIndexOf(".");
            fileName = new StringBuilder(downloadURL.substring(startIndex, endIndex)).append(getFileEx()).toString();
        }
        String tmp_filename = "tmp_" + fileName;
        return tmp_filename;
    }


	protected void showUpdateDlg(final int iResMsg)
    {
		mHandler.post(new Runnable() {
            public void run() {
                // A dialog that is still showing is closed first, so repeated checks never stack
                // two update dialogs.
                if (dlgUpdate != null && dlgUpdate.isShowing())
                    dlgUpdate.dismiss();
                
                dlgUpdate = new AlertDialog.Builder(contxt)
		            .setTitle(R.string.new_version_available)
		            .setMessage(iResMsg)
		            .setPositiveButton(R.string.common_yes, 
					    new DialogInterface.OnClickListener() {
							
							// Yes opens the store page with ACTION_VIEW and then closes the
							// dialog; No only closes it.
							public void onClick(DialogInterface dialog, int which) {
                                // Open Google Play
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.pelronex"));
								contxt.startActivity(browserIntent);
								dialog.dismiss();
							}
					    })
		            .setNegativeButton(R.string.common_no, 
	    				new OnDlgDismissListener())
		            .create();
		    	dlgUpdate.show();
            }
        });
    }
    
}
