/*
 * Accessibility service that subscribes to notification state changes and uses each event as a
 * trigger to ask App to start driver location reporting.
 */
package com.peltevo.carpool.driver.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.peltevo.carpool.driver.App;

public class NotificationAcceess extends AccessibilityService {

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		// Events of the same type closer together than 100 ms are not delivered separately to this
		// service.
		info.notificationTimeout = 100;
		this.setServiceInfo(info);
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
	    Log.e("cx", "---------onAccessibilityEvent--------" + event);
		// Called for every delivered event; whether reporting actually starts is decided inside
		// tryStartUpDriverLoc.
		App.getInstance().tryStartUpDriverLoc(this);
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
