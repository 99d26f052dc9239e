package com.peltevo.carpool.driver;

import static com.peltevo.carpool.driver.OrderTakingTest.order;
import static com.peltevo.carpool.driver.OrderTakingTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.loopj.android.http.TextHttpResponseHandler;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.receiver.YHPushNotifyReceiver;
import com.peltevo.carpool.driver.service.NewOrderService;
import com.peltevo.carpool.driver.service.QueryStateService;
import com.peltevo.carpool.driver.util.SPUtil;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/** J14: replies, pushed states and a replaced login route the driver to the right screen. */
public class StateRoutingTest extends AppTestBase {

	/** With no task reported (as on Android 5+ before a screen shows), replies still open the state's screen. */
	@Test
	public void repliesOpenTheStateScreenAndAuthErrorLogsOut() throws Exception {
		loggedIn();
		routedReply(h -> NetAdapter.startWork(app, h));
		assertEquals(1, app.getDriverState());
		// the home screen is brought back only from the order and login screens, not when no screen is up
		assertNull(shadowOf(app).getNextStartedActivity());

		server.placeOrder(order(phone, "张三", 60, 1));
		routedReply(h -> NetAdapter.getCurrentState(app, h));
		assertEquals(OrderTakingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Intent alert = nextService(NewOrderService.class);
		assertEquals(1, alert.getIntExtra("cmd", 0));
		assertTrue(alert.getLongExtra("ofs", 0) > 50000);

		// the same driver logs in on another phone: this phone's passport is no longer valid
		boolean[] other = new boolean[1];
		NetAdapter.login(app, phone, password, "0", "", new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String content) {
				other[0] = true;
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String content, Throwable e) {
			}
		});
		waitUntil(() -> other[0]);
		routedReply(h -> NetAdapter.getCurrentState(app, h));
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
		assertEquals("", NetAdapter.getPassport(app));
		assertEquals(true, SPUtil.getInstant(app).get("logout", false));
	}

	/** A pushed state reloads the resumed screen; with none resumed, the receiver keeps it for the next one. */
	@Test
	public void pushedStateReachesResumedScreenElseTheReceiver() throws Exception {
		manifestPriorities();
		loggedIn();
		routedReply(h -> NetAdapter.startWork(app, h));
		server.sendMessage(phone, "通知", "明早七点集合", false);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		setTop(MainActivity.class);
		View list = main.get().findViewById(R.id.recycler_view);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		waitUntil(() -> texts(list).contains("明早七点集合"));

		server.sendMessage(phone, "通知", "今晚加班", false);
		pushedPoll();
		waitUntil(() -> texts(list).contains("今晚加班"));
		assertFalse(app.isOrderStateChanged());

		main.pause();
		server.sendMessage(phone, "通知", "周末休息", false);
		pushedPoll();
		waitUntil(() -> app.isOrderStateChanged());
		assertFalse(texts(list).contains("周末休息"));
		main.resume();
		waitUntil(() -> texts(list).contains("周末休息"));
		assertFalse(app.isOrderStateChanged());
	}

	@Test
	public void stateMapping() {
		int[][] rows = { { 1, 0, 1 }, { 2, 3, 2 }, { 3, 0, 1 }, { 3, 1, 3 }, { 3, 2, 5 }, { 3, 3, 4 }, { 4, 4, 6 },
				{ 3, 5, 7 }, { 4, 9, 1 }, { 5, 0, 1 }, { 5, 1, 4 }, { 5, 2, 7 }, { 5, 3, 4 }, { 5, 4, 7 }, { 5, 5, 7 },
				{ 5, 9, 1 }, { 0, 1, 1 }, { 9, 1, 1 } };
		for (int[] r : rows) {
			app.handleUiShowByState(r[0], r[1], 1, 0, false);
			assertEquals(r[0] + "/" + r[1], r[2], app.getDriverState());
		}
		app.handleUiShowByState(3, 2, 1, 0, false);
		assertEquals(5, app.getDriverState());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The host reads no android:priority from the manifest; the push receiver's -1000 puts it after the screens. */
	static void manifestPriorities() {
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (w.getBroadcastReceiver() instanceof YHPushNotifyReceiver) {
				w.getIntentFilter().setPriority(-1000);
			}
		}
	}

	/** What a push of type 1 starts: a state poll from push, run as the host runs a service. */
	private void pushedPoll() {
		while (shadowOf(app).getNextStartedService() != null) {
			// services started before are not part of this
		}
		app.startStatePolling(app, true);
		Robolectric.buildService(QueryStateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	private Intent nextService(Class<?> cls) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError("not started: " + cls);
	}
}
