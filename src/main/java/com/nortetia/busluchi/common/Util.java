/*
 * Holds app-wide static state and small helpers. The state is the position that MyServer writes
 * and the database path. The helpers give the storage folder, copy text to the clipboard, share
 * text or images through IWXAPI, download pages and files, play the alarm sound and compute a
 * great-circle distance. Only the public static fields carry state between calls, and any thread
 * may read or write them.
 */
package com.nortetia.busluchi.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;

import com.nortetia.busluchi.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import nortetia.android.util.Common;
import nortetia.java.net.HttpClient;

public class Util {

	/**
	 * 手机当前位置，由MyServer更新
	 */
	public static double myLatitude;
	public static double myLongitude;

	/**
	 * Path of the working SQLite file. It is not assigned here, so it must be set before anything
	 * opens the database with it.
	 */
	public static String dbfile;

	/**
	 * 版本信息地址
	 */
	public static String version = "http://www.panodata.example/data/busluchi.php?act=getVersion";

	public static String getAppPath() {
		// getSDK ends with a slash, so this gives the storage root plus busluchi with no trailing
		// slash. Callers append "/name" or use new File(parent, name).
		return Common.getSDK() + "busluchi";
	}

	public static String getWXAPI() {
		return "YOUR_WEIXIN_APPID";
	}

	public static void copyToClipboard(Context context, String text) {
		ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cm.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	// 分享文字到微信
	public static void WXShareTxt(IWXAPI api, String text, String description) {
		WXTextObject obj = new WXTextObject();
		obj.text = text;
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = obj;
		msg.description = description;
		WXSend(api, msg);
	}

	// 分享图片到微信
	public static void WXShareImg(IWXAPI api, Context context, String title, int drawableRes) {
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = new WXImageObject(BitmapFactory.decodeResource(context.getResources(), drawableRes));
		msg.title = title;
		WXSend(api, msg);
	}

	private static void WXSend(IWXAPI api, WXMediaMessage msg) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		api.sendReq(req);
	}

	// 失败返回""
	public static String getHtml(String url) {
		String html = new HttpClient().getHtml(url, "UTF-8", null);
		// Turns the client's null-on-failure into an empty string, so callers can test the length
		// or parse without a null check.
		return html == null ? "" : html;
	}

	/**
	 * Streams the response body straight into the file and returns true. Any IOException gives
	 * false, including the one getInputStream throws for an error status.
	 */
	public static boolean downFile(String url, String file) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			out.close();
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static void playRing(Context context) {
		MediaPlayer.create(context, R.raw.busalerm).start();
	}

	// 两点间的球面距离(米)
	public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
		// Haversine form on a sphere of radius 6378137 m. Example: for two points 0.001° of
		// latitude apart, a = sin(1.745e-5/2) ≈ 8.727e-6, b = 0 and h ≈ 7.615e-11, so
		// 2·6378137·asin(√h) ≈ 111.3 m.
		double a = Math.sin(Math.toRadians(lat2 - lat1) / 2);
		double b = Math.sin(Math.toRadians(lng2 - lng1) / 2);
		double h = a * a + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * b * b;
		return 2 * 6378137 * Math.asin(Math.sqrt(h));
	}
}
