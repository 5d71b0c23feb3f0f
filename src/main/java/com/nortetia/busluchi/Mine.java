/*
 * Shows the personal screen with a custom title bar reading "我的". The back button returns to the
 * previous screen, and the my_favorites entry opens MyFavorites.
 */
package com.nortetia.busluchi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class Mine extends Activity implements OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and the title layout
		// set after it.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_mine);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.menu_top_tow);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		this.findViewById(R.id.bar_back).setOnClickListener(this);
		this.findViewById(R.id.bar_right).setVisibility(View.GONE);
		
		((TextView)this.findViewById(R.id.bar_text)).setText("我的");
		this.findViewById(R.id.my_favorites).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bar_back:
			super.onBackPressed();
			break;
		case R.id.my_favorites:
			Intent intent = new Intent(this, MyFavorites.class);
			startActivity(intent);
			break;
		}
	}
	
}
