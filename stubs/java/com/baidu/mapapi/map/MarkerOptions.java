// Stand-in for the map SDK's MarkerOptions.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	/**
	 * Ignored in this stub, unlike the SDK, where zIndex sets the marker's drawing order.
	 */
	public MarkerOptions zIndex(int zIndex) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	Overlay createOverlay() {
		return new Marker(position, icon);
	}
}
