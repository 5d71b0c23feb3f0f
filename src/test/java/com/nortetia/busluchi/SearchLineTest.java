/*
 * Tests line search. Searching 11 must fill the line name, service times, station grid and map
 * overlays. Picking a station from the position dialog must start BusWeiZhi with that line,
 * station and direction. The tests also cover an empty query, an unknown line and a bus-station
 * POI the search cannot use, plus the menu switch to transfer search. text() is a helper the other
 * test classes reuse.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.PoiResult;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchLineTest extends AppTest {

	@Test
	public void lineShowsTimesGridMapAndPicksStation() throws Exception {
		SearchLine a = Robolectric.buildActivity(SearchLine.class).setup().get();
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		((EditText) a.findViewById(R.id.search_line)).setText("11");
		a.findViewById(R.id.search_line_bt).performClick();
		// The search runs in the background, so the test waits for eight overlays before reading
		// the fields.
		waitFor(() -> map.getOverlays().size() == 8);
		assertEquals("11路 06:30 22:30", text(a, R.id.bus_line) + " " + text(a, R.id.bus_start_time) + " " + text(a, R.id.bus_end_time));
		// Item 7 is the eighth cell and shows index 8, so the displayed indices start at 1.
		Map<?, ?> last = (Map<?, ?>) ((GridView) a.findViewById(R.id.bus_stations)).getAdapter().getItem(7);
		assertEquals("8 东门大桥", last.get("index") + " " + last.get("name"));
		a.findViewById(R.id.search_weizhi_bt).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The position dialog offers six choices. Item 1 with OK must carry 文殊院 as the station and
		// 东门大桥 as the direction.
		assertEquals(6, shadowOf(d).getItems().length);
		shadowOf(d).clickOnItem(1);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The activity starts after the confirm returns, so the test waits until one is queued
		// before taking it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(BusWeiZhi.class.getName(), i.getComponent().getClassName());
		assertEquals("11路 文殊院 东门大桥", i.getStringExtra("line") + " " + i.getStringExtra("station") + " " + i.getStringExtra("direction"));
	}

	@Test
	public void emptyOrUnknownLineSaysSoAndMenuSwitchesSearch() throws Exception {
		SearchLine a = Robolectric.buildActivity(SearchLine.class).setup().get();
		// An empty query shows the hint at once, without a background search.
		a.findViewById(R.id.search_line_bt).performClick();
		assertEquals("请输入公交线路，如“11”", lastMessage());
		((EditText) a.findViewById(R.id.search_line)).setText("99");
		a.findViewById(R.id.search_line_bt).performClick();
		// The button is re-enabled once the search ends, which marks the point where the not-found
		// message can be read.
		waitFor(() -> a.findViewById(R.id.search_line_bt).isEnabled());
		assertEquals("没有找到“99”相关车辆", lastMessage());
		PoiInfo stop = new PoiInfo();
		stop.type = PoiInfo.POITYPE.BUS_STATION;
		// A result whose only POI is a bus station with no other data set must give the 查询失败
		// message.
		a.onGetPoiResult(with(new PoiResult(), "pois", List.of(stop)));
		assertEquals("查询失败", lastMessage());
		a.findViewById(R.id.bar_right).performClick();
		PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The menu's transfer entry starts SearchHC and finishes this activity.
		p.getContentView().findViewById(R.id.search_menu_hc).performClick();
		assertEquals(SearchHC.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/**
	 * Accepts a View or an Activity. Any other argument fails the cast to Activity with
	 * ClassCastException.
	 */
	static String text(Object v, int id) {
		View t = v instanceof View ? ((View) v).findViewById(id) : ((Activity) v).findViewById(id);
		return ((TextView) t).getText().toString();
	}
}
