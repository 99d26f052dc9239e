package com.peltevo.carpool.driver;

import android.os.Bundle;

import com.amap.api.maps.MapView;

/**
 * Base for screens with a map. The subclass finds mMapView and calls its onCreate; the other
 * lifecycle calls are passed on here.
 */
public class ActivityMapBase extends BaseActivity {

	protected MapView mMapView;

	@Override
	protected void onResume() {
		super.onResume();
		if (mMapView != null) {
			mMapView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMapView != null) {
			mMapView.onPause();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}
}
