/*
 * Binds a list of FriendItem rows, each a UserProfile plus display flags, into recycled list rows
 * that show avatar, nickname, an optional introduction, a user-type badge and a follow icon.
 * Callers hand over the list with setItems and a Handler with setHandler. A tap on the follow icon
 * posts message 1000 and a tap on the row content posts 1001, each with the tapped FriendItem as
 * obj. The two public flags decide whether the follow icon is shown at all. An item's highlighted
 * flag can replace the icon image that followStatus first picked.
 */
package com.dalmetia.ricedonate.im.info.controller;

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
import com.dalmetia.ricedonate.im.info.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class FriendPanelAdapter extends BaseAdapter {
	
	/**
	 * Read on every getView: the follow icon is hidden when hideFollowButton is true or
	 * showFollowButton is false, so either flag alone can hide it.
	 */
	public boolean showFollowButton = true;
	/**
	 * Also picks the branch used for highlighted items further down in getView.
	 */
	public boolean hideFollowButton = false;

	private LayoutInflater inflater;
	
	/**
	 * Null until setHandler; listeners read this field when clicked rather than when built, so
	 * clearHandler also silences listeners already attached to rows.
	 */
	private Handler handler = null;
	
	/**
	 * The caller's list is kept as given, not copied; setItems does not notify the list view, and
	 * a null list makes getCount return 0.
	 */
	private List<FriendItem> items;
	
	public FriendPanelAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	public void clearHandler() {
		handler = null;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setItems(List<FriendItem> items) {
		this.items = items;
	}
	
	public static class FriendItem {
		public UserProfile friend;
		/**
		 * Copied from user.follow in the constructor and not refreshed by this class afterwards.
		 */
		public boolean followed = false;
		/**
		 * When true, getView replaces the follow icon image chosen from followStatus.
		 */
		public boolean highlighted = false;
		public boolean marked = false;
		
		/**
		 * Builds one FriendItem per entry of profiles.users, in the same order; an empty users
		 * list gives an empty result.
		 */
		public static List<FriendItem> fromUserProfiles(UserProfile.UserProfileList profiles) {
			List<FriendItem> items = new ArrayList<FriendItem>();
			for (UserProfile profile : profiles.users) {
				items.add(new FriendItem(profile));
			}
			return items;
		}
		
		public FriendItem(UserProfile user) {
			this.friend = user;
			this.followed = user.follow;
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
		// The row position doubles as the id, so ids are not stable across list changes.
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FriendViewHolder holder = null;
		// Inflate and look up the child views only for a new row; a recycled row brings its holder
		// back through the view tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_friend_panel, null);
			
			holder = new FriendViewHolder();
			holder.contentRoot = convertView.findViewById(R.id.rl_content);
			holder.avatar = (AsyncImageView) convertView.findViewById(R.id.av_image);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
			holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
			holder.vBadge = (ImageView) convertView.findViewById(R.id.iv_v);
			holder.followIcon = (ImageView) convertView.findViewById(R.id.iv_follow);
			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder) convertView.getTag();
		}
		
		// Items are non-null here because getCount returns 0 for a null list, so no row is
		// requested.
		final FriendItem item = items.get(position);
		
		holder.avatar.setImageUrl(item.friend.avatarUrl);
		holder.nameText.setText(item.friend.nickname);
		
		// Introduction must be non-null; an empty one removes the text view from layout instead of
		// leaving a blank line.
		if (item.friend.introduction.equals("")) {
			holder.contentText.setVisibility(View.GONE);
		} else {
			holder.contentText.setVisibility(View.VISIBLE);
			holder.contentText.setText(item.friend.introduction);
		}
		
		if (hideFollowButton || !showFollowButton) {
			holder.followIcon.setVisibility(View.INVISIBLE);
		} else {
			holder.followIcon.setVisibility(View.VISIBLE);
			// followStatus 1 is a one-way follow and 2 a mutual follow; any other value shows the
			// plain follow button.
			if (item.friend.followStatus == 1)//单向关注
				holder.followIcon.setImageResource(R.drawable.ic_friend_followed);
			else if (item.friend.followStatus == 2)//相互关注
				holder.followIcon.setImageResource(R.drawable.ic_friend_follow_each);
			else
				holder.followIcon.setImageResource(R.drawable.btn_follow);
			
			// Listeners are set again on every bind, so a recycled row reports the item it
			// currently shows rather than an earlier one.
			holder.followIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Like the other adapters, these clicks check for a null handler, so
					// a click after clearHandler is ignored.
					if (handler == null) return;
					Message msg = handler.obtainMessage(1000);
					msg.obj = item;
					handler.sendMessage(msg);
				}
			});
		}
		holder.contentRoot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (handler == null) return;
				Message msg = handler.obtainMessage(1001);
				msg.obj = item;
				handler.sendMessage(msg);
			}
		});
		
		// Only userType 1 and 22 show a badge; 0 and every other value fall through default into
		// case 0 and hide it.
		switch (item.friend.userType) {
		
		default:
		case 0:
			holder.vBadge.setVisibility(View.GONE);
			break;
		case 1:
			holder.vBadge.setImageResource(R.drawable.ic_ricegroup_2);
			holder.vBadge.setVisibility(View.VISIBLE);
			break;
		case 22:
			holder.vBadge.setImageResource(R.drawable.ic_v_small2);
			holder.vBadge.setVisibility(View.VISIBLE);
			break;
		}
		
		// Example: a highlighted item with followStatus 0 and hideFollowButton false gets the
		// followed icon, while status 1 or 2 gets the follow button. When hideFollowButton is
		// true, status 0 keeps the image set earlier.
		if (item.highlighted) {
			if (hideFollowButton) {
				if (item.friend.followStatus == 1)//单向关注
					holder.followIcon.setImageResource(R.drawable.btn_follow);
				else if (item.friend.followStatus == 2)//相互关注
					holder.followIcon.setImageResource(R.drawable.btn_follow);
				
			} else{
				if (item.friend.followStatus == 1)//单向关注
					holder.followIcon.setImageResource(R.drawable.btn_follow);
				else if (item.friend.followStatus == 2)//相互关注
					holder.followIcon.setImageResource(R.drawable.btn_follow);
				else//未关注
					holder.followIcon.setImageResource(R.drawable.ic_friend_followed);
				
			}
		}
		
		return convertView;
	}
	
	/**
	 * Caches the child view lookups of one row, stored in that row's tag.
	 */
	private class FriendViewHolder {
		View contentRoot;
		// content row
		AsyncImageView avatar;
		TextView nameText;
		TextView contentText;
		ImageView vBadge;
		ImageView followIcon;
	}
	
}
