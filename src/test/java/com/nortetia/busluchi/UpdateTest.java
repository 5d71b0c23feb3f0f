/*
 * Exercises the update check started by the More screen's update button. The first test accepts
 * the newer-version prompt. It then checks for a notification with the notify_content layout and
 * an install intent for busluchi.apk in the app path. It also checks that the file is non-empty
 * and that the notification is gone afterwards. The second test runs three checks in turn,
 * changing one condition before each, and compares the message each check shows.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.nortetia.busluchi.common.Util;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateTest extends AppTest {

	/**
	 * Clicks the update button and goes on once the last message equals the expected text.
	 */
	static void check(More more, final String message) throws Exception {
		more.findViewById(R.id.more_update).performClick();
		waitFor(() -> message.equals(lastMessage()));
	}

	@Test
	public void newerVersionDownloadsWithProgressAndOpensInstaller() throws Exception {
		final More more = Robolectric.buildActivity(More.class).setup().get();
		check(more, "发现新版本，是否立即更新？");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs one queued main-looper task so the download notification exists before the
		// notification list is read.
		shadowOf(Looper.getMainLooper()).runOneTask();
		NotificationManager nm = (NotificationManager) more.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(R.layout.notify_content, shadowOf(nm).getAllNotifications().get(0).contentView.getLayoutId());
		waitFor(() -> shadowOf(more).peekNextStartedActivity() != null);
		Intent i = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		File apk = new File(Util.getAppPath(), "busluchi.apk");
		assertEquals(apk.getPath(), i.getData().getPath());
		assertTrue(apk.length() > 0);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void sameVersionOfflineAndFailureGiveMessages() throws Exception {
		More more = Robolectric.buildActivity(More.class).setup().get();
		// With the installed versionCode set to 2, the check reports the app as already up to
		// date.
		shadowOf(more.getPackageManager()).getInternalMutablePackageInfo(more.getPackageName()).versionCode = 2;
		check(more, "当前系统已是最新版本");
		// After the proxy port is set to 1, the same check reports a failure to fetch the remote
		// version; no active network comes last and gives the network message.
		System.setProperty("http.proxyPort", "1");
		check(more, "获取远程版本信息失败");
		shadowOf((ConnectivityManager) more.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		check(more, "当前网络不可用，请先打开您的手机网络");
	}
}
