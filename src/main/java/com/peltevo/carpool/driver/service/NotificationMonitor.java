/*
 * Notification listener that treats its own binding and every posted or removed notification as
 * triggers to ask App to start driver location reporting. It does not inspect the notifications
 * themselves.
 */
package com.peltevo.carpool.driver.service;

import android.content.Intent;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.peltevo.carpool.driver.App;

public class NotificationMonitor extends NotificationListenerService{
	private static final String TAG = "NotificationMonitor";
	@Override
	public void onCreate() {  
		super.onCreate();
		logNLS("onCreate...");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		logNLS("------onBind...");
		// Binding by the system gives the first chance to trigger, before any notification event
		// arrives.
		App.getInstance().tryStartUpDriverLoc(this);
		return super.onBind(intent);
	}
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		logNLS("----onNotificationPosted...");
				logNLS("--------have active notifications");
				App.getInstance().tryStartUpDriverLoc(this);

	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		logNLS("-----removed...");
			logNLS("-----have   active notifications");
			
			
			// Removals trigger the same call as postings, so any notification activity gives a
			// chance to restart reporting.
			App.getInstance().tryStartUpDriverLoc(this);
		
	}
	
	private static void logNLS(String object) {
	    Log.e("cx", object);
	}
}
