/*
 * Drives the update offer end to end against the test server. A published release makes a freshly
 * launched MainActivity show an offer dialog, and replacing that release before the download makes
 * the download fail with the retry toast. Opening ActivityMy then checks again and shows the badge
 * and the offer for the newer release. Its positive button downloads that apk and starts an
 * ACTION_VIEW install intent on the file. After the test, the published release goes back to
 * version 1.
 */
package com.peltevo.carpool.driver;

import static com.peltevo.carpool.driver.HomeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.peltevo.carpool.driver.util.UpdateUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J22: a newer release is offered in a dialog; its apk is downloaded and handed to the installer. */
public class UpdateTest extends AppTestBase {

	@Test
	public void newerReleaseIsDownloadedAndInstalled() throws Exception {
		// Sets UpdateUtil's static mUpdateUtil to null first, so the check does not start from an
		// instance left over by an earlier test in the same JVM.
		setStatic(UpdateUtil.class, "mUpdateUtil", null);
		loggedIn();
		server.publishApk(2, "1.1", "修复若干问题", false);
		Robolectric.buildActivity(MainActivity.class).setup();
		// message() gives null while no dialog exists, so the wait keeps polling until the offer
		// text appears: the fixed prefix, a newline, then the release notes.
		waitFor(() -> "发现新版本：\n修复若干问题".equals(message()));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.update_dialog_text_later), offer.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		// the release was replaced meanwhile: its apk is gone, the download fails and says so
		server.publishApk(3, "1.2", "新增消息提醒", false);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait only passes once the latest toast is exactly the down_retry string.
		waitFor(() -> app.getString(R.string.down_retry).equals(ShadowToast.getTextOfLatestToast()));

		// the profile's version check offers the current release, which downloads and installs
		ActivityMy my = Robolectric.buildActivity(ActivityMy.class).setup().get();
		// The latest dialog is now the one ActivityMy opened, carrying the notes of version 3.
		waitFor(() -> "发现新版本：\n新增消息提醒".equals(message()));
		assertEquals(View.VISIBLE, my.findViewById(R.id.version_badge).getVisibility());
		AlertDialog current = ShadowAlertDialog.getLatestAlertDialog();
		current.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Peeks rather than takes, so the wait leaves the intent in place for
		// getNextStartedActivity to remove below.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
				&& Intent.ACTION_VIEW.equals(shadowOf(app).peekNextStartedActivity().getAction()));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The file is named after the version code, 3, not the version name "1.2".
		assertEquals("3.apk", apk.getName());
		assertEquals("stand-in apk 1.2", new String(Files.readAllBytes(apk.toPath())));
		// After the download the offer's positive button reads download_finished.
		assertEquals(app.getString(R.string.download_finished), current.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@After
	public void noNewerRelease() {
		// Runs after the test even when it fails.
		server.publishApk(1, "1.0", "", false);
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns the CharSequence message into a String for the equals checks in the
		// waits.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}
}
