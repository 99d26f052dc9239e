// Stand-in for the XG push SDK's receiver base: turns the push broadcasts into its callbacks.
//   action "com.tencent.android.tpush.action.PUSH_MESSAGE" (ACTION_PUSH_MESSAGE): a message, with
//     String extras "title", "content", "custom_content"; extra "msg_type" = "text" (or absent)
//     gives onTextMessage (pass-through), "notification" gives onNotifactionShowedResult.
//   action "com.tencent.android.tpush.action.FEEDBACK" (ACTION_FEEDBACK): extra "operation" =
//     "register" (String extra "token"), "unregister", "settag"/"deltag" (String extra "tag"),
//     or "clicked" (long extra "action_type", String extra "custom_content"); int extra
//     "error_code" (0 = success). XGPushManager.unregisterPush sends the "unregister" one.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	public static final String EXTRA_MSG_TYPE = "msg_type";
	public static final String MSG_TYPE_TEXT = "text";
	public static final String MSG_TYPE_NOTIFICATION = "notification";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
	public static final String EXTRA_OPERATION = "operation";
	public static final String OPERATION_REGISTER = "register";
	public static final String OPERATION_UNREGISTER = "unregister";
	public static final String OPERATION_SET_TAG = "settag";
	public static final String OPERATION_DELETE_TAG = "deltag";
	public static final String OPERATION_CLICKED = "clicked";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_TAG = "tag";
	public static final String EXTRA_ACTION_TYPE = "action_type";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
		if (ACTION_PUSH_MESSAGE.equals(action)) {
			String title = intent.getStringExtra(EXTRA_TITLE);
			String content = intent.getStringExtra(EXTRA_CONTENT);
			if (MSG_TYPE_NOTIFICATION.equals(intent.getStringExtra(EXTRA_MSG_TYPE))) {
				onNotifactionShowedResult(context, new XGPushShowedResult(title, content, custom));
			} else {
				onTextMessage(context, new XGPushTextMessage(title, content, custom));
			}
		} else if (ACTION_FEEDBACK.equals(action)) {
			String op = intent.getStringExtra(EXTRA_OPERATION);
			int code = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
			if (OPERATION_REGISTER.equals(op)) {
				onRegisterResult(context, code, new XGPushRegisterResult(intent.getStringExtra(EXTRA_TOKEN)));
			} else if (OPERATION_UNREGISTER.equals(op)) {
				onUnregisterResult(context, code);
			} else if (OPERATION_SET_TAG.equals(op)) {
				onSetTagResult(context, code, intent.getStringExtra(EXTRA_TAG));
			} else if (OPERATION_DELETE_TAG.equals(op)) {
				onDeleteTagResult(context, code, intent.getStringExtra(EXTRA_TAG));
			} else if (OPERATION_CLICKED.equals(op)) {
				onNotifactionClickedResult(context,
						new XGPushClickedResult(intent.getLongExtra(EXTRA_ACTION_TYPE, 0L), custom));
			}
		}
	}

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);
}
