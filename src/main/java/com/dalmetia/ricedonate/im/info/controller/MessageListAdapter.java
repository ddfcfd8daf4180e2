/*
 * Renders MessageEvent notifications in four row styles, chosen by each event's style field: 1 a
 * reply (ReplyMessage), 2 a new reply with a preview row (ArticleMessage), 3 a new like with a
 * preview row (LinkMessage), and 4 a plain row with a user badge. getItemViewType maps each style
 * to its own recycler type, so a recycled row always carries the holder fields its style needs.
 * Each bind fills a relative time, the nickname and the avatar, then the content for its style. It
 * then attaches listeners that post Handler messages with the event as obj, for example 55 for the
 * avatar, 57 and 59 for reply icons, and 58 and 169 for preview rows. Listeners check the handler
 * when clicked, so clearHandler silences them.
 */
package com.dalmetia.ricedonate.im.info.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.main.model.message.ArticleMessage;
import com.dalmetia.ricedonate.main.model.message.LinkMessage;
import com.dalmetia.ricedonate.main.model.message.MessageEvent;
import com.dalmetia.ricedonate.main.model.message.ReplyMessage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MessageListAdapter extends BaseAdapter {
	
	private Context context;

	private LayoutInflater inflater;
	/**
	 * Null until setHandler and reset by clearHandler; each listener tests it at click time.
	 */
	private Handler mHandler = null;

	private List<MessageEvent> items;

	public MessageListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}
	
	public void clearHandler() {
		mHandler = null;
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void setItems(List<MessageEvent> items) {
		this.items = items;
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
	public int getItemViewType(int position) {
		// Styles 1..4 map to view types 0..3, matching getViewTypeCount; a style outside that
		// range is ignored by the recycler.
		int style = items.get(position).style;
		if (style < 1 || style > 4) {
			return AdapterView.ITEM_VIEW_TYPE_IGNORE;
		}
		// Example: style 3 returns view type 2.
		return style - 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must stay equal to the number of styles handled above, since view types 0..3 index the
		// recycler's scrap lists.
		return 4;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder holder = null;
		// Read before the convertView check because the style picks which layout is inflated.
		int style = items.get(position).style;
		if (convertView == null) {
			holder = new MessageViewHolder();
			// Style 1 binds the reply fields; the style 2/3 fields stay null in its holder.
			if (style == 1) {
				convertView = inflater.inflate(R.layout.event_msg_list_item, null);
				holder.rootView = convertView.findViewById(R.id.ll_root);
				holder.photo = (AsyncImageView) convertView.findViewById(R.id.iv_photo);
				holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
				holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
				holder.vBadge = (ImageView) convertView.findViewById(R.id.iv_v);
				holder.contentText = (TextView)  convertView.findViewById(R.id.tv_content);
				holder.replyContentText = (TextView) convertView.findViewById(R.id.tv_reply_content);
				holder.replyIcon = (ImageView) convertView.findViewById(R.id.iv_reply);
			} else if (style == 2) {
				convertView = inflater.inflate(R.layout.event_tree_hole_like_item, null);
				holder.rootView = convertView.findViewById(R.id.ll_root);
				holder.photo = (AsyncImageView) convertView.findViewById(R.id.iv_photo);
				holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
				holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
				holder.vBadge = (ImageView) convertView.findViewById(R.id.iv_v);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
				holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
				holder.replyIcon = (ImageView) convertView.findViewById(R.id.iv_reply);
				holder.styleAvatar = (RoundImageView) convertView.findViewById(R.id.av_style3);
				holder.styleText = (TextView) convertView.findViewById(R.id.tv_style3);
				holder.styleRow = convertView.findViewById(R.id.rl_style3);
			} else if (style == 3) {
				convertView = inflater.inflate(R.layout.event_tree_hole_like_item, null);
				holder.rootView = convertView.findViewById(R.id.ll_root);
				holder.photo = (AsyncImageView) convertView.findViewById(R.id.iv_photo);
				holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
				holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
				holder.vBadge = (ImageView) convertView.findViewById(R.id.iv_v);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
				holder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
				holder.replyIcon = (ImageView) convertView.findViewById(R.id.iv_reply);
				holder.styleAvatar = (RoundImageView) convertView.findViewById(R.id.av_style3);
				holder.styleText = (TextView) convertView.findViewById(R.id.tv_style3);
				holder.styleRow = convertView.findViewById(R.id.rl_style3);
			} else if (style == 4) {
				// Style 4 fills only the common fields, so the binding code for style 4 must not
				// touch the content or preview views.
				convertView = inflater.inflate(R.layout.event_follow_list_item, null);
				holder.rootView = convertView.findViewById(R.id.ll_root);
				holder.photo = (AsyncImageView) convertView.findViewById(R.id.iv_photo);
				holder.nickname = (TextView) convertView.findViewById(R.id.tv_nickname);
				holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
				holder.vBadge = (ImageView) convertView.findViewById(R.id.iv_v);
			} else {
				// A style outside 1..4 gets a bare row with no tag and no data, returned before
				// binding, which would otherwise hit null holder fields.
				convertView = inflater.inflate(R.layout.event_follow_list_item, null);
				return convertView;
			}
			convertView.setTag(holder);
		} else {
			// The recycler only hands back a view of the same view type, so this holder has the
			// fields for the current style.
			holder = (MessageViewHolder) convertView.getTag();
		}
		
		final MessageEvent event = items.get(position);

		// time
		long time = event.message.time * 1000L;
		// Same day: under 30 minutes shows "just now", under 60 shows minutes, otherwise whole
		// hours, e.g. 95 minutes gives 95 / 60 = 1 hour.
		if (AppUtils.isToday(time)) {
			long diff = System.currentTimeMillis() - time;
			long min = diff / 1000 / 60;
			if (min < 30)
				holder.dateText.setText("刚刚");
			else if (min < 60)
				holder.dateText.setText(min + "分钟前");
			else
				holder.dateText.setText((min / 60) + "小时");
		} else if (AppUtils.isInSecondDay(time, System.currentTimeMillis())) {
			// Shown when AppUtils.isInSecondDay accepts the message time together with the current
			// time.
			holder.dateText.setText("昨天");
		} else {
			// Older messages show a zero-padded month and day; a new formatter is built on each
			// bind.
			holder.dateText.setText(new SimpleDateFormat("MM-dd", Locale.getDefault()).format(time));
		}
		
		// nickname - avatar
		holder.nickname.setText(event.message.nickname);
		holder.photo.setImageUrl(event.message.avatar);
		// Posts 55 for the avatar; style 4 row clicks post the same code.
		holder.photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHandler != null) {
					Message msg = mHandler.obtainMessage(55);
					msg.obj = event;
					msg.sendToTarget();
				}
			}
		});
		
		// content, and info
		if (style == 1) {
			// The cast requires every style 1 event to carry a ReplyMessage; any other message
			// type throws ClassCastException here.
			ReplyMessage msg = (ReplyMessage)event.message;
			holder.replyIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage(57);
						msg.obj = event;
						msg.sendToTarget();
					}
				}
			});
			
			// The original poster's nickname, a full-width colon, then the original text.
			holder.contentText.setText(msg.originalNickname + "：" + msg.content);
			// Newlines become spaces so the reply fits the one-line preview; replyContent must be
			// non-null.
			String content = msg.replyContent.replace("\n", " ");
			holder.replyContentText.setText("回复你：" + content);
		}
		else if (style == 2) {
			ArticleMessage msg = (ArticleMessage)event.message;
			holder.icon.setImageResource(R.drawable.message_event_comment);
			holder.titleText.setText("你有新的回复");
			
			String content = msg.replyContent.replace("\n", " ");
			holder.contentText.setText("回复你：" + content);
			// Style 2 shows the reply icon and style 3 hides it, which is set again on every bind.
			holder.replyIcon.setVisibility(View.VISIBLE);
			holder.replyIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage(59);
						msg.obj = event;
						msg.sendToTarget();
					}
				}
			});
			// The preview row shows the article image and text; tapping it posts 58, the same code
			// as a style 2 row click.
			holder.styleAvatar.setImageUrl(msg.img);
			holder.styleText.setText(msg.content);
			holder.styleRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage(58);
						msg.obj = event;
						msg.sendToTarget();
					}
				}
			});
		}
		else if (style == 3) {
			// The cast requires style 3 events to carry a LinkMessage; tip is its summary line.
			LinkMessage msg = (LinkMessage)event.message;
			holder.icon.setImageResource(R.drawable.message_event_like);
			holder.titleText.setText("你有新的赞");
			holder.contentText.setText(msg.tip);
			holder.replyIcon.setVisibility(View.GONE);
			holder.styleAvatar.setImageUrl(msg.img);
			holder.styleText.setText(msg.content);
			holder.styleRow.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mHandler != null) {
						Message msg = mHandler.obtainMessage(169);
						msg.obj = event;
						msg.sendToTarget();
					}
				}
			});
		}
		else if (style == 4) {
			// The badge is set only for style 4; other styles leave vBadge as the layout declares
			// it. As in the friend list, only userType 1 and 22 show a badge.
			switch (event.message.userType) {
			
			default:
			case 0:
				holder.vBadge.setVisibility(View.GONE);
				break;
			case 1:
				holder.vBadge.setImageResource(R.drawable.ic_ricegroup_3);
				holder.vBadge.setVisibility(View.VISIBLE);
				break;
			case 22:
				holder.vBadge.setImageResource(R.drawable.ic_v_small);
				holder.vBadge.setVisibility(View.VISIBLE);
				break;
			}
		}
		
		// row click
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mHandler != null) {
					// Obtained with what 0, then given a code by style: style 1 posts 170, 2 posts
					// 58, 3 posts 169, 4 posts 55.
					Message msg = mHandler.obtainMessage();
					if (style == 1) {
						msg.what = 170;
					} else if (style == 2) {
						msg.what = 58;
					} else if (style == 3) {
						msg.what = 169;
					} else if (style == 4) {
						msg.what = 55;
					}
					msg.obj = event;
					msg.sendToTarget();
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * One holder type serves all styles; fields a style's layout does not use stay null.
	 */
	private class MessageViewHolder {
		
		View rootView;
		// common
		AsyncImageView photo;
		TextView nickname;
		TextView dateText;
		ImageView vBadge;
		// style1
		TextView contentText;
		TextView replyContentText;
		ImageView replyIcon;
		// style2 & 3
		ImageView icon;
		TextView titleText;
		View styleRow;
		RoundImageView styleAvatar;
		TextView styleText;;
	}
	
}
