package com.peltevo.carpool.driver.service;

import static com.peltevo.carpool.driver.service.StatePollingTest.nextService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import com.peltevo.carpool.driver.AppTestBase;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.bean.OrderInfoBean;
import com.peltevo.carpool.driver.net.NetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** J17: an offered order rings, vibrates and shows a notification until it is taken or its time runs out. */
public class NewOrderAlertTest extends AppTestBase {

	private final MediaPlayer[] ringtone = new MediaPlayer[1];

	@Test
	public void offerAlertsUntilTakenOrTimedOut() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.neworder),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtone[0] = player);
		ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
		loggedIn();
		routedReply(h -> NetAdapter.startWork(app, h));

		// the first order is offered (state 3): the alert starts
		server.placeOrder(offer("30"));
		routedReply(h -> NetAdapter.getCurrentState(app, h));
		ServiceController<NewOrderService> first = startAlert(30000);
		assertArrayEquals(new long[] { 7000, 3000 }, vibrator.getPattern());
		assertEquals(0, vibrator.getRepeat());
		Notification shown = shadowOf(first.get()).getLastForegroundNotification();
		assertEquals(app.getString(R.string.new_order_notify_title), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// the driver takes it: each reply in state 3 repeats cmd 1 (no second alert), the next state (5) sends cmd 2
		String udlid = app.getBeanFromJson(routedReply(h -> NetAdapter.getValideOrderInfo(app, h)), OrderInfoBean.class).udlid;
		routedReply(h -> NetAdapter.takeorder(app, udlid, h));
		MediaPlayer ringing = ringtone[0];
		Intent again = nextService(app, NewOrderService.class);
		assertEquals(1, again.getIntExtra("cmd", 0));
		first.withIntent(again).startCommand(0, 2);
		assertSame(ringing, ringtone[0]);
		Intent stop = nextService(app, NewOrderService.class);
		assertEquals(2, stop.getIntExtra("cmd", 0));
		first.withIntent(stop).startCommand(0, 3);
		assertStopped(first, vibrator);

		// a second order on the way (state 4): the alert comes again and ends when its 20 s have passed
		server.placeOrder(offer("20"));
		routedReply(h -> NetAdapter.getCurrentState(app, h));
		ServiceController<NewOrderService> second = startAlert(20000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(17));
		assertEquals(State.STARTED, shadowOf(ringtone[0]).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertStopped(second, vibrator);
	}

	@Test
	public void offerWhoseRingtoneFailsToLoadStillVibrates() throws Exception {
		// no media info for the ringtone: MediaPlayer.create gives null, as on a failed load
		loggedIn();
		routedReply(h -> NetAdapter.startWork(app, h));
		server.placeOrder(offer("30"));
		routedReply(h -> NetAdapter.getCurrentState(app, h));
		Robolectric.buildService(NewOrderService.class, nextService(app, NewOrderService.class)).create().startCommand(0, 1);
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertTrue(nextService(app, TtsService.class).hasExtra("pause"));
	}

	private Map<String, String> offer(String seconds) {
		Map<String, String> order = new HashMap<>();
		order.put("driver", phone);
		order.put("offersec", seconds);
		return order;
	}

	/** Runs the alert the app started for an offer of about the given ms; it rings in a loop and pauses speech. */
	private ServiceController<NewOrderService> startAlert(long ofs) {
		Intent alert = nextService(app, NewOrderService.class);
		assertEquals(1, alert.getIntExtra("cmd", 0));
		long given = alert.getLongExtra("ofs", 0);
		assertTrue("ofs " + given, given > ofs - 3000 && given <= ofs);
		ServiceController<NewOrderService> alerting = Robolectric.buildService(NewOrderService.class, alert).create().startCommand(0, 1);
		assertTrue(ringtone[0].isLooping() && ringtone[0].isPlaying());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertTrue(nextService(app, TtsService.class).hasExtra("pause"));
		return alerting;
	}

	private void assertStopped(ServiceController<NewOrderService> alert, ShadowVibrator vibrator) {
		assertTrue(vibrator.isCancelled());
		assertEquals(State.END, shadowOf(ringtone[0]).getState());
		assertTrue(nextService(app, TtsService.class).hasExtra("resume"));
		assertTrue(shadowOf(alert.get()).isStoppedBySelf());
	}
}
