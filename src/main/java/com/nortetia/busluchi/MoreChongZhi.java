/*
 * Shows bus-card top-up points for one district at a time on a Baidu map. onCreate sets up the map
 * centred on Util's stored coordinates, makes the activity the POI search listener, highlights the
 * first of six district tabs and loads that district. Tapping a tab recolours the tabs through
 * changeState and calls getChargePointArea, which clears the map, re-adds the own-position marker
 * and fetches that district's points on a worker thread. Each point comes back to the UI thread
 * through myHandler as its own message. handleMessage starts one city POI search per point, and
 * onGetPoiResult draws each answer as an overlay.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.nortetia.busluchi.common.TrafficService;
import com.nortetia.busluchi.common.Util;

import java.util.List;
import java.util.Map;

import nortetia.android.ui.Dialog;

public class MoreChongZhi
        extends Activity
        implements View.OnClickListener,
        Handler.Callback,
        OnGetPoiSearchResultListener {

    /**
     * Built in a field initialiser, so it uses the Looper of the thread that creates the activity
     * (the main thread). Messages posted by the worker thread therefore reach handleMessage on the
     * UI thread.
     */
    private Handler myHandler = new Handler(this);
    /**
     * Only called from the worker thread in getChargePointArea, never on the UI thread.
     */
    private TrafficService wsdl = new TrafficService();

    /**
     * The six district tabs. Each tab's trimmed text is the district name sent to the service.
     */
    private TextView area1, area2, area3, area4, area5, area6;

    // 地图
    private MapView mMapView;
    private BaiduMap mBaiduMap;
    /**
     * Set once in onCreate. addmylocal reuses it for the own-position marker after every map
     * clear.
     */
    private LatLng myPoint;

    // poi
    private PoiSearch mPoiSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Baidu SDK is initialised before setContentView inflates the layout that holds the
        // MapView.
        super.onCreate(savedInstanceState);

        // -- 初始化地图
        SDKInitializer.initialize(getApplicationContext());

        // requestWindowFeature has to come before setContentView, or Android throws; the custom
        // title layout can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.more_chongzhi);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.bar_back).setOnClickListener(this);
        findViewById(R.id.bar_right).setOnClickListener(this);

        ((TextView)findViewById(R.id.bar_text)).setText("公交卡充值点");
        // The right bar button gets a listener but is then hidden, and onClick has no case for it.
        findViewById(R.id.bar_right).setVisibility(View.GONE);

        // 地图
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // 设置地图类型
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // 以我的位置为地图中心
        myPoint = new LatLng(Util.myLatitude, Util.myLongitude);
        // Only the centre moves to myPoint; the zoom level keeps its default.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(myPoint));

        // poi初始化
        mPoiSearch = PoiSearch.newInstance();
        // Search answers arrive asynchronously in onGetPoiResult and onGetPoiDetailResult.
        mPoiSearch.setOnGetPoiSearchResultListener(this);

        // Tab
        area1 = (TextView)findViewById(R.id.area1);
        area2 = (TextView)findViewById(R.id.area2);
        area3 = (TextView)findViewById(R.id.area3);
        area4 = (TextView)findViewById(R.id.area4);
        area5 = (TextView)findViewById(R.id.area5);
        area6 = (TextView)findViewById(R.id.area6);

        area1.setOnClickListener(this);
        area2.setOnClickListener(this);
        area3.setOnClickListener(this);
        area4.setOnClickListener(this);
        area5.setOnClickListener(this);
        area6.setOnClickListener(this);

        // Only area1 is coloured here; the other tabs keep their layout colour until changeState
        // first runs.
        area1.setTextColor(getResources().getColor(R.color.green));

        getChargePointArea(area1.getText().toString().trim());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The search is nulled after destroy so that handleMessage drops point messages still
        // queued once the activity is gone.
        mPoiSearch.destroy();
        mPoiSearch = null;
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bar_back:
                super.onBackPressed();
                break;
            // Every tab case marks tab N through changeState(N) and then reloads with that tab's
            // text. For example, tapping area3 turns only area3 green and loads area3's district.
            case R.id.area1:
                changeState(1);
                getChargePointArea(area1.getText().toString().trim());
                break;
            case R.id.area2:
                changeState(2);
                getChargePointArea(area2.getText().toString().trim());
                break;
            case R.id.area3:
                changeState(3);
                getChargePointArea(area3.getText().toString().trim());
                break;
            case R.id.area4:
                changeState(4);
                getChargePointArea(area4.getText().toString().trim());
                break;
            case R.id.area5:
                changeState(5);
                getChargePointArea(area5.getText().toString().trim());
                break;
            case R.id.area6:
                changeState(6);
                getChargePointArea(area6.getText().toString().trim());
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // arg1 10 carries one charge point, and each one starts its own city search unless the
        // search was already destroyed. 90 carries error text.
        switch (msg.arg1) {
            // 所有公交充值点
            case 10:
                // Guards against messages that the worker posts after onDestroy has destroyed the
                // search.
                if (mPoiSearch == null) break;
                Map<String, String> cmap = (Map<String, String>) msg.obj;
                // The city is fixed to Chengdu and the keyword is the point's "title". A district
                // with N points starts N separate searches, and each one calls onGetPoiResult.
                mPoiSearch.searchInCity(new PoiCitySearchOption().city("成都").keyword(cmap.get("title")));
                break;
            // 错误信息
            case 90:
                Dialog.messageBox(this, msg.obj.toString());
                break;
        }
        // Returning false also runs Handler.handleMessage, which is empty for a plain Handler.
        return false;
    }

    @Override
    public void onGetPoiResult(PoiResult result) {
        // A null or failed answer shows its own failure dialog. Several points can therefore
        // produce several dialogs.
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Dialog.messageBox(this, "查询失败");
            return;
        }
        // A new overlay is built for each answer, and earlier overlays stay on the map until the
        // next getChargePointArea clears it. Marker clicks go to the overlay set most recently.
        PoiOverlay overlay = new PoiOverlay(mBaiduMap);
        mBaiduMap.setOnMarkerClickListener(overlay);
        overlay.setData(result);
        overlay.addToMap();
        // Fits the view to this answer's markers, so the view ends on whichever search answers
        // last.
        overlay.zoomToSpan();
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult result) {

    }

    /**
     * Turns tab no green and the other five "blank". A value outside 1–6 turns all six blank.
     */
    private void changeState(int no) {
        area1.setTextColor((no == 1) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.blank));
        area2.setTextColor((no == 2) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.blank));
        area3.setTextColor((no == 3) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.blank));
        area4.setTextColor((no == 4) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.blank));
        area5.setTextColor((no == 5) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.blank));
        area6.setTextColor((no == 6) ? getResources().getColor(R.color.green) : getResources().getColor(R.color.blank));
    }

    // 我在地图上的位置
    private void addmylocal() {
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.peg_button_normal);

        OverlayOptions option = new MarkerOptions().position(myPoint).icon(bitmap);

        // Added right after the clear in getChargePointArea, so the own position survives every
        // reload.
        mBaiduMap.addOverlay(option);
    }

    /**
     * 获取公交充值点（按区）
     *
     * @param area 区名
     */
    private void getChargePointArea(final String area) {
        // -- 先清除地图上的标记
        mBaiduMap.clear();
        // 我的位置
        addmylocal();

        // 获取公交充值点（按区）
        new Thread(new Runnable() {
            // Runs on a new thread so the network call stays off the UI thread. Results return
            // only through myHandler.
            @Override
            public void run() {
                // Each map in the list must carry "title", because handleMessage uses it as the
                // search keyword.
                List<Map<String, String>> points = wsdl.getChargePoint(area);
                // A null or empty list sends a single arg1 90 message whose text names the
                // district, and no search starts.
                if (points == null || points.size() == 0) {
                    Message msg = new Message();
                    msg.arg1 = 90;
                    msg.obj = String.format("获取%s公交充值点数据失败", area);
                    myHandler.sendMessage(msg);
                    return;
                }
                // One message per point, sent in list order, so the UI thread starts the searches
                // in that same order.
                for (Map<String, String> point : points) {
                    Message msg = new Message();
                    msg.arg1 = 10;// 所有公交充值点
                    msg.obj = point;
                    myHandler.sendMessage(msg);
                }
            }
        }).start();
    }
}
