/*
 * Shows the license agreement from a bundled HTML asset and records whether the user accepts it.
 * Agreeing stores the installed version code under "last_run", which MainActivity.firstRun
 * compares against to decide whether to show the agreement again. Declining or pressing Back ends
 * this screen with result 5001.
 */
package com.pelronex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public class EulaActivity extends Activity {
	protected String TAG = "EULA";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula);

		WebView wv = (WebView)findViewById(R.id.webView1);
		
		wv.loadUrl("file:///android_asset/eula_cos.htm");
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}

	public void i_agree(View v) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		
		// Saving the current version keeps MainActivity.firstRun returning false until the
		// installed version code rises above this value.
		editor.putInt("last_run", this.versionCode());
		editor.commit();
		
		Intent i = new Intent(this, MainActivity.class);
		// With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
		// activities above it, this one included, are closed.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	public void i_NOT_agree(View v) {
		
		// 5001 is the result code that MainActivity.onActivityResult checks before finishing
		// itself.
		setResult(5001);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back counts as declining, and the key event is still passed to the default
				// handling afterwards.
				i_NOT_agree(null);
				break;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public int versionCode() {
		
		// This stays 0 if the package lookup fails, so callers then see version 0.
		int vc = 0;

		try {
			vc = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch(PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Package not found... Odd, since we're in that package..." + e.getMessage());
		}

		return vc;
	}
}
