/*
 * Binds a list of comments to rows of the listitem_comment2 layout. getView reuses rows through a
 * ViewHolder stored as the view tag. It fills the avatar, content, relative time, name colour,
 * badge, up to two inline replies, a more-replies row and the chosen header and footer. Taps are
 * not acted on here: they become Messages sent to the Handler given to setHandler, carrying the
 * row position and a Comment. After clearHandler, taps do nothing. setComments only stores the
 * list reference and does not call notifyDataSetChanged.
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

public class CommentAdapter extends BaseAdapter {

	
	private LayoutInflater inflater;
	private List<Comment> comments;
	private Context context;
	/**
	 * Receives tap messages; while null, every listener and span skips sending.
	 */
	private Handler handler;

	public CommentAdapter(Context context) {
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
		// With no list set there are zero rows, so getView is never asked for a row before
		// setComments.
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

	/**
	 * Caches the findViewById results for a row so a recycled view skips the lookups.
	 */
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
			// The holder rides on the view as its tag; the else branch reads it back when the
			// ListView hands in a recycled row.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Comment comment = comments.get(position);
		holder.avatarView.setImageUrl(comment.avatar);
		holder.contentView.setText(NumberFormatUtils.formatContent(comment.content));

		// The 1000L literal makes the multiply long, so large second counts do not overflow int;
		// for example 1,700,000,000 × 1000 is far past Integer.MAX_VALUE.
		long current = comment.time * 1000L;

		if (AppUtils.isToday(current)) {
			// Whole minutes since posting, decide the label on today's comments: under 30 gives
			// "刚刚", 45 gives "45分钟前", and 150 gives "2小时" because the hours come from integer
			// division.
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
			// Older comments show only month-day, formatted in the device's default locale and
			// time zone with a new formatter on each bind.
			holder.timeView.setText(new SimpleDateFormat("MM-dd", Locale.getDefault()).format(current));
		}

		holder.nameView.setText(comment.nickname);
		// Every branch sets both the name colour and the badge state, because a recycled row would
		// otherwise keep the last comment's look.
		if (comment.userType == 3) {
			holder.nameView.setTextColor(context.getResources().getColor(R.color.orange2));
		} else {
			holder.nameView.setTextColor(context.getResources().getColor(R.color.gray3));
		}
		// Types 21 and 22 share one badge; 1 has its own, and 0 and any other value hide it.
		switch (comment.userType) {
		case 0:
			holder.vipIcon.setVisibility(View.GONE);
			break;
		case 22:
		case 21:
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

		// Each branch sets the visibility of the reply container and both reply lines, since the
		// row may come from a comment with a different reply count.
		if (comment.replyList.size() == 0) {
			holder.replyLayout.setVisibility(View.GONE);
			holder.reply1View.setVisibility(View.GONE);
			holder.reply2View.setVisibility(View.GONE);
		} else if (comment.replyList.size() == 1) {
			holder.replyLayout.setVisibility(View.VISIBLE);
			holder.reply1View.setVisibility(View.VISIBLE);
			holder.reply2View.setVisibility(View.GONE);
			holder.reply1View.setText(buildReplySpannable(comment.replyList.get(0), position));
			// LinkMovementMethod is what routes touches to the ClickableSpans inside the reply
			// text; without it the names are coloured but do not respond.
			holder.reply1View.setMovementMethod(LinkMovementMethod.getInstance());
		} else if (comment.replyList.size() == 2) {
			holder.replyLayout.setVisibility(View.VISIBLE);
			holder.reply1View.setVisibility(View.VISIBLE);
			holder.reply2View.setVisibility(View.VISIBLE);
			holder.reply1View.setText(buildReplySpannable(comment.replyList.get(0), position));
			holder.reply2View.setText(buildReplySpannable(comment.replyList.get(1), position));
			holder.reply1View.setMovementMethod(LinkMovementMethod.getInstance());
			holder.reply2View.setMovementMethod(LinkMovementMethod.getInstance());
		}
		// The extra row appears when the server count exceeds the loaded replies. For example, a
		// total of 5 with 2 loaded shows "全部 5 条回复". This also forces the reply container visible
		// even when no inline reply was drawn.
		if (comment.replyTotal > comment.replyList.size()) {
			holder.replyLayout.setVisibility(View.VISIBLE);
			holder.moreLayout.setVisibility(View.VISIBLE);
			holder.moreView.setText("全部 " + comment.replyTotal + " 条回复");
		} else {
			holder.moreLayout.setVisibility(View.GONE);
		}
		
		if (position == comments.size() - 1) {
			convertView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
		} else {
			convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
		}
		
		if (comment.showChosenHead) {
			convertView.findViewById(R.id.ll_chosen_head).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.ll_chosen_head).setVisibility(View.GONE);
		}
		
		// The footer hides the divider line, overriding the value set just above, so this block
		// has to run after the last-row check.
		if (comment.showChosenFoot) {
			convertView.findViewById(R.id.ll_chosen_foot).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
			((TextView) convertView.findViewById(R.id.ll_chosen_foot).findViewById(R.id.tv_comment_read_all)).setText("查看全部 " + comment.chosenTotal + " 条精选");
			// Message 100005 carries no position or comment, only the tap.
			convertView.findViewById(R.id.ll_chosen_foot).findViewById(R.id.ll_comment_read_all).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	if (handler != null) {
        				handler.obtainMessage(100005).sendToTarget();
        			}
                }
            });
			
			// The read-all link shows only when more than three chosen comments exist; for
			// example, a chosenTotal of 3 hides it.
			if (comment.chosenTotal > 3) {
				convertView.findViewById(R.id.ll_chosen_foot).findViewById(R.id.ll_comment_read_all).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.ll_chosen_foot).findViewById(R.id.ll_comment_read_all).setVisibility(View.GONE);
			}
		} else {
			convertView.findViewById(R.id.ll_chosen_foot).setVisibility(View.GONE);
			convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
		}
		
		// Listeners are rebound on every bind so that the captured position and comment match this
		// row's current data rather than a recycled row's.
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
		
		// A tap on the reply area sends message 100004 with the parent comment, not an individual
		// reply.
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
		
		// Message 100003 here carries the row's own comment; the reply spans send the same code
		// with the reply comment instead.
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
	
	private SpannableStringBuilder buildReplySpannable(final Comment comment, final int position) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(comment.nickname);
		int pos1 = ssb.length();
		if (comment.hasReplyUser) {
			ssb.append("回复");
		}
		int pos2 = ssb.length();
		if (comment.hasReplyUser) {
			ssb.append("@" + comment.replyUserNickname);
		}
		int pos3 = ssb.length();
		ssb.append(": " + NumberFormatUtils.formatContent(comment.content));
		int pos4 = ssb.length();
		
		// The grey spans cover the 回复 word and the ": content" tail; the equality checks skip
		// empty ranges.
		if (pos1 != pos2) {
			ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray3)), pos1, pos2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (pos3 != pos4) {
			ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray3)), pos3, pos4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		// An empty nickname makes pos1 zero, so no clickable span is added for it.
		if (pos1 != 0) {
			ssb.setSpan(new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	            	if (handler != null) {
	    				Message msg = handler.obtainMessage(100003);
	    				// arg1 is the parent row's position, arg2 0 marks the author's name, and
	    				// obj is the reply comment itself.
	    				msg.arg1 = position;
	    				msg.arg2 = 0;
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
	        }, 0, pos1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if (pos2 != pos3) {
			ssb.setSpan(new ClickableSpan() {
	            @Override
	            public void onClick(View widget) {
	            	if (handler != null) {
	    				Message msg = handler.obtainMessage(100003);
	    				msg.arg1 = position;
	    				// arg2 1 marks the @target name; both spans share message code 100003 and
	    				// differ only in arg2.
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
	        }, pos2, pos3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return ssb;
	}
}
