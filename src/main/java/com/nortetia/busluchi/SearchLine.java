/*
 * Looks up a bus line by name. A background call on wsdl returns the line's name, times and
 * comma-separated station list, which fill the header and a one-row station grid. The same handler
 * step then starts a place search for the line name in a fixed city. The first bus-line match from
 * that search is then searched for its route, which is drawn on the map. The search button stays
 * disabled from the press until the route is drawn or a step fails. Once stations are loaded, the
 * position button opens a station chooser and starts BusWeiZhi with the line, its last station as
 * the direction, and the chosen station.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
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
import com.nortetia.busluchi.common.TrafficService;
import com.nortetia.busluchi.common.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks, messages posted from the worker thread through myHandler, and the callbacks of
 * both the place search and the bus line search.
 */
public class SearchLine extends Activity implements View.OnClickListener, Handler.Callback,
	OnGetPoiSearchResultListener,OnGetBusLineSearchResultListener{
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private PoiSearch poiSearch;
	private BusLineSearch buslineSearch;
	private PopupWindow pop_menu;
	private EditText search_line;
	private TextView bus_line,bus_start_time,bus_end_time;
	private GridView gridView;
	private BusStationAdapter gridAdapter;
	/**
	 * Created during field initialization on the main thread, so messages sent from the worker
	 * thread run handleMessage on the UI thread.
	 */
	private Handler myHandler = new Handler(this);
	private TrafficService wsdl = new TrafficService();
	/**
	 * busLine and stations come from the last successful lookup, with stations in route order
	 * separated by commas; station holds the stop picked in the chooser.
	 */
	private String busLine="",station="",stations="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.search_line);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.bar_back).setOnClickListener(this);
        findViewById(R.id.bar_right).setOnClickListener(this);
        findViewById(R.id.bar_right).setBackgroundResource(R.drawable.ico_citylist_p_followed);
        ((TextView)findViewById(R.id.bar_text)).setText("公交线路查询");
        //初始化地图模块
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(Util.myLatitude, Util.myLongitude)));
        //初始化搜索模块，注册事件监听  
        buslineSearch = BusLineSearch.newInstance();
        buslineSearch.setOnGetBusLineSearchResultListener(this);
        poiSearch = PoiSearch.newInstance();
        poiSearch.setOnGetPoiSearchResultListener(this);
        //初始化其它内容
        findViewById(R.id.search_weizhi_bt).setOnClickListener(this);
        search_line = (EditText)findViewById(R.id.search_line);
        // Editing the line name disables the position button, because stations still belongs to
        // the line found before the edit.
        search_line.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				findViewById(R.id.search_weizhi_bt).setEnabled(false);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
        bus_line = (TextView)findViewById(R.id.bus_line);
        bus_start_time = (TextView)findViewById(R.id.bus_start_time);
        bus_end_time = (TextView)findViewById(R.id.bus_end_time);
        gridView = (GridView) findViewById(R.id.bus_stations);
        gridAdapter = new BusStationAdapter(SearchLine.this);
        gridView.setAdapter(gridAdapter);
        findViewById(R.id.search_line_bt).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pop_menu != null && pop_menu.isShowing())
			pop_menu.dismiss();
		poiSearch.destroy();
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
			if(pop_menu == null){
				View view = getLayoutInflater().inflate(R.layout.search_menu, null, false);
				view.findViewById(R.id.search_menu_line).setOnClickListener(this);
				view.findViewById(R.id.search_menu_zhandian).setOnClickListener(this);
				view.findViewById(R.id.search_menu_hc).setOnClickListener(this);
				pop_menu= new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
				//触摸弹出窗内容时关闭弹出窗
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(pop_menu != null && pop_menu.isShowing())
							pop_menu.dismiss();
						return true;
					}
				});
			}
			// Showing the menu only when it is hidden keeps a second press from opening another
			// drop-down.
			if(!pop_menu.isShowing())
				pop_menu.showAsDropDown(v);
			break;
		// Opening another search screen finishes this one, so the screens replace each other on
		// the back stack.
		case R.id.search_menu_zhandian:
			startActivity(new Intent(this,SearchStation.class));
			finish();
			break;
		case R.id.search_menu_hc:
			startActivity(new Intent(this,SearchHC.class));
			finish();
			break;
		case R.id.search_line_bt:
			String keyword = search_line.getText().toString().trim();
			searchline(keyword);
			break;
		case R.id.search_weizhi_bt:
			// Removes the first and last stations from the choices. For example, stations
			// "A,B,C,D" gives tmp "B,C,D" and then ss {"B","C"}.
			String tmp = stations.substring(stations.indexOf(",")+1);
			final String[] ss = tmp.substring(0, tmp.lastIndexOf(",")).split(",");
			// The first station is preselected, so a station from an earlier line is never sent.
			station = ss[0];
			new AlertDialog.Builder(SearchLine.this).setIcon(R.drawable.ico_info_green).setTitle("选择站点")
			.setSingleChoiceItems(ss, 0, new DialogInterface.OnClickListener() {  
		        @Override  
		        public void onClick(DialogInterface dialog, int which) {  
		        	station = ss[which];
		        } 
		    })
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	dialog.dismiss();
                	// The last entry of the full list, the final station of the line, is sent as
                	// the direction.
                	String[] all = stations.split(",");
                	Intent intent = new Intent(SearchLine.this,BusWeiZhi.class);
                	intent.putExtra("line", busLine);
                	// Sends a distance of "0" and the coordinates held in Util along with the line
                	// and the chosen station.
                	intent.putExtra("distance", "0");
                	intent.putExtra("direction", all[all.length-1]);
                	intent.putExtra("station", station);
                	intent.putExtra("lat", Util.myLatitude);
                	intent.putExtra("lng", Util.myLongitude);
                	startActivity(intent);
                }
            })
            .setNegativeButton("关闭", null)
            .show();
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// arg1 carries the outcome set by the worker in searchline: 12 with the route map in obj,
		// and 90 with a message string.
		switch (msg.arg1) {
		case 12:
			Map<String, String> map = (Map<String, String>)msg.obj;
			busLine = map.get("lineName");
			// Kept for the position button, which splits it again when pressed.
			stations = map.get("stations");
			bus_line.setText(busLine);
			bus_start_time.setText(map.get("stattime"));
			bus_end_time.setText(map.get("endtime"));
			String[] ss = stations.split(",");
			// Each station becomes a grid item named with its 1-based position, so the third
			// station gets the index "3".
			for(int i=0;i<ss.length;i++){
				Map<String, String> map1 = new HashMap<String, String>();
				map1.put("name", ss[i]);
				map1.put("index", String.format("%d", i+1));
				gridAdapter.addObject(map1);
			}
			// Sizes the grid as one row with one column per station, each 25 density-independent
			// pixels wide. For example, 10 stations at a density of 2.0 give 50-pixel columns and
			// a 500-pixel-wide grid.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			float density = dm.density;
			int gridviewWidth = (int)(gridAdapter.getCount()*25*density);
			int itemWidth = (int)(25*density);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			gridView.setLayoutParams(params);
			gridView.setColumnWidth(itemWidth);
			gridView.setNumColumns(gridAdapter.getCount());
			findViewById(R.id.bus_zhandian).setVisibility(View.VISIBLE);
			findViewById(R.id.search_weizhi_bt).setEnabled(true);
			// The search button stays disabled here; the lookup continues through onGetPoiResult
			// and ends in onGetBusLineResult or a failure, either of which re-enables it.
			poiSearch.searchInCity((new PoiCitySearchOption())  
		                .city("成都")  
		                .keyword(map.get("lineName"))); 
			break;
		case 90:
			nortetia.android.ui.Dialog.messageBox(SearchLine.this, msg.obj.toString());
			findViewById(R.id.search_line_bt).setEnabled(true);
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}
	
	/**
	 * Rejects an empty name. Otherwise it clears the map and the station grid, then runs the
	 * lookup on a new thread whose outcome reaches the views only through myHandler.
	 */
	private void searchline(final String line){
		if(line.equals(""))
			nortetia.android.ui.Dialog.messageBox(SearchLine.this, "请输入公交线路，如“11”");
		else{
			mBaiduMap.clear();
			gridAdapter.clear();
			findViewById(R.id.search_line_bt).setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					Map<String, String> map = wsdl.getBusLineRoute(line);
					// A null or empty map is reported as not found, with the entered line name in
					// the message.
					if(map == null || map.size() == 0){
						msg.arg1 = 90;
						msg.obj = String.format("没有找到“%s”相关车辆", line);
					}else{
						msg.arg1 = 12;
						msg.obj = map;
					}
					myHandler.sendMessage(msg);					
				}
			}).start();
		}
	}
	
	   @Override  
	    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {  
	  
	    }  
	  
	    @Override  
	    public void onGetPoiResult(PoiResult poiResult) {  
	    	// Answers the place search started in handleMessage. Only the first result of bus-line
	    	// type is used, and the method returns at once, so just one route search starts.
	    	List<PoiInfo> lists = poiResult.getAllPoi();
	    	if(lists != null){
	    		for(PoiInfo info : lists){
	    			if(info.type == PoiInfo.POITYPE.BUS_LINE){
			            buslineSearch.searchBusLine((new BusLineSearchOption())  
			                .city("成都")  
			                .uid(info.uid));
				        return;
	    			}
	    		}
	    	}
	    	// No list, or no bus line in it, ends the search as failed.
	    	nortetia.android.ui.Dialog.messageBox(SearchLine.this, "查询失败");
	    	findViewById(R.id.search_line_bt).setEnabled(true);
	    }  
  
	@Override
	public void onGetBusLineResult(BusLineResult busLineResult) {
        // A null or failed result re-enables the button so the user can search again.
        if (busLineResult == null || busLineResult.error != SearchResult.ERRORNO.NO_ERROR) {
        	nortetia.android.ui.Dialog.messageBox(SearchLine.this, "查询失败");
    		findViewById(R.id.search_line_bt).setEnabled(true);
            return;
        }  
        // Draws the line's route on the map and fits the camera to it; the overlay also receives
        // marker taps.
        BusLineOverlay overlay=new BusLineOverlay(mBaiduMap);  
        mBaiduMap.setOnMarkerClickListener(overlay);  
        overlay.setData(busLineResult);  
        overlay.addToMap();  
        overlay.zoomToSpan();
		findViewById(R.id.search_line_bt).setEnabled(true);
	}
}
