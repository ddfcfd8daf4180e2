/*
 * Binds comments to the same listitem_comment2 rows and sends the same Handler messages as the
 * other adapter on this layout. Here the main text is a spannable with an optional "回复@name: "
 * prefix. No inline replies, more-replies row or chosen sections are filled. Row styling depends
 * on position: the first row gets its own background, and the first and last rows hide the
 * divider.
 */
package com.dalmetia.ricedonate.program.comment2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.NumberFormatUtils;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HotCommentAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<Comment> comments;
	private Context context;
	private Handler handler;

	public HotCommentAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void clearHandler() {
		handler = null;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setComments(List<Comment> comments) {
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments == null ? 0 : comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		View rootView;
		AsyncImageView avatarView;
		TextView contentView;
		TextView timeView;
		TextView nameView;
		ImageView vipIcon;
		
		View replyLayout;
		TextView reply1View;
		TextView reply2View;
		
		View moreLayout;
		TextView moreView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_comment2, null);
			holder = new ViewHolder();
			holder.rootView = convertView.findViewById(R.id.root);
			holder.avatarView = (AsyncImageView) convertView.findViewById(R.id.av_image);
			holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.vipIcon = (ImageView) convertView.findViewById(R.id.iv_v);
			holder.replyLayout = convertView.findViewById(R.id.rl_reply);
			holder.reply1View = (TextView) convertView.findViewById(R.id.tv_reply_1);
			holder.reply2View = (TextView) convertView.findViewById(R.id.tv_reply_2);
			holder.moreLayout = convertView.findViewById(R.id.rl_more);
			holder.moreView = (TextView) convertView.findViewById(R.id.tv_more);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Comment comment = comments.get(position);
		holder.avatarView.setImageUrl(comment.avatar);
		// The content carries a clickable @name, so the view needs LinkMovementMethod to deliver
		// touches to it.
		holder.contentView.setText(buildContentSpannable(comment, position));
		holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());

		// Seconds to milliseconds, done in long arithmetic to avoid int overflow.
		long current = comment.time * 1000L;

		if (AppUtils.isToday(current)) {
			// Same labels as the other adapter: under 30 minutes, minutes under an hour, then
			// whole hours by integer division.
			long minutes = (System.currentTimeMillis() - current) / 1000 / 60;
			if (minutes < 30) {
				holder.timeView.setText("刚刚");
			} else if (minutes < 60) {
				holder.timeView.setText(minutes + "分钟前");
			} else {
				holder.timeView.setText(minutes / 60 + "小时");
			}
		} else if (AppUtils.isInSecondDay(current, System.currentTimeMillis())) {
			holder.timeView.setText("昨天");
		} else {
			holder.timeView.setText(new SimpleDateFormat("MM-dd", Locale.getDefault()).format(current));
		}

		holder.nameView.setText(comment.nickname);
		if (comment.userType == 3) {
			holder.nameView.setTextColor(context.getResources().getColor(R.color.orange2));
		} else {
			holder.nameView.setTextColor(context.getResources().getColor(R.color.gray3));
		}
		// Only types 22 and 1 show a badge; every other value hides it.
		switch (comment.userType) {
		case 0:
			holder.vipIcon.setVisibility(View.GONE);
			break;
		case 22:
			holder.vipIcon.setImageResource(R.drawable.ic_v_small);
			holder.vipIcon.setVisibility(View.VISIBLE);
			break;
		case 1:
			holder.vipIcon.setImageResource(R.drawable.ic_ricegroup_3);
			holder.vipIcon.setVisibility(View.VISIBLE);
			break;
		default:
			holder.vipIcon.setVisibility(View.GONE);
		}

		// With 5 rows, positions 0 and 4 hide the divider and 1–3 show it; a single row matches
		// both tests.
		if (position == comments.size() - 1 || position == 0) {
			convertView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
		} else {
			convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
		}
		
		// The background is set on every bind, since a recycled row may have been the first one
		// before.
		if (position == 0) {
			holder.rootView.setBackgroundResource(R.drawable.btn_white_f0);
		} else {
			holder.rootView.setBackgroundResource(R.drawable.btn_gray8_black10);
		}
		
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(100002);
					msg.arg1 = position;
					msg.obj = comment;
					msg.sendToTarget();
				}
			}
		});
		
		// Sends message 100004 with the row position and comment.
		holder.replyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(100004);
					msg.arg1 = position;
					msg.obj = comment;
					msg.sendToTarget();
				}
			}
		});
		
		holder.avatarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(100003);
					msg.arg1 = position;
					msg.obj = comment;
					msg.sendToTarget();
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Builds "回复@name: content", with the prefix only when a user is replied to. For name "Bo" and
	 * content formatting to "hi", pos0=0, pos1=2, pos2=5 and pos3=9. With no reply user, the first
	 * three offsets are 0 and the whole text is grey with no clickable part.
	 */
	private SpannableStringBuilder buildContentSpannable(final Comment comment, final int position) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int pos0 = ssb.length();
		if (comment.hasReplyUser) {
			ssb.append("回复");
		}
		int pos1 = ssb.length();
		if (comment.hasReplyUser) {
			ssb.append("@" + comment.replyUserNickname);
		}
		int pos2 = ssb.length();
		if (comment.hasReplyUser) {
			ssb.append(": ");
		}
		
		// Newlines in the formatted content become spaces.
		ssb.append(NumberFormatUtils.formatContent(comment.content).replace("\n", " "));
		int pos3 = ssb.length();
		
		if (pos0 != pos1) {
			ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray3)), pos0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (pos2 != pos3) {
			ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray3)), pos2, pos3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// Only the @name is clickable, with arg2 1; the author's name is not part of this text, so
		// no arg2 0 span exists here.
		if (pos1 != pos2) {
			ssb.setSpan(new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	            	if (handler != null) {
	    				Message msg = handler.obtainMessage(100003);
	    				msg.arg1 = position;
	    				msg.arg2 = 1;
	    				msg.obj = comment;
	    				msg.sendToTarget();
	    			}
	            }
				@Override
	            public void updateDrawState(TextPaint ds) {
	            	super.updateDrawState(ds);
	            	ds.setColor(context.getResources().getColor(R.color.orange1));
					ds.setUnderlineText(false);
	            }
	        }, pos1, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}
}
