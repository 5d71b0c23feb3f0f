/*
 * Builds a three-entry long-press menu. The selection handler switches on item ids 0, 1 and 2, and
 * because all entries share order 0 they appear in the order they were added.
 */
package com.nortetia.busluchi.ui;

import android.view.ContextMenu;
import android.view.View;

/**
 * 附近公交站列表的长按菜单，id与MoreFuJin.onContextItemSelected对应
 */
public class myOnCreateContextMenuListener implements View.OnCreateContextMenuListener {

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, 0, 0, "关注");
		menu.add(0, 1, 0, "复制");
		menu.add(0, 2, 0, "分享");
	}
}
