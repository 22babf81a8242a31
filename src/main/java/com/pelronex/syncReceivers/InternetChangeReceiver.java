/*
 * Aborts the running sync request when a connectivity change leaves no network that the timer
 * settings allow syncing on. It scans all networks for a WiFi or mobile one that is connected or
 * connecting, with WiFi taking precedence. When syncing is not allowed, it starts
 * CancelSyncOperation, which aborts the shared request and shuts down its client.
 */
package com.pelronex.syncReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.pelronex.R;
import com.pelronex.api.ApiExecutor;
import com.pelronex.customPrefs.UserInfo;

public class InternetChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (intentAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
			boolean isConnectionLost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (!isConnectionLost) {

				// If the WiFi timer is manual and we are connected to WiFi,
				// cancel the current sync task in progress.
				// The same applies to the mobile timer option.
				if(UserInfo.getInstance()==null){
					UserInfo.getInstance(context.getApplicationContext());
				}
				boolean isMobileConnection = false;
				boolean isWifiConnection = false;
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				// A network counts as up if it is connected or still connecting.
				NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();

				for (NetworkInfo ni : netInfo) {
					if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
						if (ni.isConnectedOrConnecting()) {
							isMobileConnection = true;
						}
					}
					if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
						if (ni.isConnectedOrConnecting()) {
							isWifiConnection = true;
						}
					}
				}
				// WiFi takes precedence: when both are up, only the WiFi timer is checked, so a
				// manual WiFi timer cancels even if mobile sync would be allowed.
				if(isWifiConnection){
					if(UserInfo.getInstance().getWifiTimerOption().equals(context.getString(R.string.manual))){
						// cancel current running broadcast
						new CancelSyncOperation().execute();
					}
				}
				else if(isMobileConnection){
					// On mobile alone, the sync is cancelled when it is not allowed, or when it is
					// allowed but the mobile timer is manual.
					if(UserInfo.getInstance().canPerformSync()){
						// can because mobile connection is allowed
						if(UserInfo.getInstance().getMobileTimerOption().equals(context.getString(R.string.manual))){
							// cancel current running broadcast
							new CancelSyncOperation().execute();
						}
					}
					else{
						new CancelSyncOperation().execute();
					}
				}
				else{
					new CancelSyncOperation().execute();
				}
			} else {
				new CancelSyncOperation().execute();
			}
		}
	}
	
	private class CancelSyncOperation extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			// Both are static fields on ApiExecutor, shared with the running sync. Each is checked
			// for null first, and the request is aborted only if it has not been aborted already.
			if (ApiExecutor.postRequestforSync != null && !ApiExecutor.postRequestforSync.isAborted()) {
				ApiExecutor.postRequestforSync.abort();
			}
			if (ApiExecutor.clientForSync != null) {
				ApiExecutor.clientForSync.getConnectionManager().shutdown();
			}
			return null;
		}
		
	}

}
