/*
 * Reads version data through the PackageManager, either for the running app's own package or for
 * an APK file on disk, and returns 0 or an empty string instead of throwing.
 */
package com.pelronex.autocheck;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class AppInfoManager
{
	private final static String TAG = "AppInfoManager";
	private Context m_context = null;
	private PackageManager mPackageMgr;

	public AppInfoManager()
	{
		m_context = ComodoPimApplication.getContext();
		mPackageMgr = m_context.getPackageManager();
	}

	public int getAppVersionCode(String packageName)
	{
		PackageInfo pi;
		int versionCode = 0;
		try
		{
			// Looks up the package named by the context itself; any exception leaves the result at
			// 0.
			pi = mPackageMgr.getPackageInfo(m_context.getPackageName(), 0);
			versionCode = pi.versionCode;
		} catch (Exception e)
		{
			Log.e("VersionInfo", "Exception", e);
		}
		return versionCode;
	}

	public int getAppVersionCodeFromApk(String path)
	{
		int iRet = 0;
		try
		{
			// getPackageArchiveInfo gives null for a missing or unparsable file, which keeps the
			// result at 0.
			PackageInfo pi = mPackageMgr.getPackageArchiveInfo(path, 0);
			if (pi != null)
			{
				iRet = pi.versionCode;
			}
		} catch (Exception e)
		{
			Log.i(TAG, e.getMessage());
		}

		return iRet;
	}


	public String getAppVersionName(String pkgName)
	{
		PackageInfo pi;
		String versionName = "";
		try
		{
			pi = mPackageMgr.getPackageInfo(m_context.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e)
		{
			Log.e("VersionInfo", "Exception", e);
		}

		return versionName;
	}


	public float getAppVersionNameFromApk(String path)
	{
		float fRet = 0;
		try
		{
			PackageInfo pi = mPackageMgr.getPackageArchiveInfo(path, 0);
			if (pi != null)
			{
				String verName = pi.versionName;
				// A name such as "2.5" gives 2.5, while "1.2.3" makes parseFloat throw, which is
				// caught and yields 0.
				if (verName != null && verName.length() > 0)
					fRet = Float.parseFloat(verName);
			}
		} catch (Exception e)
		{
			Log.i(TAG, e.getMessage());
		}

		return fRet;
	}
}
