// Stand-in for the map SDK's BusLineResult.
package com.baidu.mapapi.search.busline;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Date;
import java.util.List;

public class BusLineResult extends SearchResult {
	public static class BusStation extends RouteNode {
		BusStation(String title, LatLng location) {
			super(title, location);
		}
	}

	String name;
	Date startTime;
	Date endTime;
	List<BusStation> stations;

	public String getBusLineName() {
		return name;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public List<BusStation> getStations() {
		return stations;
	}
}
