/*
 * Runs three login attempts on one LoginActivity: no password, a wrong one, then the right one.
 * Each attempt is checked by a toast, the stored passport or the activity it starts.
 */
package com.peltevo.carpool.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.peltevo.carpool.driver.net.NetAdapter;
import com.peltevo.carpool.driver.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** J2: the driver logs in with phone and password; an empty password is refused on the spot. */
public class LoginTest extends AppTestBase {

	@Test
	public void loginOpensMainAndStoresPassport() throws Exception {
		server.registerDriver(phone, password, "王师傅");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		setTop(LoginActivity.class);
		EditText name = (EditText) login.findViewById(R.id.edit_name);
		EditText pwd = (EditText) login.findViewById(R.id.edit_pwd);

		name.setText(phone);
		login.findViewById(R.id.btn_login).performClick();
		// An empty password sets an animation on the password field and shows the pls_input_pwd
		// toast.
		assertNotNull(pwd.getAnimation());
		assertEquals(login.getString(R.string.pls_input_pwd), ShadowToast.getTextOfLatestToast());

		pwd.setText("wrong-" + password);
		login.findViewById(R.id.btn_login).performClick();
		// The second toast answers the wrong password. The passport stays "" because nothing was
		// stored.
		waitUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("", NetAdapter.getPassport(login));

		pwd.setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// Only the successful login starts an activity, so the test waits for that.
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The passport stored in SPUtil must match the one NetAdapter returns. The phone is stored
		// as well.
		String passport = (String) SPUtil.getInstant(app).get("passport", "");
		assertEquals(passport, NetAdapter.getPassport(app));
		assertEquals(phone, SPUtil.getInstant(app).get("phone", ""));
	}
}
