/*
 * Runs a background update check through one shared instance, which decides from stored
 * preferences and network state whether to start an ApplicationUpdater with dialogs off; that
 * updater reports back through the callback methods. The check is skipped when less than a day has
 * passed since the stored check time. The static bIsChecking flag is set from the updater's
 * check() result and cleared by setCheckCompleted on a timeout, a skipped check or a
 * virus-database result.
 */
package com.pelronex.autocheck;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.pelronex.R;

import java.util.Date;

public class AutoUpdater {
    private static final String TAG = "AutoUpdater";
    private static boolean bIsChecking = false;

    private PreferenceLookuper m_preference;
    private Handler mHandler = null;
    private Activity mContxt = null;

    private static AutoUpdater updater;

    private long m_DateLastChecking;
    private long m_iDaysChecking = 1;

    /**
     * Keeps one instance per process; a later call reuses it but swaps in the new Activity and
     * Handler, so later work goes to the most recent caller.
     */
    public static AutoUpdater getInstance(Activity contxt, Handler handler)
    {
        if (updater == null){
            updater = new AutoUpdater(contxt, handler);
        }
        else{
            updater.mContxt = contxt;
            updater.mHandler = handler;
        }
        return updater;
    }

    private AutoUpdater(Activity contxt, Handler handler)
    {
        m_preference = ComodoPimApplication.getPreferenceLookuper(contxt);
        mHandler = handler;
        mContxt = contxt;
    }

    public void check() // 1. check app updation  2. check VBD updation
    {
        if (isLastAutoCheckThreeDaysAgo() && isNetworkSetting())
        {
            BaseUpdater appUpdapter = new ApplicationUpdater(this, mContxt, mContxt
                    .getString(R.string.update_url_version_txt), mHandler, false);
            // With dialogs off, BaseUpdater.check skips its network test and always starts the
            // download, so this stores true.
            bIsChecking = appUpdapter.check();
        }
        else
        {
            setCheckCompleted();
        }
    }

    /******************************************************************
     * Callback function, called in ApplicationUpdater by checking packages on server side
     ******************************************************************/
    /**
     *
     * @param version
     * @return true, to go on with the update
     */
    public boolean newApkVersionFound(float version)
    {
        // new apk version is found, to download apk installer package
        return true;
    }

    public void newApkVersionNotFound()
    {
        // The check time is recorded only here, so after a run that found a new version the next
        // run does not wait a day.
        setLastAutoCheckTime();
        startVirusDBCheck();
    }

    /******************************************************************
     * Callback function for the virus database update, it's the end of update
     ******************************************************************/
    public boolean newVirusDBFound(float m_iVersionDB)
    {
        // check the downloaded virus database version against the last checked one

        setCheckCompleted(); // the check is ended

        // An exact float comparison with the last database version stored here: a differing
        // version is stored and reported as new, while a repeat is rejected.
        if (m_preference.getLastAutoCheckVBVersion() == m_iVersionDB)
        {
            Log.d(TAG, "The new virus database equals to last checked version. Stop update.");
            return false;
        }
        else
        {
            m_preference.setLastAutoCheckVBVersion(m_iVersionDB);
            return true;
        }
    }

    public void noNewVirusDBFound()
    {
        setCheckCompleted();
    }


    public void setCheckCompleted()
    {
        bIsChecking = false;
    }


    private boolean isLastAutoCheckThreeDaysAgo()
    {
        boolean bRet = false;
        m_DateLastChecking = m_preference.getLastDateCheckForUpdate();
        long date = new Date().getTime();
        // Whole days between the stored time and now, truncated toward zero and then made
        // absolute: a check 30 hours ago gives -1 and passes with m_iDaysChecking 1, while one 20
        // hours ago gives 0 and fails. A stored time in the future is counted the same way.
        long dayDuration = (m_DateLastChecking - date) / 1000 / 60 / 60 / 24;

        Log.i(TAG, "dayDuration is " + dayDuration);
        if (Math.abs(dayDuration) >= m_iDaysChecking)
        {
            bRet = true;
        }
        return bRet;
    }

    private boolean isNetworkSetting()
    {
        boolean bRet = false;
        // check if the network is ok and set
        if (m_preference.getAutomaticallyUpdate())
        {
            bRet = true;
        } else if (isWifiEnable())
        {
            bRet = true;
        }
        return bRet;

    }

    private boolean isWifiEnable()
    {
        boolean bRet = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) mContxt
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // devices without Wi-Fi report no network info for this type
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
        {
            bRet = true;
        }
        return bRet;

    }

    private void setLastAutoCheckTime()
    {
        m_preference.setLastDateCheckForUpdate(new Date().getTime());
    }

    private void startVirusDBCheck()
    {
    }

}
