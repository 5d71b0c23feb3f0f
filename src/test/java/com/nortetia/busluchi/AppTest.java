package com.nortetia.busluchi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.nortetia.busluchi.common.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import nortetia.android.util.Sqlite3;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Base of the tests: the stub server answers every remote host through the proxy setting, the
 * bundled database is copied to Util.dbfile as Splash does, and the position is near 天府广场.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	private static int port;

	@Before
	public void setUpApp() throws Exception {
		if (port == 0)
			port = StubServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		Util.myLatitude = 30.6574;
		Util.myLongitude = 104.0658;
		Util.dbfile = Util.getAppPath() + "/busluchi.db";
		new File(Util.dbfile).getParentFile().mkdirs();
		Sqlite3.exportRresourceToSD(RuntimeEnvironment.getApplication(), R.raw.busluchi, Util.dbfile);
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** The message of the latest alert dialog, or null. */
	public static String lastMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Sets a field that the map SDK fills in itself, for answers that the stub data never gives. */
	public static <T> T with(T o, String field, Object value) throws Exception {
		Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
		return o;
	}

	public static void exec(String sql) {
		Sqlite3 db = new Sqlite3(Util.dbfile);
		db.exec(sql);
		db.close();
	}
}
