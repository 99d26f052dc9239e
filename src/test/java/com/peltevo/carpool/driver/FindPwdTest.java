/*
 * Resets a forgotten password on FindPwdActivity. The phone number requests an SMS code, and the
 * code the server recorded is typed back with a new password. The reset is then proved by logging
 * in through NetAdapter with the new and the old password.
 */
package com.peltevo.carpool.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.peltevo.carpool.driver.RegisterTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.net.NetAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J6: a driver who forgot his password sets a new one with an SMS code and goes back to login. */
public class FindPwdTest extends AppTestBase {

	@Test
	public void resetWithCodeOpensLoginAndOnlyTheNewPasswordWorks() throws Exception {
		// Registered with the old password, which the last assertion shows no longer logs in.
		server.registerDriver(phone, password, "赵师傅");
		FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
		setTop(FindPwdActivity.class);
		TextView send = (TextView) find.findViewById(R.id.tv_send_msg_code);
		text(find, R.id.edit_name, phone);
		send.performClick();
		// The send button turns disabled once the code request is answered. Its text then starts
		// the countdown at 60.
		waitUntil(() -> !send.isEnabled());
		assertEquals(find.getString(R.string.get_msg_code_wait, 60), send.getText().toString());
		assertEquals(View.VISIBLE, find.findViewById(R.id.pwd_layout).getVisibility());

		// lastCode returns the code the server issued for this phone.
		text(find, R.id.edit_msg_code, server.lastCode(phone));
		text(find, R.id.edit_pwd, "123456");
		text(find, R.id.edit_pwd_again, "123456");
		find.findViewById(R.id.btn_ok).performClick();
		// No wait precedes this check, so "123456" is refused on the spot with the pwd_is_lianxu
		// toast.
		assertEquals(find.getString(R.string.pwd_is_lianxu), ShadowToast.getTextOfLatestToast());

		String newPwd = "new2468x";
		text(find, R.id.edit_pwd, newPwd);
		text(find, R.id.edit_pwd_again, newPwd);
		find.findViewById(R.id.btn_ok).performClick();
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The mask compares only the CLEAR_TASK bit, so other flags on the intent do not matter.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		assertTrue(find.isFinishing());
		assertEquals(find.getString(R.string.reset_succ), ShadowToast.getTextOfLatestToast());

		assertTrue(login(newPwd).isResultSuccess());
		assertFalse(login(password).isResultSuccess());
	}

	/**
	 * Sends the same login request as AppTestBase.loggedIn and parses the reply into a UserBean.
	 */
	private UserBean login(String pwd) throws Exception {
		return app.getBeanFromJson(reply(h -> NetAdapter.login(app, phone, pwd, "0", "", h)), UserBean.class);
	}
}
