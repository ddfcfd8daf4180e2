/*
 * Adapts a list of BannerData to rows showing a cover image, title, description and author,
 * reusing recycled rows through a holder kept in the view tag. Tapping a row sends message 18,
 * carrying that row's item, to the handler given by setHandler; with no handler set, the tap does
 * nothing.
 */
package com.dalmetia.ricedonate.main.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.program.list.ProgramListItem.BannerData;

import java.util.ArrayList;
import java.util.List;

public class ColumnAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private Handler handler;

	private List<BannerData> items = new ArrayList<BannerData>();

	public ColumnAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Keeps the given list by reference rather than copying it. A null argument clears the
	 * currently held list in place, which also empties a list a caller passed earlier. Neither
	 * path calls notifyDataSetChanged, so the caller must do that to redraw.
	 */
	public void setItems(List<BannerData> items) {
		if (items != null) {
			this.items = items;
		} else {
			this.items.clear();
		}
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final BannerData item = items.get(position);

		ColumnViewHolder holder;
		// Child views are inflated and looked up only for a fresh row. Recycled rows reuse the
		// cached holder, so every field below must be set again on each bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.column_item, null);

			holder = new ColumnViewHolder();
			holder.root = convertView.findViewById(R.id.ll_root);
			holder.avatar = (RoundImageView) convertView
					.findViewById(R.id.av_image);
			holder.author = (TextView) convertView.findViewById(R.id.tv_author);
			holder.title = (TextView) convertView
					.findViewById(R.id.tv_article_title);
			holder.desc = (TextView) convertView
					.findViewById(R.id.tv_article_desc);
			convertView.setTag(holder);
		} else {
			holder = (ColumnViewHolder) convertView.getTag();
		}

		holder.avatar.setImageUrl(item.coverUrl);
		holder.title.setText(item.articleTitle);
		holder.desc.setText(item.articleDesc);
		holder.author.setText("作者  " + item.author);

		// A new listener is set on every bind so that a recycled row's click carries its current
		// item, not the one it showed before.
		holder.root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(18);
					msg.obj = item;
					msg.sendToTarget();
				}
			}
		});

		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	private class ColumnViewHolder {
		View root;
		RoundImageView avatar;
		TextView title;
		TextView desc;
		TextView author;
	}

}
