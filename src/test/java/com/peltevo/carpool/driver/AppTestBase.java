package com.peltevo.carpool.driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.peltevo.carpool.driver.bean.UserBean;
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
		final UserBean[] user = new UserBean[1];
		NetAdapter.login(app, phone, password, "0", "", new com.loopj.android.http.TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, org.apache.http.Header[] headers, String content) {
				user[0] = app.getBeanFromJson(content, UserBean.class);
			}

			@Override
			public void onFailure(int statusCode, org.apache.http.Header[] headers, String content, Throwable e) {
				user[0] = new UserBean();
			}
		});
		waitUntil(() -> user[0] != null);
		assertTrue(user[0].isResultSuccess());
		NetAdapter.setUserBean(app, app, user[0], true, phone);
		return user[0];
	}

	/** Idles the main looper until the condition holds (loopj replies arrive there), at most 10 s. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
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
