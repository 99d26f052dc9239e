/*
 * Polling response with two flags: stopup counts only at 1, while any positive autherr reports a
 * user state error.
 */
package com.peltevo.carpool.driver.bean;

public class StatePollingBean extends BaseBean {

	private static final long serialVersionUID = 741842092489114043L;

	public int stopup;
	public int autherr;

	public boolean isStopUpload() {
		return stopup == 1;
	}

	public boolean isUserStateErr() {
		return autherr > 0;
	}
}
