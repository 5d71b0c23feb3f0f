/*
 * Drives the long-press menu on the about screen's WeChat QR image through all five of its items.
 * Item 0 is expected to save the image as a PNG named after the current time. The test also
 * expects one item to share the image to WeChat with a title, and items 2 to 4 to each put a text
 * on the clipboard.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;

import java.io.File;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import nortetia.android.util.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MoreAboutTest extends AppTest {

	@Test
	public void qrLongPressSavesSharesAndCopies() throws Exception {
		MoreAbout a = Robolectric.buildActivity(MoreAbout.class).setup().get();
		String copied = "";
		TimeZone zone = TimeZone.getDefault();
		// Each pass opens the menu afresh and taps item i, so items 0 to 4 are each exercised once
		// and in that order.
		for (int i = 0; i < 5; i++) {
			a.findViewById(R.id.weixin).performLongClick();
			// A zone where it is now 15:xx, so a 12-hour name would read 03.
			TimeZone.setDefault(new SimpleTimeZone((int) ((15 * 60 - System.currentTimeMillis() / 60000 % 1440) * 60000), "pm"));
			// The finally block restores the real default zone even if the click throws, so later
			// tests never run in the shifted zone.
			try {
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
			} finally {
				TimeZone.setDefault(zone);
			}
			if (i == 0)
				assertEquals("图片已保存", lastMessage());
			// Only items 2 to 4 copy, and each copied text is appended with a trailing space,
			// which is why the final expected string ends in a space.
			if (i > 1)
				copied += ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText() + " ";
		}
		// The pattern accepts only names whose hour field is 15, which the shifted zone pins, so a
		// 12-hour hour of 03 would make png empty and fail on png[0].
		File[] png = new File(Common.getSDK()).listFiles((d, n) -> n.matches("\\d{8}_15\\d{4}\\.png"));
		assertEquals("\u0089PNG", new String(Files.readAllBytes(png[0].toPath()), 0, 4, "ISO-8859-1"));
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		assertEquals("作者微信二维码", req.message.title);
		assertTrue(((WXImageObject) req.message.mediaObject).imageData.length > 0);
		assertEquals("author@mail.example 123456789 wechat_user ", copied);
	}
}
