/*
 * Checks for a connection and non-empty fields, then signs in on a background thread through
 * ApiFacade. On success it saves the credentials in UserInfo and, while still online, fetches the
 * subscription expiry date. It then sends the start_my_service broadcast and opens
 * FileManagerActivity, passing the date as "checkDate" when one was obtained. A 1472 result from
 * that chain is passed up to this screen's caller, and this screen closes.
 */
package com.pelronex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pelronex.api.ApiFacade;
import com.pelronex.customPrefs.UserInfo;

public class LoginActivity extends Activity {
	private EditText username;
	private EditText passwordView;

	private ProgressDialog loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);

		
		username = (EditText)findViewById(R.id.editTextUsername);
		passwordView = (EditText)findViewById(R.id.editTextPassword);

		loading = new ProgressDialog(this);
		loading.setMessage(getString(R.string.authentication_in_progress));

		// RESULT_OK is the default, so leaving this screen with Back reports OK, and MainActivity
		// stays open because it finishes only on 5001 or 1472.
		setResult(RESULT_OK);
    }

    public void performLogin(View v) {
      if (UserInfo.getInstance().isInternetConnection()) {
    	final String email = username.getEditableText().toString();

    	// Only emptiness is checked here, and the text is not checked for any format.
    	if (email.length() == 0) {
    		Toast.makeText(this, R.string.invalid_email_or_username, Toast.LENGTH_SHORT).show();
    	} else {
    	    final String password = passwordView.getEditableText().toString();
    	
    	    if (password.length() == 0) {
    		    Toast.makeText(this, R.string.invalid_pasword, Toast.LENGTH_SHORT).show();
    	    } else {
    	    	loading.show();
    	    	new AsyncTask<String, Void, String[]>() {
					@Override
					protected String[] doInBackground(String... params) {
						// On success, slot 0 holds the status, slot 1 holds the login response's
						// second value, and slot 2 holds the expiry date or "-1".
						String[] returnString = new String[4];
						String[] response = ApiFacade.getInstance().login(params[0], params[1]);
						
						if (response[0].equals("OK")) {
							UserInfo.getInstance().saveUserInfo(email, password);
							returnString[0] = response[0];
							returnString[1] = response[1];
							// "-1" means no date. It stays in place when the connection is gone or
							// when the expiry lookup does not answer "OK".
							returnString[2] = "-1";
							if (UserInfo.getInstance().isInternetConnection()) {
								String[] checkDate = ApiFacade.getInstance().subscriptionExpirationDate();
								if (checkDate[0].equals("OK")) {
									returnString[2] = checkDate[1];
								}
							}
						} else {
							// On failure the login response is returned whole, so onPostExecute
							// shows its slot 1 as the error text.
							returnString = response;
						}						
						return returnString;
					}
					@Override
	            	protected void onPostExecute(String[] response) {
		                // onPostExecute runs on the main thread, so the dialog can be dismissed
		                // and toasts shown here.
		                loading.dismiss();

					    if (response[0].equals("OK")) {
					    	Toast.makeText(LoginActivity.this, R.string.login_succeeded, Toast.LENGTH_SHORT).show();
					    	sendBroadcast(new Intent().setAction("start_my_service"));
					    	Intent intent = new Intent(LoginActivity.this, FileManagerActivity.class);
					    	// The "checkDate" extra is added only when a real date came back, so
					    	// its absence means the lookup was skipped or failed.
					    	if (!response[2].equals("-1")) {
					    		intent.putExtra("checkDate", response[2]);
					    	}
					    	// Request code 27410 is not checked below, because onActivityResult
					    	// reacts to the result code alone.
					    	startActivityForResult(intent, 27410);
					    	
					    } else {
					    	Toast.makeText(LoginActivity.this, response[1], Toast.LENGTH_SHORT).show();
					    }
					}
	            }.execute(email, password);
    	    }	
          }
        } else {
          Toast.makeText(getApplicationContext(), this.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    public void forgetPassword(View view) {
    	String url = "https://accounts.example/account/forget_password";
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	intent.setData(Uri.parse(url));
    	startActivity(intent);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The 1472 result is forwarded before finishing, so MainActivity receives it and closes
		// too, which shuts the whole screen chain.
		if (resultCode == 1472) {
			this.setResult(1472);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


}
