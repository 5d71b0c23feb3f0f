package nortetia.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

public class Dialog {

	public static void messageBox(Context context, String text) {
		// A result that arrives after its screen was left has no window to show on.
		if (context instanceof Activity && ((Activity) context).isFinishing()) return;
		new AlertDialog.Builder(context).setTitle("提示").setMessage(text)
				.setPositiveButton("确定", null).show();
	}
}
