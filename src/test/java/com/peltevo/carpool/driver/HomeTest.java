package com.peltevo.carpool.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.peltevo.carpool.driver.bean.MsgBean;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.service.TtsService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J7: the home screen lists the driver's messages, hides one, switches work and rest, confirms the exit. */
public class HomeTest extends AppTestBase {

	@Test
	public void homeListsHidesMessagesAndSwitchesWork() throws Exception {
		loggedIn();
		String spoken = server.sendMessage(phone, "调度", "明早八点集合", true);
		server.sendMessage(phone, "通知", "本周六系统维护", false);
		while (shadowOf(app).getNextStartedService() != null) {
		}
		setTop(MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
		waitFor(() -> texts(list, R.id.msg_content).size() == 2);
		assertEquals(Arrays.asList("本周六系统维护", "明早八点集合"), texts(list, R.id.msg_content));

		// the unread spoken message of today is queued for speech, the plain one is not
		Intent tts = startedService(TtsService.class, "ttses");
		List<?> queued = (List<?>) tts.getSerializableExtra("ttses");
		assertEquals(1, queued.size());
		assertEquals(spoken, ((MsgBean.MsgItemBean) queued.get(0)).msgid);

		// resting: the centre button starts work, the rest button then shows and rests again
		TextView center = (TextView) main.findViewById(R.id.btn_center_text);
		View rest = main.findViewById(R.id.btn_shouche_root);
		assertEquals(main.getString(R.string.chuche), center.getText().toString());
		assertEquals(View.INVISIBLE, rest.getVisibility());
		tap(main.findViewById(R.id.btn_center));
		waitFor(() -> rest.getVisibility() == View.VISIBLE);
		assertEquals(main.getString(R.string.tingjianzhong), center.getText().toString());
		assertEquals(1, app.getDriverState());
		rest.performClick();
		waitFor(() -> rest.getVisibility() == View.INVISIBLE);
		assertEquals(main.getString(R.string.chuche), center.getText().toString());
		assertEquals(2, app.getDriverState());

		// hiding the first message: the reloaded list (the server's msglist) no longer holds it
		list.getChildAt(0).findViewById(R.id.btn_close).performClick();
		waitFor(() -> texts(list, R.id.msg_content).size() == 1);
		assertEquals(Arrays.asList("明早八点集合"), texts(list, R.id.msg_content));

		main.onBackPressed();
		assertEquals(main.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void restFailingOnTheNetworkClosesTheWaitDialog() throws Exception {
		loggedIn();
		routedReply(h -> NetAdapter.startWork(app, h));
		setTop(MainActivity.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View rest = main.findViewById(R.id.btn_shouche_root);
		waitFor(() -> rest.getVisibility() == View.VISIBLE);
		server.stop();
		try {
			rest.performClick();
			waitFor(() -> main.getString(R.string.retry_network_connect).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server = null;
		}
	}

	/** Like waitUntil, but lets the fake clock run on, so delayed posts and layout passes happen. */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		waitUntil(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			return condition.call();
		});
	}

	/** The texts of the given view in the list's rows, after a layout pass. */
	static List<String> texts(RecyclerView list, int id) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(id);
			if (v instanceof TextView) {
				out.add(((TextView) v).getText().toString());
			}
		}
		return out;
	}

	/** The last start of that service with that extra among those the app made since the last call. */
	Intent startedService(Class<?> service, String extra) {
		Intent found = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			found = service.getName().equals(i.getComponent().getClassName()) && i.hasExtra(extra) ? i : found;
		}
		return found;
	}
}
