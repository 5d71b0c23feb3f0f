package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.nortetia.busluchi.common.Util;

import java.util.Map;

import nortetia.android.util.Sqlite3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchWeiZhiTest extends AppTest {

	@Test
	public void pickedStationShowsDistanceLineAndGridAndSavesFavouriteOnce() throws Exception {
		SearchWeiZhi a = Robolectric.buildActivity(SearchWeiZhi.class).setup().get();
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		((EditText) a.findViewById(R.id.search_weizhi_line)).setText("11");
		a.findViewById(R.id.search_weizhi_bt).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The positive and neutral buttons carry the line's two terminals, so the button pressed
		// chooses the direction; the positive one, toward 火车北站, is used below.
		assertEquals("->火车北站 ->东门大桥", d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + " " + d.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
		assertEquals(6, shadowOf(d).getItems().length);
		shadowOf(d).clickOnItem(3);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String found = "开往“火车北站”方向的“11”路车距离“天府广场”还有“2”站";
		// Both must hold at once: 8 overlays on the map and, as the last message, the stop count
		// of 2 for 天府广场.
		waitFor(() -> map.getOverlays().size() == 8 && found.equals(lastMessage()));
		assertEquals("11路", SearchLineTest.text(a, R.id.bus_line));
		// Cell 4 is the picked station; name and select are joined so one comparison checks both,
		// with select 1 marking it.
		Map<?, ?> cell = (Map<?, ?>) ((GridView) a.findViewById(R.id.bus_stations)).getAdapter().getItem(4);
		assertEquals("天府广场1", cell.get("name") + "" + cell.get("select"));
		// Tapped twice on purpose: the count query then proves the second tap added no duplicate
		// row.
		a.findViewById(R.id.bus_favorites).performClick();
		a.findViewById(R.id.bus_favorites).performClick();
		assertEquals("已添加关注", lastMessage());
		assertEquals("1", new Sqlite3(Util.dbfile).getRow("select count(*) from myFavorites where line='11路' and direction='火车北站' and station='天府广场'", 0));
	}

	@Test
	public void typedStationAndTerminalOnAFreshLineGiveThePosition() throws Exception {
		SearchWeiZhi a = Robolectric.buildActivity(SearchWeiZhi.class).setup().get();
		((EditText) a.findViewById(R.id.search_weizhi_line)).setText("18");
		((EditText) a.findViewById(R.id.search_weizhi_station)).setText("天府广场");
		((EditText) a.findViewById(R.id.search_weizhi_last_station)).setText("红星路");
		a.findViewById(R.id.search_weizhi_bt).performClick();
		// No dialog is answered here; typing the station and terminal alone is enough for the
		// message.
		waitFor(() -> "开往“红星路”方向的“18”路车距离“天府广场”还有“2”站".equals(lastMessage()));
		assertEquals("18路", SearchLineTest.text(a, R.id.bus_line));
	}
}
