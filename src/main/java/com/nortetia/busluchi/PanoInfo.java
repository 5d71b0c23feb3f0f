/*
 * Displays cubic panoramas for a group of scenes selected by the url extra; the part of url before
 * its first slash names both the cache directory and the saved scene list. The scene list is a
 * JSON array of name and title pairs, fetched from the server or, offline, read from the saved
 * copy. Each pair goes into scene_list, and the first scene is loaded at once. Loading a scene
 * downloads its preview and six cube faces into the cache on a worker thread. It posts message 10
 * for the preview and 11 for the full cube, and handleMessage turns each into a new panorama. The
 * scene button lists the titles and loads the chosen one; message 90 carries error text to a
 * dialog.
 */
package com.nortetia.busluchi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLIPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLView;
import com.panoramagl.enumerations.PLCubeFaceOrientation;
import com.panoramagl.transitions.PLTransitionBlend;
import com.nortetia.busluchi.common.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import nortetia.android.ui.Dialog;
import nortetia.android.util.Common;
import nortetia.java.net.HttpClient;

public class PanoInfo extends PLView implements View.OnClickListener,Handler.Callback {
  
	private Handler myHandler=new Handler(this);
	private TextView bar_text;
	private ZoomControls zoomControls;
	/**
	 * title prefixes the bar text. url must contain a slash, since every use takes substring up to
	 * indexOf("/") and an index of -1 throws.
	 */
	private String title,url;
	
	private PLIPanorama panorama;
	
	private String base_url="http://demo.scenes.example/3D/";
	/**
	 * Maps scene name to title; the list-parsing thread fills it, and the scene button and
	 * getSceneRes(int) read it.
	 */
	private Map<String,String> scene_list=new HashMap<String,String>();

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      title=this.getIntent().getExtras().getString("title");
      url=this.getIntent().getExtras().getString("url");
      
      if(!Common.readNetWorkState(this)){
      	getSceneInfoOffline();
      }else{
    	  getSceneInfo(); 
      }
                  
  }
  
  public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_back:
			this.onBackPressed();
			this.finish();
			break;
		case R.id.pano_bt:
			
			// Titles are copied in the map's iteration order. getSceneRes(int) walks the same map
			// in the same order, so the chosen index finds its name as long as scene_list is
			// unchanged in between.
			String[] ss=new String[scene_list.size()];  
			int i=0;
			Iterator<Map.Entry<String,String>> it = scene_list.entrySet().iterator();  
			
			while(it.hasNext()) {  
				Map.Entry<String, String> entry = it.next();
				ss[i]=entry.getValue(); 
				i++;
			}
			
			new AlertDialog.Builder(this)
			.setIcon(R.drawable.ico_info_green)
			.setTitle("切换场景")
			.setItems(ss, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					dialog.dismiss();
					getSceneRes(which);

				}
			}).setNegativeButton("关闭", null).show();
			
			break;
		}
	}

	@Override
	protected View onContentViewCreated(final View contentView) {
		
		ViewGroup mainView = (ViewGroup)getLayoutInflater().inflate(R.layout.pano_info,null);
		// At index 0 the panorama view is drawn first, so the buttons, title and zoom controls
		// from the layout appear over it.
		mainView.addView(contentView, 0);
		
		mainView.findViewById(R.id.pano_bt).setOnClickListener(this);
		mainView.findViewById(R.id.bar_back).setOnClickListener(this);
		
		bar_text = (TextView)mainView.findViewById(R.id.bar_text);
		bar_text.setText(title);
        
        zoomControls=(ZoomControls) mainView.findViewById(R.id.zoomControls);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				PanoInfo.this.getCamera().zoomIn(true);
			}
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				PanoInfo.this.getCamera().zoomOut(true);
			}
        });
        
        return (super.onContentViewCreated(mainView));
  }
  
  @Override
  public boolean handleMessage(Message msg) {
  	switch (msg.arg1) {
  	case 10://加载全景场景预览图片
  		Map<String,String> map1=(Map<String,String>)msg.obj;
  		
  		// With title Park, scene Gate is shown as Park-Gate, while a scene title already
  		// containing Park, such as Park Gate, is shown alone.
  		if(map1.get("title").indexOf(title)==-1){
			bar_text.setText(String.format("%s-%s", title,map1.get("title")));
		}else{
			bar_text.setText(map1.get("title"));
		}
  		
  		PLCubicPanorama cubicPanorama1 = new PLCubicPanorama();
        cubicPanorama1.setPreviewImage(new PLImage(map1.get("preview")));
        // The view stays locked across reset() and the panorama swap.
        this.setLocked(true);
        panorama=cubicPanorama1;
        reset();
        setPanorama(panorama);
        this.setLocked(false);
        
  		break;
  	case 11://加载全景场景图片
  		
  		Map<String,String> map2=(Map<String,String>)msg.obj;
  		
  		PLCubicPanorama cubicPanorama2 = new PLCubicPanorama();
  		
  		// Each face is set in its own try, so an exception for one face still leaves the other
  		// faces set.
  		try{cubicPanorama2.setImage(new PLImage(map2.get("f")),PLCubeFaceOrientation.PLCubeFaceOrientationFront);}catch(Exception e){}
		try{cubicPanorama2.setImage(new PLImage(map2.get("b")),PLCubeFaceOrientation.PLCubeFaceOrientationBack);}catch(Exception e){}
		try{cubicPanorama2.setImage(new PLImage(map2.get("l")),PLCubeFaceOrientation.PLCubeFaceOrientationLeft);}catch(Exception e){}
		try{cubicPanorama2.setImage(new PLImage(map2.get("r")),PLCubeFaceOrientation.PLCubeFaceOrientationRight);}catch(Exception e){}
		try{cubicPanorama2.setImage(new PLImage(map2.get("u")),PLCubeFaceOrientation.PLCubeFaceOrientationUp);}catch(Exception e){}
		try{cubicPanorama2.setImage(new PLImage(map2.get("d")),PLCubeFaceOrientation.PLCubeFaceOrientationDown);}catch(Exception e){}
    	
        this.setLocked(true);
        panorama=cubicPanorama2;
        reset();
        // Unlike the preview, the full cube is blended in from the current panorama.
        startTransition(new PLTransitionBlend(2.0f), panorama);
        this.setLocked(false);
        
        break;
    case 90:
  		Dialog.messageBox(this, msg.obj.toString());
  		break;
  	}
  	return false;
  }
  
  private void getSceneInfo(){
  	new Thread(new Runnable(){
		@Override
		public void run() {
			HttpClient client=new HttpClient();
			String json=client.getHtml(String.format("http://www.scenes.example/data/busluchi.php?act=getSceneInfo&f=%s",url), "utf-8",null);
			// A null or empty reply reports an error, and nothing is cached.
			if(json==null || json.equals("")){
				Message msg=new Message();
				msg.arg1=90;
				msg.obj="获取全景数据失败";
				myHandler.sendMessage(msg);
				return;
			}
							
			try {
				JSONArray jarray=new JSONArray(json);
				
				for(int i=0;i<jarray.length();i++){
					JSONObject jobject=jarray.getJSONObject(i);
					
					String name=jobject.getString("name"),title=jobject.getString("title");
					
					// The first scene's files are downloaded right here on this thread, so the
					// remaining entries reach scene_list only after those downloads finish.
					if(i==0){
						getSceneRes(name,title);
					}
					
					scene_list.put(name, title);
				}
				
				try {
					// The raw reply is saved for getSceneInfoOffline; url abc/xyz gives
					// cache/abc/abc.json under the app path. A write failure is only logged.
					String dir=url.substring(0,url.indexOf("/"));//场景缓存目录
					String local_file=String.format("%s/cache/%s/%s.json",Util.getAppPath(),dir,dir);//保存场景配置文件,供离线时读取
					
					FileWriter fw = new FileWriter(local_file);  
					try {
						fw.write(json);  
					} finally {
						fw.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (JSONException e1) {
				// Malformed JSON, or an entry missing name or title, reports an error; entries
				// added before the failure stay in scene_list.
				Message msg=new Message();
				msg.arg1=90;
				msg.obj="服务器返回的数据有误";
				myHandler.sendMessage(msg);
			}				 
		}
	}).start();
  }      
  
  /**
   * The lookup and the downloads run on a new thread because the click handler that calls this
   * runs on the UI thread.
   */
  private void getSceneRes(final int index){
	  new Thread(new Runnable(){
		@Override
		public void run() {
			int s=0;
			Iterator<Map.Entry<String,String>> it = scene_list.entrySet().iterator();  
			
			while(it.hasNext()) {  
				Map.Entry<String, String> entry = it.next();
				// Index 2 selects the third entry the iterator yields; an index past the end loads
				// nothing.
				if(s==index){
					getSceneRes(entry.getKey(), entry.getValue());
					break;
				}
				
				s++;
			}
		  }
	  }).start();
  }
   
  private void getSceneRes(String name,String title){
	String dir=url.substring(0,url.indexOf("/"));//场景缓存目录
	String path=String.format("%s/cache/%s/%s",Util.getAppPath(),dir,name);
	
	// A name that resolves outside cache/<dir>, such as ../other, makes the load return without
	// any message.
	if(!isWithinDir(new File(String.format("%s/cache/%s",Util.getAppPath(),dir)),new File(path))){
		return;
	}
	
	if(!new File(path).exists()){
		new File(path).mkdirs();
	}
	
	Map<String,String> map=new HashMap<String,String>();
	map.put("title", title);
	
	String preview=String.format("%s%s/%s/preview.jpg",base_url,dir,name);
	map.put("preview", String.format("%s/preview.jpg",path));
	// Message 10 is posted only when the preview download succeeds; the cube faces are fetched
	// afterwards either way.
	if(Util.downFile(preview,String.format("%s/preview.jpg",path))){
		Message msg=new Message();
		msg.arg1=10;
		msg.obj=map;
		myHandler.sendMessage(msg);
	}
	
	String cube_l=String.format("%s%s/%s/mobile_l.jpg",base_url,dir,name);
	String cube_b=String.format("%s%s/%s/mobile_b.jpg",base_url,dir,name);
	String cube_d=String.format("%s%s/%s/mobile_d.jpg",base_url,dir,name);
	String cube_f=String.format("%s%s/%s/mobile_f.jpg",base_url,dir,name);
	String cube_r=String.format("%s%s/%s/mobile_r.jpg",base_url,dir,name);
	String cube_u=String.format("%s%s/%s/mobile_u.jpg",base_url,dir,name);
	
	Util.downFile(cube_l,String.format("%s/mobile_l.jpg",path));
	Util.downFile(cube_b,String.format("%s/mobile_b.jpg",path));
	Util.downFile(cube_d,String.format("%s/mobile_d.jpg",path));
	Util.downFile(cube_f,String.format("%s/mobile_f.jpg",path));
	Util.downFile(cube_r,String.format("%s/mobile_r.jpg",path));
	Util.downFile(cube_u,String.format("%s/mobile_u.jpg",path));
	
	map.put("l", String.format("%s/mobile_l.jpg",path));
	map.put("b", String.format("%s/mobile_b.jpg",path));
	map.put("d", String.format("%s/mobile_d.jpg",path));
	map.put("f", String.format("%s/mobile_f.jpg",path));
	map.put("r", String.format("%s/mobile_r.jpg",path));
	map.put("u", String.format("%s/mobile_u.jpg",path));
	
	// Message 11 is posted whatever the face downloads returned, and the map holds local paths
	// only.
	Message msg=new Message();
	msg.arg1=11;
	msg.obj=map;
	myHandler.sendMessage(msg);
  }
  
  /**
   * Canonical paths resolve .. segments and symbolic links before the comparison. The appended
   * separator keeps a sibling such as cache/abcd from passing for base cache/abc. Any IOException
   * counts as outside.
   */
  private static boolean isWithinDir(File base,File target){
	try {
		String basePath=base.getCanonicalPath();
		String targetPath=target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath+File.separator);
	} catch (IOException e) {
		return false;
	}
  }
  
  private void getSceneInfoOffline(){
	String dir=url.substring(0,url.indexOf("/"));//场景缓存目录
	String local_file=String.format("%s/cache/%s/%s.json",Util.getAppPath(),dir,dir);//本地缓存的场景配置文件
	
	try {
		InputStreamReader read = new InputStreamReader(  
			new FileInputStream(local_file));
		BufferedReader bufferedReader = new BufferedReader(read);
		String lineTxt = null;
		StringBuilder builder=new StringBuilder();
		try {
			// Lines are joined without separators, which JSON does not need between tokens.
			while((lineTxt = bufferedReader.readLine()) != null){
				builder.append(lineTxt);			
			}
		} finally {
			read.close();
		}
		
		final String html=builder.toString();
        
		// Parsing moves to a thread because the first entry triggers getSceneRes, which downloads
		// files.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					JSONArray jarray=new JSONArray(html);
					
					for(int i=0;i<jarray.length();i++){
						JSONObject jobject=jarray.getJSONObject(i);
						
						String name=jobject.getString("name"),title=jobject.getString("title");
						
						if(i==0){
							getSceneRes(name,title);
						}
						
						scene_list.put(name, title);
					}					 
				} catch (JSONException e) {
					e.printStackTrace();
					Message msg=new Message();
					msg.arg1=90;
					msg.obj="本地缓存的数据有误";
					myHandler.sendMessage(msg);
				}
			}
		}).start();
	} catch (FileNotFoundException e) {
		// A missing or unreadable cache file ends the load with a dialog, and no scene list is
		// built.
		Dialog.messageBox(this, "本地缓存文件不存在或已被删除");
	} catch (IOException e) {
		Dialog.messageBox(this, "读取本地缓存文件出错了");
	} 
  }
}
