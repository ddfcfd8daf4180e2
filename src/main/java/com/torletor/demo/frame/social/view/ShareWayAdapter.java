/*
 * Supplies a list with one plain text row per share target and builds each row in code instead of
 * inflating a layout. getView reuses the row handed back as convertView. It sets padding, gravity
 * and text size only when it has to create a new row, but writes the target's name on every call.
 * Each row's position also serves as its item id.
 */
package com.torletor.demo.frame.social.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torletor.demo.frame.social.content.ShareContent;

import java.util.List;

/**
 * Rows of the share-way list: one per share target, showing its name.
 */
public class ShareWayAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The constructor keeps the caller's list itself rather than a copy, so getCount and getView
	 * always read its current contents.
	 */
	private List<ShareContent> items;

	public ShareWayAdapter(Context context, List<ShareContent> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is returned as the id, so ids shift when items are inserted or removed
		// ahead of a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast assumes every recycled view is a TextView created below, which holds because
		// this adapter has only one view type.
		TextView row = (TextView) convertView;
		if (row == null) {
			row = new TextView(context);
			// Converts 16 dp to pixels for the screen's density; for example, a density of 2.0
			// gives 32 px, and the int cast drops any fraction.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
					context.getResources().getDisplayMetrics());
			row.setPadding(padding, padding, padding, padding);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		// Runs outside the null check so that a recycled row shows the name for its new position
		// and not the one it last held.
		row.setText(items.get(position).getName());
		return row;
	}
}
