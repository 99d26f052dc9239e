// Stand-in for the AMap location SDK: the options of an AMapLocationClient. Only the interval
// changes what the stand-in client does; the other settings are accepted and kept.
package com.amap.api.location;

public class AMapLocationClientOption {
	public enum AMapLocationMode {
		Battery_Saving, Hight_Accuracy
	}

	AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
	boolean needAddress = true;
	boolean locationCacheEnable = true;
	boolean onceLocationLatest;
	long interval = 2000;

	public void setLocationMode(AMapLocationMode mode) {
		this.mode = mode;
	}

	public void setNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	public void setLocationCacheEnable(boolean enable) {
		this.locationCacheEnable = enable;
	}

	public void setOnceLocationLatest(boolean onceLatest) {
		this.onceLocationLatest = onceLatest;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
}
