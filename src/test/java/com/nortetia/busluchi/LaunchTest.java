/*
 * Runs the splash screen on a first run and on a later offline run, the update check with a newer
 * installed version, and MyServer's location handling. Splash must copy the database only when it
 * is absent, start MyServer, request a shortcut only when online, and open Home after a delay.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nortetia.busluchi.back.MyServer;
import com.nortetia.busluchi.common.Util;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import nortetia.android.util.Sqlite3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends AppTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstRunCopiesDatabaseAsksShortcutAndOpensHome() throws Exception {
		// Deleting the copy made in AppTest turns this into a first run.
		new File(Util.dbfile).delete();
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertTrue(new File(Util.dbfile).exists());
		assertEquals(MyServer.class.getName(), shadowOf(splash).getNextStartedService().getComponent().getClassName());
		Intent shortcut = shadowOf(app()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		ImageView img = (ImageView) ((Gallery) splash.findViewById(R.id.splash)).getChildAt(0);
		assertEquals(R.drawable.splash, shadowOf(img.getDrawable()).getCreatedFromResId());
		// Advances the main looper clock by 3 s so the delayed start of Home runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void laterRunOfflineKeepsCopyWarnsAndGoesOn() throws Exception {
		// This row survives only if Splash leaves the existing database alone.
		exec("insert into myFavorites values ('11路','东门大桥','盐市口')");
		// With no active network, Common.readNetWorkState reports offline.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals("当前网络不可用，请检查网络设置。", lastMessage());
		// When offline, no shortcut broadcast is sent.
		assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
		Sqlite3 db = new Sqlite3(Util.dbfile);
		assertEquals(1, db.getRowAll("select * from myFavorites").size());
		db.close();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateCheckAsksOnlyForNewerVersion() throws Exception {
		String pkg = app().getPackageName();
		// The installed versionCode is 2; AutoUpdate.check prompts only when the served verCode is
		// higher.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = 2;
		Robolectric.buildActivity(Splash.class).setup();
		// Waits until no thread is running inside AutoUpdate, meaning the version fetch has
		// finished.
		waitFor(() -> !Thread.getAllStackTraces().values().stream().anyMatch(t -> Arrays.toString(t).contains("AutoUpdate")));
		// Runs the check that was posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals("发现新版本，是否立即更新？", lastMessage());
	}

	@Test
	public void myServerFollowsLocationFixes() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.6962, 104.0735));
		// create() runs onCreate, which copies the last known fix into Util.
		Robolectric.buildService(MyServer.class).create();
		assertEquals(30.6962, Util.myLatitude, 1e-9);
		shadowOf(lm).simulateLocation(fix(30.6449, 104.0502));
		// Delivers the simulated fix to the registered listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30.6449, Util.myLatitude, 1e-9);
		assertEquals(104.0502, Util.myLongitude, 1e-9);
	}

	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}
}
