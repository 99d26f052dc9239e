// Stand-in for the Mi push SDK's receiver base: turns the push broadcasts into its callbacks.
//   action "com.xiaomi.mipush.RECEIVE_MESSAGE" (ACTION_RECEIVE_MESSAGE), String extra "kind":
//     "message" (or absent): a pass-through message -> onReceivePassThroughMessage;
//     "clicked": a notification opened -> onNotificationMessageClicked;
//     "command": a command result, String extra "command", String list extra
//       "command_arguments", long extra "result_code" (0 = success) -> onReceiveRegisterResult
//       for "register", onCommandResult for any other command.
//   action "com.xiaomi.mipush.MESSAGE_ARRIVED" (ACTION_MESSAGE_ARRIVED): a notification message
//     -> onNotificationMessageArrived.
//   action "com.xiaomi.mipush.ERROR" (ACTION_ERROR): a failed command, extras as for "command".
// A message's content is the String extra "content"; its extra map holds every other String
// extra of the broadcast, so the app's payload goes in the String extra "custommsg".
// The app's receiver is guarded by its permission ...permission.MIPUSH_RECEIVE.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
	public static final String ACTION_ERROR = "com.xiaomi.mipush.ERROR";
	public static final String EXTRA_KIND = "kind";
	public static final String KIND_MESSAGE = "message";
	public static final String KIND_CLICKED = "clicked";
	public static final String KIND_COMMAND = "command";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_MSG = "custommsg";
	public static final String EXTRA_COMMAND = "command";
	public static final String EXTRA_COMMAND_ARGUMENTS = "command_arguments";
	public static final String EXTRA_RESULT_CODE = "result_code";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String kind = intent.getStringExtra(EXTRA_KIND);
		if (ACTION_ERROR.equals(action) || (ACTION_RECEIVE_MESSAGE.equals(action) && KIND_COMMAND.equals(kind))) {
			MiPushCommandMessage result = new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND),
					intent.getStringArrayListExtra(EXTRA_COMMAND_ARGUMENTS),
					intent.getLongExtra(EXTRA_RESULT_CODE, ACTION_ERROR.equals(action) ? 1 : 0));
			if (MiPushClient.COMMAND_REGISTER.equals(result.getCommand())) {
				onReceiveRegisterResult(context, result);
			} else {
				onCommandResult(context, result);
			}
		} else if (ACTION_MESSAGE_ARRIVED.equals(action)) {
			onNotificationMessageArrived(context, toMessage(intent));
		} else if (ACTION_RECEIVE_MESSAGE.equals(action)) {
			if (KIND_CLICKED.equals(kind)) {
				onNotificationMessageClicked(context, toMessage(intent));
			} else {
				onReceivePassThroughMessage(context, toMessage(intent));
			}
		}
	}

	private static MiPushMessage toMessage(Intent intent) {
		Map<String, String> extra = new HashMap<String, String>();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value instanceof String && !EXTRA_KIND.equals(key) && !EXTRA_CONTENT.equals(key)) {
					extra.put(key, (String) value);
				}
			}
		}
		return new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT), extra);
	}

	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}

	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}

	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
	}
}
