/*
 * Bus position screen: the user types a line, picks a current station and a direction, and gets
 * how many stops away the bus is, a horizontal grid of the line's stops and the line drawn on a
 * Baidu map. Search runs in two stages. The one-argument searchweizhi fetches the route on a
 * worker thread, caching it in sResult, and sends code 10; that handler either offers a station
 * picker or, when station and terminal are already filled, calls the three-argument searchweizhi.
 * The second stage starts a POI search whose first bus-line hit leads to a bus-line search and a
 * map overlay, fills the grid, and asks TrafficService for the distance on another worker. A
 * favorites button stores line, terminal and station in SQLite.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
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

import nortetia.android.ui.Dialog;
import nortetia.android.util.Sqlite3;

public class SearchWeiZhi extends Activity implements OnClickListener,
		Callback, OnGetPoiSearchResultListener, OnGetBusLineSearchResultListener {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private BusLineSearch buslineSearch;
    private PopupWindow pop_menu;
	private Handler myHandler = new Handler(this);
	private EditText search_weizhi_line;
	private EditText search_weizhi_station;
	private EditText search_weizhi_last_station;
	private TextView bus_line,bus_start_time,bus_end_time;
	private TrafficService wsdl=new TrafficService();
	/**
	 * Keyed by the line text as typed. It is written by a worker thread and read by the
	 * three-argument search, which fetches the line first when it is not present yet.
	 */
	private Map<String,Map<String,String>> sResult=new HashMap<String,Map<String,String>>();//已查询的线路信息缓存
	/**
	 * Opened on Util.dbfile in onCreate and used only by the favorites button.
	 */
	private Sqlite3 db;
	private GridView gridView;
	private BusStationAdapter gridAdapter;
	private PoiSearch poiSearch;
	/**
	 * Station tapped in the picker dialog; the direction buttons treat an empty value as no
	 * choice.
	 */
	private String select_station="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized before setContentView, since the layout inflates a MapView.
		SDKInitializer.initialize(getApplicationContext());
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.search_weizhi);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.bar_back).setOnClickListener(this);
		findViewById(R.id.bar_right).setOnClickListener(this);
		findViewById(R.id.bar_right).setBackgroundResource(R.drawable.ico_citylist_p_followed);
		((TextView)findViewById(R.id.bar_text)).setText("公交位置查询");
		db=new Sqlite3(Util.dbfile);
		mMapView=(MapView)findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap();
		//普通地图
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		// The map starts centered on the position held in Util.myLatitude and Util.myLongitude.
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(Util.myLatitude,Util.myLongitude)));
		//初始化
		buslineSearch = BusLineSearch.newInstance();
		//设置监听器
		buslineSearch.setOnGetBusLineSearchResultListener(this);
		//poi
		poiSearch = PoiSearch.newInstance();
		poiSearch.setOnGetPoiSearchResultListener(this);
		search_weizhi_line=((EditText)findViewById(R.id.search_weizhi_line));
		search_weizhi_station=((EditText)findViewById(R.id.search_weizhi_station));
		search_weizhi_last_station=((EditText)findViewById(R.id.search_weizhi_last_station));
		// Any edit to the line clears station and terminal, so a new line is never sent with stops
		// from the old one, and the next search click takes the one-argument path.
		search_weizhi_line.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				search_weizhi_station.setText("");
				search_weizhi_last_station.setText("");
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		findViewById(R.id.search_weizhi_bt).setOnClickListener(this);
		findViewById(R.id.bus_favorites).setOnClickListener(this);
		bus_line=(TextView)findViewById(R.id.bus_line);
		bus_start_time=(TextView)findViewById(R.id.bus_start_time);
		bus_end_time=(TextView)findViewById(R.id.bus_end_time);
		gridView=(GridView)findViewById(R.id.bus_stations);
		gridAdapter=new BusStationAdapter(this);
		gridView.setAdapter(gridAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pop_menu!=null)
			if(pop_menu.isShowing())
				pop_menu.dismiss();
		// Both search objects and the map view are released here; the map view also follows
		// onResume and onPause below.
		poiSearch.destroy();
		buslineSearch.destroy();
		mMapView.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume(); //activity 恢复时同时恢复地图控件
	}
	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause(); //activity 暂停时同时暂停地图控件
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_back:
			super.onBackPressed();
			break;
		case R.id.bar_right:
			if(pop_menu==null)
			{
				View view=getLayoutInflater().inflate(R.layout.search_menu, null,false);
				view.findViewById(R.id.search_menu_line).setOnClickListener(this);
				view.findViewById(R.id.search_menu_zhandian).setOnClickListener(this);
				view.findViewById(R.id.search_menu_hc).setOnClickListener(this);
				// Built once and reused; all three items route their clicks back into this
				// onClick, and a touch reaching the root view closes the menu.
				pop_menu=new PopupWindow (view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		    	
		    	view.setOnTouchListener(new OnTouchListener() {
		    	    public boolean onTouch(View v, MotionEvent event) {
		    	        if(pop_menu!=null && pop_menu.isShowing())
		    	        	pop_menu.dismiss();        
		    	        return true;
		    	    }
		    	});
		    	
			}
	    	if (!pop_menu.isShowing()) {
	    		pop_menu.showAsDropDown(v);
	        }
	    	
			break;
		case R.id.search_menu_zhandian:
			startActivity(new Intent(this, SearchStation.class));
			finish();
			break;
		case R.id.search_menu_line:
			startActivity(new Intent(this, SearchLine.class));
			finish();
			break;
		case R.id.search_menu_hc:
			startActivity(new Intent(this,SearchHC.class));
			finish();
			break;
		case R.id.search_weizhi_bt:
			String station=search_weizhi_station.getText().toString().trim();
			String last_station=search_weizhi_last_station.getText().toString().trim();
			// With station or terminal empty the route is looked up first and a picker follows;
			// with both filled the position is requested directly.
			if(station.equals("")||last_station.equals(""))
				searchweizhi(search_weizhi_line.getText().toString().trim());
			else
				searchweizhi(search_weizhi_line.getText().toString().trim(),station,last_station);
			break;
		case R.id.bus_favorites:
			String line=search_weizhi_line.getText().toString().trim();
			station=search_weizhi_station.getText().toString().trim();
			last_station=search_weizhi_last_station.getText().toString().trim();
			if(line.equals("") || station.equals("") || last_station.equals("")){
				return;
			}
			// A line without 路 gets it appended, so typing "11" or "11路" both store the row as
			// "11路".
			if(line.indexOf("路")==-1){
				line=String.format("%s路", line);
			}
			// 单引号转义，避免输入内容破坏SQL语句
			String sqlLine=line.replace("'", "''");
			String sqlLast=last_station.replace("'", "''");
			String sqlStation=station.replace("'", "''");
			// The direction column holds the terminal. Counting first keeps a single row per line,
			// direction and station, and the confirmation is shown even when the row already
			// existed.
			String sql=String.format("select count(*) from myFavorites where line='%s' and direction='%s' and station='%s'",sqlLine,sqlLast,sqlStation);
			// The count comes back as text and is parsed into an int.
			int tot=Integer.parseInt(db.getRow(sql,0));
			if(tot==0){
				sql=String.format("insert into myFavorites (line,direction,station) values ('%s','%s','%s')",sqlLine,sqlLast,sqlStation);
				db.exec(sql);
			}
			Dialog.messageBox(this, "已添加关注");
			break;
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Codes: 11 is the position result text, 90 is an error text, and 10 is a route map for
		// picking a station, or for the position search when station and terminal are filled.
		// Every case re-enables the search button.
		switch(msg.arg1){
		case 11:
			Dialog.messageBox(SearchWeiZhi.this, msg.obj.toString());
			findViewById(R.id.search_weizhi_bt).setEnabled(true);
			break;
		case 90:
			Dialog.messageBox(this, msg.obj.toString());
			findViewById(R.id.search_weizhi_bt).setEnabled(true);
			break;
		case 10:
			String station=search_weizhi_station.getText().toString().trim();
			String last_station=search_weizhi_last_station.getText().toString().trim();
			// Both fields are filled when the three-argument search found no cached route, so the
			// route just cached is used to repeat that search and no picker is shown.
			if(!station.equals("") && !last_station.equals("")){
				searchweizhi(search_weizhi_line.getText().toString().trim(),station,last_station);
				break;
			}
			Map<String, String> station_route = (Map<String, String>)msg.obj;
			// Stations arrive as one comma-separated string under "stations"; the first and last
			// entries are the two terminals.
			final String[] stations =station_route.get("stations").split(",");
			// A screen already left shows no picker.
			if(stations!=null && stations.length!=0 && !isFinishing()){
				// 去掉首末两站，剩下的作为可选的当前站点
				final String tmp=station_route.get("stations").substring(
						station_route.get("stations").indexOf(stations[0])+stations[0].length()+1
						);
				
				// For stations "A,B,C,D", tmp is "B,C,D" (the text after "A" and its comma), it is
				// cut before "D" to "B,C,", and the split gives B and C because split drops the
				// trailing empty piece.
				final String[] tmp_station=tmp.substring(
						0,tmp.indexOf(stations[stations.length-1])
						).split(",");
				// A station picked for an earlier line does not carry over.
				select_station="";
				// No item is preselected (-1), so select_station stays empty until a tap. The
				// positive button heads toward the first station and the neutral button toward the
				// last, each labeled "->" plus that station.
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.ico_info_green)
				.setTitle("选择您当前所在站点")
				.setSingleChoiceItems(tmp_station, -1, new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int which) {
								   select_station=tmp_station[which];
								}
				   })
				.setPositiveButton(String.format("->%s", stations[0]), new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int whichButton) { 
		            	// Both fields are written before the check, so the terminal is filled in
		            	// even when no station was picked.
		            	search_weizhi_station.setText(select_station);
		        		search_weizhi_last_station.setText(stations[0]);
		        		if(select_station.equals(""))
		        			Dialog.messageBox(SearchWeiZhi.this,"选择您当前所在站点");
		        		else{
		        			dialog.cancel();
		        			// The chosen terminal is passed as lastStation, the direction sent to
		        			// getBusLocation.
		        			searchweizhi(search_weizhi_line.getText().toString().trim(),select_station,stations[0]);
		        		}
		            } 
		        })
		        .setNeutralButton(String.format("->%s", stations[stations.length-1]), new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int whichButton) {  
		            	search_weizhi_station.setText(select_station);
		        		search_weizhi_last_station.setText(stations[stations.length-1]);
		        		if(select_station.equals(""))
		        			Dialog.messageBox(SearchWeiZhi.this,"选择您当前所在站点");
		        		else{
		        			dialog.cancel();
		        			searchweizhi(search_weizhi_line.getText().toString().trim(),select_station,stations[stations.length-1]);
		        		}
		            }  
		        })
				.setNegativeButton("关闭", null)  
				.show();
			}
			// Re-enabled whether or not the picker was shown.
			findViewById(R.id.search_weizhi_bt).setEnabled(true);
			break;
		}
		
		return false;
	}
	

	@Override
	public void onGetPoiDetailResult(PoiDetailResult arg0) {
	}

	@Override
	public void onGetPoiResult(PoiResult poiResult) {
		// Only the first POI of bus-line type is used. Its uid starts a detailed bus-line search
		// whose answer arrives in onGetBusLineResult; a list with no POI of that type does
		// nothing.
		List<PoiInfo> lists = poiResult.getAllPoi();
        if(lists != null){
        	for(PoiInfo poi:lists){
        		if(poi.type == PoiInfo.POITYPE.BUS_LINE){
        			//详细检索
        			buslineSearch.searchBusLine((new BusLineSearchOption()).city("成都").uid(poi.uid));
        			return;
        		}
        	}
        }else{
        	Dialog.messageBox(this,"查询失败");
        }
	}

	@Override
	public void onGetBusLineResult(BusLineResult result) {
		// A null result or any error code shows the failure message and draws nothing.
		if(result == null || result.error != SearchResult.ERRORNO.NO_ERROR){
			Dialog.messageBox(this,"查询失败");
		}else{
			BusLineOverlay overlay = new BusLineOverlay(mBaiduMap);
			// The overlay handles marker clicks, and zoomToSpan fits the map to the whole line.
			mBaiduMap.setOnMarkerClickListener(overlay);
			overlay.setData(result);
			overlay.addToMap();
			overlay.zoomToSpan();
		}
	}
	
	
	/**
	 * First stage: fetches the route for the typed line, or reuses the cached one, and replies
	 * with code 10, or with 90 when nothing was found. The grid and map are cleared and the button
	 * disabled before the worker starts.
	 */
	private void searchweizhi(final String line)
	{
		if(line.equals("")){
			Dialog.messageBox(SearchWeiZhi.this, "请输入公交线路，如“11”");
			return;
		}
		gridAdapter.clear();
		mBaiduMap.clear();
		findViewById(R.id.search_weizhi_bt).setEnabled(false);
		new Thread(new Runnable(){
			@Override
			public void run() {
				Message msg = new Message();
				Map<String, String> station_route;
				// A cache hit skips the service call altogether.
				if(sResult.containsKey(line)){
					station_route = sResult.get(line);
					msg.arg1=10;
					msg.obj=station_route;
				}else{
					station_route=wsdl.getBusLineRoute(line);
					// Only a non-empty route with a non-empty "stations" string is cached and
					// used; anything else reports not found and is not cached, so the next search
					// asks the service again.
					if(station_route!=null && station_route.size()!=0 && !station_route.get("stations").equals("")){	
						sResult.put(line, station_route);
						msg.arg1=10;
						msg.obj=station_route;
					}else{
						msg.arg1=90;
						msg.obj=String.format("没有找到“%s”相关车辆", line);
					}
				}
				myHandler.sendMessage(msg);
			}
		}).start();
		
	}
	
	/**
	 * Second stage: needs a line, a current station and a terminal, checked in that order, each
	 * with its own message.
	 */
	private void searchweizhi(final String line,final String station,final String lastStation)
	{
		if(line.equals("")){
			Dialog.messageBox(SearchWeiZhi.this, "请输入公交线路，如“11”");
			return;
		}
		
		if(station.equals("")){
			Dialog.messageBox(SearchWeiZhi.this,"请输入您所在的站台名称");
			return;
		}
		if(lastStation.equals("")){
			Dialog.messageBox(SearchWeiZhi.this, String.format("请输入“%s”的终点站", line));
			return;
		}
		
		gridAdapter.clear();
		mBaiduMap.clear();
		findViewById(R.id.search_weizhi_bt).setEnabled(false);
		// A line not cached yet is fetched first; its route message then repeats this search.
		Map<String,String> station_route=sResult.get(line);
		if(station_route==null){
			searchweizhi(line);
			return;
		}
		// The POI search by lineName starts the map drawing; it runs alongside the grid fill and
		// the distance request below.
		poiSearch.searchInCity((new PoiCitySearchOption())
				.city("成都")
				.keyword(station_route.get("lineName")));
		
		// lineName, stattime and endtime are read from the cached route map.
		bus_line.setText(station_route.get("lineName"));
		bus_start_time.setText(station_route.get("stattime"));
		bus_end_time.setText(station_route.get("endtime"));
		String[] stations = station_route.get("stations").split(",");
		// Each grid cell gets the stop name, its 1-based position as text, and select set to "1"
		// on every stop whose name equals the current station.
		for(int i=0;i<stations.length;i++){
			Map<String,String> sinfo=new HashMap<String,String>();
			sinfo.put("name", stations[i]);
			sinfo.put("index",String.format("%d",i+1));
			if(stations[i].equals(station)){
				sinfo.put("select","1");
			}
			gridAdapter.addObject(sinfo);
		}
		// 按站点数设置横向滚动的GridView宽度，每站25dp
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
		// Each stop gets 25dp, converted with the display density. For example, 20 stops at
		// density 2.0 give a 1000 px wide grid with 50 px columns, all laid out in a single row.
		int gridviewWidth = (int) (gridAdapter.getCount() * 25 * density);  
		 int stretchWidth=(int) (25*density);  
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, 
				LinearLayout.LayoutParams.WRAP_CONTENT);  
		gridView.setLayoutParams(params);  
		gridView.setColumnWidth(stretchWidth); 
		gridView.setNumColumns(gridAdapter.getCount()); 
		
		findViewById(R.id.bus_zhandian).setVisibility(View.VISIBLE);
		// The distance lookup runs off the main thread. Code 11 carries text built from
		// lastStation, line, station and the returned "distance", and a null or empty reply gives
		// code 90.
		new Thread(new Runnable(){
			@Override
			public void run() {
				Map<String, String> station_route=wsdl.getBusLocation(line, station, lastStation);
				Message msg = new Message();
				if(station_route!=null && station_route.size()!=0){
					msg.arg1=11;
					msg.obj=String.format("开往“%s”方向的“%s”路车距离“%s”还有“%s”站", lastStation,line,station,station_route.get("distance"));
				}else{
					msg.arg1=90;
					msg.obj="查找失败";
				}
				myHandler.sendMessage(msg);
			}
		}).start();
		
	}

	
}
