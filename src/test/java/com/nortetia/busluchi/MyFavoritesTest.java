/*
 * Seeds two favourites and opens MyFavorites through the intent that Mine starts. The list must
 * show each row with its distance. The long-press menu deletes one row and copies the other. With
 * no favourites, the empty view is visible.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MyFavoritesTest extends AppTest {

	MyFavorites open() {
		Mine mine = Robolectric.buildActivity(Mine.class).setup().get();
		mine.findViewById(R.id.my_favorites).performClick();
		return Robolectric.buildActivity(MyFavorites.class, shadowOf(mine).getNextStartedActivity()).setup().get();
	}

	@Test
	public void listsLiveRowsDeletesAndCopies() throws Exception {
		exec("insert into myFavorites values ('11路','东门大桥','盐市口')");
		exec("insert into myFavorites values ('11路','火车北站','天府广场')");
		MyFavorites a = open();
		final ListView lv = a.findViewById(R.id.bus_list);
		// Rows fill asynchronously, so the test waits for two child views before reading them.
		waitFor(() -> lv.getChildCount() == 2);
		assertEquals("11路 东门大桥 盐市口 1站", MoreFuJinTest.row(lv.getChildAt(0)));
		assertEquals("11路 火车北站 天府广场 2站", MoreFuJinTest.row(lv.getChildAt(1)));
		// Because 1 - i picks the item, row 0 gets item 1 (copy) and row 1 gets item 0 (delete).
		// The copy therefore comes from the 盐市口 row, and the 天府广场 row is removed.
		for (int i : new int[] { 0, 1 }) {
			lv.getChildAt(i).performLongClick();
			assertEquals("删除关注", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1 - i);
		}
		assertEquals("数据已删除", lastMessage());
		// The adapter and the table must both be down to the one surviving row.
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("东门大桥", ((Map<?, ?>) lv.getAdapter().getItem(0)).get("direction"));
		assertEquals("[{line=11路, station=盐市口, direction=东门大桥}]", MoreFuJinTest.favs());
		assertEquals("11路公交车(开往东门大桥)距离盐市口还有1站。",
				((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void noneShowsEmptyView() {
		assertEquals(View.VISIBLE, open().findViewById(R.id.my_favorites_none).getVisibility());
	}
}
