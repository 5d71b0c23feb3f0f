/*
 * Shows a paged list of route-change notices in a ListView. Offline, the first page is read
 * straight from the local myNotes table. Online, a worker thread asks the web service for the
 * current page, stores notices it has not seen into myNotes, and falls back to that table when the
 * service returns nothing. The worker posts a result code to myHandler, and handleMessage appends
 * the rows on the UI thread. Scrolling onto the footer row requests the next page, and isloading
 * allows only one load at a time.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nortetia.busluchi.Adapter.NoteListAdapter;
import com.nortetia.busluchi.common.TrafficService;
import com.nortetia.busluchi.common.Util;

import java.util.List;
import java.util.Map;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.android.util.Sqlite3;

public class NoteList extends Activity implements
		AdapterView.OnItemClickListener,View.OnClickListener,AbsListView.OnScrollListener,Handler.Callback{

	private ListView listv;
	
	private Handler myHandler=new Handler(this);
    
    private NoteListAdapter adapter;
	
	private TrafficService wsdl=new TrafficService();

	//加载更多
	private LinearLayout footv;
	
	/**
	 * True from the start of getNoteList until its result reaches handleMessage; it blocks further
	 * page requests and defers closing db.
	 */
	private boolean isloading=false;
	
	/**
	 * One-based page number; the row offset is (page-1)*pagesize, so page 3 with pagesize 10 skips
	 * 20 rows.
	 */
	private int page=1;
	
	private int pagesize=10;
	
	Sqlite3 db=new Sqlite3(Util.dbfile);
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.note_list);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.menu_top_tow);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	
		findViewById(R.id.bar_back).setOnClickListener(this);
    	findViewById(R.id.bar_right).setOnClickListener(this);
    	
    	((TextView)findViewById(R.id.bar_text)).setText("线路更改通知");
    	
    	findViewById(R.id.bar_right).setVisibility(View.GONE);
		
        footv=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.loading, null);
		listv=(ListView) findViewById(R.id.note_list);
		listv.setOnScrollListener(this);
		listv.setOnItemClickListener(this);
		// The footer follows the last item, at position adapter.getCount(), which is what
		// onScrollStateChanged checks.
		listv.addFooterView(footv,null,true);
		adapter = new NoteListAdapter(this);
		listv.setAdapter(adapter);
        
        if(!Common.readNetWorkState(this)){
        	getNoteListOffline();
        }else{
        	getNoteList(); 
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// A page load still running uses db on its thread, so handleMessage closes it when that
		// load ends.
		if(!isloading) db.close();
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
		// Every message ends a page load; a screen left meanwhile closes db only now.
		isloading=false;
		if(isFinishing()) db.close();
		switch (msg.arg1) {
		// Full page: more may follow, so the footer stays for the next scroll-triggered load.
		case 10:
			if(msg.obj!=null){
				List<Map<String,String>> list=(List<Map<String,String>>)msg.obj;
				for(int i=0;i<list.size();i++){
	        		adapter.addObject(list.get(i));
	        	}
			}
			break;
		// Short page: the rows are shown and the footer is removed, so no further loads can be
		// triggered.
		case 11:
			if(msg.obj!=null){
				List<Map<String,String>> list=(List<Map<String,String>>)msg.obj;
				for(int i=0;i<list.size();i++){
	        		adapter.addObject(list.get(i));
	        	}
			}
			listv.removeFooterView(footv);
			Dialog.messageBox(this, "后面没有了");
			break;
		case 12:
			listv.removeFooterView(footv);
			Dialog.messageBox(this, "后面没有了");
			break;
		}
		// Returning false lets the Handler run its own handleMessage as well.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String,String> map=adapter.getItem(position);
		if(map!=null){
			Intent intent = new Intent(this, NoteItem.class);
			intent.putExtra("title",map.get("title") );
			intent.putExtra("time",map.get("time") );
			intent.putExtra("info",map.get("info") );
			startActivity(intent);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// This fires only when scrolling stops with the footer as the last visible row, e.g. 10
		// items loaded and last visible position 10. page is advanced before the worker reads it.
		if(scrollState==SCROLL_STATE_IDLE && !isloading && view.getLastVisiblePosition()==adapter.getCount()){
			page++;
			getNoteList();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	//转义SQL字符串中的单引号
	private static String escapeSql(String value){
		// Doubling quotes keeps O'Brien inside its quoted SQL literal as O''Brien. null passes
		// through and %s formats it as the text null.
		return value==null?null:value.replace("'", "''");
	}

	private void getNoteList(){
		isloading=true;
		new Thread(new Runnable(){
			@Override
			public void run() {
				Message msg=new Message();
				List<Map<String,String>> list = wsdl.getBusAnnouncement(String.format("%d", page), String.format("%d", pagesize));
				// An empty or failed service reply falls back to the cached page from myNotes at
				// the same offset.
				if(list==null || list.size()==0){
					String sql=String.format("select title,info,posttime as time from myNotes order by posttime desc limit %d,%d",(page-1)*pagesize,pagesize);
					list=db.getRowAll(sql);
				}else{
					for(Map<String, String> map:list){
						String sql=String.format("select count(*) from myNotes where title='%s' and posttime='%s'",escapeSql(map.get("title")),escapeSql(map.get("time")));
						// A notice counts as known when both title and posttime match; only
						// unknown ones are inserted, so repeated loads add no duplicates.
						if(Integer.parseInt(db.getRow(sql, 0))==0){
							sql=String.format("insert into myNotes (title,info,posttime) values ('%s','%s','%s')",escapeSql(map.get("title")),escapeSql(map.get("info")),escapeSql(map.get("time")));
							db.exec(sql);
						}
					}
				}
				// Code 10 means exactly pagesize rows, 11 means 1 to pagesize-1 rows, and 12
				// covers everything else and carries no rows.
				if(list!=null && list.size()!=0){
					if(list.size()==pagesize){
						msg.arg1=10;
						msg.obj=list;
					}else if(list.size()<pagesize){
						msg.arg1=11;
						msg.obj=list;
					}else{
						msg.arg1=12;
						msg.obj=null;
					}
				}else{
					msg.arg1=12;
					msg.obj=null;
				}
				myHandler.sendMessage(msg);
			}
		}).start();
	}
	
	private void getNoteListOffline(){
		// Runs on the UI thread with the current page, which is 1 when called from onCreate.
		String sql=String.format("select title,info,posttime as time from myNotes order by posttime desc limit %d,%d",(page-1)*pagesize,pagesize);
		List<Map<String,String>> list=db.getRowAll(sql);
		
		if(list!=null && list.size()!=0){
			for(int i=0;i<list.size();i++){
        		adapter.addObject(list.get(i));
        	}
			// A short page means the table is exhausted, so the footer goes away.
			if(list.size()!=pagesize){
				listv.removeFooterView(footv);
			}
		}else{
			Dialog.messageBox(this, "后面没有了");
			listv.removeFooterView(footv);
		}
	}
}
