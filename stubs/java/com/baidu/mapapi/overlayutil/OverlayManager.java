// Stand-in for the map SDK's overlayutil OverlayManager: puts a group of markers on a map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;

import java.util.ArrayList;
import java.util.List;

public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	protected final BaiduMap baiduMap;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public OverlayManager(BaiduMap baiduMap) {
		this.baiduMap = baiduMap;
	}

	public abstract List<OverlayOptions> getOverlayOptions();

	public void addToMap() {
		for (OverlayOptions o : getOverlayOptions())
			overlays.add(baiduMap.addOverlay(o));
	}

	public void zoomToSpan() {
	}

	// Position of the marker among those this overlay added, -1 if not one of them.
	protected int indexOf(Marker marker) {
		return overlays.indexOf(marker);
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return false;
	}
}
