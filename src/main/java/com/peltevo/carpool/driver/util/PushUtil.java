/*
 * Registers the device with three push services and routes incoming push payloads. registPush
 * posts a register message now and another after one second. Each handled message runs doRegist,
 * which starts registration only for services whose flag is still false, until MAX_REGIST_TIMES
 * attempts have run. The flags are set from outside through the setters. handlerMessage parses a
 * JSON payload, drops repeats by pushid, checks the target uid, and then starts state polling or a
 * message fetch depending on the push kind.
 */
package com.peltevo.carpool.driver.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.bean.PushResultBean;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.receiver.XGPushMessageReceiver;

import java.util.List;

public class PushUtil {
	public static final String TAG = "PushUtil";
	public static final String LogTag = "PushUtil" ;
	private static final String MI_APP_ID = "YOUR_MI_APP_ID";
	private static final String MI_APP_KEY = "YOUR_MI_APP_KEY";
	/**
	 * Single instance, created on the first getInstance call.
	 */
	private static PushUtil mPushResultHandler;
	
	public static final int PUSH_TYPE_BAIDU = 1 ;
	public static final int PUSH_TYPE_XINGE = 2 ;
	public static final int PUSH_TYPE_XIAOMI = 3 ;
	
	private static int NOTIFICATION_ID = 10000;
	/**
	 * Highest pushid handled so far; it starts at 0.
	 */
	private long mLastPushId;

	private PushUtil() {
	}

	public static PushUtil getInstance() {
		if (mPushResultHandler == null) {
			mPushResultHandler = new PushUtil();
		}
		return mPushResultHandler;
	}
	
	private static final int REGIST_DELAY = 1000; 
	private static final int MAX_REGIST_TIMES = 5; 
	private static final int MSG_DO_REGIST = 1; 
	
	private int mRegistCount = 0 ; 
	private boolean mBaiduRegisted = false; 
	private boolean mXinGeRegisted = false;
	private boolean mXiaoMiRegisted = false;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_DO_REGIST:
				// The counter grows even once attempts are exhausted. Each registPush call yields
				// up to two attempts, and after five attempts in total further messages do nothing
				// until unRegistPush resets the count.
				if(mRegistCount < MAX_REGIST_TIMES) {
					doRegist();
				}
				mRegistCount ++ ; 
				break;

			default:
				break;
			}
		}
	};
	
	public void registPush(){
		mHandler.sendEmptyMessage(MSG_DO_REGIST);
		mHandler.sendEmptyMessageDelayed(MSG_DO_REGIST, REGIST_DELAY);
	}
	
	
	public void setBaiduRegisted(boolean succ) {
		mBaiduRegisted = succ;
	}


	public void setXinGeRegisted(boolean succ){
		this.mXinGeRegisted = succ ;
	}
	
	public void setXiaoMiRegisted(boolean succ){
		this.mXiaoMiRegisted = succ;
	}
	
	private void doRegist(){
		if(!mBaiduRegisted){
			doRegistBaidu();
		}
		
		if(!mXinGeRegisted){
			doRegistXinGe();
		}
		
		if(!mXiaoMiRegisted){
			doRegistXiaoMi();
		}
		
		// Once all three flags are true, any pending delayed message is removed, so no further
		// attempt runs.
		if(mXinGeRegisted && mBaiduRegisted && mXiaoMiRegisted && mHandler.hasMessages(MSG_DO_REGIST)){
			mHandler.removeMessages(MSG_DO_REGIST);
		}
	}
	
	private void doRegistBaidu(){
		Context appContext = App.getInstance().getApplicationContext();
		PushManager.startWork(appContext, 0,
				CPDUtil.getMetaValue(appContext, "api_key"));
	}

	private void doRegistXinGe(){
		final Context appContext = App.getInstance().getApplicationContext();

		Log.e(LogTag,"start 信鸽 registerPush");
		XGPushManager.registerPush(appContext, new XGIOperateCallback()
		{
			@Override
			public void onSuccess(Object data, int flag)
			{
				Log.e(LogTag,"信鸽设备token:" + data + ",flag：" + flag);
				if(data != null){
					// The token is bound only when the SDK returns non-null data; the XinGe flag
					// itself is not set here.
					XGPushMessageReceiver.bindXgToCarpool(data.toString(),appContext);
				}
			}
			@Override
			public void onFail(Object data, int errCode, String msg)
			{
				Log.e(LogTag,"信鸽reg fail:" + errCode + "," + msg);
			}
		});
		Intent service = new Intent(appContext, XGPushService.class);
		appContext.startService(service);
	}
	
	public void unRegistPush(){
		XGPushManager.unregisterPush(App.getInstance().getApplicationContext());
		// Only XinGe is unregistered, but both the XinGe and the Xiaomi flags are cleared. The
		// Baidu flag keeps its value, so the next registPush skips Baidu if it had succeeded.
		mXinGeRegisted = mXiaoMiRegisted = false;
		mRegistCount = 0;
	}
	
	private void doRegistXiaoMi(){
		Context context = App.getInstance().getApplicationContext();
		// Xiaomi registration runs only in the main process, the one whose name equals the package
		// name.
		if (shouldInit(context)) {
			try {
				// A manifest check failure is printed, and registration goes ahead anyway.
				MiPushClient.checkManifest(context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			MiPushClient.registerPush(context, MI_APP_ID, MI_APP_KEY);
		}
	}
	
	private boolean shouldInit(Context context) {
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = App.getInstance().getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}
	

	public void handlerMessage(Context context,String msg,int pushType) {
		if(!TextUtils.isEmpty(msg)){
			PushResultBean pushBean = App.getInstance().getBeanFromJson(msg, PushResultBean.class);
			// A payload whose pushid and type are both non-positive is ignored.
			if(pushBean.pushid > 0 || pushBean.type > 0 ){
				// pushid must be strictly greater than mLastPushId; after 7, a repeated 7 or an
				// older 5 is dropped, and pushid 0 never passes. The id is recorded before the uid
				// check, so a push for another user still uses it up.
				if(!TextUtils.isEmpty(pushBean.uid) && mLastPushId < pushBean.pushid){
					mLastPushId = pushBean.pushid ;
					String passport = NetAdapter.getPassport(context);
					// uid "0" addresses every driver; any other uid must match the one taken from
					// the stored passport.
					if(("0".equals(pushBean.uid)) || (pushBean.uid.equals(CPDUtil.getUidFromPassPort(passport)))){
						if(pushBean.isNewOrderPush()){
							App.getInstance().startStatePolling(context,true);
						}else if(pushBean.isMsgSpeakPush()){
							App.getInstance().requestPushedMessage(context);
						}
					} else {
						CPDUtil.err(" uid error ,not notify");
					}
				}else{
					CPDUtil.err("uid empry or push has handled .return");
				}
			}
		}
	}
}
