/*
 * Static helpers for toasts and logging, device and package info, connectivity, the APK install
 * intent, time and money formatting, a password pattern check and the app's image directories.
 * Only getDeviceId keeps state: it stores a fallback id in the preferences under "deviceid"
 * through SPUtil.
 */
package com.peltevo.carpool.driver.util;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

public class CPDUtil {
	private static final String TAG = "CPDUtil";

	public static void toastUser(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void toastUser(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void err(String msg) {
		// String.valueOf turns a null msg into "null", so Log.e never gets a null message.
		Log.e(TAG, String.valueOf(msg));
	}

	/** ANDROID_ID, else a UUID kept in the preferences */
	public static String getDeviceId(Context context) {
		// ANDROID_ID is used when the device has one. Otherwise a UUID without its dashes is
		// generated once, saved, and read back on later calls.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(id)) {
			SPUtil sp = SPUtil.getInstant(context);
			id = (String) sp.get("deviceid", "");
			if (TextUtils.isEmpty(id)) {
				id = UUID.randomUUID().toString().replace("-", "");
				sp.save("deviceid", id);
			}
		}
		return id;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no ConnectivityManager or no active network, the device counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void installAPK(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		// NEW_TASK lets a context that is not an activity start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/** application meta-data value, null when absent */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// A meta-data value may be a number or a boolean, so toString is used. A missing
			// bundle or key gives null.
			Object value = ai.metaData == null ? null : ai.metaData.get(key);
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/** passport "<uid>_<token>": the uid part */
	public static String getUidFromPassPort(String passport) {
		if (TextUtils.isEmpty(passport)) {
			return "";
		}
		// Cuts at the first underscore: "42_abc_d" gives "42", and a passport with no underscore
		// gives "".
		int i = passport.indexOf('_');
		return i < 0 ? "" : passport.substring(0, i);
	}

	/** 分转元：1250 -> "12.5" */
	public static String fenToYuan(int fen) {
		// valueOf(fen, 2) moves the point two places, stripTrailingZeros drops the zeros after it,
		// and toPlainString avoids exponent form: 1200 gives "12" and 5 gives "0.05".
		return BigDecimal.valueOf(fen, 2).stripTrailingZeros().toPlainString();
	}

	public static String getTimeString(Calendar cal, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
		// The text follows the calendar's own time zone, not the device's.
		sdf.setTimeZone(cal.getTimeZone());
		return sdf.format(cal.getTime());
	}

	/** true when the password is one repeated character or a straight run, e.g. 111111, 123456, 654321 */
	public static boolean checkPwdFormat(String pwd) {
		if (pwd == null || pwd.length() < 2) {
			return false;
		}
		// The first pair sets the step, which must be -1, 0 or 1, and every later pair must repeat
		// it. "135" fails at once with step 2, and "1123" fails at its third character. Null or
		// one character returns false.
		int step = pwd.charAt(1) - pwd.charAt(0);
		if (step < -1 || step > 1) {
			return false;
		}
		for (int i = 2; i < pwd.length(); i++) {
			if (pwd.charAt(i) - pwd.charAt(i - 1) != step) {
				return false;
			}
		}
		return true;
	}

	/** 应用私有目录，保存头像和证件照片 */
	public static File appDataDir(Context context) {
		return new File(context.getFilesDir(), "img");
	}

	/** 外部存储上的中间目录（相机和裁剪输出），不可用时为null */
	public static File appMiddleDir(Context context) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = context.getExternalCacheDir();
		// Returns null when the external cache dir is unavailable or cannot be created.
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			return null;
		}
		return dir;
	}
}
