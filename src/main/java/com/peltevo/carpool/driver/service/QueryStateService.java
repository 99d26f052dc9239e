/*
 * Polls the server for the driver's current state on a self-rescheduling alarm, or fetches it once
 * when started with the "frompush" extra. The polling path reads its interval from preferences,
 * postpones when an API call happened recently, and sets a wakeup alarm that restarts this service
 * before it stops itself. The push path's handler passes the parsed state to App before the
 * caller's own callback runs. Either path saves a stop value under the interval key when the
 * server sets the stop flag.
 */
package com.peltevo.carpool.driver.service;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.bean.StatePollingBean;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.Constants;
import com.peltevo.carpool.driver.util.SPUtil;

import org.apache.http.Header;

public class QueryStateService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// A sticky restart can deliver a null intent; then nothing is queried and no alarm is set.
    	if(null == intent){
    		stopSelf();
    		return super.onStartCommand(intent, flags, startId);
    	}
    	
    	// Alarm intents built in setNextQueryStateTime carry no extra, so they always take the
    	// polling path.
    	boolean fromPush = intent.getBooleanExtra("frompush", false);
    	if(fromPush){
    		//更新状态
    		getStateFromPush();
    	} else {
    		tryGetState(this);
    	}
    	
        return super.onStartCommand(intent, flags, startId);
    }


    public void tryGetState(Context context) { 
		String passport = NetAdapter.getPassport(context);
		if (TextUtils.isEmpty(passport)) { //登录上来时，登录之后会来配置轮询时间
			stopSelf();
			return;
		}
		
		long queryTimeBetween = (Long) SPUtil.getInstant(context).get("queryStateBetween", Constants.DEFAULT_DRIVER_STATE_POLLING_TIME);
		// Time since App.getLastApiTime(); a negative value, such as after a clock change, falls
		// through to the querying branch.
		long timeAfterLastQuery = System.currentTimeMillis() - App.getInstance().getLastApiTime(); // 从最后一次请求到现在的时间
		if (queryTimeBetween < 60000L) { //最小间隔为一分钟
			stopSelf();
			return;
		} else if (timeAfterLastQuery <= queryTimeBetween && timeAfterLastQuery >= 0) {  //间隔内已有网络请求，则推迟到间隔结束再查询
			// Example: with an interval of 300000 and a last call 100000 ms ago, the alarm fires
			// 200000 ms from now and no request is made this time.
			long actualBetween = queryTimeBetween - timeAfterLastQuery;
			setNextQueryStateTime(actualBetween);
			stopSelf();
			return;
		} else {
			// States 1, 3, 4, 5 and 6 query the server; any other state skips the request, but the
			// alarm below is still set, so polling continues.
			if (canPollingState()) {
				NetAdapter.getCurrentState(this, new AsyncStringHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers, String content) {
						StatePollingBean bean = App.getInstance().getBeanFromJson(content, StatePollingBean.class);
						if (bean.isResultSuccess() && bean.isStopUpload()) { //不需要在提交若干次了
							SPUtil.getInstant(App.getInstance().getApplicationContext()).save("queryStateBetween", Constants.POLLING_TIME_STOP);   
							stopSelf();

						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers, String content,
							Throwable error) {
						
					} 
				});
			}
				
			// Scheduled without waiting for the asynchronous reply, so the next poll comes one
			// full interval later either way.
			setNextQueryStateTime(queryTimeBetween); 
			stopSelf();
		}
		
		
	}
	
	private boolean canPollingState () {
		boolean final_result = false;
		int cuState = App.getInstance().getDriverState();
		
		if (cuState == 1 || 
			cuState == 3 || 
			cuState == 4 || 
			cuState == 5 || 
			cuState == 6) {
			final_result = true;
		}
		return final_result;
	}
	
	/**
	 * 
	 * @param triggerAtTime 距下次查询的毫秒数
	 */
	private void setNextQueryStateTime(long triggerAtTime) {
		AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setClass(this, QueryStateService.class);
		// Fixed request code 2000 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
		// time, so a new alarm replaces any pending one instead of adding another.
		PendingIntent operation = PendingIntent
				.getService(this, 2000,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + triggerAtTime,
				operation);
	}
	
	public abstract class PushAsyncStringHandler extends AsyncHttpResponseHandler {

		private Fragment mFragment;

		public PushAsyncStringHandler() {
		}

		public PushAsyncStringHandler(Fragment fragment) {
			this.mFragment = fragment;
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			// When the fragment is no longer added, the reply is dropped and the subclass
			// callbacks never run; the fragment reference is cleared either way.
			if (mFragment != null && !mFragment.isAdded()) {
				mFragment = null;
				return;
			}
			mFragment = null;
			String content = null;
			if (null != binaryData) { 
				content = new String(binaryData);
			}
			onFailure(statusCode, headers, content, error);
		}

		public abstract void onFailure (int statusCode, Header[] headers, String content, Throwable error);
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
			if (mFragment != null && !mFragment.isAdded()) {
				mFragment = null;
				return;
			}
			mFragment = null;
			String content = null;
			if (null != binaryData) {
				content = new String(binaryData);
			}
			
			// The state reaches App before the subclass onSuccess, which parses the same content
			// again to check the stop flag.
			StatePollingBean mStatePollingBean = App.getInstance().getBeanFromJson(content, StatePollingBean.class);
			//轮询要在这里处理的代码
			App.getInstance().handleUiShowByState(mStatePollingBean.driverflag, mStatePollingBean.orderstatus, 2, mStatePollingBean.getOfs());	
			
			onSuccess(statusCode, headers, content);
		}
		
		public abstract void onSuccess(int statusCode, Header[] headers, String content);
		
	};
	
	/**
	 * No passport check and no alarm here; the handler has no fragment, so its reply always
	 * reaches App, and the service stops itself only on the stop flag.
	 */
	private void getStateFromPush(){
		NetAdapter.getCurrentState(this, new PushAsyncStringHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				StatePollingBean bean = App.getInstance().getBeanFromJson(content, StatePollingBean.class);
				if (bean.isResultSuccess() && bean.isStopUpload()) { //不需要在提交若干次了
					SPUtil.getInstant(App.getInstance().getApplicationContext()).save("queryStateBetween", Constants.POLLING_TIME_STOP);   
					stopSelf();

				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String content,
					Throwable error) {
				
			} 
		});
	
	}	
	
}
