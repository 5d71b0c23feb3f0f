// Stand-in for the map SDK's BaiduMap: keeps overlays and the marker listener.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private OnMarkerClickListener markerClick;

	public void setMapType(int type) {
	}

	public void setMapStatus(MapStatusUpdate update) {
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay o = options.createOverlay();
		overlays.add(o);
		return o;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void clear() {
		overlays.clear();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClick = listener;
	}

	// A tap on a marker, as the map would report it.
	public boolean performMarkerClick(Marker marker) {
		return markerClick != null && markerClick.onMarkerClick(marker);
	}
}
