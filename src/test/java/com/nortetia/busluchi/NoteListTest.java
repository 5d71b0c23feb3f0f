/*
 * Tests the paged notice list. open(rows) starts NoteList and waits for at least that many
 * non-footer rows, or for rows 0 until a message shows. notes() counts the cached myNotes rows.
 * The tests cover a first page of ten with a footer, loading the final three on scroll, and
 * caching each notice once. They also cover opening and sharing a notice, falling back to the
 * cache when a fetch fails, and reading myNotes when offline.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.busluchi.common.Util;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;

import nortetia.android.util.Sqlite3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class NoteListTest extends AppTest {

	private NoteList open(final int rows) throws Exception {
		// Resetting the shadow dialogs first keeps a message from an earlier open from being taken
		// as this one's.
		ShadowAlertDialog.reset();
		final NoteList nl = Robolectric.buildActivity(NoteList.class).setup().get();
		// The footer is subtracted because the adapter count includes it. For rows 0 an empty list
		// alone does not show loading ended, so a message is also required.
		waitFor(() -> list(nl).getAdapter().getCount() - list(nl).getFooterViewsCount() >= rows && (rows > 0 || lastMessage() != null));
		return nl;
	}

	private static ListView list(NoteList nl) {
		return (ListView) nl.findViewById(R.id.note_list);
	}

	private static String notes() {
		Sqlite3 db = new Sqlite3(Util.dbfile);
		String n = db.getRow("select count(*) from myNotes", 0);
		db.close();
		return n;
	}

	@Test
	public void pagesOfTenThenLastPageAndNoticesCachedOnce() throws Exception {
		More more = Robolectric.buildActivity(More.class).setup().get();
		more.findViewById(R.id.more_note).performClick();
		assertEquals(NoteList.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		NoteList nl = open(10);
		ListView lv = list(nl);
		assertEquals(1, lv.getFooterViewsCount());
		assertNull(lastMessage());
		assertEquals("新南门站迁移", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.note_title)).getText());
		// Selecting position 10, the footer after ten rows, and laying out the list makes the
		// footer visible, so the idle scroll state asks for page 2.
		lv.setSelection(10);
		lv.layout(0, 0, 320, 470);
		nl.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Stopping again on the footer while page 2 loads must not skip to page 3.
		nl.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> lastMessage() != null);
		assertEquals("后面没有了", lastMessage());
		// 13 is the first ten plus the three on the last page. The footer is gone once the end is
		// reached.
		assertEquals(13, lv.getAdapter().getCount());
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals("13", notes());
		// Opening again fetches page 1 once more. The count staying at 13 shows those notices are
		// not stored twice.
		open(10);
		assertEquals("13", notes());
	}

	@Test
	public void tapOpensNoticeSharedToWeChatAndAnswerShown() throws Exception {
		NoteList nl = open(10);
		ListView lv = list(nl);
		// Position 1 is the second notice, whose title, time and text the NoteItem must show.
		lv.performItemClick(null, 1, 1);
		Intent i = shadowOf(nl).getNextStartedActivity();
		NoteItem item = Robolectric.buildActivity(NoteItem.class, i).setup().get();
		assertEquals("宽窄巷子接驳", ((TextView) item.findViewById(R.id.note_title)).getText());
		assertEquals("2024-03-28 10:40", ((TextView) item.findViewById(R.id.note_time)).getText());
		assertEquals("周末18路在宽窄巷子加密班次，间隔缩短至8分钟。", ((TextView) item.findViewById(R.id.note_info)).getText());
		item.findViewById(R.id.bar_right).performClick();
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals("宽窄巷子接驳", ((WXTextObject) req.message.mediaObject).text);
		assertEquals("周末18路在宽窄巷子加密班次，间隔缩短至8分钟。", req.message.description);
		// Restarting NoteItem with a WeChat response error code of -2 in its extras must show the
		// 用户取消 message.
		Robolectric.buildActivity(NoteItem.class, i.putExtra("_wxapi_baseresp_errcode", -2)).setup();
		assertEquals("用户取消", lastMessage());
	}

	@Test
	public void failedFetchReadsCachedPageOrEnds() throws Exception {
		// The port is saved so a working fetch can be restored midway through the test.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		// With no cached notices, a failed fetch ends the list empty with the end message.
		ListView lv = list(open(0));
		assertEquals("后面没有了", lastMessage());
		assertEquals(0, lv.getAdapter().getCount());
		System.setProperty("http.proxyPort", port);
		// One working open fills the cache. The next failing open then shows the cached ten with a
		// footer and no message.
		open(10);
		System.setProperty("http.proxyPort", "1");
		lv = list(open(10));
		assertEquals(1, lv.getFooterViewsCount());
		assertNull(lastMessage());
	}

	@Test
	public void leavingWhilePageLoadsStillCachesIt() throws Exception {
		// Destroyed right after create, before any page arrives, yet the ten fetched notices must
		// still end up stored.
		Robolectric.buildActivity(NoteList.class).create().destroy();
		waitFor(() -> "10".equals(notes()));
	}

	@Test
	public void offlineReadsMyNotes() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as offline. An empty myNotes gives the end message, and one
		// inserted row is then listed without a footer.
		shadowOf(cm).setActiveNetworkInfo(null);
		ListView lv = list(open(0));
		assertEquals("后面没有了", lastMessage());
		exec("insert into myNotes (title,info,posttime) values ('停运','全线停运','2024-05-01 06:00')");
		lv = list(open(1));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals("停运", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.note_title)).getText());
		assertNull(lastMessage());
	}
}
