/*
 * Downloads a file over HTTP on a background thread into the updater's destination directory,
 * optionally with a cancelable horizontal progress dialog, and also copies local files.
 * startThreadDownload builds a DownloadThread and lets showProgressDialog create the shared
 * mDlgProgress. That dialog uses the thread as its cancel-button, cancel and dismiss listener, and
 * then the thread starts. The thread streams bytes to disk and posts every dialog change through
 * mHandler. It reports to BaseUpdater through onDownloadCompleted when the stream ends
 * uncancelled, or through onTimeOut on any failure during the transfer.
 */
package com.pelronex.autocheck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.webkit.URLUtil;

import com.pelronex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ComodoDownloader  
{

    private static final String TAG = "ComodoDownloader";
    
    /**
     * Owning activity; dismissProgressDlg skips cancelling once it is finishing.
     */
    protected Activity     mContxt;
    protected Handler             mHandler;
    /**
     * Replaced by each download that shows a dialog; dismissProgressDlg always acts on whichever
     * dialog is current.
     */
    protected ProgressDialog mDlgProgress;
    /**
     * One download. Because it is also its dialog's listener, the cancel button, a cancel or any
     * dismissal clears keepDownload, and the copy loop stops after its current chunk.
     */
    class DownloadThread extends Thread implements android.content.DialogInterface.OnClickListener,DialogInterface.OnCancelListener, DialogInterface.OnDismissListener
    {
        // Each download has its own flag, which its dialog clears from the UI thread.
        private volatile boolean keepDownload = false;
        private BaseUpdater updater;
        private String fileName;
        private boolean showDialog;
        private String url;
        protected ProgressDialog dlgProgress;
        
        /**
         * The dlgProgress given here is mDlgProgress from before any new dialog is created;
         * startThreadDownload replaces it through setDlgProgress.
         */
        public DownloadThread(String url, BaseUpdater updater, String fileName, boolean showDialog, ProgressDialog dlgProgress)
        {
            this.url = url;
            this.updater = updater;
            this.fileName = fileName;
            this.showDialog = showDialog;
            this.dlgProgress = dlgProgress;
            
        }
        /**
         * Copies the response body into getDestinationDir()+fileName in 1024-byte chunks until end
         * of stream or until keepDownload goes false.
         */
        private final void doDownloadTheFile(String url, BaseUpdater updater, String fileName, boolean showDialog, ProgressDialog dlgProgress) throws Exception
        {   
              InputStream is = null;
              FileOutputStream output = null;
              int percent = 0;
            Log.i(TAG, "doDownloadTheFile():getDataSource()");
            // A URL without an http or https scheme is only logged: no connection, callback or
            // dialog change follows.
            if (!URLUtil.isNetworkUrl(url))
            {
                Log.i(TAG, "getDataSource() It's a wrong URL!");
            }
            else
            {
                // Errors while opening the connection propagate to the caller
                URL myURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) myURL
                        .openConnection();
                try
                { 
                    // Connect and read timeouts are 20 seconds each; exceeding either throws into
                    // the catch below.
                    conn.setConnectTimeout(20 * 1000);
                    conn.setReadTimeout(20 * 1000);
                    conn.connect();
                    is = conn.getInputStream();
                    // percent is the byte count of one percent of the body, e.g. a 204800-byte
                    // body gives 2048, so the dialog steps once every two full 1024-byte reads.
                    percent = conn.getContentLength() / 100;

                    if (is == null)
                    {
                        throw new RuntimeException("stream is null");
                    }
                    // The directory is created if absent so the FileOutputStream below can open
                    // the file.
                    File pathDir = new File(updater.getDestinationDir());
                    if (!pathDir.exists())
                    {
                        pathDir.mkdirs();
                    }                    
                    // Plain concatenation, so getDestinationDir() must end with a separator for
                    // the file to land inside that directory.
                    File myTempFile = new File(updater.getDestinationDir()+ fileName);
                    
                    // An existing file of this name is truncated and overwritten.
                    output = new FileOutputStream(myTempFile);
                    int currentSize = 0;
                    
                    byte buf[] = new byte[1024];
                    do
                    {
                        int numread = is.read(buf);
                        // At end of stream read returns -1; this break leaves keepDownload true,
                        // which marks the download as finished rather than cancelled.
                        if (numread <= 0)
                        {
                            break;
                        }
                        currentSize += numread;
                        output.write(buf, 0, numread);

                           Log.d(TAG, currentSize + "");
                        // Once currentSize reaches one percent the dialog steps by one and the
                        // counter restarts from zero.
                        if (true == updateProgressDialog(dlgProgress, currentSize, percent))
                        {
                            currentSize = 0;
                        }

                    } while (keepDownload);

                    Log.i(TAG, "Download  Completed or Cancelled...");
                    // Only an uncancelled download reaches the updater; after a cancel the partly
                    // written file stays on disk and no callback fires.
                    if (keepDownload == true)
                        updater.onDownloadCompleted(myTempFile, keepDownload);
                    // Both are posted to mHandler in this order, so progress shows 100 before the
                    // dialog goes away.
                    setProgressDialogComplete();
                    dismissProgressDlg();
                } catch (Exception ex)
                {
                    // Every exception from connect, read, write or the null-stream check lands
                    // here and is reported as onTimeOut, not only real timeouts.
                    dismissProgressDlg();
                    updater.onTimeOut();    
                    Log.i(TAG, "exception: " + ex.getMessage());
                    ex.printStackTrace();
                }
                finally
                {
                 
                    // Closing happens in finally; an IOException from close escapes to run().
                    if (is != null)
                    {
                        is.close();
                    }             
                 
                    if (output != null)
                    {
                        output.close();
                    }
                }   
            }
        }

        
        /**
         * Back key or touch outside the dialog, enabled by setCancelable(true).
         */
        @Override
        public void onCancel(DialogInterface dialog)
        {
            keepDownload = false;
        }
        
        /**
         * The dialog's cancel button.
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            keepDownload = false;
        }
        
        /**
         * Fires on any dismissal, including the cancel that dismissProgressDlg issues after
         * success or failure.
         */
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            keepDownload = false;
        }
        
        @Override
        public void run()
        {
            try
            {
                // The flag is raised just before the copy loop; only the dialog listeners lower
                // it.
                keepDownload = true;
                Log.i(TAG, url + "," + fileName + "," + showDialog + keepDownload);
                doDownloadTheFile(url, updater, fileName, showDialog, dlgProgress);
            }
            catch (Exception e)
            {
                // Exceptions escaping doDownloadTheFile, such as URL syntax errors, connection
                // opening or stream close, only dismiss the dialog; the updater gets no callback.
                dismissProgressDlg();
                e.printStackTrace();
            }
        }
        /**
         * Called after showProgressDialog so the thread posts to the dialog just created, not the
         * one held at construction.
         */
        public void setDlgProgress(ProgressDialog dlgProgress)
        {
            this.dlgProgress = dlgProgress;
        }
        private void setProgressDialogComplete()
        {
            if (null != dlgProgress)
            {
                mHandler.post(new Runnable()
                {                
                    @Override
                    public void run()
                    {
                        dlgProgress.setProgress(100);    
                    }
                });            
            }
        }     
        /**
         * count100 is the one-percent byte size. The method returns true when a step was posted,
         * so the caller resets its counter. With a null dialog nothing is posted and currentSize
         * keeps growing.
         */
        private boolean updateProgressDialog(final ProgressDialog dlgProgress, int currentSize, float count100)
        {
            boolean bRet = false;
            if ((null != dlgProgress) && (currentSize >= count100))
            {
                mHandler.post(new Runnable()
                {                
                    @Override
                    public void run()
                    {
                        dlgProgress.incrementProgressBy(1);    
                    }
                });
                bRet = true;
            }
            return bRet;
        }
    }
    
    /**
     * Every dialog call is posted through handler, so it should run on the activity's main looper.
     */
    public ComodoDownloader(Activity contxt, Handler handler)
    {
        mContxt = contxt;
        mHandler = handler;
    }
      
    /**
     * Returns true only when the source exists and every byte was copied; a missing source or any
     * exception gives false, with the message logged.
     */
    public boolean copyFile(String srcFileName, String desFileName)
    {
        boolean bRet = false;
        Log.i(TAG, "from " + srcFileName + " copy to: " + desFileName);
        try
        {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(srcFileName);
            if (oldfile.exists())
            {
                InputStream inStream = new FileInputStream(srcFileName);
                FileOutputStream fs = new FileOutputStream(desFileName);
                byte[] buffer = new byte[1444];
                while ((byteread = inStream.read(buffer)) != -1)
                {
                    bytesum += byteread;
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
                bRet = true;
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, e.getMessage());            
        }
        return bRet;
    }
    
    /**
     * Posted so the cancel runs on mHandler's thread. It skips a dialog that isn't showing or
     * whose activity is finishing, and it logs an IllegalArgumentException from a detached window
     * instead of throwing it.
     */
    private void dismissProgressDlg()
    {
        mHandler.post(new Runnable()
        {                
            @Override
            public void run()
            {
                if ((null != mDlgProgress) && (mDlgProgress.isShowing()) && (null != mContxt) && (!mContxt.isFinishing()))
                {
                    try
                    {
                        mDlgProgress.cancel();
                    }
                    catch (IllegalArgumentException e)
                    {
                        Log.e(TAG, e.getMessage());
                    }
                }
            }
        });    
    }
    
    /**
     * A dialog still showing is dismissed first, which also stops any download listening to it.
     * The new dialog is constructed at once so mDlgProgress is set before the caller reads it,
     * while setup and show are posted. thread must be a DownloadThread, since it is cast to all
     * three listener types.
     */
    private void showProgressDialog(final int iRes, final Thread thread)
    {
        if(null != mDlgProgress)
        {
            if(mDlgProgress.isShowing())
            {
                mDlgProgress.dismiss();
            }
        }
        mDlgProgress = new ProgressDialog(mContxt);    
        mHandler.post(new Runnable()
        {                
            @Override
            public void run()
            {
                mDlgProgress.setMessage(mContxt.getResources().getString(iRes));
                mDlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mDlgProgress.setCancelable(true);                
                mDlgProgress.setButton(mContxt.getString(R.string.common_cancel),(DialogInterface.OnClickListener)thread);
                // Max 100 matches the one-step-per-percent increments from updateProgressDialog.
                mDlgProgress.setMax(100);
                mDlgProgress.setOnCancelListener((DialogInterface.OnCancelListener)thread);
                mDlgProgress.setOnDismissListener((DialogInterface.OnDismissListener)thread);
                mDlgProgress.show();                  
                mDlgProgress.setProgress(0);
            }
        });  
    }
    /**
     * The dialog setup is queued on mHandler before the thread starts, so the thread's later
     * progress posts run after the dialog is shown.
     */
    public void startThreadDownload(BaseUpdater updater, String url, String fileName, int iResMessage, boolean showDialog)
    { 
        Log.i(TAG, "downloadTheFile from " + url + " to " + updater.getDestinationDir() + fileName);
        DownloadThread downloadThread = new DownloadThread(url, updater, fileName, showDialog, mDlgProgress);
        if(showDialog == true)
        {
            showProgressDialog(iResMessage, downloadThread);
        }
        // When showDialog is false no dialog is created, and the thread gets whatever mDlgProgress
        // already holds, null if none was ever shown.
        downloadThread.setDlgProgress(mDlgProgress);
        downloadThread.start();
    }   
}
