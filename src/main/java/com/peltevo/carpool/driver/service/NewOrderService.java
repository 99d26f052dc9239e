/*
 * Alerts the driver to a new order with looping vibration, a repeating sound and a foreground
 * notification, then ends the alert after a timeout. Callers send a "cmd" extra: the start command
 * carries an "ofs" duration in milliseconds, and the stop command ends the alert. The static
 * mHasTipped flag keeps a second start from restarting an alert that is already running, and
 * stopTipUser, onDestroy and the countdown's finish all reset it.
 */
package com.peltevo.carpool.driver.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Vibrator;

import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.OrderTakenActivity;
import com.peltevo.carpool.driver.OrderTakingActivity;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.view.CustomCountDownTimer;

public class NewOrderService extends Service {
	
	public static final int CMD_START_TIP_USER = 1;  // 开始提醒用户
	public static final int CMD_STOP_TIP_USER = 2;   // 停止提醒用户
	/**
	 * Static, so it outlives the service object and other classes can read it; every stop path
	 * clears it.
	 */
	public static boolean mHasTipped = false;
	private static int  NOTIFICATION_ID = 1000;
	
	private Vibrator vibrator;
	private OrderTimeOutCountDown mOrderTimeOutCountDown; // 订单超时
	
	@Override
	public void onCreate() { //只在创建的时候运行一次
		super.onCreate();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			if (null != mOrderTimeOutCountDown) {
				mOrderTimeOutCountDown.stop();
			}
		} catch (Exception e) {
		}
		stopVibrate();
		App.getInstance().doStopSound();
		mHasTipped = false;
	} 

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {	
		
		// A sticky restart can deliver a null intent, and without a command the service just
		// stops. A command other than 1 or 2 is ignored.
		if (null == intent || !intent.hasExtra("cmd")) {
			stopSelf();
		} else if (CMD_START_TIP_USER == intent.getIntExtra("cmd", 0)) {
			
			// A missing ofs defaults to 600000 ms, ten minutes; zero or negative ends any alert
			// instead of starting one.
			long ofs = intent.getLongExtra("ofs", 600000L);
			if (ofs > 0) {
				startTipUser(ofs);
			} else {
				stopTipUser();
			}
			
		} else if (CMD_STOP_TIP_USER == intent.getIntExtra("cmd", 0)) {
			stopTipUser();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void startTipUser(long ofs) {
		// The alert runs only while order-taking state or driver state 4 holds; otherwise it is
		// stopped at once.
		if (!App.getInstance().isOrderTakingState() && App.getInstance().getDriverState() != 4) {
			stopTipUser();
			return;
		}
		
		if (mHasTipped) {
			return;
		}
		
		mHasTipped = true;

		startVibrate();
		App.getInstance().checkSoundPool();
		App.getInstance().doPlaySound("neworder", -1);
		
		Notification notification = new Notification(R.drawable.ic_launcher, this.getString(R.string.app_name), System.currentTimeMillis());
		Intent i = new Intent();
		if (App.getInstance().isOrderTakingState()) {
			i.setClass(this, OrderTakingActivity.class);
		} else  if (App.getInstance().getDriverState() == 4){
			i.setClass(this, OrderTakenActivity.class);
		} 
		
		PendingIntent pendingintent = PendingIntent.getActivity(this, NOTIFICATION_ID, i, PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher).setTicker(notification.tickerText).setWhen(notification.when).setContentTitle(this.getString(R.string.new_order_notify_title)).setContentText(this.getString(R.string.new_order_notify_content)).setContentIntent(pendingintent).build();
		this.startForeground(273, notification);
		
		if (null != mOrderTimeOutCountDown) {
			mOrderTimeOutCountDown.stop();
		}
		// The interval equals the total time, so the timer serves only for its finish, which calls
		// stopTipUser after ofs milliseconds.
		mOrderTimeOutCountDown = new OrderTimeOutCountDown(ofs, ofs);
		mOrderTimeOutCountDown.start(); 
		
	}
	/**
	 * 订单超时倒记时
	 */
	private class OrderTimeOutCountDown extends CustomCountDownTimer {

		public OrderTimeOutCountDown(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
		
		@Override
		public void onFinish() {
			stopTipUser();
		}
	}
	
	private void stopTipUser() {
		try {
			if (null != mOrderTimeOutCountDown) {
				mOrderTimeOutCountDown.stop();
			}
		} catch (Exception e) {
		}
		stopVibrate();
		App.getInstance().doStopSound();
		mHasTipped = false;
		stopSelf();
	}
	
	
	/**
	 * 震动
	 */
	private void startVibrate() {
		if (vibrator == null) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
		// With repeat index 0 the pattern loops from its start, 7 s off then 3 s of vibration,
		// until cancel is called.
		long[] pattern = { 7000, 3000 }; // 停止 开启
		vibrator.vibrate(pattern, 0); // 循环震动
	}
	
	private void stopVibrate() {
		if (vibrator != null) {
			if (vibrator.hasVibrator()) {
				vibrator.cancel();
			}
		}
	}
}
