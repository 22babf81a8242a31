/*
 * Checks the email, password and retyped password entered on the signup screen, then in a
 * background task registers the account and logs in with the same credentials. On success it
 * stores the credentials, broadcasts "start_my_service" and opens the file manager screen for a
 * result. Any failure is reported with a toast: a local message for bad input, or the server's
 * text for a failed request. When the file manager returns result 1472, this activity passes 1473
 * back to its own caller and closes.
 */
package com.pelronex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelronex.api.ApiFacade;
import com.pelronex.customPrefs.UserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupActivity extends Activity
{
	public static boolean QUIT_APP = false;

	/**
	 * Shown just before the background task starts and dismissed in onPostExecute on both
	 * outcomes.
	 */
	private ProgressDialog pgDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);

		// Set first so the caller receives RESULT_OK unless onActivityResult replaces it with
		// 1473.
		setResult(RESULT_OK);

		this.setTitle(getString(R.string.signup_msg));

		pgDialog = new ProgressDialog(this);

		final EditText emailEdit = (EditText) findViewById(R.id.editTextEmail);
		final EditText passEdit = (EditText) findViewById(R.id.editTextPassword);
		final EditText retypePassEdit = (EditText) findViewById(R.id.editTextRetypePas);

		Button signup = (Button) findViewById(R.id.buttonSignup);
		signup.setOnClickListener(new View.OnClickListener()
		{					
			@Override
			public void onClick(View v)
			{
				final String email = emailEdit.getEditableText().toString();

				Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
				Matcher matcher = pattern.matcher(email);
				boolean matchFound = matcher.matches();

				if(!matchFound)
				{
					Toast.makeText(getApplicationContext(), R.string.invalid_email_, Toast.LENGTH_SHORT).show();
				}
				else
				{
					final String pass = passEdit.getEditableText().toString();

					// Length is checked before the retype comparison, so a short password gets
					// only these two toasts, shown one after the other.
					if(pass.length() < 8)
					{
						Toast.makeText(SignupActivity.this, R.string.password_is_too_short, Toast.LENGTH_SHORT).show();
						Toast.makeText(SignupActivity.this, R.string.password_must_be_at_least_8_characters_long, Toast.LENGTH_SHORT).show();
					}
					else
					{
						String passRetype = retypePassEdit.getEditableText().toString();

						if(pass.equals(passRetype)==false)
						{
							Toast.makeText(getApplicationContext(), R.string.passwords_don_t_match_, Toast.LENGTH_SHORT).show();						
						}
						else
						{
							if(pass==null || pass.length()==0)
							{
								Toast.makeText(getApplicationContext(), R.string.invalid_pasword_, Toast.LENGTH_SHORT).show();
							}
							else
							{
								pgDialog.setMessage("Signing up");
								pgDialog.show();

								// The execute call passes {email, pass}, so params[0] is the email
								// and params[1] the password.
								new AsyncTask<String, Void, String[]>()
								{	
									@Override
									protected String[] doInBackground(String... params)
									{

										// Login runs only if signup's first element is "OK", and
										// its array then replaces the signup result. onPostExecute
										// therefore shows response[1] from whichever step failed.
										String[] response = ApiFacade.getInstance().signup(pass, email);

										if(response[0]=="OK")
										{
											response = ApiFacade.getInstance().login(params[0], params[1]);

											if(response[0]=="OK")
											{
												// The credentials are saved first and then reloaded,
												// so UserInfo holds the stored copy.
												UserInfo.getInstance().saveUserInfo(email, pass);

												UserInfo.getInstance().loadFromPrefs();
											}
										}

										return response;
									}

									@Override
									protected void onPostExecute(String[] response)
									{
										pgDialog.dismiss();

										if(response[0]=="OK")
										{
											Toast.makeText(SignupActivity.this, R.string.account_created_successfully_, Toast.LENGTH_SHORT).show();
											sendBroadcast(new Intent("start_my_service"));

											Intent intent = new Intent(SignupActivity.this, FileManagerActivity.class);
											// onActivityResult reacts only to the result code, so
											// the request code 27410 is not checked there.
											startActivityForResult(intent, 27410);
										}
										else
										{
											Toast.makeText(getApplicationContext(), response[1], Toast.LENGTH_SHORT).show();
										}
									}
								}.execute(new String[]{email, pass});			
							}
						}
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 1472 from the child screen becomes 1473 for this screen's caller. This passes a close
		// signal up the chain of activities.
		if(resultCode==1472)
		{
			setResult(1473);
			finish();
			Log.d("drfg", "back signup");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
}
