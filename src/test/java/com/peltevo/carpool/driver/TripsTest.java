package com.peltevo.carpool.driver;

import static com.peltevo.carpool.driver.HomeTest.texts;
import static com.peltevo.carpool.driver.HomeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.peltevo.carpool.driver.bean.BaseBean;
import com.peltevo.carpool.driver.bean.OrderInfoBean;
import com.peltevo.carpool.driver.net.NetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** J9 and J10: the driver's finished trips are listed, refreshed, and one opens with its legs and pay info. */
public class TripsTest extends AppTestBase {

	@Test
	public void tripHistoryListsTripsAndOpensTheirLegs() throws Exception {
		loggedIn();
		String first = trip(app, "广州", "深圳", 0);
		trip(app, "佛山", "珠海", 1);
		Intent open = new Intent(app, ActivityForFragmentNormal.class)
				.putExtra("frag", "com.peltevo.carpool.driver.frag.TripHistoryListFrag");
		ActivityForFragmentNormal host = Robolectric.buildActivity(ActivityForFragmentNormal.class, open).setup().get();
		RecyclerView list = (RecyclerView) host.findViewById(R.id.recycler_view);
		waitFor(() -> texts(list, R.id.route).size() == 2);
		assertEquals(Arrays.asList("佛山-珠海", "广州-深圳"), texts(list, R.id.route));
		assertEquals(Arrays.asList("4座", "3人"), texts(list, R.id.passenger_count));
		assertEquals(Arrays.asList(host.getString(R.string.baoche), host.getString(R.string.hecheng)), texts(list, R.id.type));

		// pull to refresh: a trip finished meanwhile shows on top
		trip(app, "东莞", "惠州", 0);
		((SwipeRefreshLayout.OnRefreshListener) host.getSupportFragmentManager().findFragmentById(R.id.main_container)).onRefresh();
		waitFor(() -> texts(list, R.id.route).size() == 3);
		assertEquals("东莞-惠州", texts(list, R.id.route).get(0));

		list.getChildAt(2).performClick();
		Intent detail = shadowOf(host).getNextStartedActivity();
		assertEquals("com.peltevo.carpool.driver.frag.TripDetailFrag", detail.getStringExtra("frag"));
		assertEquals(first, detail.getStringExtra("udlid"));

		// J10: the trip's two legs, the first paid by WeChat with a coupon, the second unpaid
		ActivityForFragmentNormal legs = Robolectric.buildActivity(ActivityForFragmentNormal.class, detail).setup().get();
		RecyclerView rows = (RecyclerView) legs.findViewById(R.id.recycler_view);
		waitFor(() -> texts(rows, R.id.display_info).size() == 2);
		List<String> info = texts(rows, R.id.display_info);
		assertEquals("支付方式：微信支付\n订单金额：￥12.5\n优惠券：-￥2\n实付金额：￥10.5", info.get(0));
		assertEquals("支付方式：\n订单金额：￥8\n优惠券：-￥0\n实付金额：￥0", info.get(1));
		assertEquals("未支付", texts(rows, R.id.pay_status).get(1));
		assertTrue(texts(rows, R.id.pay_status).get(0).endsWith("支付"));

		// a trip the server does not know: its tip is shown
		Robolectric.buildActivity(ActivityForFragmentNormal.class, new Intent(detail).putExtra("udlid", "T0")).setup();
		waitFor(() -> "行程不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * A finished trip of the logged-in driver from one city to another, through the app's own
	 * calls: two passengers are offered and taken, picked up, driven and set down; the first
	 * (2 seats, 12.5 less a 2 coupon) pays by WeChat, the second (1 seat, 8) does not pay.
	 */
	static String trip(App app, String from, String to, int type) throws Exception {
		call(app, h -> NetAdapter.startWork(app, h));
		String[] orders = new String[2];
		String udlid = null;
		for (int i = 0; i < 2; i++) {
			Map<String, String> order = new HashMap<>();
			order.put("driver", NetAdapter.getUserBean(app).phone);
			order.put("scity", from);
			order.put("ecity", to);
			order.put("type", String.valueOf(type));
			order.put("pnum", i == 0 ? "2" : "1");
			order.put("rmb", i == 0 ? "1250" : "800");
			order.put("krmb", i == 0 ? "200" : "0");
			orders[i] = server.placeOrder(order);
			udlid = app.getBeanFromJson(call(app, h -> NetAdapter.getValideOrderInfo(app, h)), OrderInfoBean.class).udlid;
			String u = udlid;
			call(app, h -> NetAdapter.takeorder(app, u, h));
		}
		String u = udlid;
		call(app, h -> NetAdapter.startPickPassenger(app, u, h));
		for (String o : orders) {
			call(app, h -> NetAdapter.takePassenger(app, o, u, h));
		}
		call(app, h -> NetAdapter.carDepart(app, u, h));
		assertTrue(server.pay(orders[0], 2));
		for (String o : orders) {
			call(app, h -> NetAdapter.passengerArrived(app, o, u, h));
		}
		return udlid;
	}

	/** Sends one request through NetAdapter and returns the server's successful reply. */
	static String call(App app, Consumer<AsyncHttpResponseHandler> request) throws Exception {
		String reply = reply(request);
		assertTrue(reply, app.getBeanFromJson(reply, BaseBean.class).isResultSuccess());
		return reply;
	}
}
