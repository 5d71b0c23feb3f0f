package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.nortetia.busluchi.back.MyServer;
import com.nortetia.busluchi.common.Util;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

	@Test
	public void firstRunCopiesDatabaseAsksShortcutAndOpensHome() throws Exception {
		new File(Util.dbfile).delete();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertTrue(new File(Util.dbfile).exists());
		assertEquals(MyServer.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
