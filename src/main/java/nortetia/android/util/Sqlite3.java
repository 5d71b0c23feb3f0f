/*
 * Wraps one SQLiteDatabase, opened read-write in the constructor, until close is called. Queries
 * return rows as string maps or as a single cell, and exec runs statements. A static helper copies
 * a raw resource to a path, which the tests use to place the bundled database at Util.dbfile.
 */
package nortetia.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sqlite3 {

	private SQLiteDatabase db;

	public Sqlite3(String path) {
		db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}

	// 每行一个 列名->文本 的Map
	public List<Map<String, String>> getRowAll(String sql) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			// Every value is read as text. When two columns share a name, the later one overwrites
			// the earlier in the HashMap.
			for (int i = 0; i < c.getColumnCount(); i++)
				row.put(c.getColumnName(i), c.getString(i));
			rows.add(row);
		}
		c.close();
		return rows;
	}

	// 第一行指定列的值
	public String getRow(String sql, int column) {
		Cursor c = db.rawQuery(sql, null);
		// An empty result gives null rather than an exception.
		String value = c.moveToFirst() ? c.getString(column) : null;
		c.close();
		return value;
	}

	public void exec(String sql) {
		db.execSQL(sql);
	}

	public void close() {
		db.close();
	}

	// 把资源文件写到SD卡
	public static void exportRresourceToSD(Context context, int resId, String path) throws FileNotFoundException, IOException {
		InputStream in = context.getResources().openRawResource(resId);
		// Opening the output truncates any existing file, so the copy replaces it.
		FileOutputStream out = new FileOutputStream(path);
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		out.close();
		in.close();
	}
}
