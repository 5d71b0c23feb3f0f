/*
 * Checks the weather list on Home, one row for today, and the three-day forecast in WeaterListSan
 * opened from Home or More. A row counts as ready only once its icon has a drawable. The helpers
 * read the row views that the ListView has laid out. The forecast test also checks that a second
 * opening reuses the downloaded icon file, since its modification time stays the same.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.busluchi.common.Util;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WeatherTest extends AppTest {

	/**
	 * Reads from a laid-out child view; getChildAt gives null for a row not on screen.
	 */
	static String text(ListView lv, int row, int id) {
		return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
	}

	/**
	 * False until the row exists and its icon view holds a drawable.
	 */
	static boolean iconShown(ListView lv, int row) {
		View v = lv.getChildAt(row);
		ImageView i = v == null ? null : v.findViewById(R.id.weater_ico);
		return i != null && i.getDrawable() != null;
	}

	static ListView forecast(Intent i) throws Exception {
		Activity a = Robolectric.buildActivity(WeaterListSan.class, i).setup().get();
		final ListView lv = a.findViewById(R.id.weater_list);
		waitFor(() -> iconShown(lv, 0) && iconShown(lv, 1) && iconShown(lv, 2));
		return lv;
	}

	@Test
	public void homeShowsTodayAndMoreOpensForecast() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		final ListView lv = home.findViewById(R.id.weater_list);
		waitFor(() -> iconShown(lv, 0));
		assertEquals(1, lv.getCount());
		// The title depends on the date, so only its form is checked: a weekday, then month and
		// day.
		assertTrue(text(lv, 0, R.id.weater_title).matches("周.+月.+日"));
		assertEquals("北风微风,多云,18 ~ 12℃", text(lv, 0, R.id.weater_info));
		home.findViewById(R.id.weater_more).performClick();
		assertEquals(WeaterListSan.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void forecastShowsThreeDaysAndDownloadsIconsOnce() throws Exception {
		More more = Robolectric.buildActivity(More.class).setup().get();
		more.findViewById(R.id.more_water).performClick();
		Intent i = shadowOf(more).getNextStartedActivity();
		ListView lv = forecast(i);
		assertEquals(3, lv.getCount());
		assertEquals("东北风3-4级,小雨,15 ~ 10℃", text(lv, 1, R.id.weater_info));
		assertEquals("无持续风向微风,阴,16 ~ 11℃", text(lv, 2, R.id.weater_info));
		assertTrue(text(lv, 2, R.id.weater_title).matches("周.+月.+日"));
		File icon = new File(Util.getAppPath(), "xiaoyu.png");
		assertTrue(icon.length() > 0);
		// Backdates the icon to 1000000 ms; a rewrite on the second opening would change this, so
		// an equal value shows the saved file was reused.
		icon.setLastModified(1000000);
		forecast(i);
		assertEquals(1000000, icon.lastModified());
	}
}
