/*
 * Receives callbacks from the Xiaomi push SDK and routes them onward. Pass-through messages and
 * arrived notifications take their "custommsg" extra and hand it to PushUtil's handler, tagged as
 * a Xiaomi push. Notification clicks are only logged. When registration succeeds, the registration
 * id from the first command argument is bound to the server through NetAdapter; a successful
 * server reply then marks PushUtil as registered. Other command results are received but have no
 * effect.
 */
package com.peltevo.carpool.driver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.net.AsyncNoHandleStateStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.PushUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

public class MiMessageReceiver extends PushMessageReceiver {
	public static final String TAG = "com.peltevo.carpool.driver";

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		String msgStr = null;
		// Without a "custommsg" extra, msgStr stays null and that null is still passed to
		// handlerMessage.
		if (message.getExtra().containsKey("custommsg")) {
			msgStr = message.getExtra().get("custommsg");
		}
		String tipMsg = "收到小米透传消息:" + msgStr;
		Log.e(TAG, tipMsg);

		PushUtil.getInstance().handlerMessage(context, msgStr, PushUtil.PUSH_TYPE_XIAOMI);
	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		if (context != null && message != null) {
			String customContent = message.getContent();
			Log.e(TAG, "get custom value:" + customContent);
		}

	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		// Follows the same path as pass-through messages, so both push kinds reach the same
		// handler.
		if (message != null) {
			String msgStr = null;
			if (message.getExtra().containsKey("custommsg")) {
				msgStr = message.getExtra().get("custommsg");
			}
			String tipMsg = message + " 收到小米通知:" + msgStr;
			Log.e(TAG, tipMsg);

			PushUtil.getInstance().handlerMessage(context, msgStr, PushUtil.PUSH_TYPE_XIAOMI);
		}

	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		
	}

	/**
	 * Sends the binding only when both the stored passport and the registration id are non-empty;
	 * otherwise nothing is sent and the registered flag is left as it was.
	 */
	public static void bindXmToCarpool(String xmRegiId, Context context) {
		String sid = NetAdapter.getPassport(context);
		Log.e(TAG, xmRegiId + " 绑定(小米)成功 " + sid);
		if(!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(xmRegiId)) {
			NetAdapter.bindXmiPush(context, xmRegiId, new AsyncNoHandleStateStringHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, String result) {
					BaseBean baseBean = App.getInstance().getBeanFromJson(result, BaseBean.class);
					// A reply that cannot be parsed, or that reports failure, leaves the flag
					// untouched, so this is the only place the flag is set.
					if(baseBean != null && baseBean.isResultSuccess()) {
						PushUtil.getInstance().setXiaoMiRegisted(true);
					} 
					Log.e(TAG, "bindXmToCarpool reuslt " + result);
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
					Log.e(TAG, statusCode + " bindXmToCarpool failed " + content);
				}
			});
		}
	}
	
	@Override
	public void onReceiveRegisterResult(final Context context, MiPushCommandMessage message) {
		Log.e(TAG, "小米onReceiveRegisterResult " + message);
		if (context != null && message != null) {
			String cmd = message.getCommand();
			List<String> arguments = message.getCommandArguments();
			// The registration id is the first command argument; a null or empty list yields null,
			// which bindXmToCarpool then skips.
			String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
			if ("register".equals(cmd)) {
				String tipMsg = null;
				// A result code of 0 means registration succeeded, and only then is the id bound
				// to the server.
				if (message.getResultCode() == 0) {
					tipMsg = message + "小米注册成功";
					bindXmToCarpool(cmdArg1, context);
				} else {
					tipMsg = message + "小米注册失败，错误码：" + message.getResultCode();
				}
				Log.e(TAG, tipMsg);
			} else if ("set-alias".equals(cmd)) {
				if (message.getResultCode() == 0) {
				} else {
				}
			} else if ("unset-alias".equals(cmd)) {
				if (message.getResultCode() == 0) {
				} else {
				}
			} else if ("subscribe-topic".equals(cmd)) {
				if (message.getResultCode() == 0) {
				} else {
				}
			} else if ("unsubscibe-topic".equals(cmd)) {
				if (message.getResultCode() == 0) {
				} else {
				}
			} else if ("accept-time".equals(cmd)) {
				if (message.getResultCode() == 0) {
				} else {
				}
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private static String getSimpleDate() {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
		return format.format(new Date());
	}
}
