package nortetia.java.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

	// 有参数时以表单POST提交，否则GET；失败返回null
	public String getHtml(String url, String charset, Map<String, String> params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (params != null && !params.isEmpty()) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (form.length() > 0) form.append('&');
					form.append(URLEncoder.encode(e.getKey(), charset)).append('=').append(URLEncoder.encode(e.getValue(), charset));
				}
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(form.toString().getBytes(charset));
				out.close();
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			conn.disconnect();
			return body.toString(charset);
		} catch (IOException e) {
			return null;
		}
	}

	public JSONObject getJSON(String url, Map<String, String> params) {
		String text = getHtml(url, "utf-8", params);
		if (text == null) return null;
		try {
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}
}
