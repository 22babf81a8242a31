package com.pelronex.syncReceivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.pelronex.R;
import com.pelronex.customPrefs.UserInfo;

/**
 *This class starts the Service which Performs the automatic Sync and generates the
 *repeating Broadcast used to trigger it. It also is the 
 *Initializer of the Global User Info Class, in case it does not exist.
 *
 */
public class StartServiceReceiver extends BroadcastReceiver {

    /**
     * Alarm period in milliseconds. 0 means manual, with no automatic sync.
     */
    private long interval;
	private SharedPreferences savedOptions;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// This receiver can run before anything else has created UserInfo, so it builds UserInfo
		// from the application context and loads the saved state.
		if(UserInfo.getInstance() == null){
			UserInfo.getInstance(context.getApplicationContext());
			UserInfo.getInstance().loadFromPrefs();
		}
		
		// Nothing is scheduled while the user is logged out.
		if(UserInfo.getInstance().getLogged() == true) {
			
			if (intent.getAction().equals("start_my_service")){
				// Manual until setInterval reads the saved option.
				interval = 0;
			    Intent it = new Intent(context, ComodoSync.class);
			    context.startService(it);
			    sendRepeatingBroadcast(context);
			}
			else{
				if (intent.getAction().equals("modify_time")){
				    sendRepeatingBroadcast(context);
				}				
			}  
		}
		
	}
		
	/**
	 * Sends Broadcast to start an automatic Sync.
	 * @param context the context
	 */	
	public void sendRepeatingBroadcast(Context context){
		
		if(setInterval(context)){
	        Intent myIntent = new Intent(context, RepeatingBroadcast.class);
	        // FLAG_CANCEL_CURRENT replaces the previous PendingIntent, so rescheduling drops the
	        // old alarm instead of adding a second one.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager am =( AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        // The first alarm fires one interval from now and then repeats every interval.
	        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, pendingIntent);
	        
	        // Syncs immediately as well, unless a broadcast sync is already running.
	        if(!UserInfo.getInstance().isBroadcastSyncInProgress()){
	        	context.sendBroadcast(new Intent("repeating_broadcast"));
	        }
	        
		}
		
	}
	
	/**
	 * Sets the interval period in miliseconds between each automatic Sync.
	 * @param ctx the context
	 * @return This is true only when user is connected to internet and set over SharedPreferences
	 * a different option from Manual. Otherwise it returns false.
	 */
	public boolean setInterval(Context ctx){
		
		boolean intervalSet=false;
	    savedOptions = PreferenceManager.getDefaultSharedPreferences(ctx);
        String con_type = null;
	    
	    // Returns false without touching the alarm when there is no internet, or when the network
	    // is neither mobile nor Wi-Fi.
	    if(UserInfo.getInstance().isInternetConnection()){
	    	 
	    	ConnectivityManager conManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	int type = conManager.getActiveNetworkInfo().getType();
	    	
	    	if(type == ConnectivityManager.TYPE_MOBILE){
	    		con_type = "MOBILE";
	    	}
	    	else if(type == ConnectivityManager.TYPE_WIFI){
	    		con_type = "WIFI";
	    	}
	    	
	    	if(con_type != null){
				// The frequency is stored per network type under "MOBILE" or "WIFI", defaulting to
				// manual.
				String time = savedOptions.getString(con_type, ctx.getString(R.string.manual));
				
				if(time.equals(ctx.getString(R.string.manual))){
					// A scheduled alarm means a timed option is left for manual: the alarm is
					// cancelled and "clear_service_list" is sent. Each broadcast gets a new
					// receiver, so the alarm, not the interval field, tells.
					PendingIntent alarm = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, RepeatingBroadcast.class), PendingIntent.FLAG_NO_CREATE);
					if(alarm != null){
					    ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
					    alarm.cancel();
					    ctx.sendBroadcast(new Intent("clear_service_list"));
					}
					interval = 0;
				}
				else{
					// For example, "15 min" becomes "15", which gives 1000*60*15 = 900000 ms.
					time = time.replace(" min", "");
					if(time.equals("60")){
						interval = 1000*60*60;
					}
					else if(time.equals("45")){
						interval = 1000*60*45;
					}
					else if(time.equals("30")){
						interval = 1000*60*30;
					}
					else if(time.equals("15")){
						interval = 1000*60*15;
					}
					else if(time.equals("10")){
						interval = 1000*60*10;
					}
					else if(time.equals("5")){
						interval = 1000*60*5;
					}
					intervalSet = true;
				}
	    	}
	    	
	    }
	    
		return intervalSet;
	}

}
