// Stand-in for the map SDK's SDKInitializer (no native engine to load here).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
