/*
 * Base list adapter that keeps its rows as string maps. addObject and clear change list and redraw
 * it. getCount, getItem and getItemId are all derived from list positions, so subclasses only
 * build views. showImageAccordingAsyncTask fills an ImageView from a local file, downloading the
 * file first when it is missing.
 */
package nortetia.android.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nortetia.busluchi.common.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 列表适配器基类，子类只需实现getView
 */
public abstract class SimpleAdapter extends BaseAdapter {

	protected Context context;
	/**
	 * Public so that rows can be edited in place. Such edits need a manual notifyDataSetChanged,
	 * because only addObject and clear call it.
	 */
	public List<Map<String, String>> list = new ArrayList<Map<String, String>>();

	public SimpleAdapter(Context context) {
		this.context = context;
	}

	public void addObject(Map<String, String> map) {
		list.add(map);
		notifyDataSetChanged();
	}

	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	// 列表底部的加载提示没有数据，返回null
	@Override
	public Map<String, String> getItem(int position) {
		return position < list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 文件不存在时后台下载，然后在主线程显示
	public void showImageAccordingAsyncTask(final ImageView view, final String url, final String file) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// The || skips the download when the file already exists; otherwise the result is
				// downFile's success flag.
				return new File(file).exists() || Util.downFile(url, file);
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				// Runs on the UI thread. On failure the view keeps whatever image it had.
				if (ok) view.setImageBitmap(BitmapFactory.decodeFile(file));
			}
		}.execute();
	}
}
