/*
 * start fetches the version JSON on a worker thread and posts it to check on the main thread.
 * check asks the user only when the remote verCode is above the installed versionCode, and a yes
 * calls download. download writes the apk on another thread and posts progress to a single
 * notification. When it finishes it cancels the notification and opens the installer; on failure
 * it shows an error instead. Dialogs, notifications and activity starts all run on the main
 * looper.
 */
package nortetia.android.net;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import com.nortetia.busluchi.R;
import com.nortetia.busluchi.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import nortetia.android.ui.Dialog;
import nortetia.java.net.HttpClient;

/**
 * 检查新版本，用户同意后下载apk(通知栏显示进度)并打开安装程序
 */
public class AutoUpdate {

	/**
	 * One id serves the whole download, so each progress call replaces the same notification and
	 * cancel removes it.
	 */
	private static final int NOTIFY_ID = 1;

	private Context context;
	private String url;
	private int layoutId;
	private int progressBarId;
	/**
	 * Bound to the main looper, so posts from worker threads reach the UI thread, where dialogs
	 * and views must be touched.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public AutoUpdate(Context context, String url, int layoutId, int progressBarId) {
		this.context = context;
		this.url = url;
		this.layoutId = layoutId;
		this.progressBarId = progressBarId;
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONObject json = new HttpClient().getJSON(url, null);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// json is null when either the fetch or the JSON parse failed; check
						// reports that case.
						check(json);
					}
				});
			}
		}).start();
	}

	private void check(JSONObject json) {
		if (json == null) {
			Dialog.messageBox(context, "获取远程版本信息失败");
			return;
		}
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			// An equal or lower remote code offers nothing: verCode 5 against versionCode 5
			// returns quietly. A missing key throws and ends in the catch below.
			if (json.getInt("verCode") <= versionCode) return;
			final String apk = json.getString("url");
			new AlertDialog.Builder(context).setTitle("软件更新").setMessage("发现新版本，是否立即更新？")
					.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							download(apk);
						}
					}).setNegativeButton("以后再说", null).show();
		} catch (Exception e) {
			Dialog.messageBox(context, "获取服务器版本信息失败");
		}
	}

	private void download(final String apk) {
		// The file name is the URL's last path segment, so .../files/app.apk is saved as app.apk
		// under getAppPath(). If the URL has no slash, the whole string is used.
		final File file = new File(Util.getAppPath(), apk.substring(apk.lastIndexOf("/") + 1));
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification notice = new Notification(R.drawable.notification_icon, "正在下载新版本", System.currentTimeMillis());
		notice.contentView = new RemoteViews(context.getPackageName(), layoutId);
		// Shows the notification at 0% before the thread starts, so it appears even when the size
		// is unknown.
		progress(manager, notice, 0);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apk).openConnection();
					// This is -1 when the server sends no length. Then percent stays 0, never
					// differs from shown, and no progress is posted.
					long total = conn.getContentLength();
					InputStream in = conn.getInputStream();
					FileOutputStream out = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					long done = 0;
					int len, shown = 0;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
						done += len;
						// done is a long, so done * 100 cannot overflow. Example: 8192 of 200000
						// bytes gives 4. Posting only on a change limits progress posts to at most
						// 100 per download.
						final int percent = total > 0 ? (int) (done * 100 / total) : 0;
						if (percent != shown) {
							shown = percent;
							handler.post(new Runnable() {
								@Override
								public void run() {
									progress(manager, notice, percent);
								}
							});
						}
					}
					out.close();
					in.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							manager.cancel(NOTIFY_ID);
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							// Required because the context may not be an Activity, and starting an
							// activity from another context needs a new task.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
				} catch (IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							manager.cancel(NOTIFY_ID);
							Dialog.messageBox(context, "下载新版本失败");
						}
					});
				}
			}
		}).start();
	}

	private void progress(NotificationManager manager, Notification notice, int percent) {
		notice.contentView.setProgressBar(progressBarId, 100, percent, false);
		manager.notify(NOTIFY_ID, notice);
	}
}
