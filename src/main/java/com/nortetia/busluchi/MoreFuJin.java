/*
 * Lists the bus lines that serve stations near Util's stored coordinates. onCreate sets up the
 * list with a loading footer and calls getFuJin. That method's worker thread asks TrafficService
 * for nearby stations, looks up the lines at each station, and posts each new line/direction pair
 * as an arg1 31 message, which handleMessage appends to the BusDistance adapter. The worker always
 * finishes with an arg1 90 message. That message removes the footer and shows a dialog only when
 * it carries text. Tapping a row opens BusLineInfo with the row's fields; the long-press menu
 * saves the row to myFavorites, copies a summary, or shares it through WeChat.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.nortetia.busluchi.Adapter.BusDistance;
import com.nortetia.busluchi.common.TrafficService;
import com.nortetia.busluchi.common.Util;
import com.nortetia.busluchi.ui.myOnCreateContextMenuListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Sqlite3;

/**
 * 附近公交站
 */
public class MoreFuJin extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, Handler.Callback {

    /**
     * Bound to the main thread's Looper, so the worker's messages are handled on the UI thread.
     */
    private Handler myHandler = new Handler(this);
    /**
     * Holds the rows. onItemClick and onContextItemSelected both read rows from it by index.
     */
    private BusDistance busAdapter = new BusDistance(this);
    private TrafficService wsdl = new TrafficService();
    /**
     * Created in onCreate with the id from Util.getWXAPI(). It is used only by the share menu
     * item.
     */
    private IWXAPI weixin;

    /**
     * The loading footer. The first arg1 90 message removes it, whether that message marks an
     * error or the end of loading.
     */
    private LinearLayout footv;
    private ListView busListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.more_fujin);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.bar_back).setOnClickListener(this);
        findViewById(R.id.bar_right).setOnClickListener(this);

        ((TextView)findViewById(R.id.bar_text)).setText("附近公交站");

        this.weixin = WXAPIFactory.createWXAPI(this, Util.getWXAPI(), true);

        footv = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.loading, null);
        busListView = (ListView)findViewById(R.id.bus_list);
        // The footer is added before setAdapter, which older Android versions require.
        busListView.addFooterView(footv, null, true);
        busListView.setAdapter(busAdapter);
        busListView.setOnItemClickListener(this);
        // The menu comes from the ui package. onContextItemSelected handles item ids 0, 1 and 2.
        busListView.setOnCreateContextMenuListener(new myOnCreateContextMenuListener());

        getFuJin();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.arg1) {
            // Every row gets "hiden" set to "1" before the adapter receives it, the same as in
            // MyFavorites.
            case 31:
                // 我的公交站信息
                if (msg.obj != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, String> bmap = (Map<String, String>) msg.obj;
                    bmap.put("hiden", "1");
                    this.busAdapter.addObject(bmap);
                }
                break;
            case 90:
                // Code 90 marks both failure and normal completion. A message without text (a null
                // service reply or the final message) removes the footer silently.
                busListView.removeFooterView(footv);
                // 错误信息
                if (msg.obj != null && !msg.obj.toString().equals(""))
                    Dialog.messageBox(this, msg.obj.toString());
                break;
        }
        return false;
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If the adapter returns null for a position, nothing is opened.
        Map<String, String> map = this.busAdapter.getItem(position);
        if (map != null) {
            Intent go = new Intent(MoreFuJin.this, BusLineInfo.class);
            go.putExtra("line", map.get("line"));
            go.putExtra("distance", map.get("distance"));
            go.putExtra("direction", map.get("direction"));
            go.putExtra("station", map.get("station"));
            // Passes the user's own coordinates along with the row, not the station's.
            go.putExtra("lat", Util.myLatitude);
            go.putExtra("lng", Util.myLongitude);
            startActivity(go);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info's id is used as the row index into the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Map<String, String> map = this.busAdapter.getItem((int) info.id);
        switch (item.getItemId()) {
            // 关注
            case 0:
                // Opened for this single action and closed after the check and insert.
                Sqlite3 db = new Sqlite3(Util.dbfile);
                // 先判断是否有该数据
                String msql = String.format(
                        "select count(*) from myFavorites where line='%s' and direction='%s' and station='%s'",
                        sqlText(map.get("line")), sqlText(map.get("direction")), sqlText(map.get("station")));
                // Counts rows with the same line, direction and station first, so each triple is
                // inserted at most once. The "added" dialog appears either way.
                if (Integer.parseInt(db.getRow(msql, 0)) == 0) {
                    // 记录关注
                    String sql = String.format(
                            "insert into myFavorites (line,direction,station) values ('%s','%s','%s')",
                            sqlText(map.get("line")), sqlText(map.get("direction")), sqlText(map.get("station")));
                    db.exec(sql);
                }
                db.close();
                Dialog.messageBox(this, "已添加关注");
                break;
            // 复制
            case 1:
                String copys = String.format("%s公交车(开往%s)距离%s还有%s站。",
                        map.get("line"), map.get("direction"), map.get("station"), map.get("distance"));
                Util.copyToClipboard(this, copys);
                break;
            // 分享
            case 2:
                String txts = String.format("%s公交车(开往%s)距离%s还有%s站。",
                        map.get("line"), map.get("direction"), map.get("station"), map.get("distance"));
                // Shares the same sentence, with null as the second argument.
                Util.WXShareTxt(this.weixin, txts, null);
                break;
        }
        return super.onContextItemSelected(item);
    }

    // 转义SQL字符串中的单引号
    private static String sqlText(String value) {
        // Doubles each single quote, so a'b becomes a''b and the quote stays inside the SQL string
        // literal. A null passes through, and %s then prints it as "null".
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获取公交站信息
     */
    private void getFuJin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Searches around Util's coordinates with a radius argument of 1000. A null reply
                // sends a textless 90 message, so the footer disappears without a dialog.
                JSONObject obj = wsdl.getBusStation(Util.myLatitude, Util.myLongitude, 1000);
                if (obj == null) {
                    Message msg = new Message();
                    msg.arg1 = 90;
                    myHandler.sendMessage(msg);
                    return;
                }
                try {
                    JSONArray arr = obj.getJSONArray("results");
                    // getJSONArray throws if "results" is missing, which lands in the catch block.
                    // A zero total reports that no station was found nearby.
                    if (obj.getInt("total") == 0 || arr == null) {
                        Message msg = new Message();
                        msg.arg1 = 90;
                        msg.obj = "在附近没有找到有公交站";
                        myHandler.sendMessage(msg);
                        return;
                    }

                    // Holds every "line,direction" key seen across all stations. A line that
                    // serves several nearby stations is listed once, for the first station that
                    // reports it.
                    List<String> temps = new ArrayList<String>();
                    for (int i = 0; i < arr.length(); i++) {
                        String name = arr.getJSONObject(i).getString("name");
                        // Appends "站" unless the name already ends with it, so "X" becomes "X站"
                        // and "X站" stays as it is.
                        if (!name.substring(name.length() - 1).equals("站"))
                            name += "站";
                        List<Map<String, String>> locations = wsdl.getBusLocation(name);
                        // A station with no line data is skipped silently.
                        if (locations == null || locations.size() == 0)
                            continue;
                        for (Map<String, String> location : locations) {
                            // Only the dedup key is trimmed. The location map is posted with its
                            // values unchanged.
                            String line = location.get("line").trim();
                            String direction = location.get("direction").trim();
                            String lkey = String.format("%s,%s", line, direction);
                            if (temps.contains(lkey))
                                continue;
                            temps.add(lkey);
                            Message msg = new Message();
                            msg.arg1 = 31;// 公交信息
                            msg.obj = location;
                            myHandler.sendMessage(msg);
                        }
                    }

                    temps.clear();

                    // 移除底部加载提示
                    Message msg = new Message();
                    // The final textless 90 message removes the loading footer without a dialog.
                    msg.arg1 = 90;
                    myHandler.sendMessage(msg);

                } catch (JSONException e) {
                    // A JSON error ends the loop. The footer is removed, and the exception message
                    // is shown if it is not empty.
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.arg1 = 90;
                    msg.obj = e.getMessage();
                    myHandler.sendMessage(msg);
                }
            }
        }).start();
    }
}
