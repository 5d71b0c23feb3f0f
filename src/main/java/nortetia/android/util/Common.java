/*
 * Static Android helpers: a network check, a launcher shortcut request and the external storage
 * root with a trailing slash.
 */
package nortetia.android.util;

import android.net.ConnectivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Environment;

public class Common {

	// 是否有可用网络
	public static boolean readNetWorkState(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// When no network is active the result is null, which counts as offline.
		return info != null && info.isConnected();
	}

	// 请求桌面创建快捷方式
	public static void CreateShortcuts(Context context, int nameRes, int iconRes) {
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(nameRes));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconRes));
		// The shortcut launches the app's own launch activity.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
		context.sendBroadcast(shortcut);
	}

	public static String getSDK() {
		// The trailing slash lets callers append a folder name directly, as Util.getAppPath does.
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}
}
