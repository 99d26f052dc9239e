package com.peltevo.carpool.driver.frag;

import android.support.v4.app.Fragment;

/**
 * Base for the app's fragments.
 */
public class BaseFrag extends Fragment {

	/**
	 * Called by the host when the shown data may be stale (e.g. a pushed state change).
	 * Subclasses reload; the default does nothing.
	 */
	public void notifyShouldReloadData() {
	}
}
