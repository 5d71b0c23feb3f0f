// Stand-in for the map SDK's RoutePlanSearch: asks the map API host's /sdk/transit.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchRequest;
import com.baidu.mapapi.search.core.VehicleInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RoutePlanSearch {
	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns nothing here, unlike the SDK's transitSearch, which returns a boolean telling
	 * whether the request was issued.
	 */
	public void transitSearch(TransitRoutePlanOption option) {
		final TransitRouteResult result = new TransitRouteResult();
		new SearchRequest(result, "transit", "city", option.city, "from", option.from.name, "to", option.to.name) {
			@Override
			protected void read(JSONObject json) throws Exception {
				JSONArray routes = json.getJSONArray("routes");
				List<TransitRouteLine> lines = new ArrayList<TransitRouteLine>();
				for (int i = 0; i < routes.length(); i++) {
					JSONArray a = routes.getJSONObject(i).getJSONArray("steps");
					TransitRouteLine line = new TransitRouteLine();
					line.steps = new ArrayList<TransitRouteLine.TransitStep>();
					for (int j = 0; j < a.length(); j++) {
						JSONObject o = a.getJSONObject(j);
						TransitRouteLine.TransitStep step = new TransitRouteLine.TransitStep();
						step.type = TransitRouteLine.TransitStep.TransitRouteStepType.valueOf(o.getString("type"));
						step.vehicle = new VehicleInfo(o.getString("title"), o.getInt("passStationNum"));
						step.entrance = node(o.getJSONObject("entrance"));
						step.exit = node(o.getJSONObject("exit"));
						line.steps.add(step);
					}
					lines.add(line);
				}
				result.lines = lines;
			}

			@Override
			protected void answer() {
				if (listener != null)
					listener.onGetTransitRouteResult(result);
			}
		}.start();
	}

	private static RouteNode node(JSONObject o) throws Exception {
		return new RouteNode(o.getString("title"), new LatLng(o.getDouble("lat"), o.getDouble("lng")));
	}

	public void destroy() {
		listener = null;
	}
}
