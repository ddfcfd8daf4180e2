/*
 * Shows rows that each hold an icon and two tappable panels, left and right, each with a title and
 * content drawn in a bundled number font. Both panel taps post message 100001 with arg1 set to a
 * flat panel index: position * 2 for the left panel and position * 2 + 1 for the right. For
 * example, the right panel of row 3 reports 7. A panel whose visible flag is false loses its arrow
 * and its click listener. Taps are dropped while no handler is set.
 */
package com.dalmetia.ricedonate.im.info.controller;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

import java.util.List;

public class UserInfoPanelAdapter extends BaseAdapter {

	/**
	 * Used to load the font asset when a new row is inflated.
	 */
	private Context context;
	
	private LayoutInflater inflater;
	
	private Handler handler = null;
	
	private List<PanelItem> items;
	
	public UserInfoPanelAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public void clearHandler() {
		handler = null;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setItems(List<PanelItem> items) {
		this.items = items;
	}
	
	public static class PanelItem {
		
		/**
		 * 0, 1 and 2 pick the project, rank and rice icons; any other value leaves whatever image
		 * the recycled row already had.
		 */
		public int iconType;
		
		// left panel
		public boolean leftVisible = true;
		public String title;
		public String content;
		
		// right panel
		public boolean rightVisible = true;
		public String rightTitle;
		public String rightContent;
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
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PanelViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_user_info_panel, null);
			// The font is loaded from assets only when a new row is inflated and is applied to all
			// four text views; recycled rows keep it.
			Typeface numberFont = Typeface.createFromAsset(context.getAssets(), "Number.ttf");
			
			holder = new PanelViewHolder();
			holder.leftPanel = convertView.findViewById(R.id.rl_left_panel);
			holder.leftTitle = (TextView) convertView.findViewById(R.id.tv_title_1);
			holder.leftTitle.setTypeface(numberFont);
			holder.leftContent = (TextView) convertView.findViewById(R.id.tv_content_1);
			holder.leftContent.setTypeface(numberFont);
			holder.leftArrow = convertView.findViewById(R.id.iv_arrow_1);
			holder.rightPanel = convertView.findViewById(R.id.rl_right_panel);
			holder.rightTitle = (TextView) convertView.findViewById(R.id.tv_title_2);
			holder.rightTitle.setTypeface(numberFont);
			holder.rightContent = (TextView) convertView.findViewById(R.id.tv_content_2);
			holder.rightContent.setTypeface(numberFont);
			holder.rightArrow = convertView.findViewById(R.id.iv_arrow_2);
			
			holder.panelIcon = (ImageView) convertView.findViewById(R.id.iv_panel_icon);
			
			convertView.setTag(holder);
		} else {
			holder = (PanelViewHolder) convertView.getTag();
		}
		
		final PanelItem item = items.get(position);
		
		// No default case, so an unknown iconType leaves the icon unchanged.
		switch (item.iconType) {
		case 0:
			holder.panelIcon.setImageResource(R.drawable.ic_user_info_panel_project);
			break;
		case 1:
			holder.panelIcon.setImageResource(R.drawable.ic_user_info_panel_rank);
			break;
		case 2:
			holder.panelIcon.setImageResource(R.drawable.ic_user_info_panel_rice);
			break;
		}
		
		// left panel
		holder.leftTitle.setText(item.title);
		holder.leftContent.setText(item.content);
		
		// Only visible panels get a click listener; hidden panels have theirs cleared.
		if (item.leftVisible) {
			holder.leftArrow.setVisibility(View.VISIBLE);
			holder.leftPanel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage(100001);
						// Example: the left panel of row 2 posts arg1 = 4; the message carries no
						// obj.
						msg.arg1 = position * 2;
						msg.sendToTarget();
					}
				}
			});
		} else {
			holder.leftArrow.setVisibility(View.GONE);
			// Clearing the listener matters on recycled rows, which would otherwise keep the
			// previous item's tap action.
			holder.leftPanel.setOnClickListener(null);
		}
		
		// right panel
		holder.rightTitle.setText(item.rightTitle);
		holder.rightContent.setText(item.rightContent);
		
		if (item.rightVisible) {
			holder.rightArrow.setVisibility(View.VISIBLE);
			holder.rightPanel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage(100001);
						// Example: the right panel of row 2 posts arg1 = 5.
						msg.arg1 = position * 2 + 1;
						msg.sendToTarget();
					}
				}
			});
		} else {
			holder.rightArrow.setVisibility(View.GONE);
			holder.rightPanel.setOnClickListener(null);
		}
		
		return convertView;
	}
	
	/**
	 * Caches one row's views; it is created once per inflated row and stored in the row's tag.
	 */
	private class PanelViewHolder {
		// common
		ImageView panelIcon;
		// left panel
		View leftPanel;
		TextView leftTitle;
		TextView leftContent;
		View leftArrow;
		//right panel
		View rightPanel;
		TextView rightTitle;
		TextView rightContent;
		View rightArrow;
	}
	
}
