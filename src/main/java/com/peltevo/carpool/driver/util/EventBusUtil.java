/*
 * Holds event types; CoinEvent carries one coin count, fixed when it is built.
 */
package com.peltevo.carpool.driver.util;

public class EventBusUtil {

	public static class CoinEvent {
		private int coinNum ; 
		public CoinEvent(int coinNum) {
			this.coinNum = coinNum;
		}
		
		public int getCoinNum() {
			return coinNum;
		}
		
	}
}
