/*
 * Pins OrderInfoBean's offer countdown and the display strings of OrderPassengerInfoBean. The
 * countdown cases start from a fresh bean, move to an ofs in seconds, and then to a local deadline
 * fixed by initlocalInvalideTime. The passenger cases build beans with fixed start and end places.
 * They switch the app's UI state through App.handleUiShowByState, which decides whether the short
 * text and map point use the start or the end.
 */
package com.peltevo.carpool.driver.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.bean.OrderInfoBean.OrderPassengerInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offer's time left (the countdown of J12) and the passenger texts and places of J12/J13. */
@RunWith(RobolectricTestRunner.class)
public class OrderInfoBeanTest {

	@Test
	public void offerTimeLeft() {
		OrderInfoBean offer = new OrderInfoBean();
		// A fresh bean reports 1 ms rather than 0, the same floor that a passed deadline gives
		// below.
		assertEquals(1, offer.getLeftTimeBeforeInvalide());
		offer.ofs = 30;
		// Before init, the time left is ofs × 1000: 30 s gives 30000 ms.
		assertEquals(30000, offer.getLeftTimeBeforeInvalide());
		offer.initlocalInvalideTime();
		long left = offer.getLeftTimeBeforeInvalide();
		// After init, the deadline lies above 30000 ms ahead and at most 31000 ms ahead.
		assertTrue(String.valueOf(left), left > 30000 && left <= 31000);
		long deadline = offer.localInvalideTime;
		offer.ofs = 5;
		offer.initlocalInvalideTime();
		// A second init with a new ofs of 5 keeps the first deadline, so the deadline is set only
		// once.
		assertEquals(deadline, offer.localInvalideTime);
		offer.localInvalideTime = System.currentTimeMillis() - 10;
		assertEquals(1, offer.getLeftTimeBeforeInvalide());
	}

	@Test
	public void passengerTextsAndPlaces() {
		OrderPassengerInfoBean p = passenger("王五", 0, "2024-03-05 08:30:00", 1, 3);
		// Type 1 with pnum 3 reads "4座", while type 0 with pnum 2 reads "2人".
		assertEquals("王五 3月5日 08:30 出发 4座", p.getPassengerInfo().toString());
		// A gotime that cannot be parsed prints 时间未知; gosoon 1 prints 尽快上车 even with a null
		// gotime.
		assertEquals("赵六 时间未知 2人", passenger("赵六", 0, "明早", 0, 2).getPassengerInfo().toString());
		assertEquals("钱七 尽快上车 1人", passenger("钱七", 1, null, 0, 1).getPassengerInfo().toString());

		p.status = 4;
		// State (3, 4) picks the start place, and the map point follows: latitude 31.23 is slat.
		// State (3, 5) picks the end: longitude 121.32 is elng.
		state(3, 4);
		assertEquals("从 人民广场出发", p.getShortInfo().toString());
		assertEquals(31.23, p.getLatlng().latitude, 1e-9);
		state(3, 5);
		assertEquals("到 虹桥站", p.getShortInfo().toString());
		assertEquals(121.32, p.getLatlng().longitude, 1e-9);
		p.elat = 0;
		// With elat at 0 and the end chosen, there is no map point.
		assertNull(p.getLatlng());
		p.status = 1;
		// With passenger status 1, the start text is shown even while the app state is still (3,
		// 5).
		assertEquals("从 人民广场出发", p.getShortInfo().toString());

		// rmb is counted in hundredths: 1250 is shown as 12.5元.
		p.rmb = 1250;
		String[] pay = { "", "未支付:12.5元", "已支付:12.5元", "已退款:12.5元" };
		for (int s = 0; s < pay.length; s++) {
			p.paystatus = s;
			// U+FE0F is stripped so the check ignores emoji presentation selectors; paystatus 0
			// gives an empty string.
			assertEquals(pay[s], p.getPayStatusStr().toString().replace("\uFE0F", ""));
		}
	}

	private static void state(int wflg, int orderState) {
		// Only wflg and orderState vary; the other arguments stay fixed at 1, 0, false.
		App.getInstance().handleUiShowByState(wflg, orderState, 1, 0, false);
	}

	private static OrderPassengerInfoBean passenger(String name, int gosoon, String gotime, int type, int pnum) {
		OrderPassengerInfoBean p = new OrderPassengerInfoBean();
		p.name = name;
		p.gosoon = gosoon;
		p.gotime = gotime;
		p.type = type;
		p.pnum = pnum;
		p.saddrname = "人民广场";
		p.eaddrname = "虹桥站";
		p.slat = 31.23;
		p.slng = 121.47;
		p.elat = 31.19;
		p.elng = 121.32;
		return p;
	}
}
