// Stand-in for the map SDK's BaiduMap: keeps type, status, overlays and the marker listener.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private int mapType = MAP_TYPE_NORMAL;
	private MapStatus status;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private OnMarkerClickListener markerClick;

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.status;
	}

	public MapStatus getMapStatus() {
		return status;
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
