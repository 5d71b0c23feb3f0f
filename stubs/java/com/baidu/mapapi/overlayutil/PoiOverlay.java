// Stand-in for the map SDK's overlayutil PoiOverlay: a marker per POI.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.ArrayList;
import java.util.List;

public class PoiOverlay extends OverlayManager {
	private PoiResult poiResult;

	public PoiOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(PoiResult poiResult) {
		this.poiResult = poiResult;
	}

	public PoiResult getPoiResult() {
		return poiResult;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> list = new ArrayList<OverlayOptions>();
		// Each POI gets an iconless marker here; the SDK's overlay marks at most ten, with
		// numbered icons.
		for (PoiInfo p : poiResult.getAllPoi())
			list.add(new MarkerOptions().position(p.location));
		return list;
	}

	public boolean onPoiClick(int i) {
		return false;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		int i = indexOf(marker);
		return i >= 0 && onPoiClick(i);
	}
}
