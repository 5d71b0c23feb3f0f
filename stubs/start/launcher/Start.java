/* Stands in for the device's launcher: runs the app from its LAUNCHER activity under Robolectric and prints Home. */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nortetia.busluchi.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(Start.class);
		for (Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void run() throws Exception {
		// Unlike a real launcher, this points the JVM's HTTP proxy at a local stub server, so that
		// server answers the app's network calls.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(StubServer.start(0)));
		Application app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(30.6574);
		fix.setLongitude(104.0659);
		fix.setTime(System.currentTimeMillis());
		// A fixed simulated GPS fix stands in for the device's real location.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
		Intent service = shadowOf(splash).getNextStartedService();
		// Robolectric only records the service the splash requests, so it is created and started
		// here by hand.
		Robolectric.buildService((Class<Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity home = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();

		ListView weather = (ListView) home.findViewById(R.id.weater_list);
		long end = System.currentTimeMillis() + 15000;
		while ((weather.getChildCount() == 0 || shadowOf(app).getLatestPopupWindow() == null) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println("标题栏: " + texts((View) home.findViewById(R.id.bar_text).getParent()));
		System.out.println("天气: " + (weather.getChildCount() == 0 ? "" : texts(weather.getChildAt(0))));
		ListView fav = (ListView) home.findViewById(R.id.bus_list);
		if (fav.getVisibility() == View.VISIBLE)
			for (int i = 0; i < fav.getChildCount(); i++)
				System.out.println("关注: " + texts(fav.getChildAt(i)));
		else
			System.out.println("关注: " + texts(home.findViewById(R.id.my_favorites_none)));
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		System.out.println("菜单: " + (menu == null ? "" : texts(menu.getContentView())));
	}

	static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = texts(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0)
					s += (s.length() > 0 ? " | " : "") + t;
			}
		return s;
	}
}
