/*
 * Splash screen that decides where a driver goes on startup. If a passport is stored and no logout
 * flag is set, the driver either goes straight to the state-driven UI or is re-logged in. The
 * direct jump happens when the driver already has an active state and neither polling nor location
 * upload is stopped. Otherwise the re-login reuses the saved session and stores the returned user.
 * Those other paths then wait three seconds, optionally show a random cached start image for three
 * more, and route to LoginActivity, MainActivity or the state UI in onLaunchDone. Notification
 * extras received at launch or while here are carried into MainActivity.
 */
package com.peltevo.carpool.driver;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.mars.util.MUtil;
import com.peltevo.carpool.driver.bean.StatePollingBean;
import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.net.AsyncNoHandleStateStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.Constants;
import com.peltevo.carpool.driver.util.SPUtil;

import java.io.File;
import java.util.Random;

import org.apache.http.Header;

@SuppressLint("NewApi")
public class LaunchActivity extends BaseActivity {

	public static final String BG_KEY = "BG_KEY";

	private static final int MSG_SHOW_AD = 1;
	private static final int MSG_GOTO_MAIN = 2;
	/**
	 * Delay in milliseconds used for both waits: the one before the image step and, when a cached
	 * image is shown, the one before routing on.
	 */
	private static final int MIN_TIME = 3000;

	LinearLayout lay;
	
	// -- 收到推送消息跳转的参数缓存
	private String mNotifyFlag;
	/**
	 * Notification flag and parameters, captured from the launch intent or onNotifyClicked and
	 * forwarded to MainActivity.
	 */
	private String mNotifyParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launch);

		// Extras are read only on a fresh start with both keys present; a recreated activity keeps
		// none of them.
		if (savedInstanceState == null && getIntent() != null
				&& getIntent().hasExtra("ext_notify_flag") && getIntent().hasExtra("ext_notify_params")) {
			mNotifyFlag = getIntent().getStringExtra("ext_notify_flag");
			mNotifyParams = getIntent().getStringExtra("ext_notify_params");
		}
		
		lay = (LinearLayout) findViewById(R.id.launch_logo);
		initSystemBarTint(lay, 0);

		lay.setBackgroundResource(R.drawable.launch_logo);

		String passport = NetAdapter.getPassport(this);
		boolean logout = (Boolean) SPUtil.getInstant(this).get(
				"logout", false);

		// A logged-out user goes through the timed splash without any network call.
		if (logout) {
			handler.sendEmptyMessageDelayed(MSG_SHOW_AD, MIN_TIME);
		} else if (!TextUtils.isEmpty(passport)) {

			// if driver has already state (= 1 ,2 ,3 ...),maybe in order detail,
			// should reload states
			long queryTimeBetween = (Long) SPUtil.getInstant(this).get(
					"queryStateBetween", Constants.DEFAULT_DRIVER_STATE_POLLING_TIME);
			long upLocTimeBetween = (Long) SPUtil.getInstant(this).get(
					"locUploadBetween", Constants.DEFAULT_DRIVER_UPLOAD_LOC_TIME);
			
			// For an active driver (state 1 or higher) with neither polling nor location upload
			// stopped, control passes to the state UI right away and no splash messages are
			// scheduled.
			if (App.getInstance().getDriverState() >= 1
					&& queryTimeBetween != Constants.POLLING_TIME_STOP && upLocTimeBetween != Constants.UPLOAD_LOC_TIME_STOP) {
				App.getInstance().doHandleUiShowByState(1, -1L);
				return;
			}

			// Refreshes the session. Both outcomes continue through onSucc, so a failed request
			// still reaches the splash timer.
			NetAdapter.login(this, new AsyncNoHandleStateStringHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String content) {
					// The polling view of the response is applied first, forcing the state UI
					// update, before onSucc parses the same body as a UserBean.
					StatePollingBean statePolling = App.getInstance()
							.getBeanFromJson(content, StatePollingBean.class);
					// force do handleUi
					App.getInstance().handleUiShowByState(
							statePolling.driverflag,
							statePolling.orderstatus,
							1, statePolling.getOfs(), false);
					onSucc(content);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String content, Throwable error) {
					onSucc(content);
				}
			});
		} else {
			handler.sendEmptyMessageDelayed(MSG_SHOW_AD, MIN_TIME);
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_AD:
				// A shown cached image stays for another MIN_TIME; otherwise routing happens at
				// once. The splash therefore lasts about 3 or 6 seconds after the first wait.
				if (trySetStartLogo(lay)) {
					handler.sendEmptyMessageDelayed(MSG_GOTO_MAIN,
							MIN_TIME);
				} else {
					handler.sendEmptyMessage(MSG_GOTO_MAIN);
				}
				break;

			case MSG_GOTO_MAIN:
				onLaunchDone();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sets a random file from the start-logo cache folder as the background, but only when a
	 * passport exists. It returns true only if an image was set, and any exception just yields
	 * false. For example, with three cached files nextInt(3) picks index 0, 1 or 2.
	 */
	private boolean trySetStartLogo(LinearLayout lay) {
		boolean res = false;
		String passport = NetAdapter.getPassport(getApplicationContext());
		if (!TextUtils.isEmpty(passport)) {
			try {
				String basePath = getStartLogoCacheFolder();
				File baseDir = new File(basePath);
				if (baseDir != null) {
					File[] pathes = baseDir.listFiles();
					if (pathes != null && pathes.length > 0) {
						Random random = new Random();
						String path = pathes[random.nextInt(pathes.length)]
								.getAbsolutePath();
						lay.setBackgroundDrawable(new BitmapDrawable(
								getResources(), path));
						res = true;
					}
				}
			} catch (Exception e) {
				// ignore
			}
		}
		return res;
	}

	/**
	 * Appends "startLogo" to MUtil's cache folder and creates that folder before returning the
	 * path.
	 */
	private String getStartLogoCacheFolder() {
		String path = MUtil.getCacheFolder(this) + "startLogo";
		MUtil.createFolder(path);
		return path;
	}

	/**
	 * A successful user is saved, and a "fail" ret clears the stored user; in both cases the
	 * um_enabled flag is saved. The splash timer then starts unless the activity is finishing.
	 */
	public void onSucc(String result) {

		UserBean u = App.getInstance().getBeanFromJson(result, UserBean.class);
		if (!TextUtils.isEmpty(result)) {
			if (u != null && u.isResultSuccess()) {
				NetAdapter.setUserBean(
						this,
						getApplicationContext(), u, true,null);
				SPUtil.getInstant(this).save("um_enabled", u.enableum);
			} else if (u != null && "fail".equalsIgnoreCase(u.ret)) {
				NetAdapter.setUserBean(
						this,
						getApplicationContext(), null, true, "");
				SPUtil.getInstant(this).save("um_enabled", u.enableum);
			}
		}
		if (!isFinishing()) {
			handler.sendEmptyMessageDelayed(MSG_SHOW_AD, MIN_TIME);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops all pending splash messages so no routing happens after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onNotifyClicked(Intent intent) {
		String flag = intent.getStringExtra("ext_notify_flag");
		String params = intent.getStringExtra("ext_notify_params");
		if ("0".equals(flag)) {
			
		} else if ("1".equals(flag)) {
			// Flags "1" and "2" replace the cached notification data; "0" and unknown flags leave
			// it as it was.
			mNotifyFlag = flag;
			mNotifyParams = params;
		} else if ("2".equals(flag)) {
			mNotifyFlag = flag;
			mNotifyParams = params;
		}
	}
	
	@Override
	protected boolean statisticsMe() {
		return false;
	}

	/**
	 * Routes by session. The logout flag or a missing passport goes to login, and a driver state
	 * below 1 opens MainActivity with any cached notification extras. Otherwise the state UI takes
	 * over.
	 */
	private void onLaunchDone() {
		String passport = NetAdapter.getPassport(this);
		boolean logout = (Boolean) SPUtil.getInstant(this).get("logout", false);
		if (logout || TextUtils.isEmpty(passport)) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else {
			if (App.getInstance().getDriverState() < 1) {
				Intent mi = new Intent(this, MainActivity.class);
				if (!TextUtils.isEmpty(mNotifyFlag)) {
					mi.putExtra("ext_notify_flag", mNotifyFlag);
					mi.putExtra("ext_notify_params", mNotifyParams);
				}
				startActivity(mi);
				finish();
			} else {
				App.getInstance().doHandleUiShowByState(1, -1L);
			}
		}
	}

	@Override
	protected boolean checkAccess() {
		return false;
	}
}
