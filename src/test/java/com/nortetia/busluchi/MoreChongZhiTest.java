/*
 * Tests the recharge-point map screen and its six district tabs. Opened from More, it selects the
 * first district and places three markers. A tab tap turns only that tab green and replaces the
 * markers, while a failing district reports an error and leaves one overlay. Destroying the
 * activity while results arrive must start no further searches. Markers are compared as sets of
 * latitudes, so their order on the map does not matter.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MoreChongZhiTest extends AppTest {

	/**
	 * Casts every overlay to Marker, so a non-marker overlay would fail here. Equal latitudes
	 * collapse into one entry in the set.
	 */
	private static Set<Double> lats(BaiduMap map) {
		Set<Double> s = new HashSet<Double>();
		for (Overlay o : map.getOverlays())
			s.add(((Marker) o).getPosition().latitude);
		return s;
	}

	@Test
	public void moreOpensFirstDistrictsPointsOnTheMap() throws Exception {
		More more = Robolectric.buildActivity(More.class).setup().get();
		more.findViewById(R.id.more_chongzhi).performClick();
		MoreChongZhi a = Robolectric.buildActivity(MoreChongZhi.class, shadowOf(more).getNextStartedActivity()).setup().get();
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		// Waiting for exactly three overlays lets the asynchronous search for the first district
		// finish before the tab text and markers are read.
		waitFor(() -> map.getOverlays().size() == 3);
		assertEquals("锦江区", SearchLineTest.text(a, R.id.area1));
		assertEquals(new HashSet<Double>(Arrays.asList(30.6574, 30.6565, 30.6540)), lats(map));
	}

	@Test
	public void chosenTabAloneGreenMapClearedFailureReported() throws Exception {
		MoreChongZhi a = Robolectric.buildActivity(MoreChongZhi.class).setup().get();
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		int[] tabs = { R.id.area1, R.id.area2, R.id.area3, R.id.area4, R.id.area5, R.id.area6 };
		waitFor(() -> map.getOverlays().size() == 3);
		a.findViewById(R.id.area2).performClick();
		// Exactly one tab, the clicked one, must use the green colour, and the other five must use
		// blank.
		for (int t : tabs)
			assertEquals(a.getResources().getColor(t == R.id.area2 ? R.color.green : R.color.blank), ((TextView) a.findViewById(t)).getCurrentTextColor());
		// The latitude set differs from the first district's, although 30.6574 is in both, which
		// shows the old markers were replaced rather than added to.
		waitFor(() -> map.getOverlays().size() == 3);
		assertEquals(new HashSet<Double>(Arrays.asList(30.6574, 30.6580, 30.6642)), lats(map));
		a.findViewById(R.id.area6).performClick();
		waitFor(() -> lastMessage() != null);
		assertEquals("获取高新区公交充值点数据失败", lastMessage());
		// Exactly one overlay remains after the failed district, not zero.
		assertEquals(1, map.getOverlays().size());
	}

	@Test
	public void leavingWhilePointsArriveSearchesNoMore() throws Exception {
		ActivityController<MoreChongZhi> c = Robolectric.buildActivity(MoreChongZhi.class).setup();
		BaiduMap map = ((MapView) c.get().findViewById(R.id.bmapView)).getMap();
		waitFor(() -> map.getOverlays().size() == 3);
		final int[] searches = { 0 };
		// The replacement PoiSearch only counts searchInCity calls. It is put in after the first
		// district has loaded, so earlier searches are not counted.
		with(c.get(), "mPoiSearch", new PoiSearch() {
			@Override
			public void searchInCity(PoiCitySearchOption option) {
				searches[0]++;
			}
		});
		c.get().findViewById(R.id.area2).performClick();
		c.destroy();
		// Waits until no live thread's stack mentions an inner class of MoreChongZhi, so the work
		// started by the area2 click has finished.
		waitFor(() -> !Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).contains("MoreChongZhi$")));
		// Idling the main looper runs anything that work posted. A count of zero then means no
		// search was started after destroy.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, searches[0]);
	}
}
