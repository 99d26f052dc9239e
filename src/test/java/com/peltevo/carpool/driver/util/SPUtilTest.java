package com.peltevo.carpool.driver.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stored settings the launch (J1) and the background jobs (J15, J16) read. */
@RunWith(RobolectricTestRunner.class)
public class SPUtilTest {

	@Test
	public void anUnsavedBooleanGivesTheDefaultAskedFor() {
		assertEquals(true, SPUtil.getInstant(RuntimeEnvironment.getApplication()).get("never_saved", true));
	}
}
