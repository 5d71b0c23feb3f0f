// Stand-in for the map SDK's overlayutil OverlayManager: puts a group of markers on a map.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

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
		if (overlays.isEmpty())
			return;
		double s = 90, w = 180, n = -90, e = -180;
		for (Overlay o : overlays) {
			LatLng p = ((Marker) o).getPosition();
			s = Math.min(s, p.latitude);
			n = Math.max(n, p.latitude);
			w = Math.min(w, p.longitude);
			e = Math.max(e, p.longitude);
		}
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(s, w), new LatLng(n, e))));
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
