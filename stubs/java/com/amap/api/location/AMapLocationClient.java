// Stand-in for the AMap location SDK: a device stand-in that, on the option's interval (a Handler
// on the main looper), reads the newest last known fix of any platform LocationManager provider
// and reports it with error code 0, or a non-zero code and a text when there is none.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
	static final int ERROR_NO_FIX = 12;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private AMapLocationClientOption option = new AMapLocationClientOption();
	private boolean started;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			AMapLocation loc = readFix();
			if (listener != null) {
				listener.onLocationChanged(loc);
			}
			if (started && option.interval > 0) {
				handler.postDelayed(this, option.interval);
			}
		}
	};

	public AMapLocationClient(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void setLocationOption(AMapLocationClientOption option) {
		if (option != null) {
			this.option = option;
		}
	}

	public void startLocation() {
		handler.removeCallbacks(tick);
		started = true;
		handler.post(tick);
	}

	public void stopLocation() {
		started = false;
		handler.removeCallbacks(tick);
	}

	public void onDestroy() {
		stopLocation();
		listener = null;
	}

	private AMapLocation readFix() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return new AMapLocation("lbs", ERROR_NO_FIX, "no location service");
		}
		Location best = null;
		try {
			for (String provider : lm.getAllProviders()) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			return new AMapLocation("lbs", ERROR_NO_FIX, "location permission missing");
		}
		if (best == null) {
			return new AMapLocation("lbs", ERROR_NO_FIX, "no location fix available");
		}
		return new AMapLocation(best);
	}
}
