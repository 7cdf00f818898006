package com.renverex.mobilebanking.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renverex.mobilebanking.activities.AuthorizationActivity;
import com.renverex.mobilebanking.helpers.UI.ActivityHelper;

/**
 * This class is basically used to manage sessionTime of our Application.
 * 
 */
public class SessionManagerService extends BroadcastReceiver {
    /**
     * Shared instance. mContext and mAlarmManager are set only through getInstance.
     */
    private static SessionManagerService sInstance;

    private static final int DELAY_BEFORE_SIGN_OUT_IN_MINUTES = 5;
    private static final int BROADCAST_REQUEST_CODE = 0;
    private Context mContext;
    private AlarmManager mAlarmManager;
    private boolean mAuthorizeFlag = false;

    /**
     * Each call replaces the stored context with the latest one. The AlarmManager is fetched once,
     * on first use.
     */
    public static SessionManagerService getInstance(Context context) {
    	if (sInstance != null) {
    		sInstance.mContext = context;
    	} else {
	        // instantiating Alarm Manager service
	    	sInstance = new SessionManagerService();
	    	sInstance.mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        sInstance.mContext = context;
	    	}
        return sInstance;
    }

    /**
     * This method calls automatically when receives an alarm .
     * 
     * <p>This method checks whether the application is in foreground or background . if it is forground it asks for sign out dialog else it will simply set active sign out flag as TRUE . 
     * </p>
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Works only from its arguments, because the system may deliver the broadcast to an
        // instance other than sInstance.
        if (ActivityHelper.isActivityVisible(context)) {
            
            // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP drops
            // activities stacked above AuthorizationActivity.
            Intent i = new Intent(context, AuthorizationActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This key must match the extra AuthorizationActivity reads.
            i.putExtra("showSignOutDialog", true);
            context.startActivity(i);
        } else {
            ActivityHelper.activeSignOutFlag(context);
        }
        System.out.println("Executing on Receive");
    }

    /**
     * This method is used to create or reset time for application
     * 
     */
    public void initOrRestartTime() {
    	// Does nothing until authorized. Each call cancels the pending alarm and pushes the
    	// deadline out again, so activity keeps the session alive.
    	if (mAuthorizeFlag) {
    		CancelTime();
    		Intent intent = new Intent(mContext, SessionManagerService.class);
    		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
    				BROADCAST_REQUEST_CODE, intent,
    				PendingIntent.FLAG_CANCEL_CURRENT);
    		// RTC does not wake the device; a deadline passed during sleep fires on the next wake.
    		// 5 * 60 * 1000 = 300000 ms from now.
    		mAlarmManager.set(AlarmManager.RTC,
    				System.currentTimeMillis() + DELAY_BEFORE_SIGN_OUT_IN_MINUTES
    						* 60 * 1000, pendingIntent);
    	}
    }

    /**
     * This method will on call destroy the alarm manager .ie Cancel the time
     */
    public void CancelTime() {
        // Must match the scheduled intent (same class and request code), or cancel finds no alarm.
        Intent intent = new Intent(mContext, SessionManagerService.class);
        PendingIntent sender = PendingIntent.getBroadcast(mContext,
                BROADCAST_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        mAlarmManager.cancel(sender);
    }

    /**
     * Setting false blocks new alarms but leaves an already scheduled one in place.
     */
    public void setAuthorizeFlag(boolean authorizeFlag) {
    	mAuthorizeFlag = authorizeFlag;
	}
}
