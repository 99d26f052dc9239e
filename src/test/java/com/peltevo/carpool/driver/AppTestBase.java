package com.peltevo.carpool.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;
import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.net.AsyncStringHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.service.NewOrderService;
import com.peltevo.carpool.driver.util.PushUtil;
import com.peltevo.carpool.driver.util.SPUtil;
import com.peltevo.carpool.driver.util.TtsUtil;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.http.Header;

import standin.carpool.CarpoolServer;

/**
 * Shared set-up of the job tests: the stand-in server runs in-process on the port that
 * R.string.domain names, each test gets a fresh driver, and the app's static login state is
 * cleared, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	private static final AtomicInteger PHONES = new AtomicInteger();
	protected static CarpoolServer server;

	protected App app;
	protected String phone;
	protected String password = "pass1357";

	@Before
	public void setUpAppAndServer() throws Exception {
		if (server == null) {
			String domain = RuntimeEnvironment.getApplication().getString(R.string.domain);
			server = CarpoolServer.start(Integer.parseInt(domain.substring(domain.indexOf(':') + 1)));
		}
		app = (App) RuntimeEnvironment.getApplication();
		setStatic(NetAdapter.class, "mUserBean", null);
		setStatic(NetAdapter.class, "mPassport", null);
		phone = String.valueOf(13900000000L + PHONES.incrementAndGet());
	}

	/** The app's statics outlive a test in this JVM; a new process would start without them. */
	@After
	public void forgetStaticState() throws Exception {
		setStatic(NetAdapter.class, "mUserBean", null);
		setStatic(NetAdapter.class, "mPassport", null);
		setStatic(SPUtil.class, "sp", null);
		setStatic(SPUtil.class, "editor", null);
		setStatic(DebouncingOnClickListener.class, "enabled", true);
		setStatic(NewOrderService.class, "mHasTipped", false);
		setStatic(TtsUtil.class, "mTTsUtil", null);
		setStatic(PushUtil.class, "mPushResultHandler", null);
	}

	/** A registered driver with a passport, stored as the app stores a login. */
	protected UserBean loggedIn() throws Exception {
		server.registerDriver(phone, password, "司机" + phone.substring(7));
		UserBean user = app.getBeanFromJson(reply(h -> NetAdapter.login(app, phone, password, "0", "", h)), UserBean.class);
		assertTrue(user.isResultSuccess());
		NetAdapter.setUserBean(app, app, user, true, phone);
		return user;
	}

	/** Sends one request of the app and returns the reply ("" when it failed). */
	protected static String reply(Consumer<AsyncHttpResponseHandler> request) throws Exception {
		return await(request, false);
	}

	/** The same through AsyncStringHandler, which routes the driver's state by the reply as the screens do. */
	protected static String routedReply(Consumer<AsyncHttpResponseHandler> request) throws Exception {
		return await(request, true);
	}

	private static String await(Consumer<AsyncHttpResponseHandler> request, boolean routed) throws Exception {
		final String[] reply = new String[1];
		request.accept(routed ? new AsyncStringHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				reply[0] = content;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable e) {
				reply[0] = "";
			}
		} : new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				reply[0] = content;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable e) {
				reply[0] = "";
			}
		});
		waitUntil(() -> reply[0] != null);
		return reply[0];
	}

	/** Idles the main looper until the condition holds (loopj replies arrive there), at most 20 s. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger put down on the view and lifted (CenterAnimButton acts on the lift). */
	protected static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Makes the given screen the task's top activity, as the device reports the resumed screen. */
	protected void setTop(Class<? extends Activity> screen) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, screen);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
