/*
 * Tests the nearby-lines list. open() starts MoreFuJin and waits for the loading footer to go,
 * row() joins a row's four text fields, and favs() dumps the myFavorites table. The tests expect
 * one row per line and direction with its stop distance, and a tap on a row opens BusLineInfo with
 * that row's extras. The long-press menu must follow only once even when the station holds a
 * quote, and copy and share use one sentence. A missing station and a failed fetch are each
 * checked.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.busluchi.common.Util;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.util.Map;

import nortetia.android.util.Sqlite3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MoreFuJinTest extends AppTest {
	/**
	 * Set by open() and read by the tests afterwards, so open() must run first.
	 */
	ListView lv;

	MoreFuJin open() throws Exception {
		MoreFuJin a = Robolectric.buildActivity(MoreFuJin.class).setup().get();
		lv = a.findViewById(R.id.bus_list);
		// A footer count of zero is taken as loading done. The failure test also waits on it, so
		// the failed path must drop the footer too.
		waitFor(() -> lv.getFooterViewsCount() == 0);
		return a;
	}

	static String favs() {
		// Opens the database file afresh and closes it after the query, so each call reads what
		// the app has stored.
		Sqlite3 db = new Sqlite3(Util.dbfile);
		String s = db.getRowAll("select * from myFavorites").toString();
		db.close();
		return s;
	}

	static String row(View r) {
		String s = "";
		// Fields are joined as line, last station, station and distance with single spaces, and
		// trim drops the final space.
		for (int id : new int[] { R.id.line_name, R.id.last_station, R.id.station_name, R.id.distance })
			s += ((TextView) r.findViewById(id)).getText() + " ";
		return s.trim();
	}

	@Test
	public void listsEachNearbyLineAndDirectionOnceAndOpensLine() throws Exception {
		MoreFuJin a = open();
		String rows = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			rows += row(lv.getAdapter().getView(i, null, lv)) + ",";
		// Each line appears twice, once per direction, and no pair repeats.
		assertEquals("11路 东门大桥 天府广场 0站,11路 火车北站 天府广场 2站,18路 红星路 天府广场 2站,18路 宽窄巷子 天府广场 1站,", rows);
		shadowOf(lv).performItemClick(3);
		Intent go = shadowOf(a).getNextStartedActivity();
		assertEquals(BusLineInfo.class.getName(), go.getComponent().getClassName());
		assertEquals("18路 宽窄巷子 天府广场", go.getStringExtra("line") + " " + go.getStringExtra("direction") + " " + go.getStringExtra("station"));
	}

	@Test
	public void longPressFollowsOnceEvenWithQuoteCopiesAndShares() throws Exception {
		MoreFuJin a = open();
		((Map<String, String>) lv.getItemAtPosition(1)).put("station", "天府'广场");
		// Item 0 is tapped twice on the same row, yet the table must hold one row. Item 1 then
		// copies and item 2 shares.
		for (int item : new int[] { 0, 0, 1, 2 }) {
			lv.getChildAt(1).performLongClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			if (item == 0)
				assertEquals("已添加关注", lastMessage());
		}
		assertEquals("[{line=11路, station=天府'广场, direction=火车北站}]", favs());
		// Built from row 1's line, direction, station and distance of 2站, and expected both on the
		// clipboard and as the shared WeChat text.
		String copied = "11路公交车(开往火车北站)距离天府'广场还有2站。";
		assertEquals(copied, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals(copied, ((WXTextObject) req.message.mediaObject).text);
	}

	@Test
	public void noStationShowsMessageAndFailureJustEndsLoading() throws Exception {
		// A latitude of 0 is expected to lead to the no-station message.
		Util.myLatitude = 0;
		open();
		assertEquals("在附近没有找到有公交站", lastMessage());
		ShadowAlertDialog.reset();
		// With the proxy port set to 1 the fetch fails. The test expects no message at all and an
		// empty list.
		System.setProperty("http.proxyPort", "1");
		open();
		assertNull(lastMessage());
		assertEquals(0, lv.getAdapter().getCount());
	}
}
