/*
 * Minimal GET client on HttpURLConnection. getHtml buffers the whole body and decodes it with the
 * given charset, and getJSON parses that text as a JSON object. Both return null on any failure.
 */
package nortetia.java.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {

	// GET请求(params不用)；失败返回null
	public String getHtml(String url, String charset, Map<String, String> params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			conn.disconnect();
			// Decoding happens only after the full body is buffered, so a multi-byte character
			// split across two reads stays intact.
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
			// Also reached when the body is valid JSON but not an object, such as an array.
			return null;
		}
	}
}
