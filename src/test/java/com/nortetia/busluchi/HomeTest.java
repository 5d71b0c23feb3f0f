/*
 * Tests the home screen's favourites list. Rows from myFavorites show 0站 first, then live stop
 * counts that refresh later, and an empty table shows the empty view. It also checks row taps, the
 * long-press items and the alert icon, the copied share text, and the bottom navigation popup.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nortetia.busluchi.Adapter.BusDistance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTest {

	static String stops(ListView lv, int row) {
		View v = lv.getChildAt(row);
		// Returns null while the row is not yet laid out as a child, so waitFor just keeps
		// polling.
		return v == null ? null : ((TextView) v.findViewById(R.id.distance)).getText().toString();
	}

	static void menu(ListView lv, int item) {
		// Long-presses the first row and picks an item, then runs the main looper so the item's
		// work is finished before the asserts.
		lv.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int icon(ListView lv) {
		return shadowOf(((ImageView) lv.getChildAt(0).findViewById(R.id.bus_allert)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void favouritesShowZeroThenLiveCountsAgainAfter30s() throws Exception {
		exec("insert into myFavorites values ('11路','东门大桥','盐市口')");
		exec("insert into myFavorites values ('11路','火车北站','天府广场')");
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).create();
		final ListView lv = c.get().findViewById(R.id.bus_list);
		// Rendered after create() alone, before any live count arrives, so it shows the stored 0.
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("0站", ((TextView) row.findViewById(R.id.distance)).getText().toString());
		c.start().resume().visible();
		waitFor(() -> "1站".equals(stops(lv, 0)) && "2站".equals(stops(lv, 1)));
		BusDistance rows = (BusDistance) lv.getAdapter();
		// Editing the row map in place bypasses addObject, so the adapter is notified by hand.
		rows.getItem(0).put("distance", "0");
		rows.notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0站", stops(lv, 0));
		// Sleeping 25 s and then polling for up to 15 s more covers the later refresh that brings
		// the count back to 1.
		Thread.sleep(25000);
		waitFor(() -> "1站".equals(stops(lv, 0)));
		c.pause();
	}

	@Test
	public void noFavouritesShowsEmptyView() {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.my_favorites_none).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.bus_list).getVisibility());
	}

	@Test
	public void rowTapOpensBusWeiZhiAndLongPressMenu() throws Exception {
		exec("insert into myFavorites values ('11路','东门大桥','盐市口')");
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		Home home = c.get();
		final ListView lv = home.findViewById(R.id.bus_list);
		waitFor(() -> "1站".equals(stops(lv, 0)));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Intent i = shadowOf(home).getNextStartedActivity();
		assertEquals(BusWeiZhi.class.getName(), i.getComponent().getClassName());
		// distance carries the live count 1 that the row shows.
		assertEquals("11路|东门大桥|盐市口|1", i.getStringExtra("line") + "|" + i.getStringExtra("direction") + "|"
				+ i.getStringExtra("station") + "|" + i.getStringExtra("distance"));
		// lat comes from the position set in AppTest.
		assertEquals(30.6574, i.getDoubleExtra("lat", 0), 1e-9);
		menu(lv, 0);
		// Item 0 turns the row's alert on and item 1 turns it off; tapping the icon toggles the
		// same state.
		assertEquals(R.drawable.ico_allert_titlebar, icon(lv));
		menu(lv, 1);
		assertEquals(R.drawable.ico_allert_normal, icon(lv));
		lv.getChildAt(0).findViewById(R.id.bus_allert).performClick();
		assertEquals(R.drawable.ico_allert_titlebar, icon(lv));
		lv.getChildAt(0).findViewById(R.id.bus_allert).performClick();
		assertEquals(R.drawable.ico_allert_normal, icon(lv));
		menu(lv, 2);
		ClipboardManager cm = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		// Item 2 copies the share sentence, which includes the current count.
		assertEquals("11路公交车(开往东门大桥)距离盐市口还有1站。", cm.getPrimaryClip().getItemAt(0).getText().toString());
		c.pause();
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void bottomMenuOpensScreens() throws Exception {
		final Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The popup appears after setup. Checking its context skips a popup left over from an
		// earlier activity.
		waitFor(() -> popup() != null && popup().getContentView().getContext() == home);
		PopupWindow p = popup();
		assertTrue(p.isShowing());
		int[] ids = { R.id.nav_fj, R.id.nav_ss, R.id.nav_my, R.id.nav_more };
		Class<?>[] screens = { MoreFuJin.class, SearchLine.class, Mine.class, More.class };
		// ids and screens are paired by index.
		for (int k = 0; k < ids.length; k++) {
			p.getContentView().findViewById(ids[k]).performClick();
			assertEquals(screens[k].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
