/*
 * Shows a daily forecast row with date, wind, weather and temperature, plus the day icon. The icon
 * is cached under the app folder by file name. It is read from disk when present and otherwise
 * fetched by the inherited async helper into that same path.
 */
package com.nortetia.busluchi.Adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortetia.busluchi.R;
import com.nortetia.busluchi.common.Util;

import java.io.File;
import java.util.Map;

import nortetia.android.ui.SimpleAdapter;

public class WeatherAdapter extends SimpleAdapter {

	public WeatherAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(position);
		View view = LayoutInflater.from(context).inflate(
				R.layout.weather_list_item, null);
		((TextView) view.findViewById(R.id.weater_title)).setText(map
				.get("date"));
		((TextView) view.findViewById(R.id.weater_info)).setText(String.format(
				"%s,%s,%s", map.get("wind"), map.get("weather"),
				map.get("temperature")));
		// Keeps only the text after the last slash, so a URL ending in /sun.png caches as sun.png.
		// A value with no slash is used whole, because -1 + 1 = 0.
		String file = map.get("dayPictureUrl").substring(
				map.get("dayPictureUrl").lastIndexOf("/")+1);
		file = String.format("%s/%s", Util.getAppPath(), file);
		ImageView pic = (ImageView) view.findViewById(R.id.weater_ico);
		// An existing file is shown directly. A missing one is downloaded to the same path, so
		// later rows with the same icon find it on disk.
		if (new File(file).exists()) {
			pic.setImageURI(Uri.parse(file));
		} else {
			super.showImageAccordingAsyncTask(pic, map.get("dayPictureUrl"),
					file);
		}
		return view;
	}
}
