/*
 * Tests LocUploadService against the test server, with a Robolectric shadow in place of Geocoder.
 * The last GPS fix is set on the shadow LocationManager, and login starts the service intent,
 * which the test then builds and starts itself. Uploads are read back as the server's stored
 * latitude, longitude and place name for the driver. Time moves on by idleFor on the main looper,
 * and StatePollingTest.settle lets geocoding and HTTP replies come back. The second test checks
 * that a destroyed service uploads nothing after a new login.
 */
package com.peltevo.carpool.driver.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;

import com.peltevo.carpool.driver.AppTestBase;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.net.NetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** J16: after login the driver's position goes up with its place name, on the login's interval (stop signal: StatePollingTest). */
@Config(shadows = LocUploadTest.PlaceNames.class)
public class LocUploadTest extends AppTestBase {

	/** The device's geocoder: a name for each latitude it knows, none for others. */
	@Implements(Geocoder.class)
	public static class PlaceNames {
		/**
		 * Static, so entries persist across tests; nothing here removes them. Keys are exact
		 * latitudes, so a lookup needs the very double used in the fix.
		 */
		static final Map<Double, String> NAMES = new HashMap<>();

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			if (!NAMES.containsKey(lat)) {
				// An unknown latitude returns no address; the upload then sends an empty place
				// name.
				return Collections.emptyList();
			}
			Address a = new Address(Locale.CHINA);
			a.setAddressLine(0, NAMES.get(lat));
			return Collections.singletonList(a);
		}
	}

	@Test
	public void positionGoesUpWithPlaceNameOnEachInterval() throws Exception {
		PlaceNames.NAMES.put(31.2304, "上海市黄浦区人民大道200号");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Set before login so the service's first upload already has a fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, StatePollingTest.fix(31.2304, 121.4737));
		loggedIn();
		// nextService skips other services started by login, such as the state polling.
		Intent upload = StatePollingTest.nextService(app, LocUploadService.class);

		LocUploadService service = Robolectric.buildService(LocUploadService.class, upload).create().startCommand(0, 1).get();
		Notification running = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.isrunning), running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The upload and geocoding finish off the main thread, so the test waits for the server
		// rather than asserting at once.
		waitUntil(() -> server.position(phone)[0] != null);
		assertArrayEquals(new String[] { "31.2304", "121.4737", "上海市黄浦区人民大道200号" }, server.position(phone));

		// the car moves where the geocoder knows no name: the next upload, a minute on, has none
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, StatePollingTest.fix(31.3, 121.5));
		// 59 s is one second short of the 60 s interval; settle then proves no early upload
		// happened, and the extra second reaches the interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		StatePollingTest.settle();
		assertEquals("31.2304", server.position(phone)[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitUntil(() -> "31.3".equals(server.position(phone)[0]));
		assertArrayEquals(new String[] { "31.3", "121.5", "" }, server.position(phone));
	}

	@Test
	public void aLogoutEndsTheLocatingWithTheService() throws Exception {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, StatePollingTest.fix(31.2304, 121.4737));
		UserBean user = loggedIn();
		Intent upload = StatePollingTest.nextService(app, LocUploadService.class);
		// The controller is kept so the test can destroy the service as the system would.
		ServiceController<LocUploadService> service = Robolectric.buildService(LocUploadService.class, upload).create().startCommand(0, 1);
		waitUntil(() -> server.position(phone)[0] != null);

		// the driver logs out: the app stops the service and the system ends it
		NetAdapter.setUserBean(app, app, null, true, "");
		service.destroy();
		// logged in again, the car moves a minute on: the ended service reports nothing
		NetAdapter.setUserBean(app, app, user, true, phone);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, StatePollingTest.fix(31.3, 121.5));
		// A full interval, plus two rounds of settle, gives any late upload every chance to land
		// before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		StatePollingTest.settle();
		StatePollingTest.settle();
		// The server still holds the old latitude, so nothing was uploaded after the destroy.
		assertEquals("31.2304", server.position(phone)[0]);
	}
}
