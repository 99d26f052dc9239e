package com.peltevo.carpool.driver;

import static com.peltevo.carpool.driver.HomeTest.texts;
import static com.peltevo.carpool.driver.HomeTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.peltevo.carpool.driver.net.NetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** J11: the message list pages 20 at a time, marks the unread ones and dates, and reports back to the profile. */
public class MsgListTest extends AppTestBase {

	@Test
	public void messageListPagesAndClearsTheProfileBadge() throws Exception {
		loggedIn();
		server.sendMessage(phone, "通知", "消息0", false);
		TripsTest.call(app, h -> NetAdapter.getMsgList(app, 0, 20, h));
		for (int i = 1; i <= 20; i++) {
			server.sendMessage(phone, "通知", "消息" + i, false);
		}
		ActivityMy my = Robolectric.buildActivity(ActivityMy.class).setup().get();
		View badge = my.findViewById(R.id.msg_badge);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		my.findViewById(R.id.msg).performClick();
		ShadowActivity.IntentForResult open = shadowOf(my).getNextStartedActivityForResult();

		ActivityForFragmentNormal host = Robolectric.buildActivity(ActivityForFragmentNormal.class, open.intent).setup().get();
		RecyclerView list = (RecyclerView) host.findViewById(R.id.recycler_view);
		// the second page (one message) comes when the first page's end is shown
		waitFor(() -> texts(list, R.id.msg_content).size() == 21);
		List<String> texts = texts(list, R.id.msg_content);
		assertEquals("消息20", texts.get(0));
		assertEquals("消息0", texts.get(20));
		// one date for all: a header on the first row only; unread badges on all but the one read before
		assertEquals(1, visible(list, R.id.msg_date));
		assertEquals(20, visible(list, R.id.msg_badge));
		assertEquals(View.GONE, list.getChildAt(20).findViewById(R.id.msg_badge).getVisibility());

		assertEquals(Activity.RESULT_OK, shadowOf(host).getResultCode());
		shadowOf(my).receiveResult(open.intent, shadowOf(host).getResultCode(), null);
		waitFor(() -> badge.getVisibility() == View.GONE);
	}

	static int visible(RecyclerView list, int id) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			n += v != null && v.getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return n;
	}
}
