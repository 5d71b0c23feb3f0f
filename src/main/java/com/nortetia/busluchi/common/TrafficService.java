/*
 * Wraps a bus-information SOAP service, two scraped web pages and a map web API behind methods
 * that return lists and maps of strings, or JSON objects. All SOAP calls share the static uid.
 * Before its request, a method calls GetUid if uid is still empty, and the uid is then sent as a
 * parameter on every later SOAP call. SOAP replies are unwrapped along one fixed path of child
 * objects before fields are copied into HashMaps. The scraped pages are fetched with Jsoup and cut
 * apart by spaces and marker text. I/O failures are printed, and the method then returns null or
 * whatever it built so far.
 */
package com.nortetia.busluchi.common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;


import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.ksoap2.serialization.SoapObject;

/**
 * 
 * 智行公交服务请求，用注专用于公交信息请求
 * 
 */
public class TrafficService {
	/**
	 * Session value shared by every instance. Empty means GetUid has not yet stored a result, and
	 * each SOAP method checks for that before sending its request.
	 */
	private static String uid = "";
	/**
	 * Lookup table for byteToHexString, where index n gives the hex character of the value n (0 to
	 * 15).
	 */
	private static final String[] hexDigits = { "0", "1", "2", "3", "4", "5",
			"6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
	/**
	 * Endpoint for every SOAP call made through Ksoap.executRemoteMethod in this class.
	 */
	private String url = "http://203.0.113.1:4803/TrafficService.asmx";

	/**
	 * 
	 * 请求秘钥
	 * 
	 */
	public synchronized void GetUid() {
		ArrayList<String> paramenames = new ArrayList<String>();
		ArrayList<Object> paramentvalues = new ArrayList<Object>();
		paramenames.add("key");
		// The key is freshly randomised on each call, so two GetUid calls never send the same key
		// unless the random strings collide.
		paramentvalues.add(getDealMergeStr());
		SoapObject data = Ksoap.executRemoteMethod(url, "GetUid", paramenames,
				paramentvalues);
		if (data != null) {
			// uid is left unchanged when no reply arrives, so the next SOAP method will call
			// GetUid again.
			uid = data.getProperty("GetUidResult").toString();
		}
	}

	/**
	 * 
	 * 获取指定范围的充电点信息
	 * 
	 * @param area
	 *            范围字符串
	 * @return 充电点列表
	 */
	public List<Map<String, String>> getChargePoint(String area) {
		// Each SOAP method starts with this lazy fetch, so callers need not call GetUid
		// themselves.
		if (uid.equals("")) {
			GetUid();
		}
		List<Map<String, String>> list = null;
		ArrayList<String> paramenames = new ArrayList<String>();
		ArrayList<Object> paramentvalues = new ArrayList<Object>();
		paramenames.add("area");
		paramenames.add("uid");
		paramentvalues.add(area);
		paramentvalues.add(uid);
		SoapObject data = Ksoap.executRemoteMethod(url, "getChargePoint",
				paramenames, paramentvalues);
		if (data != null) {
			SoapObject results = (SoapObject) data.getProperty("getChargePointResult");
			// The reply is unwrapped along the same path as the other SOAP methods: result, then
			// its child at index 1, then that child's first child, then the first row.
			SoapObject diffgram = (SoapObject) results.getProperty(1);
			SoapObject newDataSet = (SoapObject) diffgram.getProperty(0);
			SoapObject retinfo = (SoapObject) newDataSet.getProperty(0);
			if (retinfo.getPropertyAsString("code").equals("200")) {
				try {
					// info and address hold parallel comma lists that are paired by index. For
					// example, info "A,B" with address "x,y" gives two items, {title A, address x}
					// and {title B, address y}.
					String[] titles = retinfo.getPropertyAsString("info").split(
							",");
					String[] addrs = retinfo.getPropertyAsString("address").split(",");
					if (titles == null || titles.length == 0)
						return list;
					list = new ArrayList<Map<String, String>>();
					for (int i = 0; i < titles.length; i++) {
						Map<String, String> item = new HashMap<String, String>();
						item.put("title", titles[i]);
						// If the address list is shorter than the title list, indexing past its
						// end throws, and the item gets an empty address instead of failing the
						// whole list.
						try {
							item.put("address", addrs[i]);
						} catch (Exception e1) {
							item.put("address", "");
						}
						list.add(item);
					}
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			} else {
				System.out.println(retinfo.toString());
			}
		}
		return list;
	}

	/**
	 * 
	 * 获取天气信息
	 * 
	 * @return 天气信息
	 */
	public Map<String, String> getWeatherInfo() {
		if (uid.equals("")) {
			GetUid();
		}
		ArrayList<String> paramenames = new ArrayList<String>();
		ArrayList<Object> paramentvalues = new ArrayList<Object>();
		paramenames.add("screenWidth");
		paramenames.add("screenHeight");
		paramenames.add("uid");
		paramentvalues.add("50");
		paramentvalues.add("50");
		paramentvalues.add(uid);
		Map<String, String> map = null;
		SoapObject data = Ksoap.executRemoteMethod(url, "getWeatherInfo",
				paramenames, paramentvalues);
		if (data != null) {
			SoapObject results = (SoapObject) data.getProperty("getWeatherInfoResult");
			SoapObject diffgram = (SoapObject) results.getProperty(1);
			SoapObject newDataSet = (SoapObject) diffgram.getProperty(0);
			SoapObject retinfo = (SoapObject) newDataSet.getProperty(0);
			// The map is built whenever a reply arrives, whatever its code value, so callers must
			// check the "code" entry themselves.
			map = new HashMap<String, String>();
			map.put("info", retinfo.getProperty("weatherInfo")
					.toString());
			map.put("url", retinfo.getProperty("ImageUrl")
					.toString());
			map.put("code", retinfo.getProperty("code")
					.toString());
			map.put("msg", retinfo.getProperty("msg")
					.toString());
		}

		return map;
	}
	
	/**
	 * 
	 * 获取公交线路信息
	 * 
	 * @param busLine
	 *            线路名称
	 * @return 线路信息
	 */
	public Map<String, String> getBusLineRoute(String busLine) {
		if (uid.equals("")) {
			GetUid();
		}
		ArrayList<String> paramenames = new ArrayList<String>();
		ArrayList<Object> paramentvalues = new ArrayList<Object>();
		paramenames.add("busLine");
		paramenames.add("uid");
		// The "路" character is removed from the line name before it is sent. getBusLocation strips
		// it the same way.
		paramentvalues.add(busLine.replace("路", ""));
		paramentvalues.add(uid);
		Map<String, String> mmap = null;
		SoapObject data = Ksoap.executRemoteMethod(url, "getBusLineRoute",
				paramenames, paramentvalues);
		if (data != null) {
			SoapObject results = (SoapObject) data
					.getProperty("getBusLineRouteResult");
			SoapObject diffgram = (SoapObject) results.getProperty(1);
			SoapObject newDataSet = (SoapObject) diffgram.getProperty(0);
			SoapObject retinfo = (SoapObject) newDataSet.getProperty(0);
			// The map is null when there is no reply, and empty when the code is not "200".
			// getBusLocation(lineNumber, GPSNumber) treats both cases as "no route".
			mmap = new HashMap<String, String>();
			if (retinfo.getProperty("code").toString().equals("200")) {
				mmap.put("lineName", retinfo.getProperty("lineName")
						.toString());
				mmap.put("stattime", retinfo.getProperty("departureTime")
						.toString());
				mmap.put("endtime", retinfo.getProperty("closeOffTime")
						.toString());
				mmap.put("stations", retinfo.getProperty("stations")
						.toString());
			}
		}

		return mmap;
	}

	/**
	 * 获取指定路线经过站点的车辆
	 * 
	 * @param lineNumber
	 *            路线名称
	 * @param GPSNumber
	 *            站点
	 * @return 各方向车辆距站点的站数
	 */
	public List<Map<String, String>> getBusLocation2(String lineNumber,
			String GPSNumber) {
		List<Map<String, String>> mlist = null;
		try {
			// A local url shadows the SOAP endpoint field; both query values are UTF-8
			// URL-encoded.
			String url = String
					.format("http://www.10628106.com/ADSB/BusLocation.aspx?busNum=%s&GpsSite=%s",
							URLEncoder.encode(lineNumber, "UTF-8"),
							URLEncoder.encode(GPSNumber, "UTF-8"));
			Connection conn = Jsoup.connect(url).timeout(60000)
					.header("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			Document doc = conn.get();
			Element res = doc.getElementById("Body_res");
			if (res != null) {
				// Only the text of the third div under Body_res is used. It is split on single
				// spaces, giving one token per vehicle entry.
				String[] text = res.getElementsByTag("div").get(2).text()
						.split(" ");
				// A single token can be one of the two known messages: the station is not on the
				// line, or the site asks to query later. Either way the method returns null
				// instead of an empty list.
				if (text.length == 1) {
					if (text[0].equals("[该线路无此站点]")) {
						return mlist;
					}
					if (text[0].indexOf("请您稍后查询") != -1) {
						return mlist;
					}
				}
				mlist = new ArrayList<Map<String, String>>();
				// The loop stops before the last token, so the final space-separated piece is
				// never parsed.
				for (int i = 0; i < text.length - 1; i++) {
					if (text[i].indexOf("请您稍后查询") != -1)
						continue;
					// The direction is the text after the "(开往" marker, up to the next ")". The
					// distance is the text after the last "还有", up to the first "站" after it. For
					// a token "…(开往X)…还有3站", direction is X and distance is 3.
					String direction = text[i].substring(text[i].indexOf("(开往")
							+ "(开往".length());
					direction = direction.substring(0, direction.indexOf(")"));
					String distance = text[i].substring(text[i]
							.lastIndexOf("还有") + "还有".length());
					distance = distance.substring(0, distance.indexOf("站"));
					Map<String, String> item = new HashMap<String, String>();
					item.put("line", lineNumber);
					item.put("station", GPSNumber);
					item.put("direction", direction);
					item.put("distance", distance);
					mlist.add(item);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mlist;
	}

	/**
	 * 获取指定路线指定方向经过站点的车辆
	 * 
	 * @param lineNumber
	 *            路线名称
	 * @param GPSNumber
	 *            站点
	 * @param lastStation
	 *            最后站，用于确定是上行还是下行
	 * @return 该方向车辆距站点的站数
	 */
	public Map<String, String> getBusLocation2(String lineNumber,
			String GPSNumber, String lastStation) {
		Map<String, String> map = null;
		// Filters the two-argument result to one direction; null comes back when the list is null,
		// empty, or has no match.
		List<Map<String, String>> alist = getBusLocation2(lineNumber, GPSNumber);
		if (alist == null || alist.size() == 0)
			return map;
		Iterator<Map<String, String>> iterator = alist.iterator();
		while (iterator.hasNext()) {
			Map<String, String> mmap = iterator.next();
			// The "（下客处）" suffix is removed before comparing, so a terminal written with or
			// without it still matches lastStation. The first match wins.
			if (mmap.get("direction").replace("（下客处）", "").equals(lastStation)) {
				map = mmap;
				break;
			}
		}
		return map;
	}

	/**
	 * 获取公交车运行轨迹，提示公交车距离站点的距离以及当前站点的名称
	 * 
	 * @param GPSNumber
	 *            站点
	 * @return 轨迹列表
	 */
	public List<Map<String, String>> getBusLocation(String GPSNumber) {
		List<Map<String, String>> mlist = null;
		try {
			String url = String
					.format("http://www.10628106.com/ADSB/BusLocation.aspx?busNum=&GpsSite=%s",
							URLEncoder.encode(GPSNumber, "UTF-8"));
			Connection conn = Jsoup.connect(url).timeout(60000)
					.header("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			Document doc = conn.get();
			Element res = doc.getElementById("Body_res");
			if (res != null) {
				// The whole Body_res text is checked for the "no vehicles coming" and "station not
				// on line" messages. In both cases the method returns null.
				String strRes = res.text();
				if (strRes.indexOf("没有即将经过本站的车辆") != -1)
					return mlist;
				if (strRes.indexOf("该线路无此站点") != -1)
					return mlist;
				// The suffix is removed before splitting so it cannot leave stray text in a
				// direction or station name.
				String[] text = strRes.replace("（下客处）", "").split(" ");
				int max = text.length;
				mlist = new ArrayList<Map<String, String>>();
				// The loop skips the first token and the last three tokens. Only the tokens in
				// between are treated as vehicle entries.
				for (int i = 1; i < max - 3; i++) {
					// Each entry yields four fields. The line is the text before the first "车".
					// The direction is between "(开往" and ")". The current station is between ")距离"
					// and "还有". The distance is after "还有", minus its last character, so "…还有5站"
					// gives "5".
					String lineNumber = text[i].substring(0,
							text[i].indexOf("车"));
					String direction = text[i].substring(text[i]
							.indexOf("(开往") + "(开往".length());
					direction = direction.substring(0, direction.indexOf(")"));
					String cstation = text[i].substring(text[i]
							.indexOf(")距离") + ")距离".length());
					cstation = cstation.substring(0, cstation.indexOf("还有"));
					String distance = text[i].substring(text[i]
							.indexOf("还有") + "还有".length());
					distance = distance
							.substring(0, distance.length() - 1);
					Map<String, String> item = new HashMap<String, String>();
					item.put("line", lineNumber);
					item.put("station", cstation);
					item.put("direction", direction);
					item.put("distance", distance);
					mlist.add(item);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mlist;
	}
	
	/**
	 * 获取线路两个方向上离某站的车辆
	 * 
	 * @param lineNumber
	 *            路线名称
	 * @param GPSNumber
	 *            站点名称
	 * @return 轨迹列表
	 */
	public List<Map<String, String>> getBusLocation(String lineNumber, String GPSNumber) {
		if (uid.equals("")) {
			GetUid();
		}
		// The result is never null. An unknown route or missing vehicles leave it empty.
		List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
		Map<String, String> mmap = getBusLineRoute(lineNumber);
		if (mmap == null || mmap.size() == 0)
			return mlist;
		// The first and last stations of the comma list are used as the lastStation of the two
		// directions, so this makes two SOAP calls.
		String[] stations = mmap.get("stations").split(",");
		// These calls go to the three-argument SOAP getBusLocation, not the scraped
		// getBusLocation2.
		Map<String, String> map1 = getBusLocation(lineNumber, GPSNumber, stations[0]);
		Map<String, String> map2 = getBusLocation(lineNumber, GPSNumber, stations[stations.length - 1]);
		if(map1 != null && map1.size() != 0){
			mlist.add(map1);
		}
		if(map2 != null && map2.size() != 0){
			mlist.add(map2);
		}
		return mlist;
	}
	
	/**
	 * 获取指定路线指定方向的公交离站点的距离
	 * 
	 * @param lineNumber
	 *            路线名称
	 * @param GPSNumber
	 *            站点名称
	 * @param lastStation
	 *            最后一站
	 * @return 轨迹信息
	 */
	public Map<String, String> getBusLocation(String lineNumber, String GPSNumber, String lastStation) {
		if (uid.equals("")) {
			GetUid();
		}
		ArrayList<String> paramenames = new ArrayList<String>();
		ArrayList<Object> paramentvalues = new ArrayList<Object>();
		paramenames.add("lineNumber");
		paramenames.add("GPSNumber");
		paramenames.add("lastStation");
		paramenames.add("uid");
		// The same "路" stripping as in getBusLineRoute is applied here.
		paramentvalues.add(lineNumber.replace("路", ""));
		paramentvalues.add(GPSNumber);
		paramentvalues.add(lastStation);
		paramentvalues.add(uid);
		Map<String, String> map = null;
		SoapObject data = Ksoap.executRemoteMethod(url, "getBusLocation",
				paramenames, paramentvalues);
		if (data != null) {
			SoapObject results = (SoapObject) data
					.getProperty("getBusLocationResult");
			SoapObject diffgram = (SoapObject) results.getProperty(1);
			SoapObject newDataSet = (SoapObject) diffgram.getProperty(0);
			SoapObject retinfo = (SoapObject) newDataSet.getProperty(0);
			// line, station and direction are echoed from the arguments, with direction set to
			// lastStation. Only distance comes from the reply.
			map = new HashMap<String, String>();
			map.put("line", lineNumber);
			map.put("station", GPSNumber);
			map.put("direction", lastStation);
			map.put("distance", retinfo.getProperty("distance").toString());
		}
		return map;
	}

	/**
	 * 
	 * 查询两点间的路径方案
	 * 
	 * @param starting
	 *            起点
	 * @param destination
	 *            目的地
	 */
	public void getBusTransferRoute(String starting, String destination) {
		if (uid.equals("")) {
			GetUid();
		}
		ArrayList<String> paramenames = new ArrayList<String>();
		ArrayList<Object> paramentvalues = new ArrayList<Object>();
		paramenames.add("starting");
		paramenames.add("destination");
		paramenames.add("uid");
		paramentvalues.add(starting);
		paramentvalues.add(destination);
		paramentvalues.add(uid);
		SoapObject data = Ksoap.executRemoteMethod(url, "getBusTransferRoute",
				paramenames, paramentvalues);
		if (data != null) {
			SoapObject results = (SoapObject) data
					.getProperty("getBusTransferRouteResult");
			SoapObject diffgram = (SoapObject) results.getProperty(1);
			SoapObject newDataSet = (SoapObject) diffgram.getProperty(0);
			// The route plans are printed, not returned. The method only has an effect through
			// standard output.
			System.out.println(newDataSet.toString());
		}
	}

	/**
	 * 查询通过某站点的所有线路信息,1级
	 * 
	 * @param busStation
	 *            站点
	 * @return 线路信息
	 */
	public List<String> getBusStationLines2(String busStation) {
		if (uid.equals("")) {
			GetUid();
		}
		ArrayList<String> paramenames = new ArrayList<String>();
		ArrayList<Object> paramentvalues = new ArrayList<Object>();
		paramenames.add("busStation");
		paramenames.add("pageIndex");
		paramenames.add("pageSize");
		paramenames.add("uid");
		paramentvalues.add(busStation);
		// A fixed first page of ten rows is requested.
		paramentvalues.add("1");
		paramentvalues.add("10");
		paramentvalues.add(uid);
		List<String> mlist = null;
		SoapObject data = Ksoap.executRemoteMethod(url, "getBusStationLines",
				paramenames, paramentvalues);
		if (data != null) {
			SoapObject results = (SoapObject) data
					.getProperty("getBusStationLinesResult");
			SoapObject diffgram = (SoapObject) results.getProperty(1);
			SoapObject newDataSet = (SoapObject) diffgram.getProperty(0);
			// Every row of the data set is read, not only the first one as in the single-row
			// methods.
			int max = newDataSet.getPropertyCount();
			mlist = new ArrayList<String>();
			for (int i = 0; i < max; i++) {
				SoapObject retinfo = (SoapObject) newDataSet.getProperty(i);
				String lineNames = retinfo
						.getPropertyAsString("lineName");
				String[] names = lineNames.split(",");
				for (String name : names) {
					// Each row can hold a comma list of line names. Names repeated across rows are
					// kept once, in the order they first appear.
					if (!mlist.contains(name)) {
						mlist.add(name);
					}
				}
			}
		}

		return mlist;
	}

	/**
	 * 查询通过某站点的所有线路信息,2级
	 * 
	 * @param busStation
	 *            站点
	 * @return 线路信息
	 */
	public Map<String, List<String>> getBusStationLines(String busStation) {
		// Keys "1" and "2" are always present, possibly null. Key "3" is added only when the
		// Body_station list is found and the base URI can be decoded.
		Map<String, List<String>> map = new HashMap<String, List<String>>();
		map.put("1", null);
		map.put("2", null);
		try {
			String url = String
					.format("http://www.10628106.com/ADSB/SelectSite.aspx?from=2&start=%s",
							URLEncoder.encode(busStation, "UTF-8"));
			Connection conn = Jsoup.connect(url).timeout(60000)
					.header("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
			Document doc = conn.get();
			// Key "1" collects the trimmed text of each label under Body_rBtnStart.
			Element rBtnStart = doc.getElementById("Body_rBtnStart");
			if (rBtnStart != null) {
				Elements labels = rBtnStart.getElementsByTag("label");
				if (labels != null && labels.size() != 0) {
					List<String> list = new ArrayList<String>();
					for (Element label : labels) {
						list.add(label.text().trim());
					}
					map.put("1", list);
				}
			}
			// Key "2" collects the distinct trimmed text of each strong element under
			// Body_station.
			Element stations = doc.getElementById("Body_station");
			if (stations != null) {
				Elements strongs = stations.getElementsByTag("strong");
				if (strongs != null && strongs.size() != 0) {
					List<String> list = new ArrayList<String>();
					for (Element strong : strongs) {
						if (!list.contains(strong.text().trim()))
							list.add(strong.text().trim());
					}
					map.put("2", list);
					try {
						List<String> tlist = new ArrayList<String>();
						// Takes the text between the first and second "=" in the page's base URI
						// and URL-decodes it. Any error here only skips key "3".
						String current = doc.baseUri().split("=")[1];
						current = URLDecoder.decode(current, "UTF-8");
						tlist.add(current);
						map.put("3", tlist);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Searches with a default radius of 1000.
	 */
	public JSONObject getBusStation(double lat, double lng) {
		return getBusStation(lat, lng, 1000);
	}

	public JSONObject getBusStation(double lat, double lng, int radius) {
		JSONObject jObj = null;
		try {
			// Locale.CHINA fixes the number format of lat and lng. The query word is URL-encoded
			// as UTF-8, and one page of at most ten places is requested.
			String url = String
					.format(Locale.CHINA,
							"http://api.map.baidu.com/place/v2/search?ak=YOUR_BAIDU_AK&output=json"
									+ "&query=%s&page_size=10&page_num=0&scope=1"
									+ "&location=%f,%f&radius=%d",
							URLEncoder.encode("公交车站", "UTF-8"), lat, lng, radius);
			String backText = Util.getHtml(url);
			// An empty reply skips parsing, and the method returns null. Malformed JSON is printed
			// and also yields null.
			if (!backText.equals(""))
				try {
					jObj = new JSONObject(backText);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	/**
	 * Fetches weather JSON for the fixed location already encoded in the URL, with the same
	 * empty-reply and parse-failure handling as getBusStation.
	 */
	public JSONObject getWeather() {
		JSONObject jObj = null;
		String url = "http://api.map.baidu.com/telematics/v3/weather?location=%E6%88%90%E9%83%BD&output=json&ak=YOUR_BAIDU_AK";
		String backText = Util.getHtml(url);
		if (!backText.equals(""))
			try {
				jObj = new JSONObject(backText);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return jObj;
	}

	/**
	 * 返回公告信息
	 * 
	 * @return 上限10条的公告信息
	 */
	public List<Map<String, String>> getBusAnnouncement() {
		// Defaults to page "1" with page size "10".
		return getBusAnnouncement("1", "10");
	}

	/**
	 * 返回公告信息
	 * 
	 * @param pageIndex
	 *            页面索引
	 * @param pageSize
	 *            页面大小
	 * 
	 * @return 公告信息
	 */
	public List<Map<String, String>> getBusAnnouncement(String pageIndex,
			String pageSize) {
		if (uid.equals("")) {
			GetUid();
		}
		// The list is never null. With no reply it stays empty.
		List<Map<String, String>> mlist = new ArrayList<Map<String, String>>();
		ArrayList<String> paramenames = new ArrayList<String>();
		ArrayList<Object> paramentvalues = new ArrayList<Object>();
		paramenames.add("pageIndex");
		paramenames.add("pageSize");
		paramenames.add("uid");
		paramentvalues.add(pageIndex);
		paramentvalues.add(pageSize);
		paramentvalues.add(uid);
		SoapObject data = Ksoap.executRemoteMethod(url, "getBusAnnouncement",
				paramenames, paramentvalues);
		if (data != null) {
			SoapObject results = (SoapObject) data
					.getProperty("getBusAnnouncementResult");
			SoapObject diffgram = (SoapObject) results.getProperty(1);
			SoapObject newDataSet = (SoapObject) diffgram.getProperty(0);
			// Each row becomes one map of title, time and content, kept in reply order.
			for (int i = 0; i < newDataSet.getPropertyCount(); i++) {
				SoapObject info = (SoapObject) newDataSet.getProperty(i);
				Map<String, String> mmap = new HashMap<String, String>();
				mmap.put("title", info.getProperty("infoTitle")
						.toString());
				mmap.put("time", info.getProperty("infoTime")
						.toString());
				mmap.put("info", info.getProperty("infoContent")
						.toString());
				mlist.add(mmap);
			}
		}
		return mlist;
	}

	/**
	 * 根据公交卡ID查询充值记录并打印
	 * 
	 * @param cardID
	 *            公交卡ID
	 */
	public void getChargeRecords(String cardID) {
		if (uid.equals("")) {
			GetUid();
		}
		ArrayList<String> paramenames = new ArrayList<String>();
		ArrayList<Object> paramentvalues = new ArrayList<Object>();
		paramenames.add("cardID");
		paramenames.add("count");
		paramenames.add("uid");
		paramentvalues.add(cardID);
		// Asks for up to 20 records and prints the data set instead of returning it.
		// getConsumerRecords follows the same pattern.
		paramentvalues.add("20");
		paramentvalues.add(uid);
		SoapObject data = Ksoap.executRemoteMethod(url, "getChargeRecords",
				paramenames, paramentvalues);
		if (data != null) {
			SoapObject results = (SoapObject) data
					.getProperty("getChargeRecordsResult");
			SoapObject diffgram = (SoapObject) results.getProperty(1);
			SoapObject newDataSet = (SoapObject) diffgram.getProperty(0);
			System.out.println(newDataSet.toString());
		}
	}

	/**
	 * 根据公交卡ID查询消费记录并打印
	 * 
	 * @param cardID
	 *            公交卡ID
	 */
	public void getConsumerRecords(String cardID) {
		if (uid.equals("")) {
			GetUid();
		}
		ArrayList<String> paramenames = new ArrayList<String>();
		ArrayList<Object> paramentvalues = new ArrayList<Object>();
		paramenames.add("cardID");
		paramenames.add("count");
		paramenames.add("uid");
		paramentvalues.add(cardID);
		paramentvalues.add("20");
		paramentvalues.add(uid);
		SoapObject data = Ksoap.executRemoteMethod(url, "getConsumerRecords",
				paramenames, paramentvalues);
		if (data != null) {
			SoapObject results = (SoapObject) data
					.getProperty("getConsumerRecordsResult");
			SoapObject diffgram = (SoapObject) results.getProperty(1);
			SoapObject newDataSet = (SoapObject) diffgram.getProperty(0);
			System.out.println(newDataSet.toString());
		}
	}

	/**
	 * Concatenates two hex characters per byte, so a 16-byte MD5 digest gives 32 characters.
	 */
	private String byteArrayToHexString(byte[] b) {
		StringBuffer resultSb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			resultSb.append(byteToHexString(b[i]));
		}
		return resultSb.toString();
	}

	private String byteToHexString(byte b) {
		// Java bytes are signed, so negatives are shifted into 0..255. For example, -1 becomes
		// 255, which gives d1 15 and d2 15, or "ff".
		int n = b;
		if (n < 0)
			n = 256 + n;
		int d1 = n / 16;
		int d2 = n % 16;
		return hexDigits[d1] + hexDigits[d2];
	}

	/**
	 * Hashes the UTF-8 bytes of src into a lowercase hex string. Null input, or any exception
	 * during digesting, makes it return null.
	 */
	private String encodeByMD5(String src) {
		if (src != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				byte[] results = md.digest(src.getBytes("UTF-8"));
				String resultString = byteArrayToHexString(results);
				return resultString.toLowerCase(Locale.CHINA);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Each character is drawn with SecureRandom from the 36 lowercase letters and digits. The
	 * output length equals the argument, not always 32.
	 */
	private String get32RandomStr(int length) {
		SecureRandom random = new SecureRandom();
		StringBuffer stoneId = new StringBuffer();
		String s = "abcdefghijklmnopqrstuvwxyz0123456789";
		for (int i = 0; i < length; i++)
			stoneId.append(s.charAt(random.nextInt(s.length())));
		return stoneId.toString();
	}

	/**
	 * 生成请求秘钥用的串：随机串前半 + MD5(随机串 + "heng") + 随机串后半
	 */
	private String getDealMergeStr() {
		// With 32 random characters, mid is 16. The key is the first 16 characters, then the
		// 32-character MD5 of the string plus "heng", then the last 16 characters, for 64
		// characters in total.
		String str = get32RandomStr(32);
		String md5Value = encodeByMD5(str + "heng");
		int len = str.length();
		int mid = len / 2;
		String a = str.substring(0, mid);
		String b = str.substring(mid, len);
		return a + md5Value + b;
	}
}
