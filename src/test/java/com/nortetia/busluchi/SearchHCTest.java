/*
 * Tests the transfer search between the two EditText fields. search() taps the search button and
 * waits for a dialog other than the previous one. The tests list the plans, draw a chosen one on
 * the map, copy its steps and check the button is enabled again after cancelling. They also cover
 * a walk-only result, an empty field, an unknown destination, and swapping the two fields.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;

import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRouteResult;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchHCTest extends AppTest {

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own freshly set-up
	 * activity and fields.
	 */
	private SearchHC a = Robolectric.buildActivity(SearchHC.class).setup().get();
	private EditText qd = a.findViewById(R.id.search_hc_qd), zd = a.findViewById(R.id.search_hc_zd);

	private AlertDialog search() throws Exception {
		// The previous dialog is kept so the wait compares identity and only returns once a new
		// dialog has been shown.
		AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.search_hc_change_bt).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void plansListedChosenDrawnAndCopied() throws Exception {
		BaiduMap map = ((MapView) a.findViewById(R.id.bmapView)).getMap();
		qd.setText("天府广场");
		zd.setText("红星路");
		AlertDialog d = search();
		assertArrayEquals(new CharSequence[] { "18路", "11路->58路" }, shadowOf(d).getItems());
		// Plan 1 is the transfer through 11路 and 58路. Confirming it draws three overlays, and the
		// third is a marker at latitude 30.6620.
		shadowOf(d).clickOnItem(1);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> map.getOverlays().size() == 3);
		assertEquals(30.6620, ((Marker) map.getOverlays().get(2)).getPosition().latitude, 1e-9);
		d = search();
		shadowOf(d).clickOnItem(1);
		// The neutral button copies the chosen plan. Each ride becomes a sentence, and the
		// sentences are joined with a semicolon.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
		waitFor(() -> cm.hasPrimaryClip());
		assertEquals("乘坐11路经过2站到春熙路下车;乘坐58路经过1站到红星路下车", cm.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(a.findViewById(R.id.search_hc_change_bt).isEnabled());
		// The negative button dismisses the plan list, and the button must end up enabled again.
		search().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> a.findViewById(R.id.search_hc_change_bt).isEnabled());
	}

	@Test
	public void emptyFieldNoPlanAndSwap() throws Exception {
		// A hand-built result whose only line has one walking step is passed straight to the
		// callback and must list as the single item 步行.
		TransitRouteLine.TransitStep walk = with(with(new TransitRouteLine.TransitStep(), "type", TransitRouteLine.TransitStep.TransitRouteStepType.WAKLING), "instructions", "步行200米");
		TransitRouteResult r = with(new TransitRouteResult(), "lines", List.of(with(new TransitRouteLine(), "steps", List.of(walk))));
		r.error = SearchResult.ERRORNO.NO_ERROR;
		a.onGetTransitRouteResult(r);
		assertArrayEquals(new CharSequence[] { "步行" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		qd.setText("天府广场");
		// With only one field filled, the dialog must ask for both.
		assertEquals("起点站和终点站必须填写", shadowOf(search()).getMessage().toString());
		zd.setText("机场");
		assertEquals("查询失败", shadowOf(search()).getMessage().toString());
		zd.setText("红星路");
		// Swapping exchanges the two texts. The reversed search then lists the transfer in reverse
		// order, 58路 first.
		a.findViewById(R.id.search_hc_change).performClick();
		assertEquals("红星路 天府广场", qd.getText() + " " + zd.getText());
		assertArrayEquals(new CharSequence[] { "18路", "58路->11路" }, shadowOf(search()).getItems());
	}
}
