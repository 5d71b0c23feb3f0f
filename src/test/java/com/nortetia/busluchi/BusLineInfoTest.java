/*
 * Drives the line-map screen for 11路 against the stub data. It checks the header times, which
 * station in the grid starts selected, choosing another destination from the dialog, and the
 * marker that choice adds. It ends with a bus-line result fed in directly.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import com.baidu.mapapi.search.busline.BusLineResult;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class BusLineInfoTest extends AppTest {

	@Test
	public void lineDrawnWith24HourTimesAndDestinationMarked() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BusLineInfo.class).putExtra("line", "11路").putExtra("distance", "")
				.putExtra("direction", "").putExtra("station", "天府广场").putExtra("lat", 30.6574).putExtra("lng", 104.0658);
		BusLineInfo a = Robolectric.buildActivity(BusLineInfo.class, i).setup().get();
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		// Nine overlays means the line has been drawn. waitFor keeps the main looper running while
		// the search completes.
		waitFor(() -> map.getOverlays().size() == 9);
		assertEquals("11路 06:30 22:30", SearchLineTest.text(a, R.id.bus_line) + " " + SearchLineTest.text(a, R.id.bus_start_time) + " "
				+ SearchLineTest.text(a, R.id.bus_end_time));
		GridView grid = a.findViewById(R.id.bus_stations);
		// The station from the intent starts selected: grid item 4 is 天府广场 with select "1".
		assertEquals("天府广场1", ((Map<?, ?>) grid.getAdapter().getItem(4)).get("name") + "" + ((Map<?, ?>) grid.getAdapter().getItem(4)).get("select"));
		a.findViewById(R.id.bar_right).performClick();
		// Picking item 7 moves the selection there and clears it from item 4.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(7);
		assertEquals("1", ((Map<?, ?>) grid.getAdapter().getItem(7)).get("select"));
		assertNull(((Map<?, ?>) grid.getAdapter().getItem(4)).get("select"));
		// The choice adds a tenth overlay, the destination marker at index 9.
		Marker m = (Marker) map.getOverlays().get(9);
		assertEquals(R.drawable.icon_map_long_press_marker, m.getIcon().getResourceId());
		assertEquals(30.6535, m.getPosition().latitude, 1e-9);
		// The map SDK fills these fields itself, so reflection sets them to build a result the
		// stub never returns.
		BusLineResult r = with(with(with(with(new BusLineResult(), "name", "机场专线"), "startTime", new Date()), "endTime", new Date()), "stations", new ArrayList<>());
		r.error = SearchResult.ERRORNO.NO_ERROR;
		a.onGetBusLineResult(r);
		assertEquals("机场专线", SearchLineTest.text(a, R.id.bus_line));
	}
}
