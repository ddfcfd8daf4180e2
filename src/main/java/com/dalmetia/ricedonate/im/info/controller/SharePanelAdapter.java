/*
 * Shows ShareItem rows, each an icon resource and a label, in a recycled single-layout list. The
 * caller supplies the list with setItems and it is kept as given. getCount returns 0 while it is
 * null. This adapter attaches no click listeners and uses no Handler.
 */
package com.dalmetia.ricedonate.im.info.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

import java.util.List;

public class SharePanelAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	
	private List<ShareItem> items;
	
	public SharePanelAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	public void setItems(List<ShareItem> items) {
		this.items = items;
	}
	
	/**
	 * One row's data: a drawable resource id and its label; the no-argument constructor leaves
	 * iconRes at 0 and name null.
	 */
	public static class ShareItem {
		
		public int iconRes;
		public String name;
		
		public ShareItem() {
			
		}
		
		public ShareItem(int iconRes, String name) {
			this.iconRes = iconRes;
			this.name = name;
		}
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return items == null? 0 : items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position is returned as the id.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ShareViewHolder holder = null;
		// Inflate and look up views only for a new row; recycled rows reuse the holder from the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_share_panel, null);
			
			holder = new ShareViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ShareViewHolder) convertView.getTag();
		}
		
		// Items are non-null here since getCount is 0 for a null list.
		ShareItem item = items.get(position);
		holder.nameText.setText(item.name);
		holder.iconView.setImageResource(item.iconRes);
		
		return convertView;
	}
	
	private class ShareViewHolder {
		
		// common
		TextView nameText;
		ImageView iconView;
	}
	
}
