package nortetia.android.ui;

import android.app.AlertDialog;
import android.content.Context;

public class Dialog {

	public static void messageBox(Context context, String text) {
		new AlertDialog.Builder(context).setTitle("提示").setMessage(text)
				.setPositiveButton("确定", null).show();
	}
}
