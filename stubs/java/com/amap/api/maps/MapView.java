// Stand-in for the AMap map SDK: a plain View (nothing is drawn) that keeps its AMap and follows
// the host's lifecycle: my-location is asked for while resumed and dropped on pause.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
	private final AMap map = new AMap();

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AMap getMap() {
		return map;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
		map.activateLocation();
	}

	public void onPause() {
		map.deactivateLocation();
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
		map.deactivateLocation();
		map.clear();
	}
}
