// Stand-in for the map SDK's BusLineSearch: asks the map API host's /sdk/busline.
package com.baidu.mapapi.search.busline;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BusLineSearch {
	private OnGetBusLineSearchResultListener listener;

	public static BusLineSearch newInstance() {
		return new BusLineSearch();
	}

	public void setOnGetBusLineSearchResultListener(OnGetBusLineSearchResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns nothing here, while the SDK's searchBusLine returns a boolean telling whether the
	 * request went out.
	 */
	public void searchBusLine(BusLineSearchOption option) {
		final BusLineResult result = new BusLineResult();
		new SearchRequest(result, "busline", "city", option.city, "uid", option.uid) {
			@Override
			protected void read(JSONObject json) throws Exception {
				SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.CHINA);
				JSONArray a = json.getJSONArray("stations");
				List<BusLineResult.BusStation> list = new ArrayList<BusLineResult.BusStation>();
				for (int i = 0; i < a.length(); i++) {
					JSONObject o = a.getJSONObject(i);
					list.add(new BusLineResult.BusStation(o.getString("title"), new LatLng(o.getDouble("lat"), o.getDouble("lng"))));
				}
				result.name = json.getString("name");
				result.startTime = time.parse(json.getString("startTime"));
				result.endTime = time.parse(json.getString("endTime"));
				result.stations = list;
			}

			@Override
			protected void answer() {
				if (listener != null)
					listener.onGetBusLineResult(result);
			}
		}.start();
	}

	public void destroy() {
		listener = null;
	}
}
