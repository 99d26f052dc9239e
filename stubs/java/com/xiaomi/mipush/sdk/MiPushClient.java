// Stand-in for the Mi push SDK client. checkManifest throws when the app declares no receiver
// for PushMessageReceiver.ACTION_RECEIVE_MESSAGE. registerPush gives this app install a
// registration id (a UUID kept in the stand-in's SharedPreferences, made on first registration)
// and answers with a "register" command result broadcast to the app's PushMessageReceiver
// (result code 0 and the id as the only argument; code 1 and no id when app id or key is empty).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {
	public static final String COMMAND_REGISTER = "register";
	private static final String PREFS = "mi_push_stand_in";
	private static final String KEY_REG_ID = "reg_id";

	public static void checkManifest(Context context) {
		Intent probe = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
		probe.setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(probe, 0).isEmpty()) {
			throw new IllegalStateException("no receiver for " + PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
		}
	}

	public static void registerPush(Context context, String appId, String appKey) {
		ArrayList<String> args = new ArrayList<String>();
		long code = 1;
		if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
			SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String regId = sp.getString(KEY_REG_ID, null);
			if (regId == null) {
				regId = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString(KEY_REG_ID, regId).commit();
			}
			args.add(regId);
			code = 0;
		}
		Intent result = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE);
		result.setPackage(context.getPackageName());
		result.putExtra(PushMessageReceiver.EXTRA_KIND, PushMessageReceiver.KIND_COMMAND);
		result.putExtra(PushMessageReceiver.EXTRA_COMMAND, COMMAND_REGISTER);
		result.putStringArrayListExtra(PushMessageReceiver.EXTRA_COMMAND_ARGUMENTS, args);
		result.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, code);
		context.sendBroadcast(result);
	}
}
