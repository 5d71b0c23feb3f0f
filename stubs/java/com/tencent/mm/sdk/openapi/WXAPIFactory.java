// Stand-in for the WeChat SDK's factory; WeChat is another app, so nothing leaves the device.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WXAPIFactory {
	private static String appId;
	private static BaseReq lastReq;

	public static String getRegisteredAppId() {
		return appId;
	}

	public static BaseReq getLastReq() {
		return lastReq;
	}

	public static IWXAPI createWXAPI(Context context, String id) {
		return createWXAPI(context, id, false);
	}

	public static IWXAPI createWXAPI(Context context, String id, boolean check) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				appId = id;
				return true;
			}

			public boolean sendReq(BaseReq req) {
				lastReq = req;
				Log.i("WXAPI", "sent " + req.getClass().getName() + " for " + appId);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra("_wxapi_baseresp_errcode"))
					return false;
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", 0);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
