// Stand-in for the map SDK's MapStatusUpdate.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
}
