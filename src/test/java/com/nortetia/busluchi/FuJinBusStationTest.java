/*
 * Opens the nearby-stations map at a given point. Nearby stops must become overlays, and tapping
 * one lists the lines through that stop and opens the chosen line's map. A point with no stop
 * nearby must get a message instead.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class FuJinBusStationTest extends AppTest {

	private FuJinBusStation open(double lat, double lng) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FuJinBusStation.class).putExtra("lat", lat).putExtra("lng", lng);
		return Robolectric.buildActivity(FuJinBusStation.class, i).setup().get();
	}

	@Test
	public void nearbyStationsDrawnTapListsLinesAndOpensLineMap() throws Exception {
		FuJinBusStation a = open(30.6574, 104.0658);
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		// Four overlays means the nearby search has been drawn. Overlay 1 is the 天府广场 marker whose
		// dialog is checked below.
		waitFor(() -> map.getOverlays().size() == 4);
		map.performMarkerClick((Marker) map.getOverlays().get(1));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("经过“天府广场”的公交车有", shadowOf(d).getTitle().toString());
		assertArrayEquals(new CharSequence[] { "11路", "18路" }, shadowOf(d).getItems());
		// Item 1 is 18路, which is passed to BusLineInfo together with the station.
		shadowOf(d).clickOnItem(1);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(BusLineInfo.class.getName(), i.getComponent().getClassName());
		assertEquals("18路 天府广场", i.getStringExtra("line") + " " + i.getStringExtra("station"));
	}

	@Test
	public void noStationNearbySaysSo() throws Exception {
		// This point is far from the stub's stops, so the search finds none.
		open(30.0, 103.0);
		waitFor(() -> lastMessage() != null);
		assertEquals("在附近没有找到有公交车站", lastMessage());
	}
}
