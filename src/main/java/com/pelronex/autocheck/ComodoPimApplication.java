/*
 * Holds the application context and a notification in static fields so other code can reach them
 * without a Context, and hands out the shared PreferenceLookuper.
 */
package com.pelronex.autocheck;

import android.app.Application;
import android.app.Notification;
import android.content.Context;

public class ComodoPimApplication extends Application
{
    private static Context    mContext;
    private static Notification mNotification;
    
    public static Notification getmNotification()
    {
        return mNotification;
    }
    public static void setmNotification(Notification notification)
    {
        ComodoPimApplication.mNotification = notification;
    }
    
    public static Context getContext()
    {
        return mContext;
    }
    
    @Override
    public void onCreate()
    {
        // getContext returns null until this runs, and PreferenceLookuper.getInstance depends on
        // it.
        mContext = getApplicationContext();
    }
    
    public static PreferenceLookuper getPreferenceLookuper(Context context)
    {
        return PreferenceLookuper.getInstance(context);
    }
}
