/*
 * Flattens one JSONObject into a String map by calling toString on each top-level value. For
 * example, {"a":1,"b":{"c":2}} gives a -> 1 and b -> {"c":2}, and a JSON null becomes the text
 * null.
 */
package nortetia.java.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Util {

	public static Map<String, String> JSONObjectToMap(JSONObject json) {
		Map<String, String> map = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, json.opt(key).toString());
		}
		return map;
	}
}
