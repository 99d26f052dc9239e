/*
 * Checks the common request fields and the login form through the test server. The first test
 * stores a passport in SPUtil and passes contexts that carry a chosen locale. The second registers
 * a driver whose password holds form separators, spaces and thirty Chinese characters, then logs
 * in through NetAdapter with that password and with a short prefix of it.
 */
package com.peltevo.carpool.driver.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;

import com.loopj.android.http.RequestParams;
import com.peltevo.carpool.driver.AppTestBase;
import com.peltevo.carpool.driver.bean.UserBean;
import com.peltevo.carpool.driver.util.SPUtil;

import org.junit.Test;

import java.util.Locale;

/** The request forms every job rests on: the common fields and the RSA `input` form. */
public class NetBaseTest extends AppTestBase {

	@Test
	public void commonFieldsKeepAGivenPassportAndSendLangOnlyWithACountry() {
		// The stored passport must lose to one already in the params.
		SPUtil.getInstant(app).save("passport", "10001_stored");
		RequestParams own = new RequestParams();
		own.add("passport", "10002_given");
		// A locale with only a language, no country, adds no lang field.
		String given = NetBase.appendCommParams(own, locale(new Locale("zh"))).toString();
		assertTrue(given, given.contains("passport=10002_given"));
		assertFalse(given, given.contains("10001_stored"));
		assertFalse(given, given.contains("lang="));

		// The & on both ends lets each field be matched whole as &field&, even the first or last
		// one.
		String stored = "&" + NetBase.appendCommParams(new RequestParams(), locale(Locale.CHINA)).toString() + "&";
		for (String field : new String[] { "passport=10001_stored", "versionCode=1", "version=1.0", "from=android", "lang=zh-CN" }) {
			assertTrue(stored, stored.contains("&" + field + "&"));
		}
		// The imei field must be present with a non-empty value.
		assertTrue(stored, stored.matches(".*&imei=[^&]+&.*"));
	}

	@Test
	public void encryptedFormCarriesSeparatorsSpacesAndLongChineseValues() throws Exception {
		StringBuilder pwd = new StringBuilder("pa ss&w=rd+%");
		for (int i = 0; i < 30; i++) {
			pwd.append('密');
		}
		server.registerDriver(phone, pwd.toString(), "钱师傅");
		// The full password logs in and its first five characters do not, so every character
		// reaches the server intact.
		assertTrue(login(pwd.toString()).isResultSuccess());
		assertFalse(login("pa ss").isResultSuccess());
	}

	private Context locale(Locale locale) {
		// Works on a copy, so the app's own configuration is left unchanged.
		Configuration config = new Configuration(app.getResources().getConfiguration());
		config.setLocale(locale);
		return app.createConfigurationContext(config);
	}

	private UserBean login(String pwd) throws Exception {
		return app.getBeanFromJson(reply(h -> NetAdapter.login(app, phone, pwd, "0", "", h)), UserBean.class);
	}
}
