package com.peltevo.carpool.driver.util;

import android.content.Context;

public class ThemeUtil {

	/** The id of that name and type in the app's resources, else localId. */
	public static int getRemoteId(Context context, String name, String type, int localId) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		return id != 0 ? id : localId;
	}
}
