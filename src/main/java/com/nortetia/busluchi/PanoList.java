/*
 * Shows a list of panorama entries and opens PanoInfo for the one tapped. When the network is
 * reachable the list comes from the web service; otherwise it comes from a JSON copy cached on
 * disk. Both loaders parse a JSON array on a worker thread. For each entry they post a map to
 * myHandler with arg1 10, then send one closing message with arg1 90. handleMessage runs on the
 * main thread: it adds rows to the adapter and removes the loading footer. The online path writes
 * the cache file that the offline path reads.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.busluchi.Adapter.PanoAdapter;
import com.nortetia.busluchi.common.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.java.net.HttpClient;

public class PanoList extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener,Handler.Callback{
	private ListView busListView;
	private LinearLayout footv;
	/**
	 * Built during construction on the main thread with this activity as its callback, so messages
	 * sent from worker threads are handled by handleMessage on the main thread.
	 */
	private Handler myHandler = new Handler(this);
	private PanoAdapter adapter = new PanoAdapter(this);
	private String url="http://www.panodata.example/data/busluchi.php?act=getPanoList";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pano_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		findViewById(R.id.bar_back).setOnClickListener(this);
		findViewById(R.id.bar_right).setVisibility(View.GONE);
		((TextView)findViewById(R.id.bar_text)).setText("成都全景游");
		footv = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.loading, null);
		
		busListView = (ListView) findViewById(R.id.pano_list);
		// The loading footer stays visible until an arg1 90 message arrives, whether loading
		// succeeded or failed.
		busListView.addFooterView(footv, null, true);
		busListView.setAdapter(adapter);
		busListView.setOnItemClickListener(this);
		if(Common.readNetWorkState(PanoList.this)==false){
			getDataListOffline();
		}else{
			getDataList();
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		// Messages are told apart by arg1. Value 10 carries one entry map, and value 90 ends
		// loading, with an optional error text in obj.
		switch(msg.arg1){
		case 10:
			adapter.addObject((Map<String, String>)msg.obj);
			break;
		case 90:
			busListView.removeFooterView(footv);
			if(msg.obj!=null) Dialog.messageBox(this, msg.obj.toString());
			break;
		}
		// Returning false lets the Handler also run its own handleMessage, which does nothing for
		// a plain Handler.
		return false;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bar_back:
			super.onBackPressed();
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Map<String, String> map = adapter.getItem(position);
		if(map!=null){
			Intent intent=new Intent(this,PanoInfo.class);
			intent.putExtra("title", map.get("title"));
			// The entry's xml value is passed to PanoInfo under the key url.
			intent.putExtra("url", map.get("xml"));
			startActivity(intent);
		}
	}
	/**
	 * Both paths are made canonical, which collapses .. segments and symlinks before the prefix
	 * test. The appended separator stops a sibling such as cache2 from matching, and it also
	 * excludes the cache directory itself. Any IOException counts as outside. Example: thumb
	 * "../x.jpg" becomes <app>/cache/../x.jpg, which resolves to <app>/x.jpg and is rejected.
	 */
	private static boolean isInCacheDir(String path){
		try {
			String base = new File(String.format("%s/cache",Util.getAppPath())).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	private void getDataList(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg=new Message();
				HttpClient client=new HttpClient();
				String html=client.getHtml(url, "utf-8", null);
				// A null or empty response counts as a failed fetch and ends loading with an error
				// text.
				if(html!=null&&!html.equals("")){
					try {
						JSONArray json = new JSONArray(html);
						JSONObject item;
						for(int i=0;i<json.length();i++){
							item = json.getJSONObject(i);
							Map<String, String> map = nortetia.java.util.Util.JSONObjectToMap(item);
							// The url is baseurl followed by thumb, so baseurl "B/" with thumb
							// "a/b.jpg" gives "B/a/b.jpg", and file is <app>/cache/a/b.jpg.
							String url=String.format("%s%s", map.get("baseurl"),map.get("thumb"));
							String file=String.format("%s/cache/%s",Util.getAppPath(),map.get("thumb"));
							// Entries whose thumbnail path would leave the cache directory are
							// skipped and never posted.
							if(!isInCacheDir(file)) continue;
							// thumbnails not cached yet get their download url and target file
							if(!new File(file).exists()){
								// Cutting at the last slash gives the parent directory, e.g.
								// <app>/cache/a for <app>/cache/a/b.jpg.
								if(!new File(file.substring(0, file.lastIndexOf("/"))).exists()){
									new File(file.substring(0, file.lastIndexOf("/"))).mkdirs();
								}
								map.put("url", url);
								map.put("file", file);
							}else{
								// For a thumbnail already on disk, thumb is replaced by its
								// absolute local path and no url or file keys are added.
								map.put("thumb", file);
							}
							// Each entry gets a fresh Message because a sent Message belongs to
							// the queue and cannot be reused.
							msg=new Message();
							msg.arg1=10;
							msg.obj=map;
							myHandler.sendMessage(msg);
						}
						// The response is cached only after every entry parsed, so a JSON error
						// leaves the previous cache as it was. A write failure is only logged, and
						// loading still finishes.
						String local_file=String.format("%s/cache/pano_list.json",Util.getAppPath());
						try {
							FileWriter fw = new FileWriter(local_file);
							try {
								fw.write(html);
							} finally {
								fw.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						msg=new Message();
						msg.arg1=90;
						myHandler.sendMessage(msg);
					}catch(JSONException e){
						msg=new Message();
						msg.arg1=90;
						msg.obj="服务器返回的数据格式不一致："+e.getMessage();
						myHandler.sendMessage(msg);
					}
				}else{
					// Here msg is still the first, unsent Message, so it is used directly.
					msg.arg1=90;
					msg.obj="获取全景数据失败";
					myHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	/**
	 * Reads the file on the calling main thread and parses on a worker. A missing or unreadable
	 * file shows a dialog directly and sends no arg1 90 message.
	 */
	private void getDataListOffline(){
		String local_file=String.format("%s/cache/pano_list.json",Util.getAppPath());
		try {
			InputStreamReader read = new InputStreamReader(new FileInputStream(local_file));
			BufferedReader bufferedReader = new BufferedReader(read);
            String lineTxt = null;
            StringBuilder sb=new StringBuilder();
			try {
				// Lines are concatenated without their line breaks.
				while((lineTxt = bufferedReader.readLine()) != null){
					sb.append(lineTxt);
				}
			} finally {
				read.close();
			}
			// Copied into a final local so the anonymous Runnable can capture it.
			final String html=sb.toString();
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JSONArray json = new JSONArray(html);
						JSONObject item;
						for(int i=0;i<json.length();i++){
							item = json.getJSONObject(i);
							Map<String, String> map = nortetia.java.util.Util.JSONObjectToMap(item);
							String url=String.format("%s%s", map.get("baseurl"),map.get("thumb"));
							String file=String.format("%s/cache/%s",Util.getAppPath(),map.get("thumb"));
							if(!isInCacheDir(file)) continue;
							if(!new File(file).exists()){
								if(!new File(file.substring(0, file.lastIndexOf("/"))).exists()){
									new File(file.substring(0, file.lastIndexOf("/"))).mkdirs();
								}
								map.put("url", url);
								map.put("file", file);
							}else{
								map.put("thumb", file);
							}
							Message msg=new Message();
							msg.arg1=10;
							msg.obj=map;
							myHandler.sendMessage(msg);
						}
						Message msg=new Message();
						msg.arg1=90;
						myHandler.sendMessage(msg);
					} catch (JSONException e) {
						e.printStackTrace();
						Message msg=new Message();
						msg.arg1=90;
						msg.obj="本地缓存数据格式不一致："+e.getMessage();
						myHandler.sendMessage(msg);
					}
				}
			}).start();
        } catch (FileNotFoundException e) {
        	Dialog.messageBox(this, "本地缓存文件不存在或已被删除");
        } catch (IOException e) {
        	Dialog.messageBox(this, "读取本地缓存文件出错了");
        }
	}
}
