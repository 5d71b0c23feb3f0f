/*
 * A menu screen whose entries open other activities, plus an update check. update() tests the
 * network, then on a worker thread fetches version JSON and compares its verCode with the
 * installed versionCode. It posts the outcome to myHandler, where handleMessage either starts
 * AutoUpdate (code 80) or shows a dialog (code 90).
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.nortetia.busluchi.common.Util;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import nortetia.android.net.AutoUpdate;
import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.java.net.HttpClient;

public class More extends Activity implements OnClickListener,Handler.Callback{

	private Handler myHandler = new Handler(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and the title layout
		// set after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_more);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.findViewById(R.id.bar_back).setOnClickListener(this);
		this.findViewById(R.id.bar_right).setVisibility(View.GONE);
		
		((TextView)this.findViewById(R.id.bar_text)).setText("更多");
		
		this.findViewById(R.id.more_water).setOnClickListener(this);
		this.findViewById(R.id.more_pano).setOnClickListener(this);
		this.findViewById(R.id.more_note).setOnClickListener(this);
		this.findViewById(R.id.more_zhaoling).setOnClickListener(this);
		this.findViewById(R.id.more_bike).setOnClickListener(this);
		this.findViewById(R.id.more_chongzhi).setOnClickListener(this);
		this.findViewById(R.id.more_update).setOnClickListener(this);
		this.findViewById(R.id.more_about).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.more_water:
			intent = new Intent(this, WeaterListSan.class);
			startActivity(intent);
			break;
		case R.id.more_pano:
			intent = new Intent(this, PanoList.class);
			startActivity(intent);
			break;
		case R.id.more_note:
			intent= new Intent(this, NoteList.class);
			startActivity(intent);
			break;
		case R.id.more_chongzhi:
			intent= new Intent(this, MoreChongZhi.class);
			startActivity(intent);
			break;
		case R.id.more_update:
			this.update();
			break;
		case R.id.more_about:
			intent= new Intent(this, MoreAbout.class);
			startActivity(intent);
			break;
		case R.id.bar_back:
			super.onBackPressed();
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.arg1){
		// Code 80 means the server reported a newer build. AutoUpdate gets Util.version and the
		// notification layout and progress bar ids.
		case 80:
			new AutoUpdate(this, Util.version, R.layout.notify_content, R.id.notify_Bar1).start();
			break;
		case 90:// 错误信息回调
			Dialog.messageBox(this,msg.obj.toString());
			break;
		}
		return false;
	}
	
	private void update(){
		// With no network the user sees a dialog and no thread is started.
		if(!Common.readNetWorkState(this)){//判断网络状态
			Dialog.messageBox(this,"当前网络不可用，请先打开您的手机网络");
		}else{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					// Each branch below sets arg1 and obj on this one Message, which is sent once
					// at the end of run.
					Message msg=new Message();
					HttpClient client = new HttpClient();
					// Requested with an empty parameter map. A null result is reported as a
					// failure to fetch remote version info.
					JSONObject json = client.getJSON(Util.version, new HashMap<String,String>());
					if(json==null){
						msg.arg1=90;
						msg.obj="获取远程版本信息失败";
					}else{
						try {
							int newVerCode = Integer.parseInt(json.getString("verCode"));
							int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
							// Example: server verCode "12" against an installed versionCode of 11
							// gives code 80 with the url. A server value of 11 or lower gives the
							// already-latest message.
							if(newVerCode>versionCode){
								msg.arg1=80;
								msg.obj=json.get("url");
							}else{
								msg.arg1=90;
								msg.obj="当前系统已是最新版本";
							}
						} catch (JSONException e) {
							msg.arg1=90;
							msg.obj="获取服务器版本信息失败";
						} catch (PackageManager.NameNotFoundException e) {
							msg.arg1=90;
							msg.obj="获取本地应用程序包信息失败";
						}
						
					}
					myHandler.sendMessage(msg);
				}
			}).start();
		}
	}
}
