/*
 * Shows the author screen. A long press on the weixin view opens a menu to save the QR drawable to
 * storage, share it through WeChat, or copy a contact string. The WeChat API handle made in
 * onCreate is kept in a field for the share item.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.nortetia.busluchi.common.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Sqlite3;

public class MoreAbout extends Activity implements OnClickListener{
	private IWXAPI weixin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.more_about);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.findViewById(R.id.bar_back).setOnClickListener(this);
		this.findViewById(R.id.bar_right).setOnClickListener(this);
		
		((TextView)this.findViewById(R.id.bar_text)).setText("关于制作者");

		// The app id comes from Util.getWXAPI(). The handle is created once per activity and
		// reused by the share action.
		this.weixin=WXAPIFactory.createWXAPI(this, Util.getWXAPI(), true); // 初始化微信api

		// Only the weixin view gets a context menu, and it opens on long press.
		this.findViewById(R.id.weixin).setOnCreateContextMenuListener(new myOnCreateContextMenuListener());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bar_back:
				super.onBackPressed();
				break;
			
		}
	}
	
	class myOnCreateContextMenuListener implements OnCreateContextMenuListener{

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			// Items are added in display order, but onContextItemSelected switches on the id. So
			// share, id 4, shows second while its case comes last.
			menu.add(0, 0, 0, "保存到手机");
			menu.add(0, 4, 0, "分享到微信");
			menu.add(0, 1, 0, "复制邮箱号码");
			menu.add(0, 2, 0, "复制QQ号码");
			menu.add(0, 3, 0, "复制微信号码");
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case 0:
				try {
					// The file name is the path from Common.getSDK(), then a 24-hour yyyyMMdd_HHmmss
					// timestamp, then ".png". Both failure types show a message instead of ending
					// the activity.
					Sqlite3.exportRresourceToSD(this, R.drawable.weixin,String.format("%s%s.png", Common.getSDK(),DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(Locale.CHINA)).toString()));
					Dialog.messageBox(this,"图片已保存");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Dialog.messageBox(this, String.format("保存二维码失败：%s", e.getMessage()));
				} catch (IOException e) {
					e.printStackTrace();
					Dialog.messageBox(this, String.format("保存二维码失败：%s", e.getMessage()));
				}
				break;
			case 1:
				// Items 1 to 3 each copy one fixed contact string to the clipboard.
				Util.copyToClipboard(this, "author@mail.example");
				break;
			case 2:
				Util.copyToClipboard(this, "123456789");
				break;
			case 3:
				Util.copyToClipboard(this, "wechat_user");
				break;
			case 4:
				// Shares the same drawable that item 0 saves, under the given title, through the
				// handle made in onCreate.
				Util.WXShareImg(this.weixin,this,"作者微信二维码",R.drawable.weixin);
				break;
		}
		return super.onContextItemSelected(item);
	}
	
}
