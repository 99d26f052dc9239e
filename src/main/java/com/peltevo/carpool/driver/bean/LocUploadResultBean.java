/*
 * Response bean whose stopup flag reads as true only when it equals 1.
 */
package com.peltevo.carpool.driver.bean;

public class LocUploadResultBean extends BaseBean {

	private static final long serialVersionUID = 1174836544878456237L;
	public int stopup;

	public boolean isStopUpload() {
		return stopup == 1;
	}
}
