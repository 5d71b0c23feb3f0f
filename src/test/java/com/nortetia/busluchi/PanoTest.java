/*
 * Tests the panorama tour list and scene viewer. openList waits for the expected row count with
 * the footer gone. openScene waits for the bar title, the cached face images and a shown bitmap
 * that matches the cached front face. The tests cover cached thumbnails, reopening from the saved
 * list, zoom steps and scene switching. Switching must drop a scene whose path leaves the cache
 * folder. The tests also cover offline reads and the messages for a failed fetch or a missing
 * saved copy.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.nortetia.busluchi.common.Util;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PanoTest extends AppTest {
	/**
	 * Every cached file the tests check is resolved under this folder.
	 */
	private final String cache = Util.getAppPath() + "/cache";

	private ListView openList(int rows) throws Exception {
		// A null-or-zero check is not enough here, so both the row count and the footer count are
		// tested.
		final ListView lv = (ListView) Robolectric.buildActivity(PanoList.class).setup().get().findViewById(R.id.pano_list);
		// Once rows are in, the loading footer is gone.
		waitFor(() -> lv.getAdapter().getCount() - lv.getFooterViewsCount() == rows && (rows == 0 || lv.getFooterViewsCount() == 0));
		return lv;
	}

	private PanoInfo openScene(Intent i, final String title) throws Exception {
		final PanoInfo pi = Robolectric.buildActivity(PanoInfo.class, i).setup().get();
		final File face = new File(cache + "/wenshu/shanmen/mobile_f.jpg");
		// A null title skips the title check. Comparing one pixel of the shown bitmap with the
		// decoded front face ties the view to the cached image, and mobile_u.jpg must exist as
		// well.
		waitFor(() -> (title == null || title.equals(bar(pi))) && new File(face.getParent(), "mobile_u.jpg").exists() && pi.getShownBitmap() != null
				&& pi.getShownBitmap().getPixel(9, 9) == BitmapFactory.decodeFile(face.getPath()).getPixel(9, 9));
		return pi;
	}

	private static String bar(PanoInfo pi) {
		return ((TextView) pi.findViewById(R.id.bar_text)).getText().toString();
	}

	private static Intent tour() {
		// Builds an intent for the tour named 文殊院, whose tour.xml path is relative, as the url
		// extra.
		return new Intent(RuntimeEnvironment.getApplication(), PanoInfo.class).putExtra("title", "文殊院").putExtra("url", "wenshu/tour.xml");
	}

	@Test
	public void tourListWithCachedThumbsOpensFirstSceneAndZooms() throws Exception {
		More more = Robolectric.buildActivity(More.class).setup().get();
		more.findViewById(R.id.more_pano).performClick();
		assertEquals(PanoList.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		final ListView lv = openList(2);
		assertEquals("文殊院", ((Map) lv.getAdapter().getItem(0)).get("title"));
		waitFor(() -> new File(cache + "/wenshu/thumb.jpg").exists()
				&& ((ImageView) lv.getChildAt(0).findViewById(R.id.pano_img)).getDrawable() != null);
		assertTrue(new File(cache + "/pano_list.json").exists());
		// This second open runs with pano_list.json already present and expects item 0 to carry no
		// url.
		assertNull(((Map) openList(2).getAdapter().getItem(0)).get("url"));
		lv.performItemClick(null, 0, 0);
		PanoInfo pi = openScene(shadowOf((PanoList) lv.getContext()).getNextStartedActivity(), "文殊院山门");
		ZoomControls zc = (ZoomControls) pi.findViewById(R.id.zoomControls);
		// ZoomControls puts the zoom-out button first and zoom-in second. Zooming in narrows the
		// field of view to 80, and zooming out brings it back to 90.
		zc.getChildAt(1).performClick();
		assertEquals(80f, pi.getCamera().getFov(), 0);
		zc.getChildAt(0).performClick();
		assertEquals(90f, pi.getCamera().getFov(), 0);
	}

	@Test
	public void sceneSwitchDropsSceneEscapingCacheFolder() throws Exception {
		PanoInfo pi = openScene(tour(), "文殊院山门");
		// The escaping scene 越界 is chosen first and 大雄宝殿 second, and the menu must list three
		// scenes both times.
		for (String s : new String[] { "越界", "大雄宝殿" }) {
			pi.findViewById(R.id.pano_bt).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			List<CharSequence> items = Arrays.asList(shadowOf(d).getItems());
			assertEquals(3, items.size());
			shadowOf(d).clickOnItem(items.indexOf(s));
		}
		waitFor(() -> "文殊院-大雄宝殿".equals(bar(pi)));
		// The bar shows the tour and scene names joined by a dash. No file x under the cache
		// folder means the escaping scene wrote nothing there.
		assertFalse(new File(cache + "/x").exists());
	}

	@Test
	public void offlineReadsSavedListAndScene() throws Exception {
		openList(2);
		openScene(tour(), "文殊院山门");
		// Offline with the proxy also pointed at port 1, both the list and the scene must come
		// from what the first two opens saved.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		System.setProperty("http.proxyPort", "1");
		// The thumbnail entry becomes the local cached path instead of a remote one.
		assertEquals(cache + "/wenshu/thumb.jpg", ((Map) openList(2).getAdapter().getItem(0)).get("thumb"));
		// The title is not checked here, only the cached images and the shown bitmap.
		openScene(tour(), null);
	}

	@Test
	public void failedFetchOrNoSavedCopyShowsMessage() throws Exception {
		// Online but failing, the list and the scene each show the fetch-failed message.
		System.setProperty("http.proxyPort", "1");
		openList(0);
		waitFor(() -> "获取全景数据失败".equals(lastMessage()));
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(PanoInfo.class, tour()).setup();
		waitFor(() -> "获取全景数据失败".equals(lastMessage()));
		// Offline with nothing saved, the missing-cache message appears at once, without waiting.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		openList(0);
		assertEquals("本地缓存文件不存在或已被删除", lastMessage());
		Robolectric.buildActivity(PanoInfo.class, tour()).setup();
		assertEquals("本地缓存文件不存在或已被删除", lastMessage());
	}
}
