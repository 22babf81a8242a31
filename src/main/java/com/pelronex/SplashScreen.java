/*
 * Shows a splash layout and, each time it resumes, starts a background task that sleeps for two
 * seconds. If the sleep ends without interruption, the main activity is started and the splash
 * finishes. Pausing or destroying cancels the task with interruption, so an interrupted sleep
 * never launches the main screen.
 */
package com.pelronex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

public class SplashScreen extends Activity
{
	AsyncSleep sleep = null;
	private boolean canceled = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
	}
	
	private void launchMainActivity()
	{
		Intent intent = new Intent(SplashScreen.this, MainActivity.class);
		startActivityForResult(intent, -1);
		// The splash finishes right after starting the main activity, so Back does not return to
		// it.
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		finish();
	}
	
	private class AsyncSleep extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Reset on each run, because onResume builds a new task every time the screen comes
			// back.
			canceled = false;
			
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				canceled = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{			
			if (canceled!=true)
			{
				launchMainActivity();
			}
		}
	}
	
	@Override    
	protected void onResume()
	{            
		super.onResume();            
		
		sleep = new AsyncSleep();
		sleep.execute();
	}
	
	@Override
	protected void onPause() 
	{
	    super.onPause();
	    // cancel(true) interrupts the sleeping thread, which ends in the catch that sets canceled.
	    sleep.cancel(true);
	}
	
	@Override
	protected void onDestroy()
	{
	  super.onDestroy();
	  sleep.cancel(true);
	}
}
