/*
 * Shows one route-change notice and lets the user share it through WeChat. onCreate fills the
 * title, time and info views from the intent extras of the same names. It also hands the intent to
 * the WeChat API with this activity as the event handler. onResp turns four WeChat result codes
 * into dialogs, and the right bar button shares the title and info.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.nortetia.busluchi.common.Util;

import nortetia.android.ui.Dialog;

public class NoteItem extends Activity implements View.OnClickListener,IWXAPIEventHandler {
	
	private IWXAPI weixin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.note_item);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		findViewById(R.id.bar_back).setOnClickListener(this);
		findViewById(R.id.bar_right).setOnClickListener(this);

		((TextView)findViewById(R.id.bar_text)).setText("线路更改详情");
		
		// handleIntent dispatches an intent coming from WeChat to onReq or onResp.
		this.weixin = WXAPIFactory.createWXAPI(this, Util.getWXAPI(), true);
		weixin.handleIntent(getIntent(), this);
		
		// The intent must carry extras. getExtras() returns null otherwise, and this line would
		// throw.
		String title = getIntent().getExtras().getString("title");
		String time = getIntent().getExtras().getString("time");
		String info = getIntent().getExtras().getString("info");
		
		((TextView)findViewById(R.id.note_title)).setText(title);
		((TextView)findViewById(R.id.note_time)).setText(time);
		((TextView)findViewById(R.id.note_info)).setText(info);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.bar_back:
				super.onBackPressed();
				break;
			case R.id.bar_right:
				// Reads the extras again, passing the title first and the info second.
				Util.WXShareTxt(weixin, getIntent().getExtras().getString("title"), getIntent().getExtras().getString("info"));
				break;
		}
	}

	/**
	 * Incoming WeChat requests are ignored.
	 */
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Any result code other than these four shows nothing.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Dialog.messageBox(this, "认证被否决");
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			Dialog.messageBox(this, "发送失败");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Dialog.messageBox(this, "用户取消");
			break;
		case BaseResp.ErrCode.ERR_OK:
			Dialog.messageBox(this, "已分享成功");
			break;
		}
	}
}
