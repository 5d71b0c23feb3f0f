/*
 * Shows a map centred on a position passed in by the launching intent, marks that position, and
 * searches for bus stops within 1000 m of it. The answer arrives in onGetPoiResult, which draws
 * the stops as an overlay and zooms to fit them. Tapping a stop lists the bus lines named in its
 * address field, and picking one opens BusLineInfo for that line and stop. The map view follows
 * the activity's resume, pause and destroy callbacks.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

import java.util.List;

import nortetia.android.ui.Dialog;

/**
 * 功能：附近公交站显示所有经过站点的公交车信息
 */
public class FuJinBusStation extends Activity implements View.OnClickListener, OnGetPoiSearchResultListener {

    //地图控件
    private MapView mMapView;
    //地图控制
    private BaiduMap mBaiduMap;
    //poi搜索
    private PoiSearch poiSearch;

    /**
     * Position from the launching intent, used for the marker, as the search centre and passed on
     * to BusLineInfo.
     */
    private double mylat = 0;
    private double mylng = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //百度地图初始化
        SDKInitializer.initialize(getApplicationContext());

        // The map SDK is initialised just above, before the layout holding the MapView is
        // inflated.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.fujin_bus_station);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.bar_back).setOnClickListener(this);
        findViewById(R.id.bar_right).setOnClickListener(this);

        ((TextView) findViewById(R.id.bar_text)).setText("附近公交站");

        findViewById(R.id.panorama).setOnClickListener(this);
        // The panorama button gets a listener but is hidden.
        findViewById(R.id.panorama).setVisibility(View.GONE);

        //传入我当前位置
        mylat = getIntent().getExtras().getDouble("lat");
        // Both "lat" and "lng" extras are expected; a missing one reads as 0.0.
        mylng = getIntent().getExtras().getDouble("lng");

        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);

        //标记我自己位置
        LatLng point = new LatLng(mylat, mylng);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.peg_button_normal);
        OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
        mBaiduMap.addOverlay(option);
        // Centres the map on the given position.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(point));

        //启动poi搜索
        poiSearch = PoiSearch.newInstance();
        // Results come back asynchronously through onGetPoiResult.
        poiSearch.setOnGetPoiSearchResultListener(this);
        PoiNearbySearchOption poiOption = new PoiNearbySearchOption();
        poiOption.keyword("公交车站");
        // Searches a fixed keyword within a 1000 m radius of the given point.
        poiOption.radius(1000);
        poiOption.location(point);
        poiSearch.searchNearby(poiOption);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The search object and the map view are released together with the activity.
        poiSearch.destroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is told of resume and pause so it follows the activity's lifecycle.
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is acted on; clicks from bar_right and panorama fall through the
        // switch.
        switch (v.getId()) {
            case R.id.bar_back:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {

    }

    @Override
    public void onGetPoiResult(PoiResult poiResult) {
        List<PoiInfo> lists = poiResult.getAllPoi();
        // A null POI list means nothing was found nearby, and only a message is shown.
        if (lists == null) {
            Dialog.messageBox(this, "在附近没有找到有公交车站");
        } else {
            //label poi
            myPoiOverlay poi = new myPoiOverlay(mBaiduMap);
            // The overlay is the marker click listener, so a marker tap reaches onPoiClick with
            // that POI's index in the result.
            mBaiduMap.setOnMarkerClickListener(poi);
            poi.setData(poiResult);
            poi.addToMap();
            // zoomToSpan fits the view around all the added stops.
            poi.zoomToSpan();
        }
    }

    class myPoiOverlay extends PoiOverlay {
        public myPoiOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onPoiClick(int i) {
            //输出poi详细信息
            final PoiInfo poiInfo = getPoiResult().getAllPoi().get(i);

            // The address field is read as a ';'-separated list of lines, so "1;5;12" gives three
            // choices.
            final String[] lines = poiInfo.address.split(";");
            new AlertDialog.Builder(FuJinBusStation.this)
                    .setIcon(R.drawable.ico_info_green)
                    .setTitle(String.format("经过“%s”的公交车有", poiInfo.name))
                    .setItems(lines, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            //查看地图
                            Intent intent = new Intent(FuJinBusStation.this, BusLineInfo.class);
                            intent.putExtra("line", lines[which]);
                            // Distance and direction are left empty because a stop tap gives no
                            // direction.
                            intent.putExtra("distance", "");
                            intent.putExtra("direction", "");
                            intent.putExtra("station", poiInfo.name);
                            intent.putExtra("lat", mylat);
                            intent.putExtra("lng", mylng);
                            startActivity(intent);

                        }
                    })
                    .setNegativeButton("关闭", null).show();
            return false;
        }
    }

}
