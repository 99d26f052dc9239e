/*
 * Base user profile with phone, name, logo, star, passport, status and two time fields. name
 * starts empty and enableum defaults to the string 1.
 */
package com.peltevo.carpool.driver.bean;

import android.content.Context;
import android.text.TextUtils;

import com.peltevo.carpool.driver.R;

public class UserBean extends BaseBean {
	private static final long serialVersionUID = -442327657930359133L;

	public String phone;
	public String name = "";
	public String logo;
	public String enableum = "1";
	public int star;
	/** 通行证 */
	public String passport;
	public long latlngtime, pollingtime;

	public int status;

	/**
	 * Falls back to the app name when name is null or empty, so the display always has text.
	 */
	public String getName(Context context) {
		return !TextUtils.isEmpty(name) ? name : context
				.getString(R.string.app_name);
	}
}
