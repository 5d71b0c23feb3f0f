/*
 * Builds one row per bus line, with its name, start and end times, and a link to a detail screen.
 * It also fills a one-row horizontal grid of the line's stations through a nested
 * BusStationAdapter. The row's "station" value marks the matching stop, and that same value is
 * passed on when the detail screen opens.
 */
package com.nortetia.busluchi.Adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetia.busluchi.BusLineInfo;
import com.nortetia.busluchi.R;
import com.nortetia.busluchi.common.Util;

import java.util.HashMap;
import java.util.Map;

import nortetia.android.ui.SimpleAdapter;

public class BusLineItem extends SimpleAdapter {

	public BusLineItem(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, String> map = list.get(position);
		View view = LayoutInflater.from(context).inflate(
				R.layout.bus_line_item, null);
		((TextView) view.findViewById(R.id.bus_line)).setText(map
				.get("lineName"));
		((TextView) view.findViewById(R.id.bus_start_time)).setText(map
				.get("stattime"));
		((TextView) view.findViewById(R.id.bus_end_time)).setText(map
				.get("endtime"));
		// Opens BusLineInfo for this line with empty distance and direction and the current
		// position held in Util, so the detail screen gets the line and station but no stop count.
		view.findViewById(R.id.bus_right).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(BusLineItem.this.context, BusLineInfo.class);
						intent.putExtra("line", map.get("lineName"));
						intent.putExtra("distance", "");
						intent.putExtra("direction", "");
						intent.putExtra("station", map.get("station"));
						intent.putExtra("lat", Util.myLatitude);
						intent.putExtra("lng", Util.myLongitude);
						BusLineItem.this.context.startActivity(intent);
					}
				});
		GridView grid = (GridView) view.findViewById(R.id.bus_stations);
		BusStationAdapter adapter = new BusStationAdapter(context);
		grid.setAdapter(adapter);
		// "stations" is a comma-separated list of names. Each name becomes one grid cell, numbered
		// from 1, and a name equal to "station" gets a "select" key that BusStationAdapter paints
		// red. An empty string still yields one empty cell.
		String[] s = map.get("stations").split(",");
		for (int j = 0; j < s.length; j++) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("name", s[j]);
			m.put("index", String.format("%d", j+1));
			if (s[j].equals(map.get("station")))
			{
				m.put("select", "1");
			}
			adapter.addObject(m);			
		}
		
		// Sizes the grid so every station fits in a single row. With 10 stations and density 2.0,
		// the grid is 10*25*2 = 500 px wide with 50 px columns.
		int cellW = 25;// GridView中一格的宽度  
		// The cast below needs the adapter to be built with an Activity context, or it throws
		// ClassCastException.
		DisplayMetrics dm = new DisplayMetrics();  
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);  
		float density = dm.density;  
		int gridviewWidth = (int)(adapter.getCount() * cellW * density);  
		int itemWidth = (int)(cellW * density);  
		  
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
		        gridviewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);  
		grid.setLayoutParams(params); // 设置GirdView布局参数,横向布局的关键  
		grid.setColumnWidth(itemWidth); // 设置列表项宽  
		// One column per station keeps the whole list on one line instead of wrapping.
		grid.setNumColumns(adapter.getCount()); // 设置列数量=列表集合数  
		return view;
	}
}
