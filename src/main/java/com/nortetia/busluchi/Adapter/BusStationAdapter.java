/*
 * Draws one grid cell per station, with its number above the name. The name is written one
 * character per line so it reads vertically in a narrow column. A cell whose map has a "select"
 * key gets the highlight icon and red text.
 */
package com.nortetia.busluchi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetia.busluchi.R;

import java.util.Map;

import nortetia.android.ui.SimpleAdapter;

public class BusStationAdapter extends SimpleAdapter {

	public BusStationAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(position);
		View view = LayoutInflater.from(context).inflate(
				R.layout.bus_station_item, null);
		String txt = map.get("name");
		// Appends a newline after each character, so "ABC" becomes "A\nB\nC\n". A null "name"
		// makes txt.length() throw.
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < txt.length(); j++) {
			CharSequence s = txt.subSequence(j, j + 1);
			sb.append(s + "\n");
		}
		TextView t = (TextView) view.findViewById(R.id.station_index);
		t.setText(map.get("index"));
		TextView name = (TextView) view.findViewById(R.id.station_name);
		name.setText(sb.toString());
		// Only the key's presence matters, not its value.
		if (map.containsKey("select"))
		{
			((ImageView) view.findViewById(R.id.station_ico)).setImageResource(R.drawable.new_feature_small);
			name.setTextColor(context.getResources().getColor(R.color.red));
			t.setTextColor(context.getResources().getColor(R.color.red));
		}
		return view;
	}
}
