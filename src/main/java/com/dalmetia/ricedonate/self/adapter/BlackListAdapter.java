/*
 * Feeds a list of UserInfo rows into an Android list view, inflating black_list_item rows and
 * reusing them through a ViewHolder kept in each row's tag. Callers must call setItems before rows
 * are drawn and setHandler before any tap, because both row click listeners post to that Handler.
 * A tap on the content area sends message 53 carrying the UserInfo, and a tap on the unblack
 * button sends message 18 carrying the row position in arg1. The badge icon is chosen from
 * userType.
 */
package com.dalmetia.ricedonate.self.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.roundbackground.RoundRelativeLayout;
import com.dalmetia.ricedonate.self.model.UserInfo;

import java.util.List;

public class BlackListAdapter extends BaseAdapter{

	/**
	 * Held by reference, not copied; a null list makes getCount return 0, and changes show only
	 * after the caller notifies the adapter.
	 */
	private List<UserInfo> items;
	private LayoutInflater inflater;
	private Handler handler;
	public boolean enabled = true;
	public boolean editing = false;

	public BlackListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setItems(List<UserInfo> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		if (items == null)
			return 0;
		else
			return items.size();
	}

	@Override
	public Object getItem(int position) {
		if (items == null)
			return 0;
		else
			return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the child views of one inflated row so recycled rows skip the findViewById lookups.
	 */
	private class ViewHolder {
		View rlContent;
		AsyncImageView avatar;
		TextView name;
		TextView content;
		ImageView verifiedIcon;
		RoundRelativeLayout rlUnblack;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.black_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.rlContent = convertView.findViewById(R.id.rl_content);
			viewHolder.avatar = (AsyncImageView) convertView.findViewById(R.id.av_image);
			viewHolder.name = (TextView)convertView.findViewById(R.id.tv_name);
			viewHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
			viewHolder.verifiedIcon = (ImageView) convertView.findViewById(R.id.iv_v);
			viewHolder.rlUnblack = (RoundRelativeLayout) convertView.findViewById(R.id.rl_unblack);
			// The holder is stored as the view tag so the else branch below can recover it when
			// the list recycles this row.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Reads items directly, so items must be non-null whenever getCount has reported rows.
		final UserInfo user = items.get(position);

		viewHolder.avatar.setImageUrl(user.avatar);
		viewHolder.name.setText(user.nickname);
		
		// An empty description collapses the subtitle with GONE so the row shrinks; the other
		// branch sets VISIBLE again because a recycled row may have been hidden.
		if (user.description.equals("")) {
			viewHolder.content.setVisibility(View.GONE);
		} else {
			viewHolder.content.setVisibility(View.VISIBLE);
			viewHolder.content.setText(user.description);
		}

		// Listeners are reattached on every bind so a recycled row posts the user at its current
		// position, not the one it was first built for.
		viewHolder.rlContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = handler.obtainMessage(53);
				msg.obj = user;
				handler.sendMessage(msg);
			}
		});
		
		viewHolder.rlUnblack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = handler.obtainMessage(18);
				// Only the position is sent, so the receiver must index into the same list this
				// adapter shows.
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});

		// userType 0 and any unlisted value hide the badge, while 22 and 1 show different
		// drawables; each visible case sets the image before showing it.
		switch (user.userType) {
		case 0:
			viewHolder.verifiedIcon.setVisibility(View.GONE);
			break;
		case 22:
			viewHolder.verifiedIcon.setImageResource(R.drawable.ic_v_small2);
			viewHolder.verifiedIcon.setVisibility(View.VISIBLE);
			break;
		case 1:
			viewHolder.verifiedIcon.setImageResource(R.drawable.ic_ricegroup_2);
			viewHolder.verifiedIcon.setVisibility(View.VISIBLE);
			break;	
		default:
			viewHolder.verifiedIcon.setVisibility(View.GONE);
			break;
		}

		return convertView;
	}
}
