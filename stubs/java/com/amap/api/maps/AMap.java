// Stand-in for the AMap map SDK: a renderer, so nothing is drawn. The map keeps its markers and
// the device location its LocationSource reports while my-location is enabled. clickMarker is
// what a tap on a marker does: the OnMarkerClickListener is asked first and, unless it consumed
// the click, the marker's info window from the InfoWindowAdapter is shown (getInfoWindowView)
// until Marker.hideInfoWindow or clear.
package com.amap.api.maps;

import android.location.Location;
import android.view.View;

import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public static final int LOCATION_TYPE_LOCATE = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private boolean locationActive;
	private int myLocationType = LOCATION_TYPE_LOCATE;
	private Location myLocation;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener markerClickListener;
	private Marker infoWindowMarker;
	private View infoWindowView;

	private final Marker.Owner owner = new Marker.Owner() {
		@Override
		public void hideInfoWindow(Marker marker) {
			if (marker == infoWindowMarker) {
				infoWindowMarker = null;
				infoWindowView = null;
			}
		}

		@Override
		public boolean isInfoWindowShown(Marker marker) {
			return marker == infoWindowMarker;
		}
	};

	private final LocationSource.OnLocationChangedListener locationListener = new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setLocationSource(LocationSource source) {
		deactivateLocation();
		locationSource = source;
		activateLocation();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			activateLocation();
		} else {
			deactivateLocation();
		}
	}

	/**
	 * The type is only stored and changes nothing here, whereas in the AMap SDK it sets how the
	 * my-location marker and the map follow the device.
	 */
	public void setMyLocationType(int type) {
		myLocationType = type;
	}

	public Location getMyLocation() {
		return myLocation;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(owner, options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public void clear() {
		markers.clear();
		infoWindowMarker = null;
		infoWindowView = null;
	}

	/**
	 * The AMap SDK's map has no such public method; there a click comes from a tap on the drawn
	 * marker.
	 */
	public void clickMarker(Marker marker) {
		if (!markers.contains(marker)) {
			return;
		}
		if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
			return;
		}
		View view = null;
		if (infoWindowAdapter != null) {
			view = infoWindowAdapter.getInfoWindow(marker);
			if (view == null) {
				view = infoWindowAdapter.getInfoContents(marker);
			}
		}
		infoWindowMarker = view == null ? null : marker;
		infoWindowView = view;
	}

	public View getInfoWindowView() {
		return infoWindowView;
	}

	void activateLocation() {
		if (myLocationEnabled && locationSource != null && !locationActive) {
			locationActive = true;
			locationSource.activate(locationListener);
		}
	}

	void deactivateLocation() {
		if (locationActive && locationSource != null) {
			locationActive = false;
			locationSource.deactivate();
		}
	}
}
