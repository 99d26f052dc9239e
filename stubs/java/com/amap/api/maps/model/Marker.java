// Stand-in for the AMap map SDK: a marker on an AMap, holding its options. Its info window is
// shown by AMap.clickMarker and held by the map (AMap.getInfoWindowView).
package com.amap.api.maps.model;

public class Marker {
	/** Told when the marker's info window is hidden; set by the map that holds the marker. */
	public interface Owner {
		void hideInfoWindow(Marker marker);

		boolean isInfoWindowShown(Marker marker);
	}

	private final MarkerOptions options;
	private final Owner owner;

	public Marker(Owner owner, MarkerOptions options) {
		this.owner = owner;
		this.options = options;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public String getTitle() {
		return options.title;
	}

	public BitmapDescriptor getIcon() {
		return options.icon;
	}

	public void hideInfoWindow() {
		owner.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return owner.isInfoWindowShown(this);
	}
}
