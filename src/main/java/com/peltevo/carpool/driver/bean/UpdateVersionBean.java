/*
 * Update check result with every field kept as a string, including the isnew and isforce flags.
 * The Gson annotation binds isnew to the JSON key isnew.
 */
package com.peltevo.carpool.driver.bean;

import com.google.gson.annotations.SerializedName;

public class UpdateVersionBean extends BaseBean {

	private static final long serialVersionUID = 5836568108110267853L;

	@SerializedName("isnew")
	public String isnew;

	public String version;

	public String note;
	public String isforce;
	public String apkaddr;

}
