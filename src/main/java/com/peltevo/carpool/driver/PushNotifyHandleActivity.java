/*
 * Acts as an invisible relay. The activity finishes at once in onCreate, and 200 ms later re-sends
 * the two notify extras from the intent that launched it. They go out as an ordered broadcast
 * delivered only to holders of the receive permission.
 */
package com.peltevo.carpool.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class PushNotifyHandleActivity extends Activity {
	private static final int MSG_SEND_BROADCAST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
		// The handler runs on the main looper and still fires after finish(); getIntent() keeps
		// returning the launch intent, so the extras can still be read then.
		mHandler.sendEmptyMessageDelayed(MSG_SEND_BROADCAST, 200);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SEND_BROADCAST:
				Intent intent = new Intent(
						"com.peltevo.carpool.driver.action.ACTION_NOTIFY_CLICKED_ORDERED");
				intent.putExtra(
						"ext_notify_flag",
						getIntent().getStringExtra(
								"ext_notify_flag"));
				intent.putExtra(
						"ext_notify_params",
						getIntent().getStringExtra(
								"ext_notify_params"));
				// This permission string matches Manifest.permission.RECEIVE_ORDERED_BROADCAST.
				sendOrderedBroadcast(
						intent,
						"com.peltevo.carpool.driver.permission.RECEIVE_ORDERED_BROADCAST");
				break;
			default:
				break;
			}
		}
	};
}
