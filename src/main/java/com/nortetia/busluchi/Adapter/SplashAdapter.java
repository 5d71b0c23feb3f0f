/*
 * Shows one full image per gallery item, read from the URI string in the item map's "src" key.
 */
package com.nortetia.busluchi.Adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortetia.busluchi.R;

import java.util.Map;

import nortetia.android.ui.SimpleAdapter;

public class SplashAdapter extends SimpleAdapter {

	public SplashAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(position);
		View view = LayoutInflater.from(context).inflate(
				R.layout.splash_item, null);
		ImageView image =  (ImageView) view.findViewById(R.id.splash_img);
		image.setImageURI(Uri.parse(map.get("src")));
		return view;
	}
}
