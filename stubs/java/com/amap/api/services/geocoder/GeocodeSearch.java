// Stand-in for the AMap search SDK: reverse geocoding handed on to android.location.Geocoder on a
// worker thread; the listener hears on the main looper, code 1000 with the first address line,
// or code 1001 and no address when the Geocoder has none or fails.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class GeocodeSearch {
	public static final String GPS = "gps";
	static final int CODE_OK = 1000;
	static final int CODE_NO_ADDRESS = 1001;

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context;
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String line = null;
				try {
					List<Address> found = new Geocoder(context).getFromLocation(
							query.point.getLatitude(), query.point.getLongitude(), 1);
					if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0) {
						line = found.get(0).getAddressLine(0);
					}
				} catch (Exception e) {
					line = null;
				}
				final RegeocodeResult result = line == null ? null
						: new RegeocodeResult(new RegeocodeAddress(line));
				main.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onRegeocodeSearched(result, result == null ? CODE_NO_ADDRESS : CODE_OK);
						}
					}
				});
			}
		}).start();
	}
}
