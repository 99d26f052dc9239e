package com.peltevo.carpool.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.AppTestBase;
import com.peltevo.carpool.driver.OrderTakingActivity;
import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

/** J15: the state polling that login starts, its alarm chain and interval; the server's stop signal (J15, J16). */
public class StatePollingTest extends AppTestBase {

	@Test
	public void pollingRunsOnTheLoginIntervalAndBringsTheNewState() throws Exception {
		loggedIn();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(QueryStateService.class.getName(), started.getComponent().getClassName());
		routedReply(h -> NetAdapter.startWork(app, h));
		assertEquals(1, app.getDriverState());

		// a call was just made: no query now, the next one is due the login's interval (60 s) after it
		Robolectric.buildService(QueryStateService.class, started).create().startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ScheduledAlarm next = alarms.getNextScheduledAlarm();
		long dueIn = next.triggerAtTime - SystemClock.elapsedRealtime();
		assertTrue("due in " + dueIn, dueIn > 50000 && dueIn <= 60000);
		assertNull(alarms.peekNextScheduledAlarm());

		// a passenger orders; a minute on the alarm fires, the query brings state 3 and sets the next alarm
		server.placeOrder(Collections.singletonMap("driver", phone));
		lastCallAgo(app, 61000);
		Robolectric.buildService(QueryStateService.class, shadowOf(next.operation).getSavedIntent()).create().startCommand(0, 1);
		waitUntil(() -> app.getDriverState() == 3);
		assertEquals(OrderTakingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(60000, alarms.getNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime());
	}

	@Test
	public void stopFromServerEndsPollingAndLocationUpload() throws Exception {
		// registration step 1 only: the server wants neither state nor position from this driver
		routedReply(h -> NetAdapter.sendCode(app, "reg", phone, "0", h));
		UserBean user = app.getBeanFromJson(routedReply(h -> NetAdapter.reg(app, phone, password, server.lastCode(phone), "", h)), UserBean.class);
		NetAdapter.setUserBean(app, app, user, true, phone);
		Intent polling = shadowOf(app).getNextStartedService();
		Intent upload = shadowOf(app).getNextStartedService();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.5, 114.3));

		app.startStatePolling(app, true);
		Robolectric.buildService(QueryStateService.class, nextService(app, QueryStateService.class)).create().startCommand(0, 1);
		waitUntil(() -> (Long) SPUtil.getInstant(app).get("queryStateBetween", 0L) < 0);
		QueryStateService alarmed = Robolectric.buildService(QueryStateService.class, polling).create().startCommand(0, 1).get();
		assertTrue(shadowOf(alarmed).isStoppedBySelf());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertNull(alarms.peekNextScheduledAlarm());

		LocUploadService uploading = Robolectric.buildService(LocUploadService.class, upload).create().startCommand(0, 1).get();
		waitUntil(() -> shadowOf(uploading).isStoppedBySelf());
		assertEquals("30.5", server.position(phone)[0]);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.6, 114.4));
		LocUploadService again = Robolectric.buildService(LocUploadService.class, upload).create().startCommand(0, 1).get();
		assertTrue(shadowOf(again).isStoppedBySelf());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		settle();
		assertEquals("30.5", server.position(phone)[0]);
	}

	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Lets work on other threads (geocoding, HTTP) come back to the main looper. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** As if the app's last API call was ms ago. */
	static void lastCallAgo(App app, long ms) throws Exception {
		Field f = App.class.getDeclaredField("mLastApiTime");
		f.setAccessible(true);
		f.set(app, System.currentTimeMillis() - ms);
	}

	/** The next service the app started that is of the given class, passing over others. */
	public static Intent nextService(App app, Class<?> service) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(service.getName())) {
				return i;
			}
		}
		return null;
	}
}
