/*
 * Holds an amount in fen and formats it for display as yuan text with the 元 suffix, using
 * CPDUtil.fenToYuan.
 */
package com.peltevo.carpool.driver.bean;

import com.peltevo.carpool.driver.util.CPDUtil;

public class BalanceBean extends BaseBean {

	private static final long serialVersionUID = -5284107936194818971L;

	public int data;

	public String getBalance() {
		return CPDUtil.fenToYuan(data) + "元";
	}
}
