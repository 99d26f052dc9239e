/*
 * Two tests of notification handling. The first taps notifications through
 * PushNotifyHandleActivity. It does so once with only the login screen open, then during a splash
 * whose requests all fail because the loopj client is pointed at a closed local port. The second
 * opens fragment screens under different enabled_notification_listeners settings and counts the
 * access prompts. The client from NetBase.getClient() is restored in a finally block because later
 * tests use it too.
 */
package com.peltevo.carpool.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.loopj.android.http.AsyncHttpClient;
import com.peltevo.carpool.driver.frag.TestFrag;
import com.peltevo.carpool.driver.net.NetBase;
import com.peltevo.carpool.driver.service.NotificationMonitor;

import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;

/** J20 (a tapped notification reaches the current screen) and J21 (the notification-access prompt). */
public class NotifyTest extends AppTestBase {

	@Test
	public void notificationClickReachesTheCurrentScreen() throws Exception {
		StateRoutingTest.manifestPriorities();
		// flag 0 on any other screen starts the app again from the splash
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
		// With the login screen current, flag "0" restarts the app through LaunchActivity with the
		// launcher's action and category.
		click("0", "");
		Intent relaunch = shadowOf(app).getNextStartedActivity();
		assertEquals(LaunchActivity.class.getName(), relaunch.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
		assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
		// Tears the login screen down so the next tap meets only the splash.
		login.pause().stop().destroy();

		// the splash of a logged-in driver without network keeps flag 1 (0 is ignored) for the home screen
		loggedIn();
		AsyncHttpClient client = NetBase.getClient();
		int closed;
		// The port comes from a socket bound to port 0 and closed by try-with-resources, so
		// nothing listens there. Every request through the proxy then fails to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		client.setProxy("127.0.0.1", closed);
		// Zero retries and zero timeout make each request fail at once instead of being retried.
		client.setMaxRetriesAndTimeout(0, 0);
		try {
			Robolectric.buildActivity(LaunchActivity.class).setup();
			click("1", "order-5");
			click("0", "");
			// Neither tap starts anything right away; the home screen waits for the splash to end.
			assertNull(shadowOf(app).getNextStartedActivity());
			// Each round moves the fake clock 500 ms, and waitUntil's 20 s real-time limit bounds
			// the loop.
			waitUntil(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				return shadowOf(app).peekNextStartedActivity() != null;
			});
		} finally {
			// Removing the proxy parameter and resetting to 5 retries at 1500 ms returns the
			// client to the settings the test treats as normal.
			client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
			client.setMaxRetriesAndTimeout(5, 1500);
		}
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// The home screen gets the first tap's flag "1" and params; the later "0" left no trace.
		assertEquals("1", home.getStringExtra("ext_notify_flag"));
		assertEquals("order-5", home.getStringExtra("ext_notify_params"));
	}

	/** The notification shade hands the tap to PushNotifyHandleActivity, which passes it on 200 ms later. */
	private void click(String flag, String params) {
		// The handler activity must be finishing right after setup. The 200 ms idle then lets its
		// delayed hand-off run.
		Intent tap = new Intent(app, PushNotifyHandleActivity.class).putExtra("ext_notify_flag", flag).putExtra("ext_notify_params", params);
		assertTrue(Robolectric.buildActivity(PushNotifyHandleActivity.class, tap).setup().get().isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void notifyAccessIsAskedForUntilTheListenerIsOn() {
		// No enabled_notification_listeners value is set yet, so the prompt appears.
		openScreen();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals(app.getString(R.string.notify_access_msg), shadowOf(prompt).getMessage().toString());
		// The positive button starts the system's notification-listener settings.
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

		// another app's listener does not count
		String other = "com.example.other/.Listener";
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", other);
		openScreen();
		// Only another app's listener is enabled, so a second prompt appears, making two in all.
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		// The setting is a colon-separated list of flattened component names. Adding this app's
		// NotificationMonitor to the list stops the prompt, so the count stays at two.
		Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
				other + ":" + new ComponentName(app, NotificationMonitor.class).flattenToString());
		openScreen();
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	/**
	 * Hosts TestFrag in ActivityForFragmentNormal; setting that screen up is what shows the
	 * prompt.
	 */
	private void openScreen() {
		Intent host = new Intent(app, ActivityForFragmentNormal.class).putExtra("frag", TestFrag.class.getName());
		Robolectric.buildActivity(ActivityForFragmentNormal.class, host).setup();
	}
}
