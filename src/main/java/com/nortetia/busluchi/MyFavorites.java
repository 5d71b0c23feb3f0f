/*
 * Shows live bus information for the stops saved in the myFavorites SQLite table. onCreate opens
 * the database, which stays open in db until onDestroy, and reads every saved row. With no rows it
 * shows an empty-state view and stops; otherwise it attaches the list and calls getMyFavorites.
 * That method's worker thread queries TrafficService for each saved line, station and direction,
 * and posts each answer as an arg1 31 message that handleMessage adds to the adapter. The inner
 * menu listener offers two actions: delete, which removes the row from the table and the list, and
 * copy.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.busluchi.Adapter.BusDistance;
import com.nortetia.busluchi.common.TrafficService;
import com.nortetia.busluchi.common.Util;

import java.util.List;
import java.util.Map;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Sqlite3;

/**
 * 我关注的公交站
 */
public class MyFavorites extends Activity implements View.OnClickListener, Handler.Callback {

    /**
     * Created on the main thread, so the worker's messages are handled there.
     */
    private Handler myHandler = new Handler(this);
    private TrafficService wsdl = new TrafficService();
    private BusDistance busAdapter = new BusDistance(this);
    /**
     * Opened in onCreate and closed in onDestroy. The delete action also uses it while the
     * activity is alive.
     */
    Sqlite3 db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.my_favorites);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.bar_back).setOnClickListener(this);
        findViewById(R.id.bar_right).setOnClickListener(this);
        // Only the icon changes; onClick has no case for the right button.
        findViewById(R.id.bar_right).setBackgroundResource(R.drawable.ico_citylist_p_followed);
        ((TextView)findViewById(R.id.bar_text)).setText("我关注的");

        // 获取关注记录
        db = new Sqlite3(Util.dbfile);
        // Each row must carry the line, direction and station columns that getMyFavorites and the
        // delete query use.
        List<Map<String, String>> listdb = db.getRowAll("select * from myFavorites");
        if (listdb == null || listdb.size() == 0) {
            findViewById(R.id.my_favorites_none).setVisibility(View.VISIBLE);
            // This early return leaves the list without an adapter or menu, while db is already
            // open.
            return;
        }

        ListView busListView = (ListView)findViewById(R.id.bus_list);
        busListView.setAdapter(busAdapter);
        busListView.setOnCreateContextMenuListener(new myOnCreateContextMenuListener());

        // -- 获取关注公交车信息
        getMyFavorites(listdb);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate, on both the empty and the filled path.
        db.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_back:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.arg1) {
            case 31:
                // 我的公交站信息
                @SuppressWarnings("unchecked")
                Map<String, String> bmap = (Map<String, String>) msg.obj;
                // Every arg1 31 message comes from getMyFavorites with a non-null, non-empty
                // location.
                this.busAdapter.addObject(bmap);
                break;
            case 90:
                // 错误信息
                Dialog.messageBox(this, msg.obj.toString());
                break;
        }
        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Map<String, String> map = this.busAdapter.getItem((int) info.id);
        switch (item.getItemId()) {
            // 删除关注
            case 0:
                // Matches all three columns, with quotes doubled. The direction matches because
                // getMyFavorites replaced the service's direction with the saved one.
                String sql = String.format(
                        "delete from myFavorites where line='%s' and direction='%s' and station='%s'",
                        sqlText(map.get("line")), sqlText(map.get("direction")), sqlText(map.get("station")));
                db.exec(sql);
                Dialog.messageBox(this, "数据已删除");
                // Removes the row at the same index from the adapter's list and refreshes, so the
                // list stays in line with the table.
                this.busAdapter.list.remove((int) info.id);
                this.busAdapter.notifyDataSetChanged();
                break;
            // 复制
            case 1:
                // Uses the same sentence format as the copy action in MoreFuJin.
                String copys = String.format("%s公交车(开往%s)距离%s还有%s站。",
                        map.get("line"), map.get("direction"), map.get("station"), map.get("distance"));
                Util.copyToClipboard(this, copys);
                break;
        }
        return super.onContextItemSelected(item);
    }

    // 转义SQL字符串中的单引号
    private static String sqlText(String value) {
        // Doubles each single quote (a'b becomes a''b). A null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Makes one service request per saved row, in table order. Rows whose reply is null or empty
     * are skipped, so the list can be shorter than the table.
     */
    private void getMyFavorites(final List<Map<String, String>> listdb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Map<String, String> favorite : listdb) {
                    String station = favorite.get("station");
                    Map<String, String> location = wsdl.getBusLocation2(favorite.get("line"),
                            station, favorite.get("direction"));
                    if (location == null || location.size() == 0)
                        continue;

                    location.put("hiden", "1");
                    // 页面方向可能带"（下客处）"，用保存的方向，删除才能匹配
                    location.put("direction", favorite.get("direction"));
                    Message msg = new Message();
                    msg.arg1 = 31;// 公交信息
                    msg.obj = location;
                    myHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Item ids 0 and 1 here must match the switch cases in onContextItemSelected.
     */
    class myOnCreateContextMenuListener implements View.OnCreateContextMenuListener {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.add(0, 0, 0, "删除关注");
            menu.add(0, 1, 0, "复制");
        }
    }
}
