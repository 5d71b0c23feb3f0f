/*
 * Builds one list row per map in the inherited list, showing line, stop count, a time estimate,
 * direction and station. The row's alert icon flips an "allert" value kept in that same row map
 * when clicked, so the state is still there when the row is rebuilt.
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

public class BusDistance extends SimpleAdapter {

	public BusDistance(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, String> map = list.get(position);
		// Each call inflates a fresh row. The time text assumes three minutes per stop, so a
		// distance of 4 shows 大约12分钟, and a distance that is not a number makes parseInt throw.
		View view = LayoutInflater.from(context).inflate(
				R.layout.bus_distance_list_item, null);
		((TextView) view.findViewById(R.id.line_name)).setText(map.get("line"));
		((TextView) view.findViewById(R.id.distance)).setText(String.format(
				"%s站", map.get("distance")));
		((TextView) view.findViewById(R.id.station_time)).setText(String
				.format(
						"大约%d分钟",
						Integer.parseInt(map.get("distance")) * 3));
		((TextView) view.findViewById(R.id.last_station))
				.setText(map.get("direction"));
		((TextView) view.findViewById(R.id.station_name))
				.setText(map.get("station"));
		final ImageView allert = ((ImageView) view.findViewById(R.id.bus_allert));
		allert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A missing key counts as off, so the first click stores 1 and shows the title-bar
				// icon.
				int ifallert = 0;
				if (map.containsKey("allert"))
					ifallert = Integer.parseInt(map.get("allert"));
				if (ifallert == 1) {
					map.put("allert", "0");
					allert.setImageResource(R.drawable.ico_allert_normal);
				} else {
					map.put("allert", "1");
					allert.setImageResource(R.drawable.ico_allert_titlebar);
				}
			}
		});
		// Restores the icon from the stored flag when the row is drawn again.
		if (map.containsKey("allert") && Integer.parseInt(map.get("allert")) == 1)
			allert.setImageResource(R.drawable.ico_allert_titlebar);
		// Any "hiden" key, whatever its value, removes the icon from the layout.
		if (map.containsKey("hiden"))
		{
			allert.setVisibility(View.GONE);
		}
		return view;
	}
}
