// Stand-in for the map SDK's search transport: asks the map API host on a worker thread,
// then answers on the main thread.
package com.baidu.mapapi.search.core;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public abstract class SearchRequest extends Thread {
	private final SearchResult result;
	private final String url;

	// params: name, value, name, value ...
	protected SearchRequest(SearchResult result, String path, String... params) {
		this.result = result;
		StringBuilder sb = new StringBuilder("http://api.map.baidu.com/sdk/").append(path);
		for (int i = 0; i < params.length; i += 2)
			sb.append(i == 0 ? '?' : '&').append(params[i]).append('=')
					.append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		url = sb.toString();
	}

	// Fills the result from a found answer.
	protected abstract void read(JSONObject json) throws Exception;

	// Hands the result to the listener.
	protected abstract void answer();

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			in.close();
			conn.disconnect();
			result.error = json.getInt("status") == 0 ? SearchResult.ERRORNO.NO_ERROR : SearchResult.ERRORNO.RESULT_NOT_FOUND;
			if (result.error == SearchResult.ERRORNO.NO_ERROR)
				read(json);
		} catch (Exception e) {
			result.error = SearchResult.ERRORNO.NETWORK_ERROR;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				answer();
			}
		});
	}
}
