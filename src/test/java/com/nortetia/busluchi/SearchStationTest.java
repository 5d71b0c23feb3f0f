/*
 * Tests station search. search() fills the field, taps the button and waits for it to be enabled
 * again. The tests cover a found station with its lines, times and the matching grid cell marked,
 * and a name that matches several stations. They also cover an unknown name and results that
 * arrive after the back button was pressed.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchStationTest extends AppTest {

	/**
	 * Field initialisers run for each test method's new instance, so every test starts from a
	 * fresh SearchStation.
	 */
	private SearchStation a = Robolectric.buildActivity(SearchStation.class).setup().get();

	private void search(String s) throws Exception {
		((EditText) a.findViewById(R.id.search_station)).setText(s);
		a.findViewById(R.id.search_station_bt).performClick();
		// The button is re-enabled when the search ends, so results can be read right after this
		// returns.
		waitFor(() -> a.findViewById(R.id.search_station_bt).isEnabled());
	}

	@Test
	public void stationListsLinesWithTimesAndMarkedGrid() throws Exception {
		search("天府广场站");
		// The station name in the field loses the 站 suffix typed by the user.
		assertEquals("天府广场", SearchLineTest.text(a, R.id.search_station));
		ListView list = a.findViewById(R.id.search_station_result_list);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("18路 07:00 21:00", SearchLineTest.text(row, R.id.bus_line) + " " + SearchLineTest.text(row, R.id.bus_start_time) + " " + SearchLineTest.text(row, R.id.bus_end_time));
		GridView grid = row.findViewById(R.id.bus_stations);
		Map<?, ?> cell = (Map<?, ?>) grid.getAdapter().getItem(2);
		// Only the cell for the searched station has select set, to 1, and cell 1 has none.
		assertEquals("天府广场1", cell.get("name") + "" + cell.get("select"));
		assertNull(((Map<?, ?>) grid.getAdapter().getItem(1)).get("select"));
		// The row's right button opens BusLineInfo for that line, with the searched station.
		row.findViewById(R.id.bus_right).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(BusLineInfo.class.getName(), i.getComponent().getClassName());
		assertEquals("18路 天府广场", i.getStringExtra("line") + " " + i.getStringExtra("station"));
	}

	@Test
	public void resultsArrivingAfterLeavingShowNoDialog() throws Exception {
		// Back is pressed first. The later unknown and ambiguous searches must then raise no
		// dialog at all.
		a.findViewById(R.id.bar_back).performClick();
		search("机场");
		search("门");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ambiguousNameOffersCandidatesUnknownNameSaysSo() throws Exception {
		search("门");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The ambiguous name lists both candidates in this order, and choosing item 1 writes 新南门
		// into the field.
		assertArrayEquals(new CharSequence[] { "东门大桥", "新南门" }, shadowOf(d).getItems());
		shadowOf(d).clickOnItem(1);
		assertEquals("新南门", SearchLineTest.text(a, R.id.search_station));
		search("机场");
		assertEquals("没有找到“机场”相关的公交站", lastMessage());
	}
}
