/*
 * Checks ActivityForFragmentNormal from its intent alone. open() builds an intent with a fragment
 * class name, a "udlid" extra and an optional "ext_theme". The test then reads back the fragment
 * in R.id.main_container, its arguments and the window background its theme resolves to. A name
 * that is not an app fragment must end in a toast and a finishing activity.
 */
package com.peltevo.carpool.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.widget.Button;

import com.peltevo.carpool.driver.frag.TabbarFrag;
import com.peltevo.carpool.driver.frag.TestFrag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J23: ActivityForFragmentNormal shows the fragment its "frag" extra names, with the extras and theme asked for. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHostTest {

	@Test
	public void hostsTheNamedFragment() {
		ActivityForFragmentNormal host = open(TestFrag.class.getName(), "main_invser");
		Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.main_container);
		assertTrue(shown instanceof TestFrag);
		assertTrue(shown.getView() instanceof Button);
		// The intent's "udlid" extra arrives as a fragment argument.
		assertEquals("T7", shown.getArguments().getString("udlid"));
		assertEquals(Color.BLACK, windowBackground(host));
		assertEquals(Color.WHITE, windowBackground(open(TestFrag.class.getName(), "main")));
		Fragment tabbar = open(TabbarFrag.class.getName(), null).getSupportFragmentManager().findFragmentById(R.id.main_container);
		// Finding tabbar_cell1 in the fragment's view shows that TabbarFrag inflated its layout.
		assertEquals(R.id.tabbar_cell1, tabbar.getView().findViewById(R.id.tabbar_cell1).getId());

		// a name that is no fragment of the app: a toast, and the screen closes
		for (String bad : new String[] { "com.peltevo.carpool.driver.frag.NoSuchFrag", "java.lang.String" }) {
			// One name loads no class at all; the other loads a class that is not a Fragment. Both
			// must fail the same way.
			Activity failed = open(bad, null);
			assertTrue(failed.isFinishing());
			assertNull(((ActivityForFragmentNormal) failed).getSupportFragmentManager().findFragmentById(R.id.main_container));
			assertEquals(failed.getString(R.string.frag_init_failed), ShadowToast.getTextOfLatestToast());
		}
		// Exactly one toast per bad name, so the successful opens above showed none.
		assertEquals(2, ShadowToast.shownToastCount());
	}

	private static ActivityForFragmentNormal open(String frag, String theme) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityForFragmentNormal.class)
				.putExtra("frag", frag).putExtra("udlid", "T7");
		// Without a theme the extra is left out entirely rather than stored as null.
		if (theme != null) {
			intent.putExtra("ext_theme", theme);
		}
		return Robolectric.buildActivity(ActivityForFragmentNormal.class, intent).setup().get();
	}

	/**
	 * With resolveRefs true, a color reference resolves to its ARGB value in data, which is then
	 * compared with the Color constants.
	 */
	private static int windowBackground(Activity a) {
		TypedValue v = new TypedValue();
		a.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
		return v.data;
	}
}
