// Stand-in for the map SDK's TransitRouteLine.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.VehicleInfo;

import java.util.List;

public class TransitRouteLine {
	public static class TransitStep {
		public enum TransitRouteStepType {
			BUSLINE, SUBWAY, WAKLING
		}

		TransitRouteStepType type;
		VehicleInfo vehicle;
		RouteNode entrance;
		RouteNode exit;
		String instructions;

		public TransitRouteStepType getStepType() {
			return type;
		}

		public VehicleInfo getVehicleInfo() {
			return vehicle;
		}

		public RouteNode getEntrance() {
			return entrance;
		}

		public RouteNode getExit() {
			return exit;
		}

		/**
		 * RoutePlanSearch never sets this, so it is null here, unlike the SDK's step description.
		 */
		public String getInstructions() {
			return instructions;
		}
	}

	List<TransitStep> steps;

	public List<TransitStep> getAllStep() {
		return steps;
	}
}
