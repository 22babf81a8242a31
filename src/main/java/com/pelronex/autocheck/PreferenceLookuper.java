/*
 * Wraps the private SharedPreferences file SettingInfo in a process-wide singleton, with typed
 * getters and setters for update-check state, APK and database versions, lock timing and
 * home-screen flags. getInstance builds it once from ComodoPimApplication.getContext(), so it must
 * run after the application's onCreate. Each getter supplies its own default for an absent key.
 * Each setter writes through one shared Editor and commits synchronously.
 */
package com.pelronex.autocheck;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PreferenceLookuper
{
    private static final String TAG = "PreferenceLookuper";
    /**
     * Values live under these exact strings; renaming one orphans anything already saved under the
     * old key.
     */
    private static final String KEY_LAST_AUTO_CHECK_VB_VERSION = "comodo.update.autocheck.last_vb_version";            
    private static final String KEY_TIME_OUT_LENGTH = "comodo.downloader.timout";
    private static final String KEY_DATE_LAST_UPDATE_CHECK = "comodo.update.last_check_date";
    private static final String KEY_APK_NEW_VERSION = "apk_version";
    private static final String KEY_BASE_CAV_VERSION = "base_cav_version";
    private static final String KEY_APK_FILENAME = "apk_name";
    private static final String KEY_APP_LOCK_EFFECT_MINS = "app_lock_effecting_minites";
    private static final String KEY_LAST_AUTO_CHECK_APK_VERSION = "comodo.update.autocheck.last_apk_version";
    private static final String KEY_AUTO_UPDATE = "com.comodo.setting.auto_update";
    private static final String KEY_HOME_NEWFUNCTION_ACTIVETIME = "home_newfunction_activetime";
    private static final String KEY_HOME_NEWVERSIONSESCRIPTION = "home_newversion_description";

    private Context mContext;
    private SharedPreferences mSpSettingInfo;
    private SharedPreferences.Editor mEditor;
    
    
    /**
     * Created lazily under the class lock, then shared by every caller.
     */
    private static PreferenceLookuper mInstance; 
    /**
     * The context argument is ignored; if the application context is still null, the constructor
     * throws.
     */
    protected static PreferenceLookuper getInstance(Context context)
    {
        synchronized(PreferenceLookuper.class)
        {
            if(mInstance == null)
            {
                mInstance = new PreferenceLookuper(ComodoPimApplication.getContext());
            }
        }
        return mInstance;
    }
    
    private PreferenceLookuper(Context context)
    {
        mContext = context;
        mSpSettingInfo = mContext.getSharedPreferences("SettingInfo", Context.MODE_PRIVATE);
        // One editor is reused by all setters; commit writes to disk on the calling thread and
        // returns whether it succeeded.
        mEditor = mSpSettingInfo.edit();
    }

    public String getApkName()
    {
        // Null until setApkName has stored a name.
        Log.i(TAG, "apk name:" + mSpSettingInfo.getString(KEY_APK_FILENAME, null));
        return mSpSettingInfo.getString(KEY_APK_FILENAME, null);
    }
    
    /**
     * Read as float while setBaseCavVersion stores an int widened to float, e.g. 7 is saved and
     * returned as 7.0; 0 means nothing is stored.
     */
    public float getBaseCavVersion()
    {        
        Log.i(TAG, "db verson:" + mSpSettingInfo.getFloat(KEY_BASE_CAV_VERSION, 0));
        return mSpSettingInfo.getFloat(KEY_BASE_CAV_VERSION, 0);
    }

    /**
     * Returns the int under the app-lock key, 10 when unset; setEffectSeconds writes the same key.
     */
    public int getEffectSeconds()
    {
        return mSpSettingInfo.getInt(KEY_APP_LOCK_EFFECT_MINS, 10);        
    }
    
    /**
     * Reads true until setFirstRunCheck writes false under the same literal key.
     */
    public boolean getFirstRunCheck()
    {
        return mSpSettingInfo.getBoolean("first_run_one_key_check", true);
    }
    
    public float getLastAutoCheckApkVersion()
    {
        return mSpSettingInfo.getFloat(KEY_LAST_AUTO_CHECK_APK_VERSION,0);
    }
    
    public float getLastAutoCheckVBVersion()
    { 
        return mSpSettingInfo.getFloat(KEY_LAST_AUTO_CHECK_VB_VERSION, 0);
    }
    
    /**
     * 0 means no check has been recorded yet.
     */
    public long getLastDateCheckForUpdate()
    {
        return mSpSettingInfo.getLong(KEY_DATE_LAST_UPDATE_CHECK, 0);        
    }
    
    public int getTimeOutLength()
    {
        // Defaults to 20 when nothing is stored.
        return mSpSettingInfo.getInt(KEY_TIME_OUT_LENGTH, 20);
    }

    public boolean isNewVersionExist()
    {        
        return mSpSettingInfo.getBoolean(KEY_APK_NEW_VERSION, false);
    }
    
    public void setApkName(String name)
    {
        mEditor.putString(KEY_APK_FILENAME, name).commit();    
    }
    
    public void setBaseCavVersion(int m_iVersionDB)
    {
        Log.i(TAG, "write db version: " + m_iVersionDB);
        mEditor.putFloat(KEY_BASE_CAV_VERSION, m_iVersionDB).commit();
    }

    public void setEffectSeconds(int mins)
    {
        mEditor.putInt(KEY_APP_LOCK_EFFECT_MINS, mins).commit();
    }
    
    /**
     * The value written is always false; the result is commit's success.
     */
    public boolean setFirstRunCheck()
    {
        return mEditor.putBoolean("first_run_one_key_check", false).commit();
    }
    
    public void setIsNewVersionExist(boolean flag)
    {
         mEditor.putBoolean(KEY_APK_NEW_VERSION, flag).commit();
    }
    
    public void setLastAutoCheckApkVersion(float m_iVersionApk)
    {
        mEditor.putFloat(KEY_LAST_AUTO_CHECK_APK_VERSION, m_iVersionApk).commit();      
    }
    
    public void setLastAutoCheckVBVersion(float m_iVersionDB)
    {       
        mEditor.putFloat(KEY_LAST_AUTO_CHECK_VB_VERSION, m_iVersionDB).commit();
    }
    
    public void setLastDateCheckForUpdate(long flag)
    {
        mEditor.putLong(KEY_DATE_LAST_UPDATE_CHECK, flag).commit();            
    }
    
    public void setAutomaticallyUpdate(boolean flag){
        mEditor.putBoolean(KEY_AUTO_UPDATE, flag).commit();
    }

    /**
     * Automatic update counts as on until a false is stored.
     */
    public boolean getAutomaticallyUpdate(){
        return mSpSettingInfo.getBoolean(KEY_AUTO_UPDATE, true);
    }
    public long getNewFunctionActiveTime()
    {
        return mSpSettingInfo.getLong(KEY_HOME_NEWFUNCTION_ACTIVETIME, 0);        
    }
    /**
     * Like the other two setters that return a value, this passes on commit's result.
     */
    public boolean setNewFunctionActiveTime(long val)
    {
        return mEditor.putLong(KEY_HOME_NEWFUNCTION_ACTIVETIME, val).commit();
    }
    /**
     * Int flag under home_newversion_description, 0 when unset.
     */
    public int getIsShowNewVersionDescription()
    {
        return mSpSettingInfo.getInt(KEY_HOME_NEWVERSIONSESCRIPTION, 0);        
    }
    public boolean setIsShowNewVersionDescription(int val)
    {
        return mEditor.putInt(KEY_HOME_NEWVERSIONSESCRIPTION, val).commit();
    }
}
