/*
 * Extends the user bean with a car number, a QR code string, an unread count and an isself flag.
 * Any positive count means unread, and isself is true only at 1.
 */
package com.peltevo.carpool.driver.bean;

public class MyInfoBean extends UserBean {

	private static final long serialVersionUID = 2676416478597291L;

	public String carnum;

	public int unreadnum;
	public String qrcode;

	public int isself;

	public boolean hasUnRead() {
		return unreadnum > 0;
	}

	public boolean isSelf() {
		return 1 == isself;
	}
}
