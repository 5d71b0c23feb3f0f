/*
 * Shows a three-day weather list. A worker thread fetches JSON from TrafficService and turns each
 * day into a string map. It then posts either the list (arg1 20) or an error text (arg1 90) to a
 * Handler on the main thread. handleMessage fills WeatherAdapter and removes the loading footer,
 * or removes the footer and shows the error. The order is setup in onCreate, then the fetch, then
 * one message back.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.busluchi.Adapter.WeatherAdapter;
import com.nortetia.busluchi.common.TrafficService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortetia.android.ui.Dialog;

/**
 * 三天天气预报
 */
public class WeaterListSan extends Activity implements Handler.Callback, View.OnClickListener {

	private ListView listv;
	private LinearLayout footv;
	/**
	 * Built on the main thread with this activity as callback, so messages from the worker reach
	 * handleMessage on the UI thread.
	 */
	private Handler myHandler = new Handler(this);
	private TrafficService wsdl = new TrafficService();
	private WeatherAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature has to be requested before setContentView, and the title layout
		// can only be set after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.weater_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		findViewById(R.id.bar_back).setOnClickListener(this);
		findViewById(R.id.bar_right).setOnClickListener(this);
		((TextView) findViewById(R.id.bar_text)).setText("未来三天天气预报");
		// The right bar button gets the click listener but is hidden, and onClick ignores it
		// anyway.
		findViewById(R.id.bar_right).setVisibility(View.GONE);

		listv = (ListView) findViewById(R.id.weater_list);
		footv = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.loading, null);
		// The loading footer stays visible until rows or an error text arrive.
		listv.addFooterView(footv, null, true);
		// The adapter starts empty; rows arrive later through handleMessage.
		adapter = new WeatherAdapter(this);
		listv.setAdapter(adapter);

		getWeaterList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_back:
			super.onBackPressed();
			break;
		default:
			break;
		}
	}

	// 处理消息
	public boolean handleMessage(Message msg) {
		// arg1 20 carries the list of day maps. Code 90 carries an error text, shown once the
		// footer is removed.
		switch (msg.arg1) {
		case 20:
			if (msg.obj != null) {
				@SuppressWarnings("unchecked")
				List<Map<String, String>> list = (List<Map<String, String>>) msg.obj;
				// A code-20 message with an empty list changes nothing, and the loading footer
				// stays.
				if (list != null && list.size() != 0) {
					for (int j = 0; j < list.size(); j++) {
						adapter.addObject(list.get(j));
					}
					listv.removeFooterView(footv);
				}
			}
			break;
		case 90:
			listv.removeFooterView(footv);
			Dialog.messageBox(this, msg.obj.toString());
			break;
		default:
			break;
		}
		// Returning false also lets the Handler's own handleMessage run, which does nothing for a
		// plain Handler.
		return false;
	}

	/**
	 * The network call runs on a new thread so the UI thread is not blocked. The only way results
	 * get back is the Message sent through myHandler.
	 */
	private void getWeaterList() {
		final Runnable networkDeliver = new Runnable() {

			public void run() {
				// A null result is reported the same way as an empty forecast.
				JSONObject obj = wsdl.getWeather();
				if (obj != null) {
					Message m = new Message();
					try {
						// Expects results[0].weather_data to be an array. Each entry must have all
						// six string fields, or getString throws JSONException, which is reported
						// with the 数据解析失败 prefix.
						JSONArray arr = (JSONArray) ((JSONObject) ((JSONArray) obj
								.get("results")).get(0)).get("weather_data");
						List<Map<String, String>> datalist = new ArrayList<Map<String, String>>();
						for (int j = 0; j < arr.length(); j++) {
							// obj is reused for each day entry; the top-level object is no longer
							// needed.
							obj = arr.getJSONObject(j);
							Map<String, String> map = new HashMap<String, String>();
							map.put("wind", obj.getString("wind"));
							map.put("dayPictureUrl",
									obj.getString("dayPictureUrl"));
							map.put("weather", obj.getString("weather"));
							map.put("nightPictureUrl",
									obj.getString("nightPictureUrl"));
							map.put("date", obj.getString("date"));
							map.put("temperature",
									obj.getString("temperature"));
							datalist.add(map);
						}
						// An empty weather_data array is sent as an error, not as an empty list.
						if (datalist.size() != 0) {
							m.arg1 = 20;
							m.obj = datalist;
						} else {
							m.arg1 = 90;
							m.obj = "没有获取到任何数据";
						}
					} catch (JSONException e) {
						m.arg1 = 90;
						m.obj = "数据解析失败" + e.getMessage();
					}
					myHandler.sendMessage(m);
				} else {
					Message m = new Message();
					m.arg1 = 90;
					m.obj = "没有获取到任何数据";
					myHandler.sendMessage(m);
				}
			}
		};
		new Thread(networkDeliver).start();
	}
}
