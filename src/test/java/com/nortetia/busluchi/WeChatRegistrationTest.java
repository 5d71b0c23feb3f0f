/*
 * Checks that WeChat's refresh broadcast registers the app's WeChat id: none is registered before,
 * and once the main looper is idled so the receiver runs, the registered id equals
 * Util.getWXAPI().
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nortetia.busluchi.common.Util;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WeChatRegistrationTest extends AppTest {

	@Test
	public void weChatBroadcastRegistersTheApp() {
		assertNull(WXAPIFactory.getRegisteredAppId());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Util.getWXAPI(), WXAPIFactory.getRegisteredAppId());
	}
}
