/*
 * Receives the callbacks of the Tencent XG push SDK. Pass-through messages and shown notifications
 * hand their custom content to PushUtil, tagged with the XG push type. A successful registration
 * sends the device token to the server through bindXgToCarpool. That method marks XG as registered
 * in PushUtil once the server reports success. Tag, unregister and click results are only logged,
 * and show has an empty body.
 */
package com.peltevo.carpool.driver.receiver;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.net.AsyncNoHandleStateStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.PushUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信鸽推送的消息都会在这里接受
 */
public class XGPushMessageReceiver extends XGPushBaseReceiver {
	public static final String LogTag = "TPushReceiver";

	private void show(Context context, String str) {
		
	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

		if (context != null) {
			String text = "";
			if (errorCode == 0) {
				text = "\"" + tagName + "\"删除成功";
			} else {
				text = "\"" + tagName + "\"删除失败,错误码：" + errorCode;
			}
			Log.e(LogTag, text);
			show(context, text);
		}
	}

	@Override
	public void onNotifactionClickedResult(Context ctx,
			XGPushClickedResult message) {
		if (ctx == null || message == null) {
			return;
		}
		String text = "";
		if (message.getActionType() == 0L) {
			// 通知在通知栏被点击
			text = "信鸽通知被打开 :" + message;
		} else if (message.getActionType() == 2L) {
			// 通知被清除
			text = "信鸽通知被清除 :" + message;
		}

		// 获取自定义key-value
		String customContent = message.getCustomContent();
		// Only a "key" entry of the custom JSON is read, and it is only logged. Malformed JSON
		// prints its stack trace and the callback returns normally.
		if (customContent != null && customContent.length() != 0) {
			try {
				JSONObject obj = new JSONObject(customContent);
				if (!obj.isNull("key")) {
					String value = obj.getString("key");
					Log.e(LogTag, "get custom value:" + value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 通知展示
	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult msg) {
		if (msg == null) {
			return;
		}
		String text = "信鸽收到通知:" + msg.getCustomContent();
		Log.e(LogTag, text);
		// The custom content is passed on unparsed, and PushUtil interprets it, marked as coming
		// from XG.
		PushUtil.getInstance().handlerMessage(context, msg.getCustomContent(), PushUtil.PUSH_TYPE_XINGE);
	}

	// 消息透传
	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		String text = "信鸽收到消息:" + message.toString();
		Log.e(LogTag, text);
		String content = message.getCustomContent();
		// Pass-through messages go to the same handler, with the same push type, as shown
		// notifications.
		PushUtil.getInstance().handlerMessage(context, content, PushUtil.PUSH_TYPE_XINGE);
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "反注册成功";
			
		} else {
			text = "反注册失败" + errorCode;
		}
		Log.e(LogTag, text);
		show(context, text);

	}

	// 注册结果
	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult message) {
		Log.e(LogTag, "信鸽 onRegisterResult " + errorCode);
		if (context == null || message == null) {
			return;
		}
		String text = "";
		// Only error code 0 counts as success, and only then is the token bound on the server.
		if (errorCode == 0) {
			text = message + "注册成功，信鸽";
			bindXgToCarpool(message.getToken(), context);
		} else {
			text = message + "信鸽注册失败，错误码：" + errorCode;
		}
		Log.e(LogTag, text);

	}

	/**
	 * Needs both a stored passport and a non-empty token; if either is missing it returns without
	 * a request. The handler sets the registered flag only when the response parses into a
	 * BaseBean whose result is successful. A failure is only logged, so the flag keeps its earlier
	 * value.
	 */
	public static void bindXgToCarpool(String xgid, Context context) {
		String passport = NetAdapter.getPassport(context);
		
		if(TextUtils.isEmpty(passport) || TextUtils.isEmpty(xgid)) {
			return ;
		}
		
		NetAdapter.bindXGPush(context, xgid, new AsyncNoHandleStateStringHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				BaseBean results = App.getInstance().getBeanFromJson(responseString, BaseBean.class);
				
				if(results != null && results.isResultSuccess()) {
					PushUtil.getInstance().setXinGeRegisted(true);
				}
				Log.e(LogTag, "信鸽 bindXGPush reuslt " + responseString);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				Log.e(LogTag, statusCode + "信鸽 bindXGPush failed " + responseString);
			}
			
		});
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {
		if (context == null) {
			return;
		}
		String text = "";
		if (errorCode == 0) {
			text = "\"" + tagName + "\"设置成功";
		} else {
			text = "\"" + tagName + "\"设置失败,错误码：" + errorCode;
		}
		Log.e(LogTag, text);
		show(context, text);
	}
}
