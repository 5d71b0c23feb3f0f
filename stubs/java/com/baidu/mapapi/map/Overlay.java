// Stand-in for the map SDK's Overlay.
package com.baidu.mapapi.map;

public abstract class Overlay {
}
