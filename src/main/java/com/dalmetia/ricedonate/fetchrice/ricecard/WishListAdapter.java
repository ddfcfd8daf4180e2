/*
 * Feeds a ListView with a flat list that mixes String header rows and WishBean rows. setWishes
 * builds the list, and getView renders each row with one of two layouts, chosen through
 * getItemViewType. Taps are not handled here. Clicks on a wish's text, its hashtags, its avatar or
 * its like count, and long presses on a row, each send a Message to the Handler given to
 * setHandler. what 19 carries the wish and its position, 28 carries the tag text, and 18 carries
 * the position with arg2 set to 1 for the avatar and 0 for the like count.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WishListAdapter extends BaseAdapter {
	
	/**
	 * Holds String headers, either "今天" or a month label, interleaved with WishBean entries.
	 * getItemViewType and getView tell the two kinds apart with instanceof String.
	 */
	private List<Object> items = new ArrayList<Object>();
	private Context context;
	private LayoutInflater inflater;
	private Handler handler;
	/**
	 * Wishes from earlier days show month and day, while today's wishes show hours and minutes.
	 * Both formats use the default locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd", Locale.getDefault());
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	private boolean showUser = false;
	
	/**
	 * Decodes the resource into a new bitmap on every call, so each bind of a like icon allocates
	 * a fresh drawable.
	 */
	private Drawable decodeDrawable(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), resId);
		return new BitmapDrawable(this.context.getResources(), bitmap);
	}
	
	/**
	 * Scans for pairs of '#' characters. Each pair with non-empty text between the marks becomes
	 * an orange tag span covering both marks. The plain text before it becomes a grey span that
	 * reports a tap on the whole wish. Example: "hi #rice# ok" gives an item span over 0..3, a tag
	 * span for "rice" over 3..9 and a final item span over 9..12. A lone or trailing '#' stays
	 * inside the item text.
	 */
	private void applyHashtagLinks(TextView view, String text, final int position) {
		SpannableString wordtoSpan = new SpannableString(text);
		int preIndex = 0;
		int hashTagStart = -1;
		int curIndex;
		for(curIndex = 0; curIndex < text.length(); ++curIndex) {
			if(text.substring(curIndex, curIndex + 1).equals("#")) {
				if(hashTagStart == -1) {
					hashTagStart = curIndex;
				}
				else {
					if(addTagSpan(wordtoSpan, text.substring(hashTagStart + 1, curIndex), hashTagStart, curIndex + 1)) {
						if(addItemClickSpan(wordtoSpan, position, text, preIndex, hashTagStart)) {
							// addItemClickSpan tests the whole text, not the range, so for any
							// non-empty text preIndex moves past the closing '#'.
							preIndex = curIndex + 1;
						}
						hashTagStart = -1;
					}
					else {
						// An empty pair such as "##" is not a tag. The second mark becomes the new
						// start, so "##rice#" still links "rice" over 1..7.
						hashTagStart = curIndex;
					}
				}
			}
		}
		// Covers whatever follows the last tag, or the whole text when no tag was found.
		addItemClickSpan(wordtoSpan, position, text, preIndex, text.length());
		view.setText(wordtoSpan);
		// LinkMovementMethod is what lets the ClickableSpans receive taps. Without it the spans
		// only change the colour.
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Returns false only for empty content, and in that case no span is added. The callback reads
	 * items when tapped, so it reports whatever sits at the captured position at that moment.
	 */
	private boolean addItemClickSpan(SpannableString wordtoSpan, final int position, final String content, int start, int end) {
		boolean processed = false;
		if(!content.equals("")) {
			processed = true;
			wordtoSpan.setSpan(new ClickableSpan(){
                @Override
                public void onClick(View widget) {
                	Message message = handler.obtainMessage(19);
        			message.obj = items.get(position);
        			message.arg1 = position;
        			message.sendToTarget();
                }
                
                @Override
                public void updateDrawState(TextPaint ds) {
                	super.updateDrawState(ds);
                	ds.setColor(context.getResources().getColor(R.color.gray_67));
                	ds.setUnderlineText(false);
                }

            }
            , start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return processed;
	}
	
	/**
	 * Sends the tag text, without its '#' marks, as a what-28 message. An empty tag adds nothing
	 * and returns false, so the caller restarts the tag at the second mark.
	 */
	private boolean addTagSpan(SpannableString wordtoSpan, final String tag, int start, int end) {
		boolean processed = false;
		if(!tag.equals("")) {
			processed = true;
			wordtoSpan.setSpan(new ClickableSpan(){
                @Override
                public void onClick(View widget) {
                	Message message = handler.obtainMessage(28);
        			message.obj = tag;
        			message.sendToTarget();
                }
                
                @Override
                public void updateDrawState(TextPaint ds) {
                	super.updateDrawState(ds);
                	ds.setColor(context.getResources().getColor(R.color.orange));
                	ds.setUnderlineText(false);
                }

            }
            , start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return processed;
	}
	
	public void clearHandler() {
		handler = null;
	}
	
	/**
	 * Listeners and spans read this field when tapped, not when they are created, so replacing or
	 * clearing it affects rows already on screen.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Rebuilds items and relies on wishes being ordered newest first. A "今天" header precedes
	 * today's wishes. After that, each run of adjacent wishes sharing a calendar month gets an
	 * "N月" header, with +1 because Calendar.MONTH is zero-based. Example: two wishes from today,
	 * two from March and one from February give ["今天", w0, w1, "3月", w2, w3, "2月", w4]. Only the
	 * month is compared, so the same month in different years merges when adjacent, and unsorted
	 * input repeats headers.
	 */
	public void setWishes(List<WishBean> wishes) {
		items.clear();
		if(!wishes.isEmpty()) {
			Calendar first = Calendar.getInstance();
			// Timestamps are in seconds. Casting to long before multiplying by 1000 keeps values
			// such as 1.5 billion seconds from overflowing int.
			first.setTimeInMillis((long)wishes.get(0).timeStamp * 1000L);
			int startindex = 0;
			// Only the month and the day of month are compared here, not the year.
			if(first.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)
					&& first.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
				items.add("今天");
				items.add(wishes.get(0));
				startindex = 1;
			}
		
			// Further wishes join the today group while AppUtils.isToday holds. startindex tracks
			// the first wish not yet placed.
			if(startindex < wishes.size()) {
				for(int i = startindex; i < wishes.size(); ++i) {
					if(AppUtils.isToday((long)wishes.get(i).timeStamp * 1000L)) {
						items.add(wishes.get(i));
						++startindex;
					}
					else {
						break;
					}
				}
			}
			
			// startindex now points at the wish that ended the today run. That wish opens the
			// first month group and sets currentItem, which later wishes are compared against.
			if(startindex < wishes.size()) {
				int i = startindex + 1;
				Calendar currentItem = Calendar.getInstance();
				currentItem.setTimeInMillis((long)wishes.get(startindex).timeStamp * 1000L);
				if(AppUtils.isToday((long)wishes.get(startindex).timeStamp * 1000L)) {
				}
				else {
					items.add(currentItem.get(Calendar.MONTH) + 1 + "月");
				}
				items.add(wishes.get(startindex));
				Calendar nextItem = Calendar.getInstance();
				while(i < wishes.size()) {
					nextItem.setTimeInMillis((long)wishes.get(i).timeStamp * 1000L);
					if(currentItem.get(Calendar.MONTH) == nextItem.get(Calendar.MONTH)) {
						items.add(wishes.get(i));
					}
					else {
						// A change of month moves currentItem to the new wish, so the wishes that
						// follow are grouped under its header.
						currentItem.setTimeInMillis(nextItem.getTimeInMillis());
						items.add(currentItem.get(Calendar.MONTH) + 1 + "月");
						items.add(wishes.get(i));
					}
					++i;
				}
			}
		}
		
		notifyDataSetChanged();
	}
	
	public void setShowUser(boolean show) {
		showUser = show;
	}
	
	public List<Object> getItems() {
		return items;
	}

	public WishListAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? 0 : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
        // Header rows are type 1 and wishes are type 2. The ListView only hands back a recycled
        // view of the same type, which is why getView can cast the tag of convertView without
        // checking.
        Object item = getItem(position);
        return item instanceof String ? 1 : 2;
    }
	
	@Override
    public int getViewTypeCount() {
		return 3;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		WishViewHolder holder = null;
		TipViewHolder tipHolder = null;
		Object data = items.get(position);
		if(convertView == null) {
			if(data instanceof String) {
				tipHolder = new TipViewHolder();
				convertView = inflater.inflate(R.layout.listitem_ricecard_wish_tip, parent, false);
				tipHolder.dateView = (TextView)convertView.findViewById(R.id.tv_date);
				convertView.setTag(tipHolder);
			}
			else {
				holder = new WishViewHolder();
				convertView = inflater.inflate(R.layout.listitem_ricecard_wish, null);
				holder.avatarView = (AsyncImageView)convertView.findViewById(R.id.av_image);
				holder.timeView = (TextView)convertView.findViewById(R.id.tv_time);
				holder.contentView = (TextView)convertView.findViewById(R.id.tv_content);
				holder.favorView = (TextView)convertView.findViewById(R.id.tv_favor_num);
				// Listener is attached once per inflated view and reads the position stored in the
				// holder at each binding, so a recycled row reports its current position.
				final WishViewHolder boundHolder = holder;
				convertView.findViewById(R.id.root).setOnLongClickListener(new View.OnLongClickListener() {
		            @Override
		            public boolean onLongClick(View v) {
		            	Message message = handler.obtainMessage(19);
               			message.obj = items.get(boundHolder.position);
               			message.arg1 = boundHolder.position;
               			message.sendToTarget();
		                return false;
		            }
		        });
				convertView.setTag(holder);
			}
		}
		else {
			if(data instanceof String) {
				tipHolder = (TipViewHolder)convertView.getTag();
			}
			else {
				holder = (WishViewHolder)convertView.getTag();
			}
		}
		
		if(data instanceof String) {
			String day = (String)data;
			tipHolder.dateView.setText(day);
		}
		else {
			WishBean item = (WishBean)items.get(position);
			holder.position = position;
			if(showUser) {
				holder.avatarView.setImageUrl(item.avatarUrl);
				holder.avatarView.setVisibility(View.VISIBLE);
				// Avatar and like-count listeners are rebuilt on each bind, so they capture the
				// position of this call.
				holder.avatarView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Message message = handler.obtainMessage(18);
	        			message.arg1 = position;
	        			message.arg2 = 1;
	        			message.sendToTarget();
					}
				});
			}
			else {
				holder.avatarView.setVisibility(View.GONE);
			}

			// The nickname line appears only when showUser is set, and the date always comes last.
			// The span offsets below rely on that order.
			String str = showUser ? item.nickname + "\n" : "";
			String dateStr;
			if(AppUtils.isToday((long)item.timeStamp * 1000L)) {
				dateStr = timeFormat.format(new Date((long)item.timeStamp * 1000L));
			}
			else {
				dateStr = dateFormat.format(new Date((long)item.timeStamp * 1000L));
			}
			str += dateStr;
			Spannable wordtoSpan = new SpannableString(str);
			// The spans split at str.length() - dateStr.length(). The name part is dark grey at
			// 1.17 times size, and the date is light grey.
			wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#676767")), 0, str.length() - dateStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordtoSpan.setSpan(new RelativeSizeSpan(1.17f), 0, str.length() - dateStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#bababa")), str.length() - dateStr.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			holder.timeView.setText(wordtoSpan);
			
			applyHashtagLinks(holder.contentView, item.content, position);
			
			if(item.isPublic) {
				// Public wishes show a filled or empty heart, depending on hasFavored, next to
				// likeNum.
				if(item.hasFavored) {
					holder.favorView.setCompoundDrawablesWithIntrinsicBounds(decodeDrawable(R.drawable.ic_reicecard_smallheart), null, null, null);
				}
				else {
					holder.favorView.setCompoundDrawablesWithIntrinsicBounds(decodeDrawable(R.drawable.ic_reicecard_smallheart_empty), null, null, null);
				}
				holder.favorView.setText("" + item.likeNum);
				holder.favorView.setVisibility(View.VISIBLE);
				holder.favorView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Message message = handler.obtainMessage(18);
	        			message.arg1 = position;
	        			message.arg2 = 0;
	        			message.sendToTarget();
					}
				});
			}
			else {
				holder.favorView.setVisibility(View.GONE);
			}
			
			holder.favorView.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	
	/**
	 * Kept in the row's tag, so the views are looked up only once, at inflation.
	 */
	private class WishViewHolder {
		AsyncImageView avatarView;
		TextView timeView;
		TextView contentView;
		TextView favorView;
		int position;
	}
	
	private class TipViewHolder {
		TextView dateView;
	}

}
