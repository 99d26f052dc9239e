/*
 * Drives the app under Robolectric as one JUnit test. launch() starts the server, opens
 * LaunchActivity, and then follows each activity intent that a screen starts until a screen starts
 * none. show() and print() write each screen's visible texts to standard output. The server is
 * stopped in a finally block, so it stops even if a screen throws.
 */
package com.peltevo.carpool.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.carpool.CarpoolServer;

/**
 * The start: Robolectric is the device. It starts the stand-in API server on the port that
 * R.string.domain names, creates App from the manifest, launches LaunchActivity as the launcher
 * does, lets the splash run out and prints each screen that shows with the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		// The port is whatever follows the first colon: "localhost:8080" gives 8080. Without a
		// colon, indexOf returns -1 and the whole string is parsed.
		String domain = RuntimeEnvironment.getApplication().getString(R.string.domain);
		CarpoolServer server = CarpoolServer.start(Integer.parseInt(domain.substring(domain.indexOf(':') + 1)));
		try {
			// ACTION_MAIN plus CATEGORY_LAUNCHER makes LaunchActivity receive the same intent a
			// home-screen start would give it.
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClass(RuntimeEnvironment.getApplication(), LaunchActivity.class);
			Activity screen = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
			show(screen);
			// Six seconds of fake time let the splash's delayed step fire before the started
			// intent is read. LaunchTest gets by with 3.1 s.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
			Intent next = shadowOf(screen).getNextStartedActivity();
			while (next != null) {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				screen = Robolectric.buildActivity(cls, next).setup().get();
				show(screen);
				// idle() runs only tasks already due and does not move the clock, so delayed posts
				// on later screens stay pending.
				shadowOf(Looper.getMainLooper()).idle();
				next = shadowOf(screen).getNextStartedActivity();
			}
		} finally {
			// Frees the port whether the walk ends normally or by an exception.
			server.stop();
		}
	}

	private static void show(Activity screen) {
		System.out.println("== Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Depth first. A view that is not VISIBLE returns before the ViewGroup branch, so its whole
	 * subtree is skipped.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// EditText is tested first because it is itself a TextView. A clickable plain TextView
			// then counts as "button".
			String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
			// Empty text falls back to the hint in parentheses; an empty field with hint "Phone"
			// prints "   field: (Phone)". With neither text nor hint, nothing is printed.
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() == null ? "" : "(" + text.getHint() + ")";
			if (!shown.isEmpty()) {
				System.out.println("   " + kind + ": " + shown);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
