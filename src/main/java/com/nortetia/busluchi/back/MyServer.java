/*
 * Keeps the shared position fields in Util current from GPS. onCreate first copies the last known
 * fix into them, then registers this service as a listener with no minimum time or distance, so
 * every later fix overwrites both values. onDestroy unregisters the listener. Other code sees the
 * position only through those static fields.
 */
package com.nortetia.busluchi.back;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.nortetia.busluchi.common.Util;

/**
 * 后台服务：把手机位置写入Util.myLatitude/myLongitude
 */
public class MyServer extends Service implements LocationListener {

	private LocationManager lManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes this a started-only service; nothing can bind to it.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// This is null before any GPS fix exists, hence the check. Without the seed, the fields
		// keep their old values until the first update arrives.
		Location last = lManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null)
			onLocationChanged(last);
		lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	public void onDestroy() {
		lManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		Util.myLatitude = location.getLatitude();
		Util.myLongitude = location.getLongitude();
	}

	// 旧版Android的LocationListener没有默认实现
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
