// Stand-in for the mars utility library: the app's cache folder and folder creation.
package com.mars.util;

import android.content.Context;

import java.io.File;

public class MUtil {
	/** The app's external cache folder (else its internal one) ending in "/", or "" when neither exists. */
	public static String getCacheFolder(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		if (dir == null) {
			return "";
		}
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	public static boolean createFolder(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}
}
