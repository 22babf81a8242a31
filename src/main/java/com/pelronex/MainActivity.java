/*
 * Acts as the entry screen: it makes sure the UserInfo and NotificationHelper singletons exist,
 * then routes the user. When the stored "last_run" version is below the installed version, it
 * opens the license agreement. Otherwise it runs the optional update check and records any
 * ACTION_SEND content, either a file stream or shared text, in UserInfo's static fields. Each time
 * the screen starts, a logged-in user is sent straight to the file manager, and result codes 5001
 * and 1472 close this screen.
 */
package com.pelronex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;

import com.pelronex.autocheck.AutoUpdater;
import com.pelronex.autocheck.ComodoPimApplication;
import com.pelronex.autocheck.PreferenceLookuper;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.helper.NotificationHelper;

import java.util.Date;

public class MainActivity extends Activity {
	
    /**
     * These are defaults until versionCode() overwrites them with the package's values. Being
     * static, they are shared by every instance.
     */
    public static String versionName = "1.0";
    public static int versionCode = 1;

	private final String TAG = "COS";
	
    private SharedPreferences savedOptions;

    private PreferenceLookuper preference;
    
    
    

	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		

		// Preferences are loaded only when the no-argument getInstance returns null, before the
		// context overload is called.
		if (UserInfo.getInstance() == null) {
    		UserInfo.getInstance(this.getApplicationContext()).loadFromPrefs();
    	}
    	if (NotificationHelper.getInstance() == null) {
    		NotificationHelper.getInstance(this.getApplicationContext());
    	}

    	
	    if (firstRun()) {
	    	Intent i = new Intent(this, EulaActivity.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	// Declining returns 5001 here. Agreeing does not return a result, because EulaActivity
	    	// restarts this activity with CLEAR_TOP instead.
	    	startActivityForResult(i, 0);
	    } else {
	    	// The update check runs while the settings screen's auto_update box is on.
	    	savedOptions = PreferenceManager.getDefaultSharedPreferences(this);
	    	preference = ComodoPimApplication.getPreferenceLookuper(this);
	    	// The default is true when the user has never stored the option.
	    	preference.setAutomaticallyUpdate(savedOptions.getBoolean("auto_update", true));
	    	if (preference.getAutomaticallyUpdate()) {
	    		// A Handler made with no arguments is bound to the current thread's looper, which
	    		// is the main thread here.
	    		mHandler = new Handler();
	    		AutoUpdater.getInstance(this, mHandler).check();
	    	}
	    	
	        Intent shareFileIntent = getIntent();
	        Bundle bundledFiles = shareFileIntent.getExtras();     
	        String action = shareFileIntent.getAction();	        
	        if(Intent.ACTION_SEND.equals(action)){
	                if(bundledFiles.containsKey(Intent.EXTRA_STREAM)) {
	                        // A share sets folderLevels to 0, while a normal launch sets it to
	                        // -100.
	                        UserInfo.folderLevels = 0;
	                        UserInfo.Share = true;
	                        Uri uri = (Uri) bundledFiles.getParcelable(Intent.EXTRA_STREAM);
	                        UserInfo.fleUri = uri;
	                        UserInfo.Type = "file";
	                } else if (bundledFiles.containsKey(Intent.EXTRA_TEXT)) {
	                	UserInfo.folderLevels = 0;
	                	UserInfo.Type = "url";
	                	UserInfo.Share = true;
	                	String url = bundledFiles.getString(Intent.EXTRA_TEXT);
	                	String title = bundledFiles.getString(Intent.EXTRA_SUBJECT);
	                	// Text shared without a subject is named by the time, as new files are.
	                	if (title == null) {
	                		// The pattern gives hyphen-separated fields from year down to seconds,
	                		// so these names sort in time order.
	                		title = (String) DateFormat.format("yyyy-MM-dd-HH-mm-ss", new Date());
	                	}
	                	// Name and url are set only when the text is present; otherwise the earlier
	                	// static values remain.
	                	if (url != null) {
	                		UserInfo.name = title;
	                		UserInfo.url = url;
	                	}
	                }
	        } else {
	                // A normal launch clears the share state, so values left in the static fields
	                // by an earlier share do not carry over.
	                UserInfo.folderLevels = -100;
	                UserInfo.fleUri = null;
	                UserInfo.Share = false;
	        }
	    }

    	
    	
		
	}

	@Override
	protected void onStart(){
		
		super.onStart();

		
		// This runs on every start, not only after onCreate, so while the user is logged in the
		// file manager opens again whenever this screen comes back into view.
		if (UserInfo.getInstance().getLogged()) {
			Intent intent = new Intent(this, FileManagerActivity.class);
			startActivityForResult(intent, 555);
		}
	}
	
    public void goLogin(final View button) {
    	Intent loginIntent = new Intent(this, LoginActivity.class);
    	// Request code 13579 is not checked, and only the result code decides what happens on
    	// return.
    	startActivityForResult(loginIntent, 13579);
    }
    
    public void goSignUp(final View button) {
    	Intent signUpIntent = new Intent(this, SignupActivity.class);
    	// Sign-up is started without a result, so its outcome never reaches onActivityResult.
    	startActivity(signUpIntent);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 5001 comes from declining the agreement, and 1472 is forwarded by LoginActivity.
		if (resultCode == 5001) {
			finish();
		} else if (resultCode == 1472) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    public boolean firstRun() {

    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	int lastRun = prefs.getInt("last_run", 0);
 
    	// For example, a stored 0 (never agreed) against installed version 3 gives true. After
    	// agreeing, 3 is stored and this returns false until version 4 is installed.
    	if(lastRun < versionCode()) {
        	return true;
    	}
 
    	return false;
	}
    
    public int versionCode() {
    	try {
    		// This also refreshes the static fields. If the lookup fails, the previous static
    		// value is returned, which is 1 before any successful call.
    		versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionCode;
    		versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionName;
    	} catch(PackageManager.NameNotFoundException e) {
    		Log.d(TAG, "Package not found... Odd, since we're in that package..." + e.getMessage());
    	}
    	return versionCode;
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// After the default Back handling, the whole task is also moved to the background.
    	this.moveTaskToBack(true);
    	
    }
        
}
