package com.peltevo.carpool.driver.util;

import android.util.Base64;

public class MBase64Utils {

	/** standard Base64 without line breaks */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
