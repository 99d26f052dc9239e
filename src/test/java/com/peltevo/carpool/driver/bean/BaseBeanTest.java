/*
 * Pins how BaseBean classifies replies and which tip it shows, and the persistence round trip of
 * UserBean. Replies are parsed through App.getBeanFromJson. The login is saved under
 * "CacheUserBean", NetAdapter's static mUserBean is cleared by reflection, and getUserBean must
 * then rebuild the user from the file. It runs under the plain Robolectric runner, without
 * AppTestBase.
 */
package com.peltevo.carpool.driver.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peltevo.carpool.driver.App;
import com.peltevo.carpool.driver.R;
import com.peltevo.carpool.driver.net.NetAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

/** The reply rules the screens branch on, and the stored login that NetAdapter reads back. */
@RunWith(RobolectricTestRunner.class)
public class BaseBeanTest {

	/**
	 * Cast to App so getBeanFromJson can be called.
	 */
	private final App app = (App) RuntimeEnvironment.getApplication();

	@Test
	public void succFailAndEmptyRepliesAndTheirTips() {
		BaseBean succ = app.getBeanFromJson("{\"ret\":\"succ\",\"tip\":\"\"}", BaseBean.class);
		BaseBean fail = app.getBeanFromJson("{\"ret\":\"fail\",\"tip\":\"消息不存在\"}", BaseBean.class);
		// a reply that never came (a network failure hands the lists "") is neither
		BaseBean empty = app.getBeanFromJson("", MsgBean.class);
		assertTrue(succ.isResultSuccess() && !succ.isResultFailed());
		assertTrue(fail.isResultFailed() && !fail.isResultSuccess());
		assertFalse(empty.isResultSuccess() || empty.isResultFailed());
		assertEquals("消息不存在", fail.getShowTip(app));
		// Only the failed reply shows its own tip; the success reply, whose tip is empty, and the
		// empty reply both fall back to error_unknown.
		assertEquals(app.getString(R.string.error_unknown), succ.getShowTip(app));
		assertEquals(app.getString(R.string.error_unknown), empty.getShowTip(app));
	}

	@Test
	public void storedLoginIsReadBackByNetAdapter() throws Exception {
		UserBean user = app.getBeanFromJson("{\"ret\":\"succ\",\"passport\":\"10001_ab12\",\"name\":\"王师傅\",\"pollingtime\":60}", UserBean.class);
		assertTrue(user.saveToFile(app, "CacheUserBean"));
		// Without clearing the cache, getUserBean could hand back the in-memory user and never
		// read the file.
		forgetUser();
		UserBean back = NetAdapter.getUserBean(app);
		assertEquals("10001_ab12", back.passport);
		assertEquals("王师傅", back.getName(app));
		assertEquals(60, back.pollingtime);
		assertTrue(back.isResultSuccess());

		// nothing stored, or a file that is no bean: no user
		assertTrue(app.deleteFile("CacheUserBean"));
		forgetUser();
		assertNull(NetAdapter.getUserBean(app));
		// Mode 0 is MODE_PRIVATE, so this replaces the file's content with bytes that are not
		// JSON.
		try (FileOutputStream out = app.openFileOutput("CacheUserBean", 0)) {
			out.write("not a bean".getBytes());
		}
		// An unparseable file gives null instead of throwing.
		assertNull(BaseBean.loadFromFile(app, "CacheUserBean"));
	}

	private static void forgetUser() throws Exception {
		// The field name has to match NetAdapter's static field exactly, or getDeclaredField
		// throws.
		Field f = NetAdapter.class.getDeclaredField("mUserBean");
		f.setAccessible(true);
		f.set(null, null);
	}
}
