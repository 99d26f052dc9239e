package com.peltevo.carpool.driver.service;

import static com.peltevo.carpool.driver.service.StatePollingTest.nextService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.peltevo.carpool.driver.AppTestBase;
import com.peltevo.carpool.driver.bean.MsgBean;
import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.TtsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J18: pushed messages are fetched, each spoken twice (pausable), then marked read on the server. */
public class TtsTest extends AppTestBase {

	private int startId = 1;

	@Test
	public void pushedMessagesAreSpokenTwiceThenRead() throws Exception {
		loggedIn();
		String later = server.sendMessage(phone, "通知", "请注意安全", true); // 5 chars: 1 s a play
		String newest = server.sendMessage(phone, "天气", "明天下雨", true); // 4 chars: 0.8 s a play
		server.sendMessage(phone, "账单", "本周账单已出", false);
		assertEquals(2, unreadSpoken().size());

		app.requestPushedMessage(app);
		ServiceController<TtsService> tts = Robolectric.buildService(TtsService.class, nextService(app, TtsService.class)).create();
		tts.startCommand(0, startId);
		waitUntil(() -> TtsUtil.getInstance().isSpeaking());

		// newest first; in its second play the driver's speech is paused, and nothing goes on
		idle(1000);
		app.pauseTts(app);
		deliver(tts);
		idle(10000);
		assertEquals(2, unreadSpoken().size());
		app.resumeTts(app);
		deliver(tts);
		idle(600);
		waitUntil(() -> !unreadSpoken().contains(newest));
		assertTrue(unreadSpoken().contains(later));

		// the home list offers the messages again: the one being spoken is not queued twice, the bill not at all
		ArrayList<MsgBean.MsgItemBean> listed = app.getBeanFromJson(routedReply(h -> NetAdapter.getMsgList(app, 0, 20, h)), MsgBean.class).data;
		assertEquals(3, listed.size());
		app.addTtsList(app, listed);
		deliver(tts);
		idle(2000);
		assertFalse(TtsUtil.getInstance().isSpeaking());
		waitUntil(() -> unreadSpoken().isEmpty());
	}

	@Test
	public void aMessageNotToBeSpokenLetsTheNextOneSpeak() throws Exception {
		loggedIn();
		server.sendMessage(phone, "通知", "请注意安全", true);
		server.sendMessage(phone, "天气", "明天下雨", true);
		ArrayList<MsgBean.MsgItemBean> pushed = app.getBeanFromJson(routedReply(h -> NetAdapter.getPushedMsgList(app, h)), MsgBean.class).data;
		pushed.get(0).readCount = 0;

		app.addTtsList(app, pushed);
		Robolectric.buildService(TtsService.class, nextService(app, TtsService.class)).create().startCommand(0, startId);
		waitUntil(() -> TtsUtil.getInstance().isSpeaking());
		idle(2000);
		waitUntil(() -> unreadSpoken().isEmpty());
	}

	private void deliver(ServiceController<TtsService> tts) {
		tts.withIntent(nextService(app, TtsService.class)).startCommand(0, ++startId);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Ids of the play-out messages the server holds as unread. */
	private List<String> unreadSpoken() throws Exception {
		List<String> ids = new ArrayList<>();
		for (MsgBean.MsgItemBean m : app.getBeanFromJson(routedReply(h -> NetAdapter.getPushedMsgList(app, h)), MsgBean.class).data) {
			ids.add(m.msgid);
		}
		return ids;
	}
}
