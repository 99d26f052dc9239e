/*
 * Response bean with a showtip flag that reads as true only when it equals 1.
 */
package com.peltevo.carpool.driver.bean;

public class JmStateBean extends BaseBean {

	private static final long serialVersionUID = -2564884171667164463L;

	public int showtip;

	public boolean showTip() {
		return 1 == showtip;
	}
}
