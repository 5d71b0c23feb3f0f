/*
 * On every broadcast it receives, creates a WeChat API handle for the given context and registers
 * the app under the value from Util.getWXAPI().
 */
package com.nortetia.busluchi.back;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.nortetia.busluchi.common.Util;

public class MyReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {

		  // 将该app注册到微信
	      IWXAPI api = WXAPIFactory.createWXAPI(context, null); 
	      api.registerApp(Util.getWXAPI());

	}

}
