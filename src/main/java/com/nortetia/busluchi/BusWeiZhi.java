/*
 * Shows one bus line's stops as a list, marks the rider's stop, and keeps a bus marker on the list
 * current. onCreate reads the line and stop from the launching intent, and getBusInfo fetches the
 * route on a worker thread. Every worker result reaches the screen as a Message to handleMessage,
 * keyed by arg1, so rows and labels change only on the UI thread. Once the terminus arrives, a
 * chain of one-shot timer tasks polls the bus position every 30 s. The reverse button, onDestroy
 * and the location listener end that chain by replacing or clearing the shared timer field under
 * the activity's lock. The popup menu adds favourites, a stop reminder driven by GPS fixes, a map
 * screen and a WeChat text share.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.nortetia.busluchi.Adapter.BusWZAdapter;
import com.nortetia.busluchi.common.TrafficService;
import com.nortetia.busluchi.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Sqlite3;

/**
 * 功能：公交车位置
 */

public class BusWeiZhi extends Activity implements View.OnClickListener, Handler.Callback {
    //自定义句柄
    private Handler myHandler = new Handler(this);
    /*webservice*/
    private TrafficService wsdl = new TrafficService();
    //保存ListView对应的适配器
    private BusWZAdapter adapter = new BusWZAdapter(this);
    //路线名称
    private String busLine = "";
    //站点名称
    private String station = "";
    //终点站名称
    private String last = "";
    //还有几站
    private String distance = "0";
    //提醒站点
    private String alt_station = "";
    /**
     * Row of the rider's stop in the current list order, set wherever a row's name equals station.
     * It stays -1, or keeps its earlier value, when no row matches, and message 33 counts back
     * from it to place the bus.
     */
    private int stationIndex = -1;
    /**
     * Filled by the worker thread in getBusInfo with every stop name, in route order.
     */
    private List<String> busstation = new ArrayList<String>();
    /*微信分享*/
    private IWXAPI weixin;
    //计时器用于更新公交站距离
    private Timer timer;
    //目的地
    private TextView bus_wz_dest;
    //右上点弹出菜单
    private PopupWindow pop_menu;
    //手机状态侦听
    private TelephonyManager tManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //需要在加载Activity对应Layout布局之前
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.bus_weizhi);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Both title buttons and the reverse button route to onClick, which switches on the view
        // id.
        findViewById(R.id.bar_back).setOnClickListener(this);
        findViewById(R.id.bar_right).setOnClickListener(this);
        findViewById(R.id.bar_right).setBackgroundResource(R.drawable.ico_more);
        ((TextView) findViewById(R.id.bar_text)).setText("车辆位置");

        // WeChat API handle, used only by the share menu item; the app key comes from Util.
        weixin = WXAPIFactory.createWXAPI(this, Util.getWXAPI(), true);
        findViewById(R.id.bus_wz_bt).setOnClickListener(this);

        //获得参数
        busLine = getIntent().getExtras().getString("line");
        // The launching intent must carry both "line" and "station" extras. station is later
        // matched by exact name against the route's stop names.
        station = getIntent().getExtras().getString("station");

        //获得客户控件对象
        bus_wz_dest = (TextView) findViewById(R.id.bus_wz_dest);
        ((TextView) findViewById(R.id.bus_line)).setText(busLine);
        ListView listv = (ListView) findViewById(R.id.bus_list);
        // The adapter starts empty; rows arrive one by one later through message 30.
        listv.setAdapter(this.adapter);

        //获得路线信息
        getBusInfo();
    }

    @Override
    protected synchronized void onDestroy() {
        super.onDestroy();

        //关闭计时器
        if (timer != null) {
            timer.cancel();
            // Clearing the field also ends a poll already running, since myTimerTask only
            // reschedules while timer still equals the Timer it was created under.
            timer = null;
        }

        //震动回收
        if (vibrator != null) {
            // Stops the repeating pattern started by message 80, which otherwise loops until it is
            // cancelled.
            vibrator.cancel();
        }

        //定位回收
        if (lManager != null) {
            // lManager and the location listener exist only after a reminder stop was chosen.
            lManager.removeUpdates(myListener);
        }

        //右上点弹出菜单
        if (pop_menu != null) {
            if (pop_menu.isShowing()) pop_menu.dismiss();
        }

        //取消手机状态侦听
        if (tManager != null) {
            // LISTEN_NONE unregisters the cell-location listener added with the reminder.
            tManager.listen(CellStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each worker message carries its kind in arg1 and its payload in obj. Codes 30 to 34 come
        // from route loading and polling, 80 and 81 from the reminder, and 90 is an error text.
        switch (msg.arg1) {
            case 30:
                //增加站点名称
                adapter.addObject((Map<String, String>) msg.obj);
                break;
            case 31:
                //开始时间
                ((TextView) findViewById(R.id.bus_start_time)).setText(msg.obj.toString());
                break;
            case 32:
                //结束时间
                ((TextView) findViewById(R.id.bus_end_time)).setText(msg.obj.toString());
                break;
            case 33: {
                //还有几站
                ((TextView) findViewById(R.id.bus_wz_num)).setText(msg.obj.toString());

                //更新距离
                int num = Integer.parseInt(msg.obj.toString());
                int len = adapter.getCount();
                int index = stationIndex - num;
                for (int i = 0; i < len; i++) {
                    // Removing the mark from every row before setting one keeps at most one row
                    // marked.
                    adapter.getItem(i).remove("car");
                    if (index == i) adapter.getItem(index).put("car", "1");
                }
                adapter.notifyDataSetChanged();
                break;
            }
            case 34: {
                //站点目的地
                last = msg.obj.toString();
                //此处用于垂直显示
                StringBuffer sb = new StringBuffer();
                // Each character goes on its own line so the name reads top to bottom: "ABC"
                // becomes "A\nB\nC\n". myTimerTask strips the newlines to get the name back.
                for (int i = 0; i < last.length(); i++) {
                    CharSequence ch = last.subSequence(i, i + 1);
                    sb.append(ch + "\n");
                }
                //保存目的地
                bus_wz_dest.setText(sb.toString());

                //启动计时器，定时获取公交车位置
                timer = new Timer();
                timer.schedule(new myTimerTask(), 0);
                break;
            }
            case 80: {
                //启动手机铃声
                Util.playRing(this);
                //启动手机震动
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {100, 400, 100, 400};   // 停止 开启 停止 开启
                // With repeat index 2, the first off/on pair runs once, then the second pair (100
                // ms off, 400 ms on) loops until cancel is called.
                vibrator.vibrate(pattern, 2);
                break;
            }
            case 81: {
                // Sent by the location thread for a stop within 50 of the phone. The bus mark
                // moves to the row with that name and leaves every other row.
                String cName = msg.obj.toString();
                int len = adapter.getCount();
                //显示车标
                for (int i = 0; i < len; i++) {
                    String item = adapter.getItem(i).get("name");
                    if (item.equals(cName)) {
                        adapter.getItem(i).put("car", "1");
                    } else {
                        adapter.getItem(i).remove("car");
                    }
                }
                adapter.notifyDataSetChanged();
                break;
            }
            case 90:
                //错误消息
                Dialog.messageBox(this, msg.obj.toString());
                break;
        }
        // Returning false lets the Handler's own handleMessage run too, which adds nothing here.
        return false;
    }

    @Override
    public synchronized void onClick(View v) {
        // The method is synchronized on the activity, the same lock that myTimerTask and onDestroy
        // hold when they swap or clear timer.
        switch (v.getId()) {
            case R.id.bar_back:
                super.onBackPressed();
                break;
            case R.id.bus_wz_bt: {
                // Before the route has loaded, or after it failed, there is nothing to reverse.
                if (adapter.getCount() == 0) break;
                //停止计时器
                if (timer != null) {
                    // The old Timer is cancelled and the field is reassigned below, so a task
                    // already running sees timer != own and neither publishes nor reschedules.
                    timer.cancel();
                }
                //获得站点名称
                int len = adapter.getCount();
                // Names are copied out before clear() because the old rows are about to be
                // discarded.
                String[] stations = new String[len];
                for (int i = 0; i < len; i++) {
                    stations[i] = adapter.getItem(i).get("name");
                }

                //清除原有数据
                adapter.clear();

                //重新排序
                int j = 0;
                // Rows are rebuilt in reverse with fresh maps, renumbered from 1 and re-marked for
                // the rider's stop, so car and reminder marks are dropped. Example: A,B,C,D with
                // station B becomes D,C,B,A, and stationIndex goes from 1 to 2.
                for (int i = len - 1; i >= 0; i--) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("name", stations[i]);
                    map.put("index", String.format("%d", j + 1));
                    if (stations[i].equals(station)) {
                        stationIndex = j;
                        map.put("person", "1");
                    }
                    adapter.addObject(map);
                    j++;
                }

                //右侧目的地
                last = stations[0];
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < last.length(); i++) {
                    CharSequence ch = last.subSequence(i, i + 1);
                    sb.append(ch + "\n");
                }
                bus_wz_dest.setText(sb.toString());

                //重启启动计时器
                timer = new Timer();
                timer.schedule(new myTimerTask(), 0);
                break;
            }
            case R.id.bus_shoucang: {
                // The menu items exist only inside the popup, so pop_menu is already built
                // whenever they are clicked.
                pop_menu.dismiss();
                //收藏公交车信息
                Sqlite3 db = new Sqlite3(Util.dbfile);
                // The count query keeps saves unique: a line, direction and stop triple is
                // inserted only when no row has it, and the confirmation shows either way. Values
                // pass through escapeSql because they are spliced into the SQL text.
                String sql = String.format("select count(*) from myFavorites where line='%s' and direction='%s' and station='%s'",
                        escapeSql(busLine), escapeSql(last), escapeSql(station));
                if (Integer.parseInt(db.getRow(sql, 0)) == 0) {
                    sql = String.format("insert into myFavorites (line,direction,station) values ('%s','%s','%s')",
                            escapeSql(busLine), escapeSql(last), escapeSql(station));
                    db.exec(sql);
                }
                db.close();

                Dialog.messageBox(this, "已添加关注");
                break;
            }
            case R.id.bus_tixing: {
                pop_menu.dismiss();
                //添加适时提醒

                int len = adapter.getCount();
                // The first and last stops are left out of the choices, so with fewer than 3 rows
                // there is none. Choice "which" maps back to adapter row which + 1.
                final String[] stations = new String[Math.max(len - 2, 0)];
                for (int i = 1; i < len - 1; i++) {
                    stations[i - 1] = adapter.getItem(i).get("name");
                }

                // The reminder starts only once a stop is picked; closing the dialog changes
                // nothing.
                new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ico_info_green)
                        .setTitle("选择目的地")
                        .setItems(stations, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //获得目的地站点
                                alt_station = stations[which];
                                //在列表中标记
                                adapter.getItem(which + 1).put("allert", "1");
                                adapter.notifyDataSetChanged();
                                //初始化定位服务
                                // A second choice re-registers the same listener, replacing its request.
                                if (myListener == null) myListener = new myLocationListener();
                                lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                                // Asks for GPS updates with no minimum time and a 30 m minimum
                                // distance. Each fix triggers the nearby-stop check in
                                // myLocationListener.
                                lManager.requestLocationUpdates(
                                        LocationManager.GPS_PROVIDER, 0, 30, myListener);

                                //获得手机状态
                                tManager = (TelephonyManager) BusWeiZhi.this.getSystemService(Context.TELEPHONY_SERVICE);
                                // Cell location changes only show a message box; the listener is
                                // removed in onDestroy.
                                tManager.listen(CellStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
                            }
                        })
                        .setNegativeButton("关闭", null)
                        .show();

                break;
            }
            case R.id.bus_map: {
                pop_menu.dismiss();
                //查看地图
                Intent intent = new Intent(this, BusLineInfo.class);
                intent.putExtra("line", busLine);
                intent.putExtra("distance", "0");
                intent.putExtra("direction", last);
                intent.putExtra("station", station);
                intent.putExtra("lat", Util.myLatitude);
                intent.putExtra("lng", Util.myLongitude);
                startActivity(intent);
                break;
            }
            case R.id.bus_share: {
                pop_menu.dismiss();
                //微信分享
                String str = String.format("%s公交车(开往%s)距离%s还有%s站。", busLine, last, station, distance);
                Util.WXShareTxt(weixin, str, null);
                break;
            }
            case R.id.bar_right:
                // The popup is inflated once and reused, with this activity as the click listener
                // for its items.
                if (pop_menu == null) {
                    View view = getLayoutInflater().inflate(R.layout.bus_weizhi_menu, null, false);
                    view.findViewById(R.id.bus_shoucang).setOnClickListener(this);
                    view.findViewById(R.id.bus_tixing).setOnClickListener(this);
                    view.findViewById(R.id.bus_share).setOnClickListener(this);
                    view.findViewById(R.id.bus_map).setOnClickListener(this);
                    // The popup is focusable, so it takes touches while it is shown.
                    pop_menu = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                    // A touch on the popup's root view that no item handles closes the popup and
                    // is consumed.
                    view.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (pop_menu != null && pop_menu.isShowing()) {
                                pop_menu.dismiss();
                            }
                            return true;
                        }
                    });
                }
                // The popup is anchored under the tapped title button; a tap while it is already
                // showing does nothing here.
                if (pop_menu.isShowing() == false) {
                    //绘制弹出窗口
                    pop_menu.showAsDropDown(v);
                }
                break;
        }
    }

    /**
     * SQL字符串中的单引号转义
     */
    private static String escapeSql(String value) {
        // Doubles single quotes so a value can sit inside a quoted SQL literal: "it's" becomes
        // "it''s". null passes through.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 获得公交线路所有站点
     */
    private void getBusInfo() {
        // The route request runs off the UI thread, and its results reach the screen only through
        // myHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //获得线路信息
                Map<String, String> map = wsdl.getBusLineRoute(busLine);
                // A null or empty reply ends loading with error 90; the list stays empty and no
                // polling starts.
                if (map == null || map.size() == 0) {
                    Message msg = new Message();
                    msg.arg1 = 90;
                    msg.obj = "获取线路信息失败";
                    myHandler.sendMessage(msg);
                } else {
                    //显示开始时间
                    Message msg = new Message();
                    msg.arg1 = 31;
                    msg.obj = map.get("stattime");
                    myHandler.sendMessage(msg);

                    //显示结束时间
                    msg = new Message();
                    msg.arg1 = 32;
                    msg.obj = map.get("endtime");
                    myHandler.sendMessage(msg);

                    //所有站点名称
                    String[] stations = map.get("stations").split(",");

                    //显示目的地
                    msg = new Message();
                    msg.arg1 = 34;
                    msg.obj = stations[stations.length - 1];
                    // Messages queue in send order, so the terminus (34) is handled before any row
                    // (30), and the first poll can start while rows are still being added.
                    myHandler.sendMessage(msg);

                    //显示站点名称
                    for (int i = 0; i < stations.length; i++) {
                        busstation.add(stations[i]);
                        map = new HashMap<String, String>();
                        map.put("name", stations[i]);
                        map.put("index", String.format("%d", i + 1));
                        if (stations[i].equals(station)) {
                            // Set on the worker thread; if several stops share the name, the last
                            // match wins.
                            stationIndex = i;
                            map.put("person", "1");
                        }

                        //发送增加站点名称消息
                        msg = new Message();
                        msg.arg1 = 30;
                        msg.obj = map;
                        myHandler.sendMessage(msg);
                    }
                }
            }
        }).start();
    }

    /**
     * 定时获得公交车位置信息
     */
    class myTimerTask extends TimerTask {
        //本任务所在的计时器
        private final Timer own = timer;

        /**
         * Each run is one-shot. It cancels its own Timer, and if that is still the field's Timer
         * it schedules the next run 30 s later on a new Timer, because a cancelled Timer cannot
         * take new tasks. Setting timer to null, or to a new Timer on reversing, ends the chain.
         */
        @Override
        public void run() {
            //停止计时器
            own.cancel();
            //获得公交车当前最近的位置
            String dest = bus_wz_dest.getText().toString().replace("\n", "");
            // The destination is recovered from the vertical label by removing its newlines, then
            // sent with the line and the rider's stop.
            Map<String, String> map = wsdl.getBusLocation2(busLine, station, dest);
            // A reply is published only while this task's Timer is still the current one, so a
            // result for the old direction or a closed screen is dropped. A reply without distance
            // is ignored.
            if (map != null && timer == own) {
                if (map.containsKey("distance")) {
                    //还有多少站等车
                    distance = map.get("distance");
                    //更新显示
                    Message msg = new Message();
                    msg.arg1 = 33;
                    msg.obj = distance;
                    myHandler.sendMessage(msg);
                }
            }

            //启动计时器
            synchronized (BusWeiZhi.this) {
                if (timer == own) {
                    // Assigned before the task is created, so the next task's own is this new
                    // Timer.
                    timer = new Timer();
                    timer.schedule(new myTimerTask(), 30000);
                }
            }
        }
    }

    /**
     * 公交站到站提醒功能
     */
    /*震动*/
    private Vibrator vibrator;
    /*LocationManager为系统位置服务管理类*/
    private LocationManager lManager;
    /*Location Listener*/
    private myLocationListener myListener;

    /**
     * 位置改变侦听类
     */
    class myLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            Dialog.messageBox(BusWeiZhi.this, "位置改变了");
            //停止更新公交车距离
            synchronized (BusWeiZhi.this) {
                // Clearing timer ends the polling chain; from then on the car mark comes from
                // stops near the phone.
                if (timer != null) {
                    try {
                        timer.cancel();
                        timer = null;
                    } catch (Exception e) {
                        Message msg = new Message();
                        msg.arg1 = 90;
                        msg.obj = "异步停止计时器出错";
                        myHandler.sendMessage(msg);
                    }
                }
            }

            //获得周围站点线程
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //获得周围公交站
                    JSONObject json = wsdl.getBusStation(Util.myLatitude, Util.myLongitude, 100);
                    try {
                        if (json != null) {
                            String sts = json.getString("status");
                            // A result list is read only when status is "0".
                            if (sts.equals("0")) {
                                JSONArray array = json.getJSONArray("results");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject o = array.getJSONObject(i);
                                    String name = o.getString("name");
                                    // Reaching the chosen reminder stop sends 80 (ring and
                                    // vibrate) and ends the scan, so later stops are not checked.
                                    if (name.equals(alt_station)) {
                                        //启动震动和报警
                                        Message msg = new Message();
                                        msg.arg1 = 80;
                                        myHandler.sendMessage(msg);

                                        return;
                                    }
                                    o = o.getJSONObject("location");
                                    double lat = o.getDouble("lat");
                                    double lng = o.getDouble("lng");
                                    //离开50米
                                    double juli = Util.getDistance(lat, lng, Util.myLatitude, Util.myLongitude);
                                    System.out.println(String.format("%s:%f,%f====%f米", name, lat, lng, juli));
                                    if (juli <= 50) {
                                        Message msg = new Message();
                                        msg.arg1 = 81;
                                        msg.obj = name;
                                        myHandler.sendMessage(msg);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSON error stops the scan; messages already sent stay in effect.
                        e.printStackTrace();
                    }
                }

            }).start();
        }

        /**
         * Provider and status changes are ignored; only new fixes matter here.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /*手机基站位置改变*/
    PhoneStateListener CellStateListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            Dialog.messageBox(BusWeiZhi.this, "手机状态改变了");
        }
    };

}
