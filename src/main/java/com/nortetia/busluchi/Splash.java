/*
 * Shows a one-image splash gallery and does the one-time startup work, then opens Home after a
 * fixed delay. With a network it starts an update check; without one it shows a message. It always
 * starts the background service. On first run it copies the bundled database to the app folder and
 * creates a home-screen shortcut. The delayed start of Home is posted on a handler whose pending
 * callbacks are removed in onDestroy.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Gallery;

import com.nortetia.busluchi.Adapter.SplashAdapter;
import com.nortetia.busluchi.back.MyServer;
import com.nortetia.busluchi.common.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nortetia.android.net.AutoUpdate;
import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Sqlite3;

/**
 * 闪屏
 * 
 */
public class Splash extends Activity {

	/**
	 * Delay in milliseconds before Home opens.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 3000;
	
	private SplashAdapter adapter;
	
	/**
	 * Created with the activity on the main thread, so the delayed Runnable runs there.
	 */
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);
		
		if (!Common.readNetWorkState(this)) {
			Dialog.messageBox(this, "当前网络不可用，请检查网络设置。");
		} else {
			new AutoUpdate(Splash.this, Util.version,
					R.layout.notify_content, R.id.notify_Bar1).start();
		}		
		
		// 启动后台服务
		this.startService(new Intent(this, MyServer.class));
				
		// Util.dbfile is set here on every launch, so other screens read the database path from
		// this field.
		Util.dbfile = String.format("%s/busluchi.db", Util.getAppPath());
		// The database file missing means first run. The raw resource is copied, and the shortcut
		// is created even when the copy failed. mkdir makes only the last missing folder, not a
		// chain of them.
		if (!new File(Util.dbfile).exists()) {
			if (!new File(Util.dbfile).getParentFile().exists())
				new File(Util.dbfile).getParentFile().mkdir();
			try {
				Sqlite3.exportRresourceToSD(Splash.this, R.raw.busluchi, Util.dbfile);
			} catch (FileNotFoundException e) {
				Dialog.messageBox(Splash.this,
						String.format("创建数据库失败：%s", e.getMessage()));
			} catch (IOException e) {
				Dialog.messageBox(Splash.this,
						String.format("创建数据库失败：%s", e.getMessage()));
			}
			// 创建快捷方式
			Common.CreateShortcuts(Splash.this, R.string.app_name, R.drawable.icon);
		}
		
		adapter = new SplashAdapter(this);
        Gallery horizontal = (Gallery)findViewById(R.id.splash);
        horizontal.setAdapter(adapter);

        // Must run after setAdapter, since it adds the single item to the adapter.
        getSplashImage();
        
		// 几秒后进入主界面
		handler.postDelayed(new Runnable() {
			// finish() removes the splash from the back stack, so Back from Home does not return
			// here.
			public void run() {
				Intent mainIntent = new Intent(Splash.this, Home.class);
				Splash.this
						.startActivity(mainIntent);
				Splash.this.finish();
			}
		}, SPLASH_DISPLAY_LENGTH);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash before the delay ends opens no Home.
		handler.removeCallbacksAndMessages(null);
	}

	private void getSplashImage()
	{
		String file = "android.resource".concat("://").
        concat(getResources().getResourcePackageName(R.drawable.splash)).concat("/").
        concat(getResources().getResourceTypeName(R.drawable.splash)).concat("/").
        concat(getResources().getResourceEntryName(R.drawable.splash));
		Map<String, String> m = new HashMap<String, String>();
		m.put("src", file);
		adapter.addObject(m);
	}
}
