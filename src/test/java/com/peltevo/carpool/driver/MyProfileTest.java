/*
 * Fills the server with a driver profile, two trips and two messages through the same NetAdapter
 * calls the app makes. It then opens ActivityMy and checks what the screen shows and what its rows
 * start. waitFor lets the fake clock run while the loopj replies arrive.
 */
package com.peltevo.carpool.driver;

import static com.peltevo.carpool.driver.HomeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.peltevo.carpool.driver.net.NetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J8: the profile shows the driver, car, balance and unread badge; checks the version; opens trips and messages. */
public class MyProfileTest extends AppTestBase {

	@Test
	public void profileShowsDriverBalanceAndOpensLists() throws Exception {
		loggedIn();
		String passport = NetAdapter.getPassport(app);
		// Sets the driver's name, plate and colour. TripsTest.call returns only after the reply
		// has arrived.
		TripsTest.call(app, h -> NetAdapter.uploadDriverBaseInfo(app, passport, "粤B12345", "", "", "李四",
				"", "", "白", "", h));
		TripsTest.trip(app, "广州", "深圳", 0);
		TripsTest.trip(app, "佛山", "珠海", 0);
		server.sendMessage(phone, "通知", "本周六系统维护", false);
		server.sendMessage(phone, "通知", "请按时年检", false);

		ActivityMy my = Robolectric.buildActivity(ActivityMy.class).setup().get();
		TextView balance = (TextView) my.findViewById(R.id.balance);
		// Once the balance text is filled, the other profile fields are read as loaded.
		waitFor(() -> balance.getText().length() > 0);
		assertEquals("李四", text(my, R.id.name));
		assertEquals(phone, text(my, R.id.phone_num));
		assertEquals("粤B12345", text(my, R.id.car_num));
		assertEquals("21元", balance.getText().toString());
		assertEquals(View.VISIBLE, my.findViewById(R.id.msg_badge).getVisibility());

		// no newer release than this build: the check says so
		my.findViewById(R.id.version).performClick();
		waitFor(() -> my.getString(R.string.ver_tip_is_new).equals(ShadowToast.getTextOfLatestToast()));
		// No newer release was found, so the version badge stays GONE.
		assertEquals(View.GONE, my.findViewById(R.id.version_badge).getVisibility());

		my.findViewById(R.id.xingcheng).performClick();
		// The trips row opens ActivityForFragmentNormal for a result, with TripHistoryListFrag
		// named in "frag".
		assertEquals("com.peltevo.carpool.driver.frag.TripHistoryListFrag",
				shadowOf(my).getNextStartedActivityForResult().intent.getStringExtra("frag"));
		shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes one click a frame
		my.findViewById(R.id.msg).performClick();
		ShadowActivity.IntentForResult msgs = shadowOf(my).getNextStartedActivityForResult();
		// RequestToMsgList is the request code MsgListTest answers, and that answer clears the
		// message badge.
		assertEquals(ActivityMy.RequestToMsgList, msgs.requestCode);
		assertEquals("com.peltevo.carpool.driver.frag.MsgListFrag", msgs.intent.getStringExtra("frag"));
		assertEquals(ActivityForFragmentNormal.class.getName(), msgs.intent.getComponent().getClassName());
		// Runs the frame left pending, so ButterKnife accepts clicks again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the text of a TextView on the given activity by its id.
	 */
	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
