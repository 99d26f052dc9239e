/*
 * Exercises the order-offer screen against the test server: a working driver with a placed order
 * gets a state reply that opens the order-taking screen, which loads the offer and counts down to
 * its deadline. The first test takes the order, checks the toast, the new driver state and the
 * next screen, then taps again and reads the order back to see it taken once. The second test
 * holds every AsyncTask in a list so the offer never loads, and checks that a tap then does
 * nothing. The static helpers build order fields and flatten a view's texts, and are shared with
 * other tests.
 */
package com.peltevo.carpool.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peltevo.carpool.driver.bean.OrderInfoBean;
import com.peltevo.carpool.driver.net.NetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J12: a working driver is offered an order, sees it with its countdown and takes it. */
public class OrderTakingTest extends AppTestBase {

	@Test
	public void offeredOrderIsShownWithCountdownAndTaken() throws Exception {
		loggedIn();
		routedReply(h -> NetAdapter.startWork(app, h));
		assertEquals(1, app.getDriverState());
		setTop(MainActivity.class);

		// The returned id is kept to check, at the end, that this is the order held as taken.
		String taken = server.placeOrder(order(phone, "张三", 50, 1));
		// the next reply tells of the offer: the order-taking screen opens and loads it
		routedReply(h -> NetAdapter.getCurrentState(app, h));
		assertEquals(3, app.getDriverState());
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(OrderTakingActivity.class.getName(), next.getComponent().getClassName());
		OrderTakingActivity screen = Robolectric.buildActivity(OrderTakingActivity.class, next).setup().get();
		setTop(OrderTakingActivity.class);
		View list = screen.findViewById(R.id.recycler_view);
		// Idling 60 ms of main-looper time lets the screen's delayed load be posted before polling
		// for the row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
		waitUntil(() -> texts(list).contains("张三"));
		// Built from order(..., 1): pnum "2" shows as "2人", rmb "2500" as "25元", with the n=1
		// addresses in layout order.
		assertEquals("合乘|张三 尽快上车 2人|未支付:25元|人民广场|虹桥站|", texts(list));
		int left = Integer.parseInt(((TextView) screen.findViewById(R.id.timecount_countview)).getText().toString());
		// With offersec 50, the countdown read after loading must lie in (20, 51], which allows
		// for the time the load took.
		assertTrue("countdown " + left, left > 20 && left <= 51);

		tap(screen.findViewById(R.id.btn_center));
		waitUntil(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("抢单成功", ShadowToast.getTextOfLatestToast());
		assertEquals(5, app.getDriverState());
		assertEquals(OrderTakenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// a second tap before the next screen is up: the order is no longer on offer
		tap(screen.findViewById(R.id.btn_center));
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("订单已失效", ShadowToast.getTextOfLatestToast());

		// The offer list is now empty and the one taken order carries the id placed, so the second
		// tap took nothing more.
		OrderInfoBean held = app.getBeanFromJson(routedReply(h -> NetAdapter.getValideOrderInfo(app, h)), OrderInfoBean.class);
		assertEquals(0, held.neworder.size());
		assertEquals(1, held.takenorder.size());
		assertEquals(taken, held.takenorder.get(0).orderid);
	}

	@Test
	public void takeTappedBeforeTheOrderIsLoadedDoesNothing() throws Exception {
		loggedIn();
		routedReply(h -> NetAdapter.startWork(app, h));
		server.placeOrder(order(phone, "张三", 50, 1));
		routedReply(h -> NetAdapter.getCurrentState(app, h));
		List<Runnable> unread = new ArrayList<>();
		// Each AsyncTask runnable is queued here and never run, so the offer load cannot finish
		// before the tap.
		ShadowPausedAsyncTask.overrideExecutor(unread::add);
		OrderTakingActivity screen = Robolectric.buildActivity(OrderTakingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

		tap(screen.findViewById(R.id.btn_center));
		// A ProgressDialog would mean the take went to the server without a loaded order.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// A queued task shows that the load was started but held, so the tap really came first.
		HomeTest.waitFor(() -> !unread.isEmpty());
	}

	/** A passenger order as the stand-in takes it; offersec is the time to take it. */
	static Map<String, String> order(String driver, String name, int offersec, int n) {
		Map<String, String> f = new HashMap<>();
		f.put("driver", driver);
		f.put("name", name);
		f.put("phone", "1370000000" + n);
		f.put("offersec", String.valueOf(offersec));
		f.put("saddrname", n == 0 ? "徐家汇" : "人民广场");
		f.put("eaddrname", n == 0 ? "浦东机场" : "虹桥站");
		f.put("slat", n == 0 ? "31.19" : "31.23");
		f.put("slng", n == 0 ? "121.43" : "121.47");
		f.put("elat", "31.19");
		f.put("elng", n == 0 ? "121.80" : "121.32");
		f.put("pnum", String.valueOf(n + 1));
		f.put("rmb", n == 0 ? "1850" : "2500");
		return f;
	}

	/** All texts shown under the view, in layout order. */
	static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
