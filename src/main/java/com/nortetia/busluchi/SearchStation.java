/*
 * Station lookup screen: the typed name goes to a worker thread that calls TrafficService, and
 * each result comes back as a Message whose arg1 code selects the UI action in handleMessage. A
 * matched station returns line names, and each line's route is fetched and added as its own row to
 * the list adapter. When there is no match but there are candidate names, a pick-list dialog fills
 * the text box instead. The search button stays disabled from the start of a search until code 20,
 * which the worker sends last on every path. A popup in the title bar switches to SearchLine or
 * SearchHC and closes this screen.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nortetia.busluchi.Adapter.BusLineItem;
import com.nortetia.busluchi.common.TrafficService;

import java.util.List;
import java.util.Map;

import nortetia.android.ui.Dialog;

public class SearchStation extends Activity implements OnClickListener,Callback{

	private PopupWindow pop_menu;
	private EditText search_station;
	private ListView search_station_listview;
	/**
	 * Built while the activity is constructed on the main thread, so messages sent by worker
	 * threads run handleMessage there, where views may be touched.
	 */
	private Handler myHandler = new Handler(this);
	private BusLineItem busAdapter;
	private TrafficService wsdl=new TrafficService();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.search_station);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.bar_back).setOnClickListener(this);
		findViewById(R.id.bar_right).setOnClickListener(this);
		findViewById(R.id.bar_right).setBackgroundResource(R.drawable.ico_citylist_p_followed);
		((TextView)findViewById(R.id.bar_text)).setText("公交站点查询");
		search_station=((EditText)findViewById(R.id.search_station));
		search_station_listview=((ListView)findViewById(R.id.search_station_result_list));
		busAdapter=new BusLineItem(this);
		search_station_listview.setAdapter(busAdapter);
		findViewById(R.id.search_station_bt).setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A popup still showing is dismissed before the window goes away, so its window does not
		// outlive the activity.
		if(pop_menu!=null)
			if(pop_menu.isShowing())
				pop_menu.dismiss();
	}

	@Override
	public boolean handleMessage(Message msg) {

		// Codes: 14 adds one route row, 15 puts the matched station name in the text box, 20
		// re-enables search, 90 shows an error text, and 13 offers candidate names.
		switch(msg.arg1){
		case 14:
			// Each route map also carries the station name under "station", put there by the
			// worker.
			busAdapter.addObject((Map<String,String>)msg.obj);
			search_station_listview.setVisibility(View.VISIBLE);
			break;
		case 15:
			search_station.setText(msg.obj.toString());
			break;
		case 20:
			findViewById(R.id.search_station_bt).setEnabled(true);
			break;
		case 90:
			Dialog.messageBox(this, msg.obj.toString());
			break;
		case 13:
			final List<String> station_list1=(List<String>)msg.obj;
			final String[] station_list=new String[station_list1.size()];
			station_list1.toArray(station_list);
			
			// An empty candidate list, or a screen already left, shows no dialog.
			if(station_list==null || station_list1.size()==0 || isFinishing())
				break;

			// Item 0 is marked at first, but only a tap on an item copies that name into the text
			// box; the user must still press search again.
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ico_info_green)
			.setTitle("相关的站点有")
			.setSingleChoiceItems(station_list, 0, new DialogInterface.OnClickListener() {
			   
				@Override
			               public void onClick(DialogInterface dialog, int which) {
							   search_station.setText(station_list1.get(which));
							}
			   })
			.setNegativeButton("关闭", null)  
			.show();
			break;
		}
		
		// Returning false lets the Handler run its own handleMessage after this callback.
		return false;
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_back:
			super.onBackPressed();
			break;
		case R.id.bar_right:
			// The menu is inflated once and then reused; its items send their clicks back to this
			// same onClick. The station item has no case below, so choosing it stays on this
			// screen.
			if(pop_menu==null)
			{
				View view=getLayoutInflater().inflate(R.layout.search_menu, null,false);
				view.findViewById(R.id.search_menu_line).setOnClickListener(this);
				view.findViewById(R.id.search_menu_zhandian).setOnClickListener(this);
				view.findViewById(R.id.search_menu_hc).setOnClickListener(this);
				pop_menu=new PopupWindow (view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
		    	
		    	// A touch that reaches the menu's root view closes the menu and is consumed.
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
		case R.id.search_menu_line:
			startActivity(new Intent(this,SearchLine.class));
			// Finishing makes the chosen screen replace this one instead of stacking on it.
			finish();
			break;
		case R.id.search_menu_hc:
			startActivity(new Intent(this, SearchHC.class));
			finish();
			break;
		case R.id.search_station_bt:
			searchstation(search_station.getText().toString().trim());
			break;
		}
	}

	/**
	 * Rejects an empty name with a hint, otherwise runs the service calls off the main thread and
	 * reports each step through myHandler.
	 */
	private void searchstation(final String station)
	{
		
		if(station.equals("")){
			Dialog.messageBox(SearchStation.this, "请输入站点名称，如“石羊场公交站”");
			return;
		}

		// Old rows are hidden and cleared before the worker starts, so results of two searches
		// never mix in the list.
		search_station_listview.setVisibility(View.GONE);
		busAdapter.clear();
		findViewById(R.id.search_station_bt).setEnabled(false);
		new Thread(new Runnable(){
			@Override
			public void run() {
				Map<String, List<String>> staInfo=wsdl.getBusStationLines(station);
				
				// Key "2" holds line names for a matched station; without it, key "1" may hold
				// candidate names, and with neither the search reports not found.
				if(staInfo.get("2")==null){
					if(staInfo.get("1")==null){
						Message msg = new Message();
						msg.arg1=90;
						msg.obj=String.format("没有找到“%s”相关的公交站", station);
						myHandler.sendMessage(msg);
					}else{
						Message msg = new Message();
						msg.arg1=13;
						msg.obj=staInfo.get("1");
						myHandler.sendMessage(msg);
					}
				} else {
					String station_name=station;
					// When key "3" is present, its first element replaces the typed text, both in
					// the text box and in every route row sent below.
					if(staInfo.containsKey("3")){
						station_name=staInfo.get("3").get(0);
						Message msg=new Message();
						msg.arg1=15;
						msg.obj=station_name;
						myHandler.sendMessage(msg);
					}
					Map<String, String> route;
					for (String arg : staInfo.get("2")) { 
						route=wsdl.getBusLineRoute(arg);
						// A line whose route comes back null or empty adds no row.
						if(route!=null && route.size()!=0){
							Message msg = new Message();
							route.put("station", station_name);
							msg.arg1=14;
							msg.obj=route;
							myHandler.sendMessage(msg);	
						}
					}
				}
				// Sent on every path after any 13, 14, 15 or 90 message, so the button is
				// re-enabled only once the worker is done.
				Message msg=new Message();
				msg.arg1=20;
				myHandler.sendMessage(msg);
				
			}
		}).start();
	}

	
}
