// Stand-in for the map SDK's PoiInfo.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class PoiInfo {
	public enum POITYPE {
		POINT, BUS_STATION, BUS_LINE
	}

	public String name;
	public String uid;
	public String address;
	public LatLng location;
	public POITYPE type;
}
