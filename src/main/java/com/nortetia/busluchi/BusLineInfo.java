/*
 * Shows one bus line on a map: it marks the position passed in by the caller, looks the line up in
 * two searches, then fills a one-row strip of its stations. onCreate starts a city keyword search;
 * onGetPoiResult takes the first bus-line hit and starts a line search by its uid;
 * onGetBusLineResult draws the route, shows the service times and fills both the adapter and
 * bus_latlng, one entry per station in the same order. The title-bar button then lets the user
 * pick a destination, and it reuses that shared index to mark the station.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.BusLineOverlay;
import com.baidu.mapapi.search.busline.BusLineResult;
import com.baidu.mapapi.search.busline.BusLineSearch;
import com.baidu.mapapi.search.busline.BusLineSearchOption;
import com.baidu.mapapi.search.busline.OnGetBusLineSearchResultListener;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.nortetia.busluchi.Adapter.BusStationAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nortetia.android.ui.Dialog;

public class BusLineInfo extends Activity implements View.OnClickListener, OnGetPoiSearchResultListener,
		OnGetBusLineSearchResultListener {
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private OverlayOptions myOptions;
	private BusLineSearch buslineSearch;
	private PoiSearch mPoiSearch;
	private double mylat = 0.0;
	private double mylng = 0.0;
	private String busLine = "";
	private String station = "";
	private GridView gridView;
	private BusStationAdapter adapter;
	/**
	 * Station locations, in the same order as the adapter rows, so position i in both refers to
	 * the same stop.
	 */
	private List<LatLng> bus_latlng = new ArrayList<LatLng>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		// The custom title must be requested before setContentView, and its layout can only be set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.bus_line_info);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.bar_back).setOnClickListener(this);
		findViewById(R.id.bar_right).setOnClickListener(this);
		findViewById(R.id.bar_right).setBackgroundResource(R.drawable.ico_allert_normal);
		((TextView) findViewById(R.id.bar_text)).setText("线路详细信息");

		// The launching intent must carry these extras; a missing double reads as 0.0 and puts the
		// marker at 0,0.
		mylat = getIntent().getExtras().getDouble("lat");
		mylng = getIntent().getExtras().getDouble("lng");
		busLine = getIntent().getExtras().getString("line");
		station = getIntent().getExtras().getString("station");
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		LatLng point = new LatLng(mylat, mylng);
		BitmapDescriptor bl = BitmapDescriptorFactory.fromResource(R.drawable.peg_button_normal);
		// zIndex 99 draws the user's marker above lower overlays.
		myOptions = new MarkerOptions().position(point).zIndex(99).icon(bl);
		mBaiduMap.addOverlay(myOptions);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));

		mPoiSearch = PoiSearch.newInstance();
		mPoiSearch.setOnGetPoiSearchResultListener(this);
		// The keyword drops "路", so a line passed as "58路" is searched as "58".
		mPoiSearch.searchInCity((new PoiCitySearchOption())
				.city("成都").keyword(busLine.replace("路",""))); // 关键字
		buslineSearch = BusLineSearch.newInstance();
		buslineSearch.setOnGetBusLineSearchResultListener(this);

		gridView = (GridView) findViewById(R.id.bus_stations);
		adapter = new BusStationAdapter(this);
		gridView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases both searches; the map view is then told the activity is going away.
		mPoiSearch.destroy();
		buslineSearch.destroy();
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_back:
			super.onBackPressed();
			break;
		case R.id.bar_right:
			// The dialog items are the adapter's station names, so before the line result arrives
			// the list is empty.
			final int len = adapter.getCount();
			String[] tmp_station = new String[len];
			for (int i = 0; i < len; i++) {
				Map<String, String> item = adapter.getItem(i);
				tmp_station[i] = item.get("name");
			}
			new AlertDialog.Builder(this).setIcon(R.drawable.ico_info_green).setTitle("选择您的目的地站点")
					.setItems(tmp_station, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
							findViewById(R.id.bar_right).setBackgroundResource(R.drawable.ico_allert_titlebar);
							int len = adapter.getCount();
							// Only the chosen row keeps "select"; a row preset by the station
							// match in onGetBusLineResult is cleared when another is chosen.
							for (int i = 0; i < len; i++) {
								Map<String, String> item = adapter.getItem(i);
								if (i == which)
									item.put("select", "1");
								else
									item.remove("select");
							}
							adapter.notifyDataSetChanged();
							BitmapDescriptor bl = BitmapDescriptorFactory.fromResource(R.drawable.icon_map_long_press_marker);
							// which indexes bus_latlng directly, relying on its order matching the
							// adapter. Each pick adds one more marker, and earlier ones stay on
							// the map.
							OverlayOptions oo = new MarkerOptions().position(bus_latlng.get(which)).zIndex(99).icon(bl);
							mBaiduMap.addOverlay(oo);
						}
					}).show();
			break;
		}
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// getAllPoi is null when the search found nothing, which leads to the message box. A
		// non-null list with no BUS_LINE entry starts no line search and shows nothing.
		List<PoiInfo> lists = result.getAllPoi();
		if (null != lists) {
			for (final PoiInfo p : lists) {
				if (p.type == PoiInfo.POITYPE.BUS_LINE) {
					// Only the first bus-line entry is used; break stops the loop so at most one
					// line search is started.
					buslineSearch.searchBusLine((new BusLineSearchOption()).city("成都").uid(p.uid));
					break;
				}
			}
		} else {
			Dialog.messageBox(BusLineInfo.this, String.format("抱歉，没有找到“%s”站点信息", busLine));
		}
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult result) {
	}

	@Override
	public void onGetBusLineResult(BusLineResult result) {
		// A null result or any error code ends here, before the map or the strip is touched.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
			Dialog.messageBox(BusLineInfo.this, String.format("抱歉，没有找到“%s”站点信息", busLine));
			return;
		}
		BusLineOverlay overlay = new BusLineOverlay(mBaiduMap);
		// The overlay also handles marker taps, replacing any earlier click listener on the map.
		mBaiduMap.setOnMarkerClickListener(overlay);
		overlay.setData(result);
		overlay.addToMap();
		overlay.zoomToSpan();

		// "HH" is the 24-hour clock, so 18:30 stays 18:30. The line name is cut at
		// the first "(", so "58路(A-B)" shows "58路"; a name without "(" is shown whole.
		DateFormat formatter = new SimpleDateFormat("HH:mm", Locale.CHINA);
		((TextView) findViewById(R.id.bus_line)).setText(result.getBusLineName().split("\\(")[0]);
		((TextView) findViewById(R.id.bus_start_time)).setText(formatter.format(result.getStartTime()));
		((TextView) findViewById(R.id.bus_end_time)).setText(formatter.format(result.getEndTime()));
		List<BusLineResult.BusStation> bus_stations = result.getStations();
		// Numbering is 1-based: the first station gets index "1".
		int index = 1;
		for (final BusLineResult.BusStation station : bus_stations) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", station.getTitle());
			map.put("index", String.format("%d", index));
			// A title matches either as is or with "站" appended, so a title "春熙路" matches a passed
			// station "春熙路站". Only the title is trimmed, not the passed value.
			if (station.getTitle().trim().equals(this.station) || station.getTitle().trim().concat("站").equals(this.station))
				map.put("select", "1");
			adapter.addObject(map);
			bus_latlng.add(station.getLocation());
			index++;
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float density = dm.density;
		// Each station gets 25 dp. For example, 20 stations at density 2.0 gives 20 × 25 × 2 =
		// 1000 px in total and 50 px per column.
		int gridviewWidth = (int) (adapter.getCount() * 25 * density);
		int itemWidth = (int) (25 * density);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		gridView.setLayoutParams(params);
		gridView.setColumnWidth(itemWidth);
		// The column count equals the number of stations, which keeps every station in a single
		// row.
		gridView.setNumColumns(adapter.getCount());
		// The station strip is made visible only once it has been filled.
		findViewById(R.id.bus_zhandian).setVisibility(View.VISIBLE);
	}

}
