/*
 * Shows each note as a row with its title and time, taken from the "title" and "time" keys of the
 * row map.
 */
package com.nortetia.busluchi.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortetia.busluchi.R;

import java.util.Map;

import nortetia.android.ui.SimpleAdapter;

/**
 * 条目列表适配器
 */
public class NoteListAdapter extends SimpleAdapter {

	public NoteListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, String> map = list.get(position);
		// A fresh row is inflated on every call, so convertView is never reused.
		View view = LayoutInflater.from(context).inflate(R.layout.note_list_item, null);
		((TextView) view.findViewById(R.id.note_title)).setText(map.get("title"));
		((TextView) view.findViewById(R.id.note_time)).setText(map.get("time"));
		return view;
	}
}
