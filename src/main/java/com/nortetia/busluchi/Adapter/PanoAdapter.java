/*
 * Renders one titled picture row per map. The picture comes either from a remote image loaded
 * through the inherited async helper or from a local thumbnail URI, and it is sized to the screen
 * width.
 */
package com.nortetia.busluchi.Adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetia.busluchi.R;

import java.util.Map;

import nortetia.android.ui.SimpleAdapter;

/**
 * 条目列表适配器
 */
public class PanoAdapter extends SimpleAdapter {

	public PanoAdapter(Context context) {
		super(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(position);
		View view = LayoutInflater.from(context).inflate(R.layout.pano_list_item, null);
		((TextView) view.findViewById(R.id.pano_title)).setText(map.get("title"));
		ImageView pic = (ImageView) view.findViewById(R.id.pano_img);
		// With a "url" key, the inherited helper loads the image, using "file" as its local path.
		// Without it, "thumb" must be set, or Uri.parse gets null.
		if (map.containsKey("url"))
			super.showImageAccordingAsyncTask(pic, map.get("url"), map.get("file"));
		else 
			pic.setImageURI(Uri.parse(map.get("thumb")));
		// The picture is the screen width minus 40 px and two thirds as high. Integer division
		// comes first, so 1080 px gives 1040 wide and 1040/3*2 = 692 high.
		int v_w = context.getResources().getDisplayMetrics().widthPixels -40;
		pic.setLayoutParams(new LinearLayout.LayoutParams(v_w, v_w/3*2));
		return view;
	}
}
