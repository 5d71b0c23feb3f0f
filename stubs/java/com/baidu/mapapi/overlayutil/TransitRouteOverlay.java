// Stand-in for the map SDK's overlayutil TransitRouteOverlay: a marker where each step starts, and one at the end.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.search.route.TransitRouteLine;

import java.util.ArrayList;
import java.util.List;

public class TransitRouteOverlay extends OverlayManager {
	private TransitRouteLine route;

	public TransitRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(TransitRouteLine route) {
		this.route = route;
	}

	@Override
	public List<OverlayOptions> getOverlayOptions() {
		List<OverlayOptions> list = new ArrayList<OverlayOptions>();
		List<TransitRouteLine.TransitStep> steps = route.getAllStep();
		// Iconless markers only; the SDK's overlay also draws each step as a polyline.
		for (TransitRouteLine.TransitStep s : steps)
			list.add(new MarkerOptions().position(s.getEntrance().getLocation()));
		list.add(new MarkerOptions().position(steps.get(steps.size() - 1).getExit().getLocation()));
		return list;
	}
}
