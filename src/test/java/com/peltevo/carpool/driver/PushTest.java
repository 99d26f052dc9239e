/*
 * Checks how the app binds to two push channels and dispatches their payloads. After login both
 * bindings must reach the server with different tokens; payloads taken from the server outbox are
 * then delivered as broadcasts with each SDK's action and extra, and the main looper is idled so
 * the receivers run. The started-service queue is drained before each check, so a null or a named
 * service means exactly what the delivery started. Reflection reads PushUtil's private
 * registration flags to know when binding has finished, including after a logout and a fresh login
 * in the same process.
 */
package com.peltevo.carpool.driver;

import static com.peltevo.carpool.driver.service.StatePollingTest.nextService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.service.QueryStateService;
import com.peltevo.carpool.driver.service.TtsService;
import com.peltevo.carpool.driver.util.PushUtil;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** J19: push registration binds both tokens after login; payloads start state polling or speech, once each, only for this driver. */
public class PushTest extends AppTestBase {

	@Test
	public void registersAfterLoginAndDispatchesPayloads() throws Exception {
		loggedIn();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Both bindings are polled for, since registration with each channel finishes
		// asynchronously after login.
		waitUntil(() -> server.pushBinding(phone, "bindxg") != null && server.pushBinding(phone, "bindxmi") != null);
		assertNotEquals(server.pushBinding(phone, "bindxg"), server.pushBinding(phone, "bindxmi"));
		routedReply(h -> NetAdapter.startWork(app, h));
		while (shadowOf(app).getNextStartedService() != null) {
			// what login started
		}

		// a new order: the XG copy starts a state query from push, the Mi copy of the same push is dropped
		server.takeOutbox();
		server.placeOrder(Collections.singletonMap("driver", phone));
		String order = server.takeOutbox().get(0);
		deliverXg(order);
		// Taken before the Mi delivery, so the null check two lines down sees only what the Mi
		// copy started.
		Intent polling = nextService(app, QueryStateService.class);
		assertTrue(polling.getBooleanExtra("frompush", false));
		deliverMi(order);
		assertNull(shadowOf(app).getNextStartedService());
		// A started service is only recorded, so the test creates it and runs its start command
		// itself.
		Robolectric.buildService(QueryStateService.class, polling).create().startCommand(0, 1);
		waitUntil(() -> app.getDriverState() == 3);
		assertEquals(OrderTakingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// a message to speak fetches the pushed messages; another driver's message is ignored
		String other = "135" + phone.substring(3);
		server.registerDriver(other, password, "李师傅");
		server.sendMessage(phone, "通知", "请注意安全", true);
		server.sendMessage(other, "通知", "请注意安全", true);
		// The outbox follows send order: index 0 is this driver's message, index 1 the other
		// driver's.
		List<String> pushed = server.takeOutbox();
		// This driver's message goes in through the Mi channel and the other driver's through XG,
		// so each channel is checked once.
		deliverMi(pushed.get(0));
		assertTrue(nextService(app, TtsService.class).hasExtra("reqmsg"));
		deliverXg(pushed.get(1));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void nextLoginInTheSameProcessRegistersAndBindsAfresh() throws Exception {
		loggedIn();
		// the first attempt's bind replies are in before the logout (and this test's before its end)
		waitUntil(() -> registered("mXinGeRegisted") && registered("mXiaoMiRegisted"));
		String firstXg = server.pushBinding(phone, "bindxg");
		// Passing a null user bean logs the driver out within the same process, keeping the
		// PushUtil singleton alive.
		NetAdapter.setUserBean(app, app, null, true, null);
		// A new "136" number makes the next login a different driver, so its bindings are fresh
		// server entries.
		phone = "136" + phone.substring(3);
		loggedIn();
		waitUntil(() -> registered("mXinGeRegisted") && registered("mXiaoMiRegisted"));
		assertNotNull(server.pushBinding(phone, "bindxmi"));
		// A new XG token shows registration ran again instead of reusing the first login's
		// binding.
		assertNotEquals(firstXg, server.pushBinding(phone, "bindxg"));
	}

	@Test
	public void payloadForAllDriversIsHandledOneWithoutUidIsNot() throws Exception {
		loggedIn();
		while (shadowOf(app).getNextStartedService() != null) {
			// what login started
		}
		// An empty uid is taken as no target, so no service starts.
		PushUtil.getInstance().handlerMessage(app, "{\"type\":2,\"uid\":\"\",\"pushid\":1}", 2);
		assertNull(shadowOf(app).getNextStartedService());
		// The pushids differ, so this is a distinct push; uid "0" is handled and starts speech.
		PushUtil.getInstance().handlerMessage(app, "{\"type\":2,\"uid\":\"0\",\"pushid\":2}", 2);
		assertNotNull(nextService(app, TtsService.class));
	}

	private static boolean registered(String flag) throws Exception {
		// The flag is a private field, so it is read by name through reflection off the singleton.
		Field f = PushUtil.class.getDeclaredField(flag);
		f.setAccessible(true);
		return f.getBoolean(PushUtil.getInstance());
	}

	private void deliverXg(String payload) {
		// Setting the package keeps the broadcast to this app's receivers.
		Intent push = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName());
		app.sendBroadcast(push.putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, payload));
		// Idling runs the receiver now, before the caller's checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void deliverMi(String payload) {
		Intent push = new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE).setPackage(app.getPackageName());
		app.sendBroadcast(push.putExtra(PushMessageReceiver.EXTRA_CUSTOM_MSG, payload));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
