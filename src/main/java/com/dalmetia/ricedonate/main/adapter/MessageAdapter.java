/*
 * Binds DynamicMessage entries to feed rows: relative post time, nickname, collapsible text, like
 * counter, a share button, an optional project link, one of four style blocks chosen by the
 * perform code, and a labeled band around runs of beauty items. Row actions go out as Handler
 * messages: 18 for the linked-page blocks, 24 and 25 for like toggles, 121 for the avatar and 123
 * for the project link. Expand state and likes are written back into the item itself, so they
 * survive row recycling. setMessages must be called before getView or removeById, and neighbouring
 * entries are read by position to draw dividers and beauty headers.
 */
package com.dalmetia.ricedonate.main.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.fetchrice.ricemove.MAllTextView;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.framework.widgets.showimage.ShowImageActivity;
import com.dalmetia.ricedonate.message.entity.DynamicMessage;
import com.dalmetia.ricedonate.share.helper.SocialShare;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class MessageAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private Handler handler;
	private List<DynamicMessage> messages;

	/**
	 * Text shown on the header above the first row of each beauty run; it is empty until setLabel
	 * is called.
	 */
	private String label = "";
	/**
	 * When true, the like count and icon are hidden on every row, while the like area itself stays
	 * clickable.
	 */
	private boolean hideHeat = false;

	public MessageAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Hides all four style blocks so that a recycled row never keeps the block its earlier item
	 * used; callers then show the one they need.
	 */
	private void hideStyleViews(View convertView) {
		convertView.findViewById(R.id.rl_style1).setVisibility(View.GONE);
		convertView.findViewById(R.id.ll_style2).setVisibility(View.GONE);
		convertView.findViewById(R.id.rl_style3).setVisibility(View.GONE);
		convertView.findViewById(R.id.rl_style4).setVisibility(View.GONE);
	}

	/**
	 * 删除messageId所对应的msg项
	 * @param messageId
	 */
	public void removeById(int messageId) {
		// Removes only the first entry whose projectDynamicId matches, then stops; the break is
		// needed because the loop bound is the size read before removal. The list is redrawn even
		// when nothing matched, and messages must already be set.
		int size = messages.size();
		for (int i = 0; i < size; ++i) {
			if (messages.get(i).projectDynamicId == messageId) {
				messages.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setMessages(List<DynamicMessage> data) {
		this.messages = data;
	}

	public void setHideHeat(boolean hideHeat) {
		this.hideHeat = hideHeat;
	}

	@Override
	public int getCount() {
		return (messages == null) ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		// With no list set, this returns a placeholder Integer 0 instead of an item.
		return (messages == null) ? Integer.valueOf(0) : messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Touch-down coordinates shared by every row's project-link listener: each down event
	 * overwrites them, and the following up event compares against them.
	 */
	int downX = 0;
	int downY = 0;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final DynamicMessage item = messages.get(position);

		MessageViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.ricemsg_list_item1, null);
			holder = new MessageViewHolder();

			holder.avatar = (RoundImageView) convertView
					.findViewById(R.id.av_head);
			holder.title = (MAllTextView) convertView
					.findViewById(R.id.tv_title);
			holder.date = (TextView) convertView.findViewById(R.id.tv_date);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.tv_nickname);
			holder.pickUp = convertView.findViewById(R.id.tv_pick_up);
			holder.moreButton = convertView.findViewById(R.id.iv_more);

			holder.projectLayout = convertView.findViewById(R.id.rl_project_name);
			holder.projectIcon = (ImageView) convertView.findViewById(R.id.iv_project_name);
			holder.projectName = (TextView) convertView.findViewById(R.id.tv_project_name);

			holder.heatNumber = (TextView) convertView.findViewById(R.id.tv_heat_number);
			holder.heatIcon = (ImageView) convertView.findViewById(R.id.iv_heat);
			holder.likeLayout = convertView.findViewById(R.id.rl_like);

			holder.beautyLabel = (TextView) convertView.findViewById(R.id.tv_beauty_label);
			holder.beautyFoot = convertView.findViewById(R.id.rl_beautiful_foot);

			holder.imageLayout = convertView.findViewById(R.id.rl_image_all);

			convertView.setTag(holder);
		} else {
			holder = (MessageViewHolder) convertView.getTag();
		}

		// createTime is in seconds. A post from today shows a relative time in whole minutes:
		// under 30 minutes a fixed short label, under 60 the minute count, otherwise whole hours,
		// so 95 minutes gives 95 / 60 = 1 hour. A post from the previous day gets a fixed label,
		// and older ones get an MM-dd date.
		long timeMillis = item.createTime * 1000L;
		if (AppUtils.isToday(timeMillis)) {
			long now = System.currentTimeMillis();
			long delta = (now - timeMillis) / 1000 / 60;
			if (delta < 30) {
				holder.date.setText("刚刚");
			} else if (delta < 60) {
				holder.date.setText(delta + "分钟前");
			} else {
				holder.date.setText(delta / 60 + "小时");
			}
		} else if (AppUtils.isInSecondDay(timeMillis,
				System.currentTimeMillis())) {
			holder.date.setText("昨天");
		} else {
			holder.date.setText(new SimpleDateFormat("MM-dd", Locale
					.getDefault()).format(item.createTime * 1000L));
		}

		holder.nickname.setText(item.userNickname);

		// Pinned means the user expanded the text, so it is shown in full with the collapse
		// control. Otherwise setTruncatedText fits the text to 284 dp and returns whether it had
		// to cut; that result is stored in item.hidden for the tap handler below.
		holder.pickUp.setVisibility(View.GONE);
		if (item.pinned) {
			holder.title.setText(item.text);
			holder.pickUp.setVisibility(View.VISIBLE);
		} else {
			item.hidden = holder.title.setTruncatedText(context, item.text, DensityUtil.dipToPx(284));
		}

		final MessageViewHolder captured = holder;

		holder.title.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only text that was actually cut can expand, and the expansion is recorded on the
				// item so that a rebind keeps it open.
				if (item.hidden) {
					item.pinned = true;
					captured.title.setText(item.text);
					captured.pickUp.setVisibility(View.VISIBLE);
				}
			}
		});

		holder.pickUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				item.pinned = false;
				captured.title.setTruncatedText(context, item.text, DensityUtil.dipToPx(284));
				captured.pickUp.setVisibility(View.GONE);
			}
		});

		holder.moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The adapter's context must be an Activity, because the share dialog is shown on
				// it.
				SocialShare.showShareDialog(item.share.toShareBean(), (Activity)context);
			}
		});

		holder.avatar.setImageUrl(item.userAvatar);

		// Counts above 9999 are capped in the label, so 10000 shows as 9999+.
		if (item.likeCount > 9999) {
			holder.heatNumber.setText("9999+");
		} else {
			holder.heatNumber.setText(item.likeCount + "");
		}

		if (item.likeFlag == 1) {
			holder.heatIcon.setImageResource(R.drawable.ic_message_heat_red);
			holder.heatNumber.setTextColor(context.getResources().getColor(R.color.orange1));
		} else {
			holder.heatIcon.setImageResource(R.drawable.ic_message_heat_gray);
			holder.heatNumber.setTextColor(context.getResources().getColor(R.color.gray4));
		}

		// Set back to visible on every bind, because only perform 2003 hides the title and rows
		// are recycled.
		holder.title.setVisibility(View.VISIBLE);

		// The perform code selects a style block. 2003 reuses style1 like 2001 but hides the
		// title. Codes not handled here leave the image area hidden.
		holder.imageLayout.setVisibility(View.GONE);
		if (item.perform == 2001) {
			convertView.findViewById(R.id.rl_image_all).setVisibility(View.VISIBLE);
			hideStyleViews(convertView);
			convertView.findViewById(R.id.rl_style1).setVisibility(View.VISIBLE);
			RoundImageView iv_image =(RoundImageView) convertView.findViewById(R.id.av_style1);
			iv_image.setImageUrl(item.pageImageUrl);
			TextView tv_projectname = (TextView) convertView.findViewById(R.id.tv_style1);
			tv_projectname.setText(item.pageTitle);
		} else if (item.perform == 2002) {
			convertView.findViewById(R.id.rl_image_all).setVisibility(View.VISIBLE);
			hideStyleViews(convertView);
			convertView.findViewById(R.id.rl_style3).setVisibility(View.VISIBLE);
			RoundImageView iv_image =(RoundImageView) convertView.findViewById(R.id.av_style3);
			iv_image.setImageUrl(item.pageImageUrl);
			TextView tv_projectname = (TextView) convertView.findViewById(R.id.tv_style3);
			tv_projectname.setText(item.pageTitle);
		} else if (item.perform == 2003) {
			convertView.findViewById(R.id.rl_image_all).setVisibility(View.VISIBLE);
			hideStyleViews(convertView);
			convertView.findViewById(R.id.rl_style1).setVisibility(View.VISIBLE);
			RoundImageView iv_image =(RoundImageView) convertView.findViewById(R.id.av_style1);
			iv_image.setImageUrl(item.pageImageUrl);
			TextView tv_projectname = (TextView) convertView.findViewById(R.id.tv_style1);
			tv_projectname.setText(item.pageTitle);
			if(item.perform == 2003){
				holder.title.setVisibility(View.GONE);
			}

		} else if (item.perform == 2000) {
			// A single picture uses style4, scaled to fit 200 by 200 dp while keeping its aspect
			// ratio, and opens the image viewer at index 0.
			if (item.pictures.size() == 1) {
				convertView.findViewById(R.id.rl_image_all).setVisibility(View.VISIBLE);
				hideStyleViews(convertView);
				convertView.findViewById(R.id.rl_style4).setVisibility(View.VISIBLE);
				AsyncImageView iv_image = (AsyncImageView) convertView.findViewById(R.id.av_style4);
				View layout = convertView.findViewById(R.id.rl_style4);
				int maxWidth = DensityUtil.dipToPx(200);
				int maxHeight = DensityUtil.dipToPx(200);
				int width = item.pictures.get(0).large.width;
				int height = item.pictures.get(0).large.height;
				// Scaling applies when either side reaches the cap, and the longer side becomes
				// the cap. For example, with a 600 px cap an 800 by 400 picture becomes 600 by
				// 600*400/800 = 300, while a picture under the cap on both sides keeps its size.
				if (maxWidth <= width || maxHeight <= height) {
					if (width > height) {
						height = maxWidth * height / width;
						width = maxWidth;
					} else {
						width = maxHeight * width / height;
						height = maxHeight;
					}
				}
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				layout.setLayoutParams(params);
				iv_image.setImageUrl(item.pictures.get(0).large.url);
				final Bundle bundle = new Bundle();
				// The whole picture list is passed to the viewer, and this cast requires the list
				// object to be Serializable.
				bundle.putSerializable("bean", (Serializable) item.pictures);
				iv_image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,ShowImageActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						intent.putExtras(bundle);
						intent.putExtra("bean_number", item.pictures.size());
						intent.putExtra("pos", 0);
						context.startActivity(intent);
					}
				});
			} else if (item.pictures.size() > 1) {
				convertView.findViewById(R.id.rl_image_all).setVisibility(View.VISIBLE);
				hideStyleViews(convertView);
				convertView.findViewById(R.id.ll_style2).setVisibility(View.VISIBLE);
				// Several pictures use style2's three slots. Slots past the picture count are made
				// INVISIBLE rather than GONE, so the filled ones keep their places; two pictures,
				// for example, leave the third slot blank. Only the first three pictures get a
				// slot, and each slot opens the viewer at its own index k.
				int ids[] = { R.id.av_style2_1, R.id.av_style2_2,R.id.av_style2_3 };
				final Bundle bundle = new Bundle();
				bundle.putSerializable("bean", (Serializable) item.pictures);
				for (int i = 0; i < ids.length; ++i) {
					RoundImageView iv_image = (RoundImageView) convertView.findViewById(ids[i]);
					final int k = i;
					iv_image.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,ShowImageActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.putExtras(bundle);
							intent.putExtra("bean_number", item.pictures.size());
							intent.putExtra("pos", k);
							context.startActivity(intent);
						}
					});
					if (i < item.pictures.size()) {
						iv_image.setVisibility(View.VISIBLE);
						iv_image.setImageUrl(item.pictures.get(i).thumbnail.url);
					} else {
						iv_image.setVisibility(View.INVISIBLE);
					}
				}
			}
		}
		holder.projectName.setText(item.title);
		if (hideHeat) {
			holder.heatNumber.setVisibility(View.GONE);
			holder.heatIcon.setVisibility(View.GONE);
		} else {
			holder.heatNumber.setVisibility(View.VISIBLE);
			holder.heatIcon.setVisibility(View.VISIBLE);
		}

		holder.avatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(121);
					msg.obj = item;
					msg.sendToTarget();
				}
			}
		});

		// The last row swaps the divider for a finishing line. On any other row the divider is
		// hidden when the next item is a beauty item, whose header then follows.
		if (position == messages.size() - 1) {
			convertView.findViewById(R.id.tv_line).setVisibility(View.GONE);
			convertView.findViewById(R.id.tv_line_finish).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.tv_line).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.tv_line_finish).setVisibility(View.GONE);
			// 发现下一条为beauty时，隐藏当前分割线
			if (messages.get(position + 1).isBeauty == 1) {
				convertView.findViewById(R.id.tv_line).setVisibility(View.GONE);
			}
		}

		// A beauty run is a stretch of consecutive items with isBeauty 1. Its first row shows the
		// label header. Its last row, when followed by an item with isBeauty 0, shows the footer
		// and hides the divider, and rows inside the run get the divider back. For example, flags
		// 0,1,1,0 put the header on row 1 and the footer on row 2, and row 0 loses its divider.
		if (item.isBeauty == 1) {
			if (position == 0) {
				holder.beautyLabel.setVisibility(View.VISIBLE);
				holder.beautyLabel.setText(label);
			} else {
				if (messages.get(position - 1).isBeauty == 0) {
					holder.beautyLabel.setVisibility(View.VISIBLE);
					holder.beautyLabel.setText(label);
				} else {
					holder.beautyLabel.setVisibility(View.GONE);
				}
			}
			convertView.findViewById(R.id.tv_line).setVisibility(View.VISIBLE);

			if (position == messages.size() - 1) {
				holder.beautyFoot.setVisibility(View.GONE);
			} else {
				if (messages.get(position + 1).isBeauty == 0) {
					holder.beautyFoot.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.tv_line).setVisibility(View.GONE);
				} else {
					holder.beautyFoot.setVisibility(View.GONE);
				}
			}
		} else {
			holder.beautyLabel.setVisibility(View.GONE);
			holder.beautyFoot.setVisibility(View.GONE);
		}

		// Clicks on either linked-page block send message 18 with the row position and the item;
		// these listeners are set even while the block is hidden.
		convertView.findViewById(R.id.rl_style1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(18);
					msg.arg1 = position;
					msg.obj = item;
					msg.sendToTarget();
				}
			}
		});

		convertView.findViewById(R.id.rl_style3).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(18);
					msg.arg1 = position;
					msg.obj = item;
					msg.sendToTarget();
				}
			}
		});

		holder.likeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The like is toggled locally first, flipping the flag and moving the count by
				// one. It is then reported as message 24 when set or 25 when cleared, with the
				// item id and position, and the list redraws so the new count and colour show at
				// once.
				if (item.likeFlag == 0) {
					item.likeFlag = 1;
					item.likeCount += 1;
					Message msg = handler.obtainMessage(24);
					msg.arg1 = item.id;
					msg.arg2 = position;
					msg.obj = item;
					msg.sendToTarget();
					notifyDataSetChanged();
				} else {
					item.likeFlag = 0;
					item.likeCount -= 1;
					Message msg = handler.obtainMessage(25);
					msg.arg1 = item.id;
					msg.arg2 = position;
					msg.obj = item;
					msg.sendToTarget();
					notifyDataSetChanged();
				}
			}
		});

		if (item.projectId == 0) {
			holder.projectLayout.setVisibility(View.GONE);
		} else {
			holder.projectLayout.setVisibility(View.VISIBLE);
		}

		holder.projectLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the gesture so that the up event arrives here. A down
				// event highlights the link. An up or cancel event restores the normal look, and
				// it sends message 123 with projectId only if the pointer moved under 5 px on both
				// axes from the down point.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					downX = (int)event.getX();
					downY = (int)event.getY();
					captured.projectLayout.setBackgroundResource(R.drawable.round_button_fbe9e7);
					captured.projectName.setTextColor(context.getResources().getColor(R.color.orange1));
					captured.projectIcon.setImageResource(R.drawable.ic_message_icon_project_name_click);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					int upX = (int)event.getX();
					int upY = (int)event.getY();
					if (Math.abs(upX - downX) < 5 &&
							Math.abs(upY - downY) < 5) {
						if (handler != null) {
							Message msg = handler.obtainMessage(123);
							msg.arg1 = item.projectId;
							msg.sendToTarget();
						}
					}
					captured.projectLayout.setBackgroundResource(R.drawable.round_button_white);
					captured.projectName.setTextColor(context.getResources().getColor(R.color.gray4));
					captured.projectIcon.setImageResource(R.drawable.ic_message_icon_project_name);
					break;
				default:
					break;
				}
				return true;
			}
		});

		return convertView;
	}

	/**
	 * Views looked up once per inflated row; the children of the style blocks are still found with
	 * findViewById on each bind.
	 */
	private class MessageViewHolder {
		RoundImageView avatar;
		MAllTextView title;
		TextView date;
		TextView nickname;
		View pickUp;
		View moreButton;
		View projectLayout;
		TextView projectName;
		ImageView projectIcon;
		TextView beautyLabel;
		View beautyFoot;
		TextView heatNumber;
		ImageView heatIcon;
		View likeLayout;
		View imageLayout;
	}

}
