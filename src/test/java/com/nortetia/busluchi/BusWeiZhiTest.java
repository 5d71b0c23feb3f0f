/*
 * Tests the bus-position screen for 11路 toward 东门大桥 against the stub data. It covers the header,
 * the row marks for the bus, the user's stop and the alert stop, and reversing direction. It also
 * covers the popup actions (save, map, share), the alert that rings and vibrates, and an unknown
 * line. Each test builds the activity through open or directly and waits with waitFor for the
 * background loads; the @After method destroys it.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.busluchi.common.Util;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class BusWeiZhiTest extends AppTest {
	/**
	 * Kept so close() can destroy the activity after each test. A test that destroys the activity
	 * itself sets this to null.
	 */
	ActivityController<BusWeiZhi> c;
	BusWeiZhi a;
	ListView lv;

	/** Started as Home starts it for a favourite row. */
	void open(String station) throws Exception {
		Intent i = new Intent().putExtra("line", "11路").putExtra("distance", "0").putExtra("direction", "东门大桥")
				.putExtra("station", station).putExtra("lat", Util.myLatitude).putExtra("lng", Util.myLongitude);
		c = Robolectric.buildActivity(BusWeiZhi.class, i).setup();
		a = c.get();
		lv = a.findViewById(R.id.bus_list);
		// Ready once the destination text is set and all eight stops of the line are listed.
		waitFor(() -> text(R.id.bus_wz_dest).length() > 0 && lv.getAdapter().getCount() == 8);
	}

	@After
	public void close() {
		if (c != null)
			c.destroy();
	}

	String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	String rows() {
		String s = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View r = lv.getAdapter().getView(i, null, lv);
			ImageView img = r.findViewById(R.id.bus_wz_img);
			// GONE means the row has no mark; otherwise the drawable's resource id tells which
			// mark is shown.
			int res = img.getVisibility() == View.GONE ? 0 : shadowOf(img.getDrawable()).getCreatedFromResId();
			// Each row becomes its name plus 车 for the bus, 人 for the user's stop or 铃 for the
			// alert stop, followed by a comma.
			s += ((TextView) r.findViewById(R.id.bus_wz_name)).getText()
					+ (res == R.drawable.red_car ? "车" : res == R.drawable.red_person ? "人" : res == R.drawable.ico_allert_titlebar ? "铃" : "") + ",";
		}
		return s;
	}

	void menu(int id) {
		a.findViewById(R.id.bar_right).performClick();
		// The menu is a popup window, so the item is looked up in the latest popup's content view.
		shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	@Test
	public void showsLineWithUserStationAndBus() throws Exception {
		open("盐市口");
		waitFor(() -> text(R.id.bus_wz_num).equals("1"));
		// The destination is laid out one character per line.
		assertEquals("11路 06:30-22:30 东\n门\n大\n桥\n", text(R.id.bus_line) + " " + text(R.id.bus_start_time) + "-" + text(R.id.bus_end_time) + " " + text(R.id.bus_wz_dest));
		// The bus at 天府广场 is one stop before 盐市口, which matches the count of 1 awaited above.
		assertEquals("火车北站,人民北路,文殊院,骡马市,天府广场车,盐市口人,春熙路,东门大桥,", rows());
	}

	@Test
	public void reverseAndAlertOnALineThatFailedToLoadDoNothing() throws Exception {
		// 99路 has no stub data, so the line load fails with the message waited for below.
		c = Robolectric.buildActivity(BusWeiZhi.class, new Intent().putExtra("line", "99路").putExtra("station", "盐市口")).setup();
		a = c.get();
		waitFor(() -> "获取线路信息失败".equals(lastMessage()));
		a.findViewById(R.id.bus_wz_bt).performClick();
		menu(R.id.bus_tixing);
		// With no line loaded, the alert list offers no stops.
		assertEquals(0, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
	}

	@Test
	public void reverseFlipsDirectionAndBusMark() throws Exception {
		open("盐市口");
		a.findViewById(R.id.bus_wz_bt).performClick();
		assertEquals("火\n车\n北\n站\n", text(R.id.bus_wz_dest));
		// Reversed, the list starts at 东门大桥 and the bus mark moves to 春熙路, just before 盐市口 in the
		// new direction.
		waitFor(() -> rows().equals("东门大桥,春熙路车,盐市口人,天府广场,骡马市,文殊院,人民北路,火车北站,"));
	}

	@Test
	public void menuSavesOnceEvenWithQuoteOpensMapAndShares() throws Exception {
		// A quote in the station name checks that saving, the map intent and the share text keep
		// it unchanged.
		open("盐'市口");
		menu(R.id.bus_shoucang);
		// Saving twice must still leave a single favourite row.
		menu(R.id.bus_shoucang);
		assertEquals("已添加关注", lastMessage());
		assertEquals("[{line=11路, station=盐'市口, direction=东门大桥}]", MoreFuJinTest.favs());
		menu(R.id.bus_map);
		Intent go = shadowOf(a).getNextStartedActivity();
		assertEquals(BusLineInfo.class.getName(), go.getComponent().getClassName());
		assertEquals("11路 东门大桥 盐'市口", go.getStringExtra("line") + " " + go.getStringExtra("direction") + " " + go.getStringExtra("station"));
		menu(R.id.bus_share);
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals("11路公交车(开往东门大桥)距离盐'市口还有0站。", ((WXTextObject) req.message.mediaObject).text);
	}

	@Test
	public void alertMarksNearbyStopAndRingsAtDestination() throws Exception {
		final ShadowMediaPlayer[] ring = { null };
		// Every created player is captured so the test can see whether the ring started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((p, s) -> ring[0] = s);
		open("盐市口");
		waitFor(() -> text(R.id.bus_wz_num).equals("1"));
		// A new position is set through the shared Util fields before an alert stop is chosen.
		Util.myLatitude = 30.6850;
		Util.myLongitude = 104.0710;
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		menu(R.id.bus_tixing);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// A fix is simulated after each alert choice so the screen receives a location update.
		shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		// Option 1 puts the bell on 文殊院 next to the bus at 人民北路, and nothing rings yet.
		waitFor(() -> rows().equals("火车北站,人民北路车,文殊院铃,骡马市,天府广场,盐市口人,春熙路,东门大桥,"));
		assertNull(ring[0]);
		menu(R.id.bus_tixing);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
		// Option 0 makes the next update start the alarm sound and the vibrator.
		waitFor(() -> ring[0] != null && ring[0].getState() == ShadowMediaPlayer.State.STARTED);
		assertTrue(shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		c.destroy();
		c = null;
		// Destroying the screen must also unregister its location listener.
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
	}
}
