/*
 * Tests the splash with no stored login. setup() shows it, and 3.1 s of fake time lets its delayed
 * step open LoginActivity. A back press followed by a full teardown must cancel that step.
 */
package com.peltevo.carpool.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** J1: with nothing stored, the splash shows and then opens the login screen. */
public class LaunchTest extends AppTestBase {

	@Test
	public void splashWithNothingStoredOpensLogin() {
		ActivityController<LaunchActivity> splash = Robolectric.buildActivity(LaunchActivity.class).setup();
		assertNotNull(splash.get().findViewById(R.id.launch_logo));

		// Advances the fake clock past the splash's wait. Less time and getNextStartedActivity
		// would still be null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// Builds LoginActivity from the started intent to check the title it shows.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		TextView title = (TextView) login.findViewById(R.id.title_name);
		assertEquals(login.getString(R.string.login), title.getText().toString());
	}

	@Test
	public void backDuringTheSplashOpensNothingLater() {
		ActivityController<LaunchActivity> splash = Robolectric.buildActivity(LaunchActivity.class).setup();
		// After the back press and the destroy, the same 3.1 s must pass without any activity
		// being started.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
