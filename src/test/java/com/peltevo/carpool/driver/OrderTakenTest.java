package com.peltevo.carpool.driver;

import static com.peltevo.carpool.driver.OrderTakingTest.order;
import static com.peltevo.carpool.driver.OrderTakingTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.peltevo.carpool.driver.bean.OrderInfoBean;
import com.peltevo.carpool.driver.bean.OrderInfoBean.OrderPassengerInfoBean;
import com.peltevo.carpool.driver.bean.TripHistoryBean;
import com.peltevo.carpool.driver.net.NetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J13: two passengers are picked up, carried and dropped, one paid and one not; the trip goes to the history. */
public class OrderTakenTest extends AppTestBase {

	private OrderTakenActivity screen;
	private ViewGroup rows;

	@Test
	public void twoPassengersFromPickupToArrival() throws Exception {
		loggedIn();
		routedReply(h -> NetAdapter.startWork(app, h));
		setTop(MainActivity.class);
		Map<String, String> paying = order(phone, "张三", 60, 1);
		paying.put("paytype", "2");
		String a = server.placeOrder(paying);
		OrderInfoBean offer = app.getBeanFromJson(routedReply(h -> NetAdapter.getValideOrderInfo(app, h)), OrderInfoBean.class);
		routedReply(h -> NetAdapter.takeorder(app, offer.udlid, h));
		String b = server.placeOrder(order(phone, "李四", 60, 0));

		// state 4: the taken passenger is listed and the new offer is taken in the embedded panel
		started();
		routedReply(h -> NetAdapter.getCurrentState(app, h));
		assertEquals(4, app.getDriverState());
		screen = Robolectric.buildActivity(OrderTakenActivity.class, started().get(0)).setup().get();
		setTop(OrderTakenActivity.class);
		rows = (ViewGroup) screen.findViewById(R.id.top_view);
		// the screen loads twice (at once and 50 ms later), each load putting up a new panel: let both land
		waitUntil(this::offerShown);
		Thread.sleep(300);
		waitUntil(this::offerShown);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.order_taking_root).getVisibility());
		tap(embedded().getView().findViewById(R.id.btn_center));
		waitUntil(() -> rows.getChildCount() == 2);
		assertEquals(View.GONE, screen.findViewById(R.id.order_taking_root).getVisibility());
		assertEquals("张三 尽快上车 2人", passenger(0).getPassengerInfo().toString());
		assertEquals(b, passenger(1).orderid);
		assertEquals(5, app.getDriverState());

		// the map: a marker per passenger; a tap shows the passenger, whose avatar starts navigation
		AMap map = screen.mMapView.getMap();
		assertEquals(2, map.getMarkers().size());
		Marker second = map.getMarkers().get(1);
		map.clickMarker(second);
		View info = map.getInfoWindowView();
		assertEquals("李四 尽快上车 1人", ((TextView) info.findViewById(R.id.title)).getText().toString());
		assertEquals("从 徐家汇出发", ((TextView) info.findViewById(R.id.snippet)).getText().toString());
		started();
		info.findViewById(R.id.navi).performClick();
		assertTrue(started().get(0).getDataString().contains("&lat=31.19&lon=121.43&"));

		// calling a passenger dials and counts the calls of that order
		rows.getChildAt(0).findViewById(R.id.btn_call).performClick();
		Intent dial = started().get(0);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13700000001", dial.getDataString());
		assertEquals("1", ((TextView) rows.getChildAt(0).findViewById(R.id.call_count)).getText().toString());
		assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.call_count).getVisibility());

		// start pickup; departing needs a passenger on board
		confirmCenter(R.string.start_pick_psg_msg);
		waitUntil(() -> app.getDriverState() == 6 && !screen.findViewById(R.id.btn_center).isEnabled());
		assertEquals(screen.getString(R.string.kaishilvcheng), ((TextView) screen.findViewById(R.id.btn_center_text)).getText().toString());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		tap(screen.findViewById(R.id.btn_center));
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < 2; i++) {
			int row = i;
			rows.getChildAt(row).findViewById(R.id.btn_action).performClick();
			waitUntil(() -> passenger(row).status == 4);
		}
		confirmCenter(R.string.car_depart_msg);
		waitUntil(() -> app.getDriverState() == 7 && passenger(1).getShortInfo().toString().equals("到 浦东机场"));
		assertEquals(View.GONE, screen.findViewById(R.id.btn_center_root).getVisibility());

		// the first passenger pays meanwhile by the WeChat pay he chose; the second has not paid
		assertTrue(server.pay(a, 2));
		confirmArrival(0, "乘客已微信支付25元，确认送达吗？");
		assertEquals(7, app.getDriverState());
		confirmArrival(1, screen.getString(R.string.arrive_psg_not_pay_msg, "18.5"));
		waitUntil(() -> screen.getString(R.string.all_passengers_arrived_tip).equals(message()));
		started();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), started().get(0).getComponent().getClassName());
		assertEquals(1, app.getDriverState());

		TripHistoryBean trips = app.getBeanFromJson(routedReply(h -> NetAdapter.getTripHistories(app, 0, 20, h)), TripHistoryBean.class);
		assertEquals(1, trips.data.size());
		assertEquals(offer.udlid, trips.data.get(0).udlid);
		assertEquals(3, trips.data.get(0).pnum);
		assertEquals(4350, trips.data.get(0).trmb);
		assertEquals(2500, trips.data.get(0).prmb);
	}

	private boolean offerShown() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return embedded() != null && texts(embedded().getView()).contains("李四") && rows.getChildCount() == 1;
	}

	private Fragment embedded() {
		return screen.getSupportFragmentManager().findFragmentById(R.id.order_taking_frag);
	}

	/** The passenger of a row, or an empty one while the list reloads. */
	private OrderPassengerInfoBean passenger(int row) {
		View v = rows.getChildAt(row);
		return v == null ? new OrderPassengerInfoBean() : (OrderPassengerInfoBean) v.findViewById(R.id.btn_action).getTag();
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Taps the center button and confirms its dialog. */
	private void confirmCenter(int msg) throws Exception {
		tap(screen.findViewById(R.id.btn_center));
		assertEquals(screen.getString(msg), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Taps the passenger's arrive button: the pay status is asked for and the dialog tells of it. */
	private void confirmArrival(int row, String msg) throws Exception {
		rows.getChildAt(row).findViewById(R.id.btn_action).performClick();
		waitUntil(() -> msg.equals(message()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> passenger(row).status == 5);
	}

	/** The activities started since the last call, oldest first. */
	private List<Intent> started() {
		List<Intent> all = new ArrayList<>();
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			all.add(0, i);
		}
		return all;
	}
}
