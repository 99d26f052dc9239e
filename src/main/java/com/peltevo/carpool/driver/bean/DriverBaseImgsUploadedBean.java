/*
 * Response bean with a stricter success check than the base class. It passes only when the base
 * check succeeds and all four image fields, caridpic, dpic, upic and carpic, are non-empty.
 */
package com.peltevo.carpool.driver.bean;

import android.text.TextUtils;

public class DriverBaseImgsUploadedBean extends BaseBean {

	private static final long serialVersionUID = 4509942756782046611L;

	public String caridpic, dpic, upic, carpic;

	@Override
	public boolean isResultSuccess() {
		boolean superSucc = super.isResultSuccess();
		// A null or empty value in any one of the four image fields makes the result false, even
		// when the base response succeeded.
		if (superSucc && (!TextUtils.isEmpty(caridpic) && !TextUtils.isEmpty(dpic) && !TextUtils.isEmpty(upic) && !TextUtils.isEmpty(carpic))) {
			return true;
		}
		return false;
	}

}
