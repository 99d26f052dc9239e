/*
 * Fills a new DisplayMetrics from the activity's default display on each call and returns its
 * pixel width.
 */
package com.peltevo.carpool.driver.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayUtil {

	public static int getDisplayWidthPixels(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
