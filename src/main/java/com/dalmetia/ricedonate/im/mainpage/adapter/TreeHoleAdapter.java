/*
 * Binds a list of Feed posts to rows of the tree_hole_item layout, reusing row views through a
 * ViewHolder kept in each row's tag. For each row, getView fills in the name and the content,
 * which can carry a coloured, clickable "#tag#" prefix. It also sets a relative time label, the
 * avatar and badge, the like and comment counts, and an image area holding no picture, one sized
 * picture or a strip of up to three thumbnails. Taps are not acted on here: they become Messages
 * carrying the row position and Feed, posted to the Handler from setHandler, and they are dropped
 * while no handler is set. Tapping a picture opens ShowImageActivity with the post's whole picture
 * list.
 */
package com.dalmetia.ricedonate.im.mainpage.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.im.mainpage.model.Feed;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.framework.widgets.showimage.ShowImageActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TreeHoleAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	private List<Feed> items;
	
	/**
	 * Only switches the time label between VISIBLE and GONE; the label text is still computed for
	 * every row.
	 */
	private boolean showTime;
	private Handler handler;
	private int mode;
	
	public TreeHoleAdapter(Context context) {
		super();
		items = new ArrayList<Feed>();
		showTime = true;
		mode = 0;
		inflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	/**
	 * Caches one row's child views so a recycled row skips the findViewById lookups; one instance
	 * lives in each inflated row's tag.
	 */
	private class ViewHolder {
		View rootView;
		TextView nameView;
		TextView contentView;
		TextView timeView;
		AsyncImageView headImage;
		ImageView vIcon;
		
		View commentLayout;
		TextView commentView;
		
		View likeLayout;
		TextView likeView;
		ImageView likeIcon;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * A non-null list is kept by reference, so later changes the caller makes to it appear after
	 * notifyDataSetChanged; null empties the current list instead of replacing it.
	 */
	public void setItems(List<Feed> items) {
		if (items != null) {
			this.items = items;
		} else {
			this.items.clear();
		}
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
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
		// The id is just the position, so it does not follow an item when the list changes order.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Feed bean = items.get(position);
		
		ViewHolder holder = null;
		// A null convertView means no recycled row is available, so the layout is inflated and its
		// views cached. Otherwise the cached holder is reused, and every view below must be set
		// again because it still shows the previous Feed.
		if (convertView == null) {
			holder = new ViewHolder();
			
			convertView = inflater.inflate(R.layout.tree_hole_item, parent, false);
			
			holder.rootView = convertView.findViewById(R.id.rl_root);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
			holder.headImage = (AsyncImageView) convertView.findViewById(R.id.av_head);
			holder.vIcon = (ImageView) convertView.findViewById(R.id.iv_v);
			
			holder.commentLayout = convertView.findViewById(R.id.rl_comment);
			holder.commentView = (TextView) convertView.findViewById(R.id.tv_comment);
			
			holder.likeLayout = convertView.findViewById(R.id.rl_like);
			holder.likeView = (TextView) convertView.findViewById(R.id.tv_like);
			holder.likeIcon = (ImageView) convertView.findViewById(R.id.iv_like);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// fill view items
		holder.nameView.setText(bean.nickname);
		
		if (!TextUtils.isEmpty(bean.tagTitle)) {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			// TitleLength counts both hashes, so for tagTitle "abc" the blue range is 0 to 5 and
			// the content is grey from 5 to the end.
			ssb.append("#" + bean.tagTitle + "#");
			final int TitleLength = ssb.length();
			ssb.append(bean.content);
			final int ContentLength = ssb.length();
			ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.blue1)), 0, TitleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray3)), TitleLength, ContentLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			if (TitleLength != 0) {
				// The tag span sends message 1048577 with the position and Feed. updateDrawState
				// keeps the blue colour and drops the default link underline.
				ssb.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						if (handler != null) {
							Message msg = handler.obtainMessage(1048577);
							msg.arg1 = position;
							msg.obj = bean;
							msg.sendToTarget();
						}
					}
					@Override
					public void updateDrawState(TextPaint ds) {
						super.updateDrawState(ds);
						ds.setColor(context.getResources().getColor(R.color.blue1));
						ds.setUnderlineText(false);
					}
				}, 0, TitleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			holder.contentView.setText(ssb);
			// LinkMovementMethod is what delivers taps on the text to the ClickableSpan; without
			// it the tag would not react.
			holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			// Plain text replaces any spans a recycled row still held from a tagged post.
			holder.contentView.setText(bean.content);
		}
		// 话题说说点击
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(70);
					msg.arg1 = position;
					msg.obj = bean;
					msg.sendToTarget();
				}
			}
		});

		// createTime is in seconds; multiplying by 1000 gives the millisecond value used by the
		// day checks and by SimpleDateFormat.
		long time = bean.createTime;
		long timeMs = time * 1000;
		if (AppUtils.isToday(timeMs)) {
			// today
			long time2 = System.currentTimeMillis();
			// timeMs is reused to hold the age in whole minutes. Under 30 shows "刚刚"; 45 shows
			// "45分钟前"; 150 shows 150 / 60 = 2 followed by "小时".
			timeMs = (time2 - timeMs) / 1000 / 60;
			if (timeMs < 30) {
				holder.timeView.setText("刚刚");
			} else if (timeMs < 60) {
				holder.timeView.setText(timeMs + "分钟前");
			} else {
				holder.timeView.setText(timeMs / 60 + "小时");
			}
		} else if (AppUtils.isInSecondDay(timeMs, System.currentTimeMillis())) {
			holder.timeView.setText("昨天");
		} else {
			// Posts from before yesterday show month and day in MM-dd form.
			final SimpleDateFormat format = new SimpleDateFormat("MM-dd",
					Locale.getDefault());
			holder.timeView.setText(format.format(timeMs));
		}
		if (showTime) {
			holder.timeView.setVisibility(View.VISIBLE);
		} else {
			holder.timeView.setVisibility(View.GONE);
		}

		holder.headImage.setImageUrl(bean.avatar);
		// userType picks the badge beside the avatar: 1 and 22 show different icons, while 0 and
		// any other value hide it. The explicit GONE keeps a recycled row from showing another
		// user's badge.
		switch (bean.userType) {
		case 0: // 0代表普通用户
			holder.vIcon.setVisibility(View.GONE);
			break;
		case 1: // 1代表团队
			holder.vIcon.setImageResource(R.drawable.ic_ricegroup_3);
			holder.vIcon.setVisibility(View.VISIBLE);
			break;
		case 22:
			holder.vIcon.setImageResource(R.drawable.ic_v_small);
			holder.vIcon.setVisibility(View.VISIBLE);
			break;
		default:
			holder.vIcon.setVisibility(View.GONE);
			break;
		}

		holder.likeView.setText("" + bean.likeNum);
		// A liked value of 0 means not liked; any other value draws the red heart and the orange
		// count.
		if (bean.liked == 0) {
			holder.likeIcon.setImageResource(R.drawable.ic_message_heat_gray);
			holder.likeView.setTextColor(context.getResources().getColor(R.color.gray4));
		} else {
			holder.likeIcon.setImageResource(R.drawable.ic_message_heat_red);
			holder.likeView.setTextColor(context.getResources().getColor(R.color.orange1));
		}
		
		// The Feed is changed in place before the message is sent, so notifyDataSetChanged redraws
		// the heart and count at once. Liking sends 24 and unliking sends 25, each with the Feed
		// id in arg1 and the position in arg2. Without a handler the tap changes nothing.
		holder.likeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					if (bean.liked == 0) {
						bean.liked = 1;
						bean.likeNum += 1;
						Message msg = handler.obtainMessage(24);
						msg.arg1 = bean.id;
						msg.arg2 = position;
						msg.obj = bean;
						msg.sendToTarget();
						notifyDataSetChanged();
					} else {
						bean.liked = 0;
						bean.likeNum -= 1;
						Message msg = handler.obtainMessage(25);
						msg.arg1 = bean.id;
						msg.arg2 = position;
						msg.obj = bean;
						msg.sendToTarget();
						notifyDataSetChanged();
					}

				}
			}
		});

		holder.commentView.setText("" + bean.discussNum);
		holder.commentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(70);
					msg.arg1 = position;
					msg.obj = bean;
					msg.sendToTarget();
				}
			}
		});

		// bean.pics must not be null. Zero pictures hide the whole area, one picture uses the
		// sized rl_style4 view, and more than one use the three-slot ll_style2 strip.
		// hideStyleViews runs first so a recycled row shows only the chosen style.
		if (bean.pics.size() == 0) {
			convertView.findViewById(R.id.rl_image_all).setVisibility(View.GONE);
		} else if (bean.pics.size() == 1) {
			convertView.findViewById(R.id.rl_image_all)
					.setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.rl_image_all);
			hideStyleViews(convertView);
			convertView.findViewById(R.id.rl_style4).setVisibility(View.VISIBLE);
			RoundImageView avatar = (RoundImageView) convertView.findViewById(R.id.av_style4);
			View container = convertView.findViewById(R.id.rl_style4);
			int origWidth = bean.pics.get(0).large.width;
			int origHeight = bean.pics.get(0).large.height;// 单位px
			// we should consider the resolution-independent situation
			WindowManager wm = ((Activity)context).getWindowManager();
			DisplayMetrics dMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dMetrics);
			// The available width W is the screen width in pixels less 76 dp.
			int finalWidth = dMetrics.widthPixels - DensityUtil.dip2px(76);
			int finalHeight;
			// A picture both narrower and shorter than W keeps its pixel size; with W = 800, a
			// 300x200 picture stays 300x200.
			if (finalWidth > origWidth && finalWidth > origHeight) { // smaller
																		// than
																		// the
																		// canvas
				container.setLayoutParams(new RelativeLayout.LayoutParams(
						origWidth, origHeight));
			} else {
				// A wide picture fills W and keeps its aspect: 1200x600 becomes 800 by
				// 800*600/1200 = 400.
				if (origWidth > origHeight) { // horizontal
					finalHeight = finalWidth * origHeight / origWidth;
					container.setLayoutParams(new RelativeLayout.LayoutParams(
							finalWidth, finalHeight));
				} else { // vertical
					// A picture more than twice as tall as it is wide gets a W/2 by W box, so
					// 500x1500 becomes 400x800.
					if (origHeight > 2 * origWidth) { // 长图
						container
								.setLayoutParams(new RelativeLayout.LayoutParams(
										finalWidth / 2, finalWidth));
					} else { // 竖长图
						// Any other tall picture takes height W and a scaled width: 600x900
						// becomes 800*600/900 = 533 wide and 800 high.
						finalHeight = finalWidth;
						finalWidth = finalHeight * origWidth / origHeight;
						container
								.setLayoutParams(new RelativeLayout.LayoutParams(
										finalWidth, finalHeight));
					}
				}
			}
			avatar.setImageUrl(bean.pics.get(0).large.url);
			final Bundle extra = new Bundle();
			
			// The cast requires the pics List to be Serializable. The viewer receives the whole
			// list, its size, and start index 0.
			extra.putSerializable("bean", (Serializable)bean.pics);
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(context, ShowImageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtras(extra);

					intent.putExtra("bean_number", bean.pics.size());
					intent.putExtra("pos", 0);
					context.startActivity(intent);
				}
			});	
		} else if (bean.pics.size() > 1) {
			convertView.findViewById(R.id.rl_image_all).setVisibility(View.VISIBLE);
			hideStyleViews(convertView);
			convertView.findViewById(R.id.ll_style2).setVisibility(View.VISIBLE);
			// All three slots get a click listener that opens the viewer at that slot's index,
			// with the full list. With five pictures, only the first three thumbnails appear, but
			// the viewer still gets all five.
			int[] ids = new int[] { R.id.av_style2_1, R.id.av_style2_2, R.id.av_style2_3 };
			final Bundle extra = new Bundle();
			extra.putSerializable("bean", (Serializable)bean.pics);
			for (int i = 0; i < 3; ++i) {
				RoundImageView avatar = (RoundImageView) convertView.findViewById(ids[i]);
				final int pos = i;
				avatar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context, ShowImageActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtras(extra);

						intent.putExtra("bean_number", bean.pics.size());
						intent.putExtra("pos", pos);
						context.startActivity(intent);
					}
				});	
				
				// Unused slots become INVISIBLE rather than GONE, so they keep their space in the
				// strip; the strip uses thumbnail URLs while the single picture uses the large
				// one.
				if (i < bean.pics.size()) {
					avatar.setVisibility(View.VISIBLE);
					avatar.setImageUrl(bean.pics.get(i).thumbnail.url);
				} else {
					avatar.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
	/**
	 * Hides both image styles; each caller then shows the one it needs.
	 */
	private void hideStyleViews(View root) {
		root.findViewById(R.id.ll_style2).setVisibility(View.GONE);	
		root.findViewById(R.id.rl_style4).setVisibility(View.GONE);	
	}
}
