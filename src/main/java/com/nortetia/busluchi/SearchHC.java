/*
 * Lets the user enter a start and an end place, runs a transit route search for them in one fixed
 * city, and shows the returned plans in a single-choice dialog. From that dialog one plan can be
 * drawn on the map or copied as text. onClick starts the search, and onGetTransitRouteResult turns
 * each returned line into a short title in dlg_list and a step-by-step text in copy_list at the
 * same index; showDlg then presents them. The two lists act as a cache: while they are non-empty,
 * a new search press reopens the dialog without searching, and any edit to either field clears
 * them. selectindex ties the dialog's choice to trLine and copy_list, so all three must stay in
 * the same order.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.core.VehicleInfo;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.nortetia.busluchi.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for every button and popup menu item, and as the listener for
 * route search results, so every mSearch callback arrives here.
 */
public class SearchHC extends Activity implements View.OnClickListener, OnGetRoutePlanResultListener{
	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private RoutePlanSearch mSearch;
	private EditText search_hc_qd,search_hc_zd;
	private PopupWindow pop_menu;
	/**
	 * Dialog titles, one per plan, in the order of trLine; emptied by myTextWatcher when either
	 * field changes.
	 */
	private List<String> dlg_list = new ArrayList<String>();
	/**
	 * Full step text for each plan, at the same index as its title in dlg_list; the dialog's
	 * neutral button copies an entry to the clipboard.
	 */
	private List<String> copy_list = new ArrayList<String>();
	/**
	 * Plans from the last successful search; kept while the lists are cached, so a reopened dialog
	 * still maps selectindex to the right line.
	 */
	private List<TransitRouteLine> trLine;
	/**
	 * Index of the plan chosen in the dialog; -1 until showDlg first runs and resets it to 0.
	 */
	private int selectindex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK must be initialized before setContentView, because the layout holds a
		// MapView.
		SDKInitializer.initialize(getApplicationContext());
		// The custom title feature must be requested before setContentView, and its layout is set
		// with setFeatureInt only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.search_huancheng);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.bar_back).setOnClickListener(this);
        findViewById(R.id.bar_right).setOnClickListener(this);
        findViewById(R.id.bar_right).setBackgroundResource(R.drawable.ico_citylist_p_followed);
        ((TextView)findViewById(R.id.bar_text)).setText("公交换乘查询");
        //初始化地图模块
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Centers the map on the coordinates held in Util; a route is drawn only after a plan is
        // chosen.
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(new LatLng(Util.myLatitude, Util.myLongitude)));
        findViewById(R.id.search_hc_change).setOnClickListener(this);
        findViewById(R.id.search_hc_change_bt).setOnClickListener(this);
        search_hc_qd = (EditText)findViewById(R.id.search_hc_qd);
        search_hc_zd = (EditText)findViewById(R.id.search_hc_zd);
        //输入变化时清空已缓存的换乘方案
        search_hc_qd.addTextChangedListener(new myTextWatcher());
        search_hc_zd.addTextChangedListener(new myTextWatcher());
        //初始化搜索模块，注册事件监听  
        mSearch = RoutePlanSearch.newInstance();
        mSearch.setOnGetRoutePlanResultListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pop_menu != null && pop_menu.isShowing())
			pop_menu.dismiss();
		mSearch.destroy();
		mMapView.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The MapView needs the activity's resume and pause forwarded to it, as it does with
		// onDestroy.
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
		case R.id.bar_right:
			// The popup menu is built on the first press and reused after that; its three items
			// route back into this same onClick.
			if(pop_menu == null){
				View view = getLayoutInflater().inflate(R.layout.search_menu, null, false);
				view.findViewById(R.id.search_menu_line).setOnClickListener(this);
				view.findViewById(R.id.search_menu_zhandian).setOnClickListener(this);
				view.findViewById(R.id.search_menu_hc).setOnClickListener(this);
				pop_menu= new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
				//触摸弹出窗内容时关闭弹出窗
				view.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if(pop_menu != null && pop_menu.isShowing())
							pop_menu.dismiss();
						return true;
					}
				});
			}
			// Showing the menu only when it is hidden keeps a second press from opening another
			// drop-down.
			if(!pop_menu.isShowing())
				pop_menu.showAsDropDown(v);
			break;
		// Opening another search screen finishes this one, so the screens replace each other
		// instead of piling up on the back stack.
		case R.id.search_menu_line:
			startActivity(new Intent(this,SearchLine.class));
			finish();
			break;
		case R.id.search_menu_zhandian:
			startActivity(new Intent(this,SearchStation.class));
			finish();
			break;
		case R.id.search_hc_change:
			// Swapping the texts fires myTextWatcher on both fields, so the cached plans are
			// cleared and the next search sends a new request.
			String tmp = search_hc_qd.getText().toString();
			search_hc_qd.setText(search_hc_zd.getText().toString());
			search_hc_zd.setText(tmp);
			break;
		case R.id.search_hc_change_bt:
			String stat = search_hc_qd.getText().toString().trim();
			String ends = search_hc_zd.getText().toString().trim();
			// Both fields are trimmed first, so input made only of spaces counts as empty.
			if(stat.equals("")||ends.equals("")){
				nortetia.android.ui.Dialog.messageBox(SearchHC.this, "起点站和终点站必须填写");
			}else{
				mBaiduMap.clear();
				// Stays disabled while a search or choice is pending; the failure paths and the
				// plans dialog's closing, by any button or the back key, turn it back on.
				findViewById(R.id.search_hc_change_bt).setEnabled(false);
				// Cached plans, still valid because neither field changed since they were built,
				// are shown again without a new request.
				if(dlg_list.size() != 0){
					showDlg();
				}else{
					// Both place names and the search itself are resolved within the same fixed
					// city.
					PlanNode stNode = PlanNode.withCityNameAndPlaceName("成都", stat);  
					PlanNode enNode = PlanNode.withCityNameAndPlaceName("成都", ends);  
					mSearch.transitSearch((new TransitRoutePlanOption())  
					    .from(stNode)  
					    .city("成都")  
					    .to(enNode));
				}
			}
			break;
		}
	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
        // A null or failed result, or an empty plan list below, re-enables the search button and
        // stops before the lists are touched.
        if (transitRouteResult == null || transitRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
            nortetia.android.ui.Dialog.messageBox(SearchHC.this, "查询失败");
            findViewById(R.id.search_hc_change_bt).setEnabled(true);
            return;
        }
        trLine = transitRouteResult.getRouteLines();
        if(trLine.size() == 0){
        	nortetia.android.ui.Dialog.messageBox(SearchHC.this, "没有找到相关的换乘方案");
            findViewById(R.id.search_hc_change_bt).setEnabled(true);
            return;
        }
        String dlg_title ="",copy_title = "";
		// For each plan, sb joins the vehicle titles with "->", and sb1 collects one sentence per
		// step ending in ";". Bus and subway steps add to both, while walking steps add only their
		// instructions to sb1.
		for(TransitRouteLine line : trLine){
			List<TransitRouteLine.TransitStep> steps = line.getAllStep();
			StringBuilder sb = new StringBuilder();
			StringBuilder sb1 = new StringBuilder();
			for(TransitRouteLine.TransitStep step : steps){
				RouteNode exit = step.getExit();
				if(step.getStepType() == TransitRouteLine.TransitStep.TransitRouteStepType.BUSLINE){
					VehicleInfo vInfo = step.getVehicleInfo();
					sb.append(String.format("%s->", vInfo.getTitle()));
					sb1.append(String
							.format("乘坐%s经过%d站到%s下车;",vInfo.getTitle(),vInfo.getPassStationNum(),exit.getTitle()));
				}else if(step.getStepType() == TransitRouteLine.TransitStep.TransitRouteStepType.SUBWAY){
					VehicleInfo vInfo = step.getVehicleInfo();
					sb.append(String.format("%s->", vInfo.getTitle()));
					sb1.append(String
							.format("乘坐%s经过%d站到%s下车;",vInfo.getTitle(),vInfo.getPassStationNum(),exit.getTitle()));
				}else if(step.getStepType() == TransitRouteLine.TransitStep.TransitRouteStepType.WAKLING){
					sb1.append(String.format("%s;", step.getInstructions()));
				}
			}
			// Drops the trailing "->": with bus steps "1路" and "2路", "1路->2路->" becomes "1路->2路".
			// A plan of walking steps alone is titled "步行".
			dlg_title = sb.length() == 0 ? "步行" : sb.substring(0,sb.length()-2);
			// Drops the final ";" left by the last step.
			copy_title = sb1.substring(0,sb1.length()-1);
			// Title and text are added together, keeping both lists parallel to trLine so one
			// index selects all three.
			dlg_list.add(dlg_title);
			copy_list.add(copy_title);
		}
		showDlg();
	}
    
    /**
     * Shared by both input fields: any change to either one clears the cached plans, so the next
     * search press sends a new request.
     */
    class myTextWatcher implements TextWatcher{

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			dlg_list.clear();
			copy_list.clear();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
    	
    }

	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {
	}

    /**
     * Shows the cached titles in a single-choice dialog. The copy and confirm buttons both read
     * selectindex, which indexes copy_list and trLine alike.
     */
    private void showDlg(){
		String[] tmp = new String[dlg_list.size()];
		dlg_list.toArray(tmp);
		//与默认选中的第一项保持一致
		selectindex = 0;
        new AlertDialog.Builder(SearchHC.this)
        .setIcon(R.drawable.ico_info_green)
        .setTitle("选择一套换乘方案")
        .setSingleChoiceItems(tmp, 0, new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	        	selectindex = which;
	        } 
	    })
        .setNeutralButton("复制", new DialogInterface.OnClickListener() {  
	        @Override  
	        public void onClick(DialogInterface dialog, int which) {  
	        	// The neutral button also closes the dialog, so the dismiss listener re-enables
	        	// the search button after the copy.
	        	Util.copyToClipboard(SearchHC.this, copy_list.get(selectindex));
	        } 
	    })
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Clears any earlier route, then draws the chosen plan and fits the camera to it;
            	// the overlay also receives marker taps.
            	mBaiduMap.clear();
            	TransitRouteOverlay overlay = new TransitRouteOverlay(mBaiduMap);  
            	mBaiduMap.setOnMarkerClickListener(overlay);  
            	overlay.setData(trLine.get(selectindex)); 
            	overlay.addToMap();
            	overlay.zoomToSpan();
            	findViewById(R.id.search_hc_change_bt).setEnabled(true);
            }
        })
        .setNegativeButton("关闭",null)
        .show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            	findViewById(R.id.search_hc_change_bt).setEnabled(true);
            }
        });
    }
}
