// Stand-in for the map SDK's TransitRouteResult.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class TransitRouteResult extends SearchResult {
	List<TransitRouteLine> lines;

	public List<TransitRouteLine> getRouteLines() {
		return lines;
	}
}
