/*
 * Shows the user's favorite bus lines, read once from the myFavorites table, and keeps their
 * distances current while the screen is in front. Weather and bus locations are fetched on worker
 * threads (a new thread per resume, and a Timer chain of myTimerTask). Those threads never touch
 * views: they post Messages to myHandler, and handleMessage does the UI work, choosing by arg1.
 * The timer field is shared between the UI thread and the timer thread under the activity's lock,
 * and a null timer means polling is stopped. A context menu on each row sets or clears the
 * "allert" flag or copies a summary of the row.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.nortetia.busluchi.Adapter.BusDistance;
import com.nortetia.busluchi.Adapter.WeatherAdapter;
import com.nortetia.busluchi.common.TrafficService;
import com.nortetia.busluchi.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Sqlite3;

public class Home extends Activity implements OnClickListener,Handler.Callback{
	/**
	 * Created with the activity, so it is bound to the main thread's looper. Every worker thread
	 * and timer below posts here.
	 */
	private Handler myHandler = new Handler(this);
	private ListView busListView;
	/**
	 * Rows read from the myFavorites table in onCreate. When this is null or empty, onResume
	 * starts no polling.
	 */
	private List<Map<String, String>> myFavorites;
	private TrafficService wsdl = new TrafficService();
	private BusDistance busAdapter = new BusDistance(this);
	/**
	 * Polling timer. Non-null means a myTimerTask chain is live. onPause and onDestroy clear it to
	 * null under the activity lock, and that is what stops myTimerTask from scheduling the next
	 * pass.
	 */
	private Timer timer;
	private Vibrator vibrator;
	/**
	 * Bottom navigation popup, created in handleMessage case 1 and dismissed in onDestroy so it
	 * does not outlive the activity.
	 */
	private PopupWindow mPopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and the title layout
		// set after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_home);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Favorites are read only here, so rows changed elsewhere appear only when this activity
		// is created again.
		Sqlite3 db=new Sqlite3(Util.dbfile);
		this.myFavorites = db.getRowAll("select * from myFavorites");
		db.close();
		
		this.findViewById(R.id.weater_more).setOnClickListener(this);
		this.findViewById(R.id.bar_back).setOnClickListener(this);
		this.findViewById(R.id.bar_right).setOnClickListener(this);
		this.findViewById(R.id.bar_right).setVisibility(View.GONE);
		
		busListView=(ListView) this.findViewById(R.id.bus_list);
		busListView.setAdapter(this.busAdapter);
		busListView.setOnItemClickListener(new onBusListItemClick());
		busListView.setOnCreateContextMenuListener(new myOnCreateContextMenuListener());
		if(this.myFavorites!=null&&this.myFavorites.size()!=0){
			for(Map<String, String> item:this.myFavorites){
				// Each row starts with distance "0" until a poll answer replaces it through
				// message 31.
				item.put("distance", "0");
				this.busAdapter.addObject(item);
			}
			this.findViewById(R.id.my_favorites_none).setVisibility(View.GONE);
			busListView.setVisibility(View.VISIBLE);
		}else{
			this.findViewById(R.id.my_favorites_none).setVisibility(View.VISIBLE);
			busListView.setVisibility(View.GONE);
		}
		//显示	自定义menu按钮
		Timer timer1 = new Timer();
		// The bottom menu is posted after 500 ms rather than shown here, because
		// PopupWindow.showAtLocation needs the anchor's window to be attached, and it is not yet
		// attached during onCreate.
		timer1.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 1;
				myHandler.sendMessage(msg);
			}
		}, 500);
	}

	@Override
	protected synchronized void onDestroy() {
		super.onDestroy();
		if (this.mPopupWindow != null) {
			this.mPopupWindow.dismiss();
		}
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		if (this.vibrator != null) {
			this.vibrator.cancel();
			this.vibrator = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Weather is fetched again on every resume, not only on creation.
		this.getWeaterList();
		// The timer==null check keeps a second polling chain from starting. Delay 0 runs the first
		// pass at once on the timer's thread.
		if(this.myFavorites!=null&&this.myFavorites.size()!=0&&this.timer==null){
			this.timer = new Timer(true);
			this.timer.schedule(new myTimerTask(), 0);
		}
	}
	
	@Override
	protected synchronized void onPause() {
		super.onPause();
		if(this.timer!=null){
			this.timer.cancel();
			this.timer =null;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Code 1 shows the bottom menu, 20 fills the weather list, 31 updates one bus row's
		// distance, and 90 shows an error text. Other codes are ignored. Returning false lets the
		// Handler also run its own handleMessage.
		switch (msg.arg1) {
		case 1:// 导航菜单
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View menuView = inflater.inflate(R.layout.menu_bottom, null);
			menuView.findViewById(R.id.nav_gz).setOnClickListener(this);
			menuView.findViewById(R.id.nav_fj).setOnClickListener(this);
			menuView.findViewById(R.id.nav_ss).setOnClickListener(this);
			menuView.findViewById(R.id.nav_my).setOnClickListener(this);
			menuView.findViewById(R.id.nav_more).setOnClickListener(this);
			mPopupWindow = new PopupWindow(menuView,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			mPopupWindow.showAtLocation((View) this.findViewById(R.id.layout_home),
					Gravity.BOTTOM, 0, 0);
			break;
		case 20://天气信息回调
			if (msg.obj != null) {
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) msg.obj;
				ListView listv = (ListView) this.findViewById(R.id.weater_list);
				// Each callback swaps in a new single-row WeatherAdapter, so repeated resumes
				// replace the row instead of adding more.
				WeatherAdapter wadapter = new WeatherAdapter(this);
				listv.setAdapter(wadapter);
				wadapter.addObject(map);
			}
			break;
		case 31:// 更新巴士距离
			// arg2 is the row position in busAdapter and obj is the distance text, as posted by
			// myTimerTask.
			int index=msg.arg2;
			Map<String,String> map=this.busAdapter.getItem(index);
			map.put("distance", msg.obj.toString());
			this.busAdapter.notifyDataSetChanged();
			break;
		case 90:// 错误信息回调
			Dialog.messageBox(this, msg.obj.toString());
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_back:
			super.onBackPressed();
			break;
		case R.id.weater_more:
			Intent intent = new Intent(this, WeaterListSan.class);
			startActivity(intent);
			break;
		case R.id.nav_gz://公交
			
			break;
		case R.id.nav_fj://附近
			intent = new Intent(this, MoreFuJin.class);
			startActivity(intent);
			break;
		case R.id.nav_ss://搜索
			intent = new Intent(this, SearchLine.class);
			startActivity(intent);
			break;
		case R.id.nav_my://我的
			intent = new Intent(this, Mine.class);
			startActivity(intent);
			break;
		case R.id.nav_more:
			intent = new Intent(this, More.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info= (AdapterContextMenuInfo) item.getMenuInfo();
		Map<String,String> map=this.busAdapter.getItem((int)info.id);
		switch (item.getItemId()){
			case 0://提醒
				int allert=0;
				// A missing allert key counts as 0. The flag is kept as the text "1" or "0", and a
				// non-numeric value would make parseInt throw.
				if(map.containsKey("allert"))allert=Integer.parseInt(map.get("allert"));
				// notifyDataSetChanged runs only when the flag actually changes.
				if(allert!=1){
					map.put("allert", "1");
					this.busAdapter.notifyDataSetChanged();
				}
				
				break;
			case 1://取消提醒
				if(map.containsKey("allert")&&map.get("allert").equals("1")){
					map.put("allert", "0");
					this.busAdapter.notifyDataSetChanged();
				}
				break;
			case 2://复制
				// For line "5", direction "Harbour", station "Park" and distance "3", this gives
				// "5公交车(开往Harbour)距离Park还有3站。". A key missing from the row prints as null.
				String str=String.format("%s公交车(开往%s)距离%s还有%s站。", map.get("line"),map.get("direction"),map.get("station"), map.get("distance"));
				Util.copyToClipboard(this, str);
				break;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * 获取天气信息
	 */
	private void getWeaterList() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null response or a JSONException ends the thread without posting, so the
				// earlier weather list stays as it was.
				JSONObject jsonObject = wsdl.getWeather();
				if (jsonObject != null) {
					try {
						// Only the first result and its first weather_data entry are used. All six
						// string fields below must be present, or getString throws and nothing is
						// posted.
						JSONArray jsonArrayResults = (JSONArray) jsonObject
								.get("results");
						JSONObject jsonObjectWeater = (JSONObject) jsonArrayResults
								.get(0);
						JSONArray jsonArrayWeaterData = (JSONArray) jsonObjectWeater
								.get("weather_data");
						JSONObject jsonObjectWeaterData = (JSONObject) jsonArrayWeaterData
								.get(0);

						Map<String, String> map = new HashMap<String, String>();
						map.put("wind", jsonObjectWeaterData.getString("wind"));
						map.put("dayPictureUrl",
								jsonObjectWeaterData.getString("dayPictureUrl"));
						map.put("weather",
								jsonObjectWeaterData.getString("weather"));
						map.put("nightPictureUrl", jsonObjectWeaterData
								.getString("nightPictureUrl"));
						map.put("date", jsonObjectWeaterData.getString("date"));
						map.put("temperature",
								jsonObjectWeaterData.getString("temperature"));

						Message msg = new Message();
						msg.arg1 = 20;
						msg.obj = map;
						myHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			}
		}).start();
	}

	/**
	 * 初始化最常用信息
	 */
	private void getFavorites() {
		// Stations near Util.myLatitude and Util.myLongitude are fetched once. A favorite's bus
		// location is queried only if its station name exactly equals one of theirs.
		if(this.myFavorites!=null&&this.myFavorites.size()!=0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject jsonObject=wsdl.getBusStation(Util.myLatitude, Util.myLongitude);
					if(jsonObject==null){
						Message msg=new Message();
						msg.arg1=90;
						msg.obj="查询附近站点失败";
						myHandler.sendMessage(msg);
					}else
						try {
							// A status of "0" counts as success. Any other status posts the
							// server's message text as error 90.
							if(jsonObject.getString("status").equals("0")){
								JSONArray array=jsonObject.getJSONArray("results");
								List<String> l=new ArrayList<String>();
								for(int i=0;i<array.length();i++){
									JSONObject station=array.getJSONObject(i);
									l.add(station.getString("name"));
								}
								for(Map<String,String> item:myFavorites){
									String sn=item.get("station");
									if(l.contains(sn)){
										Map<String, String> maps=wsdl.getBusLocation2(item.get("line"),sn,item.get("direction"));
										if(maps!=null&&maps.size()!=0){
											Message msg=new Message();
											msg.arg1=31;
											msg.obj=maps;
											myHandler.sendMessage(msg);
										}
									}
								}
							}else{
								Message msg=new Message();
								msg.arg1=90;
								msg.obj=jsonObject.getString("message");
								myHandler.sendMessage(msg);
							}
					} catch (JSONException e) {
						Message msg=new Message();
						msg.arg1=90;
						msg.obj="获取数据失败："+e.getMessage();
						myHandler.sendMessage(msg);
					}
				}
			}).start();
		}else{
			this.findViewById(R.id.my_favorites_none).setVisibility(View.VISIBLE);
		}
	}
	
//listener start	
	//点击最爱列表
	class onBusListItemClick implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A null row is ignored. The row's stored distance and the current Util.myLatitude and
			// Util.myLongitude travel as extras.
			Map<String,String> map=busAdapter.getItem(position);
			if(map!=null){
				Intent intent = new Intent(Home.this, BusWeiZhi.class);
				intent.putExtra("line", map.get("line"));
				intent.putExtra("distance", map.get("distance"));
				intent.putExtra("direction", map.get("direction"));
				intent.putExtra("station", map.get("station"));
				intent.putExtra("lat", Util.myLatitude);
				intent.putExtra("lng", Util.myLongitude);
				startActivity(intent);
			}
		}
		
	}
	
	class myOnCreateContextMenuListener implements OnCreateContextMenuListener{

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			// Item ids 0, 1 and 2 are the cases switched on in onContextItemSelected.
			menu.add(0, 0, 0, "提醒");
			menu.add(0, 1, 0, "取消提醒");
			menu.add(0, 2, 0, "复制");
		}
		
	}
	//更新巴士位置元素
	class myTimerTask extends TimerTask{
		@Override
		public void run() {
			// A cancelled Timer accepts no new tasks, so the next pass gets a new Timer below.
			// timer is read and replaced under the activity's lock, which onPause and onDestroy
			// hold while they clear it.
			synchronized(Home.this){
				if(timer!=null)timer.cancel();
			}
			// len is read once per pass. Rows are queried one after another on this timer thread,
			// each request finishing before the next starts.
			int len=busAdapter.getCount();
			for(int i=0;i<len;i++){
				Map<String,String> map=busAdapter.getItem(i);
				String sn=map.get("station");
				
				Map<String, String> maps=wsdl.getBusLocation2(map.get("line"),sn,map.get("direction"));
				if(maps!=null&&maps.size()!=0){
					Message msg=new Message();
					msg.arg1=31;
					msg.arg2=i;
					// Only the distance text crosses to the UI thread. handleMessage writes it
					// into the row at position arg2.
					msg.obj=maps.get("distance");
					myHandler.sendMessage(msg);
				}
			}
			synchronized(Home.this){
				if(timer!=null){
					timer=new Timer();
					// The next pass starts 30000 ms after this one ends, so with N rows the period
					// is 30 s plus the time of N location requests.
					timer.schedule(new myTimerTask(), 30000);
				}
			}
		}
	}
//listener end	
}
