// Stand-in for the map SDK's Marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
	private final LatLng position;
	private final int zIndex;
	private final BitmapDescriptor icon;

	Marker(LatLng position, int zIndex, BitmapDescriptor icon) {
		this.position = position;
		this.zIndex = zIndex;
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public int getZIndex() {
		return zIndex;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}
}
