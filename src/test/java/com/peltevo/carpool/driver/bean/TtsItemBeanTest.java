package com.peltevo.carpool.driver.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rule J18 rests on: a message is spoken readCount times (2 unless set), never when set to 0. */
public class TtsItemBeanTest {

	@Test
	public void canSpeakUntilReadCountPlays() {
		TtsItemBean item = new TtsItemBean();
		assertTrue(item.canSpeak());
		item.currentCount = 1;
		assertTrue(item.canSpeak());
		item.currentCount = 2;
		assertFalse(item.canSpeak());

		TtsItemBean silent = new TtsItemBean();
		silent.readCount = 0;
		assertFalse(silent.canSpeak());
	}
}
