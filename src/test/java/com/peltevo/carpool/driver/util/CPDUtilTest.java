/*
 * Pins CPDUtil's rules by example: checkPwdFormat is true for a weak password (one repeated
 * character, or a straight run up or down), and fenToYuan writes fen as yuan without trailing
 * zeros.
 */
package com.peltevo.carpool.driver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the password forms (J3, J6) and the money texts (J8, J10, J13) rest on. */
public class CPDUtilTest {

	@Test
	public void weakPasswordsAreRepeatsOrStraightRuns() {
		for (String weak : new String[] { "111111", "123456", "654321", "abcdefg" }) {
			assertTrue(weak, CPDUtil.checkPwdFormat(weak));
		}
		// A lone character, pairs, alternations and a one-step gap such as 123457 are not weak.
		for (String ok : new String[] { "123457", "112233", "121212", "pass1357", "a" }) {
			assertFalse(ok, CPDUtil.checkPwdFormat(ok));
		}
	}

	@Test
	public void fenToYuanDropsTrailingZerosOnly() {
		assertEquals("12.5", CPDUtil.fenToYuan(1250));
		assertEquals("0.01", CPDUtil.fenToYuan(1));
		// Whole yuan lose the point as well, so 1000 fen gives 10.
		assertEquals("10", CPDUtil.fenToYuan(1000));
		assertEquals("0", CPDUtil.fenToYuan(0));
		assertEquals("1999.99", CPDUtil.fenToYuan(199999));
	}
}
