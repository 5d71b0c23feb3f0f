// Stand-in for the map SDK's MapStatus: the centre and, after a span zoom, the area shown.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
	public final LatLng target;
	public final LatLngBounds bound;

	MapStatus(LatLng target, LatLngBounds bound) {
		this.target = target;
		this.bound = bound;
	}
}
