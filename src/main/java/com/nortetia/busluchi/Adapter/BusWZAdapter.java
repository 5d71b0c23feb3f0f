/*
 * Draws one numbered stop per row of a bus-position list. A side icon and coloured name show
 * whether a bus, the user or an alert is at that stop. Rows with none of these flags hide the
 * icon.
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

public class BusWZAdapter extends SimpleAdapter {

	public BusWZAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(position);
		View view = LayoutInflater.from(context).inflate(
				R.layout.bus_weizhi_item, null);
		// The index is shown with a trailing dot, so "3" becomes "3.".
		TextView bus_wz_name = (TextView) view.findViewById(R.id.bus_wz_name);
		((TextView) view.findViewById(R.id.bus_wz_index)).setText(String
				.format("%s.", map.get("index")));
		bus_wz_name.setText(map.get("name"));
		ImageView img = (ImageView) view.findViewById(R.id.bus_wz_img);
		// The flags are checked in order car, person, allert, and only the first one equal to 1 is
		// shown. A stop with both car and person set shows only the car. A flag value that is not
		// a number makes parseInt throw.
		if (map.containsKey("car") && Integer.parseInt(map.get("car")) == 1) {
			img.setImageResource(R.drawable.red_car);
			bus_wz_name.setTextColor(context.getResources().getColor(R.color.red));
		} else if (map.containsKey("person") && 
				Integer.parseInt(map.get("person")) == 1) {
			img.setImageResource(R.drawable.red_person);
			bus_wz_name.setTextColor(context.getResources().getColor(R.color.red));
		}
		else if (map.containsKey("allert") && 
				Integer.parseInt(map.get("allert")) == 1)
		{
			img.setImageResource(R.drawable.ico_allert_titlebar);
			bus_wz_name.setTextColor(context.getResources().getColor(R.color.green));
		}
		else {
			// No flag set to 1: the icon is hidden.
			img.setVisibility(View.GONE);
		}
		return view;
	}
}
