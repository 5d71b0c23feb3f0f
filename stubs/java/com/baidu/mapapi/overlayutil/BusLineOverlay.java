// Stand-in for the map SDK's overlayutil BusLineOverlay: a marker per station.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.busline.BusLineResult;

import java.util.ArrayList;
import java.util.List;

public class BusLineOverlay extends OverlayManager {
	private BusLineResult busLine;

	public BusLineOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(BusLineResult busLine) {
		this.busLine = busLine;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> list = new ArrayList<OverlayOptions>();
		// Iconless station markers only; the SDK's overlay also draws the line itself as a
		// polyline.
		for (BusLineResult.BusStation s : busLine.getStations())
			list.add(new MarkerOptions().position(s.getLocation()));
		return list;
	}
}
