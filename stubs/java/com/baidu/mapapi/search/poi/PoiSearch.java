// Stand-in for the map SDK's PoiSearch: asks the map API host's /sdk/poi.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
	private OnGetPoiSearchResultListener listener;

	public static PoiSearch newInstance() {
		return new PoiSearch();
	}

	public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Both searches return nothing in this stub, unlike the SDK, where each returns a boolean
	 * telling whether the request was sent.
	 */
	public void searchInCity(PoiCitySearchOption option) {
		search("city", option.city, "keyword", option.keyword);
	}

	public void searchNearby(PoiNearbySearchOption option) {
		search("keyword", option.keyword, "location", option.location.latitude + "," + option.location.longitude,
				"radius", String.valueOf(option.radius));
	}

	public void destroy() {
		listener = null;
	}

	private void search(String... params) {
		final PoiResult result = new PoiResult();
		new SearchRequest(result, "poi", params) {
			@Override
			protected void read(JSONObject json) throws Exception {
				JSONArray a = json.getJSONArray("results");
				List<PoiInfo> list = new ArrayList<PoiInfo>();
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					PoiInfo p = new PoiInfo();
					p.name = o.getString("name");
					p.uid = o.getString("uid");
					p.address = o.getString("address");
					p.location = new LatLng(o.getDouble("lat"), o.getDouble("lng"));
					p.type = PoiInfo.POITYPE.valueOf(o.getString("type"));
					list.add(p);
				}
				result.pois = list;
			}

			@Override
			protected void answer() {
				if (listener != null)
					listener.onGetPoiResult(result);
			}
		}.start();
	}
}
