package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class BusDistanceTest extends AppTest {
	ListView lv;

	int icon() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(((ImageView) lv.getChildAt(0).findViewById(R.id.bus_allert)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void homeAlertTogglesRowIcon() throws Exception {
		exec("insert into myFavorites values ('11路','东门大桥','盐市口')");
		ActivityController<Home> c = Robolectric.buildActivity(Home.class).setup();
		lv = c.get().findViewById(R.id.bus_list);
		String seen = "";
		for (int item : new int[] { 0, 0, 1, 1, -1, -1 }) {
			if (item < 0)
				lv.getChildAt(0).findViewById(R.id.bus_allert).performClick();
			else {
				lv.getChildAt(0).performLongClick();
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			}
			seen += icon() == R.drawable.ico_allert_titlebar ? "on " : icon() == R.drawable.ico_allert_normal ? "off " : "? ";
		}
		c.destroy();
		assertEquals("on on off off on off ", seen);
	}
}
