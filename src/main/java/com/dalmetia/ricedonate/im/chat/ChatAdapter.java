/*
 * Binds a list of ChatMessage objects to chat rows. Each row inflates one layout that holds both a
 * received bubble and a sent bubble. getView shows one side according to message.self, then picks
 * the text, link, card, remote image, sticker or local-upload view according to message.type.
 * Views looked up on first inflation are cached in a ViewHolder stored as the row tag, so every
 * branch must reset the visibility of views it does not use. Row actions are not handled here:
 * they are posted to the Handler given through setHandler, with the row position in arg1, and
 * nothing is posted while no handler is set.
 */
package com.dalmetia.ricedonate.im.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.BitmapUtil;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.NumberFormatUtils;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.widgets.RoundProgressBar;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.framework.widgets.material.ProgressConfig;
import com.dalmetia.ricedonate.framework.widgets.material.RoundProgressDrawable;
import com.dalmetia.ricedonate.framework.widgets.roundbackground.RoundRelativeLayout;
import com.dalmetia.ricedonate.framework.widgets.upload.UploadResult;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Target for every row event; it may stay null, and then every click and long press below does
	 * nothing.
	 */
	private Handler handler;
	/**
	 * Held by reference and read directly by getView, so the list passed in must not change size
	 * without the list view being notified.
	 */
	private List<ChatMessage> messages;
	
	public ChatAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setMessages(List<ChatMessage> messages) {
		// Only stores the reference; BaseAdapter redraws visible rows only after
		// notifyDataSetChanged, which this method does not call.
		this.messages = messages;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view asks for no rows before setMessages has
		// been called.
		return (messages == null) ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position) {
		return (messages == null) ? 0 : messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids move whenever messages are inserted or removed
		// before a row.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		final ChatMessage message = messages.get(position);
		// Runs only when the list has no recycled row to offer; recycled rows skip every lookup
		// and reuse the holder from their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_im_chat2, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.receiveLayout = convertView.findViewById(R.id.rl_item1);
			viewHolder.sendLayout = convertView.findViewById(R.id.rl_item2);
			
			viewHolder.resendButton = convertView.findViewById(R.id.iv_resend2);
			viewHolder.resendPicButton = convertView.findViewById(R.id.iv_resend_pic);
			viewHolder.materialView = (ImageView) convertView.findViewById(R.id.material_view);
			
			
			viewHolder.sendAvatar = (AsyncImageView) convertView.findViewById(R.id.av_image2);
			viewHolder.sendContent = (TextView) convertView.findViewById(R.id.tv_content2);
			viewHolder.sendUserBadge = (ImageView) convertView.findViewById(R.id.iv_v2);
			viewHolder.sendContentLayout = convertView.findViewById(R.id.rl_content2);
			viewHolder.sendMore = (TextView) convertView.findViewById(R.id.tv_more_2);
			
			viewHolder.sendStyle3Layout = convertView.findViewById(R.id.rl_style3_2);
			viewHolder.sendStyle3Title = (TextView) convertView.findViewById(R.id.tv_style3_2);
			viewHolder.sendStyle3Image = (RoundImageView) convertView.findViewById(R.id.av_style3_2);
			
			viewHolder.receiveAvatar = (AsyncImageView) convertView.findViewById(R.id.av_image1);
			viewHolder.receiveContent = (TextView) convertView.findViewById(R.id.tv_content1);
			viewHolder.receiveUserBadge = (ImageView) convertView.findViewById(R.id.iv_v1);
			viewHolder.receiveContentLayout = convertView.findViewById(R.id.rl_content1);
			viewHolder.receiveMore = (TextView) convertView.findViewById(R.id.tv_more_1);
			
			viewHolder.receiveStyle3Layout = convertView.findViewById(R.id.rl_style3_1);
			viewHolder.receiveStyle3Title = (TextView) convertView.findViewById(R.id.tv_style3_1);
			viewHolder.receiveStyle3Image = (RoundImageView) convertView.findViewById(R.id.av_style3_1);
			
			viewHolder.receivePic = (RoundImageView) convertView.findViewById(R.id.riv_receive_pic);
			viewHolder.receiveFace = (RoundImageView) convertView.findViewById(R.id.riv_receive_face);
			viewHolder.receivePicSide = convertView.findViewById(R.id.riv_receive_pic_side);
			// Each of the four picture views gets its own ImageView carrying a started gray9
			// RoundProgressDrawable, built with dpToPx(2.0F) and dpToPx(20.0F) and handed to
			// setRoundBar. This happens once per inflated row, not on every bind.
			viewHolder.receivePicProgress = new ImageView(context);
			ProgressConfig receiveCircleProgress = new ProgressConfig(DonateApplication.getInstance().getBaseContext());
			receiveCircleProgress.setColor(DonateApplication.getInstance().getBaseContext().getResources().getColor(R.color.gray9));
			RoundProgressDrawable d1 = new RoundProgressDrawable(receiveCircleProgress, DensityUtil.dpToPx(2.0F), DensityUtil.dpToPx(20.0F));
			viewHolder.receivePicProgress.setImageDrawable(d1);
			d1.start();
			viewHolder.receivePic.setRoundBar(viewHolder.receivePicProgress);
			
			viewHolder.receiveFaceProgress = new ImageView(context);
			ProgressConfig receiveCircleProgress1 = new ProgressConfig(DonateApplication.getInstance().getBaseContext());
			receiveCircleProgress1.setColor(DonateApplication.getInstance().getBaseContext().getResources().getColor(R.color.gray9));
			RoundProgressDrawable d2 = new RoundProgressDrawable(receiveCircleProgress1, DensityUtil.dpToPx(2.0F), DensityUtil.dpToPx(20.0F));
			viewHolder.receiveFaceProgress.setImageDrawable(d2);
			d2.start();
			viewHolder.receiveFace.setRoundBar(viewHolder.receiveFaceProgress);
			
			
			viewHolder.sendPicLayout = (RelativeLayout) convertView.findViewById(R.id.rl_send_pic);
			viewHolder.sendPic = (RoundImageView) convertView.findViewById(R.id.riv_send_pic);
			viewHolder.sendFace = (RoundImageView) convertView.findViewById(R.id.riv_send_face);
			viewHolder.sendPicSide = convertView.findViewById(R.id.riv_send_pic_side);
			viewHolder.sendPicBackground = (RelativeLayout) convertView.findViewById(R.id.rl_bg_send_pic);
			viewHolder.sendPicRoundBackground = (RoundRelativeLayout) convertView.findViewById(R.id.rrl_bg_send_pic);
			viewHolder.sendPicProgressBar = (RoundProgressBar) convertView.findViewById(R.id.rpb_send_pic);
			viewHolder.sendPicProgress = new ImageView(context);
			ProgressConfig circleProgress = new ProgressConfig(DonateApplication.getInstance().getBaseContext());
			circleProgress.setColor(DonateApplication.getInstance().getBaseContext().getResources().getColor(R.color.gray9));
			RoundProgressDrawable d3 = new RoundProgressDrawable(circleProgress, DensityUtil.dpToPx(2.0F), DensityUtil.dpToPx(20.0F));
			viewHolder.sendPicProgress.setImageDrawable(d3);
			d3.start();
			viewHolder.sendPic.setRoundBar(viewHolder.sendPicProgress);
			
			viewHolder.sendFaceProgress = new ImageView(context);
			ProgressConfig bgCircleProgress= new ProgressConfig(DonateApplication.getInstance().getBaseContext());
			bgCircleProgress.setColor(DonateApplication.getInstance().getBaseContext().getResources().getColor(R.color.gray9));
			RoundProgressDrawable d4 = new RoundProgressDrawable(bgCircleProgress, DensityUtil.dpToPx(2.0F), DensityUtil.dpToPx(20.0F));
			viewHolder.sendFaceProgress.setImageDrawable(d4);
			d4.start();
			viewHolder.sendFace.setRoundBar(viewHolder.sendFaceProgress);
			
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.tv_time);
			// The holder travels with the view, so a recycled convertView returns it through
			// getTag.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		String time = "";
        // message.time is in seconds; multiplying by 1000L promotes it to long before the product
        // is formed, so a value such as 1,700,000,000 s becomes 1,700,000,000,000 ms instead of
        // overflowing int. Today's messages get a fixed day label plus HH:mm, and older ones get
        // MM-dd HH:mm.
        if (AppUtils.isToday(message.time * 1000L)) {
        	time = "今天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.time * 1000L);
        } else {
        	time = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(message.time * 1000L);
        }
		viewHolder.timeText.setText(time);
		
		// The text is always set, but showTime alone decides whether the row shows it.
		if (message.showTime) {
			viewHolder.timeText.setVisibility(View.VISIBLE);
		} else {
			viewHolder.timeText.setVisibility(View.GONE);
		}
		
		// These four locals point at whichever side is visible, so the avatar, long-press, more
		// and card listeners further down attach only to that side's views.
		AsyncImageView avatar = null;
		View content = null;
		View more = null;
		View style3 = null;
		if (!message.self) {
			viewHolder.receiveLayout.setVisibility(View.VISIBLE);
			viewHolder.sendLayout.setVisibility(View.GONE);
			
			viewHolder.receiveAvatar.setImageUrl(message.avatar);
			
			// Empty or null content hides the text view; the type switch below can show it again.
			if (!TextUtils.isEmpty(message.content)) {
				viewHolder.receiveContent.setVisibility(View.VISIBLE);
				viewHolder.receiveContent.setText(NumberFormatUtils.formatContent(message.content));
			} else {
				viewHolder.receiveContent.setVisibility(View.GONE);
			}
			
			avatar = viewHolder.receiveAvatar;
			content = viewHolder.receiveContentLayout;
			more = viewHolder.receiveMore;
			style3 = viewHolder.receiveStyle3Layout;
			
			// Type 0 and any unlisted value show no badge. Only 1 and 22 pick a badge drawable,
			// and each case sets visibility explicitly because a recycled row may have shown one.
			switch (message.userType) {
			case 0:
				viewHolder.receiveUserBadge.setVisibility(View.GONE);
				break;
			case 1:
				viewHolder.receiveUserBadge.setImageResource(R.drawable.ic_ricegroup_2);
				viewHolder.receiveUserBadge.setVisibility(View.VISIBLE);
				break;
			case 22:
				viewHolder.receiveUserBadge.setImageResource(R.drawable.ic_v_small);
				viewHolder.receiveUserBadge.setVisibility(View.VISIBLE);
				break;
			default:
				viewHolder.receiveUserBadge.setVisibility(View.GONE);
				break;
			}
			
			// Reset before the switch because a recycled row may have shown a link or card that
			// this message does not have.
			viewHolder.receiveMore.setVisibility(View.GONE);
			viewHolder.receiveStyle3Layout.setVisibility(View.GONE);
			switch (message.type) {
			case ChatMessage.TYPE_NORMAL:
				viewHolder.receiveContentLayout.setVisibility(View.VISIBLE);
				viewHolder.receiveContent.setText(NumberFormatUtils.formatContent(message.content));
				viewHolder.receiveContent.setVisibility(View.VISIBLE);
				
				viewHolder.receivePic.setVisibility(View.GONE);
				viewHolder.receiveFace.setVisibility(View.GONE);
				break;
			case ChatMessage.TYPE_MORE:
				viewHolder.receiveContentLayout.setVisibility(View.VISIBLE);
				viewHolder.receiveMore.setVisibility(View.VISIBLE);
				// moreTag is wrapped in <u> and passed through Html.fromHtml, so it renders
				// underlined, and any markup inside the tag is parsed as well.
				viewHolder.receiveMore.setText(Html.fromHtml("<u>" + message.moreTag + "</u>"));
				
				viewHolder.receivePic.setVisibility(View.GONE);
				viewHolder.receiveFace.setVisibility(View.GONE);
				break;
			case ChatMessage.TYPE_STYLE3:
				viewHolder.receivePic.setVisibility(View.GONE);
				viewHolder.receiveFace.setVisibility(View.GONE);
				
				viewHolder.receiveContentLayout.setVisibility(View.VISIBLE);
				viewHolder.receiveStyle3Layout.setVisibility(View.VISIBLE);
				viewHolder.receiveStyle3Title.setText("" + message.additionalTitle);
				viewHolder.receiveStyle3Image.setImageUrl(message.coverImage);
				break;
			case ChatMessage.TYPE_IMG:
				// A remote image hides the bubble and the sticker so that only the picture
				// remains.
				viewHolder.receiveContentLayout.setVisibility(View.GONE);
				viewHolder.receiveFace.setVisibility(View.GONE);
				
				viewHolder.receivePic.setVisibility(View.VISIBLE);
				viewHolder.receivePic.setImageUrl(message.image.thumbnail.url);
				
				LayoutParams layoutParams1 = viewHolder.receivePic.getLayoutParams();
				// Each side is half the thumbnail's dimension, scaled by DensityUtil.density. For
				// example, a thumbnail 300 wide at density 2.0 gives 300 / 2 * 2.0 = 300 px.
				layoutParams1.height = (int) (message.image.thumbnail.height / 2 * DensityUtil.density);
				layoutParams1.width = (int) (message.image.thumbnail.width / 2 * DensityUtil.density);
				viewHolder.receivePic.setLayoutParams(layoutParams1);
				
				// The side view takes exactly the picture's size so it lines up behind it.
				LayoutParams layoutParams2 = viewHolder.receivePicSide.getLayoutParams();
				layoutParams2.height = layoutParams1.height;
				layoutParams2.width = layoutParams1.width;
				viewHolder.receivePicSide.setLayoutParams(layoutParams2);
				break;
			case ChatMessage.TYPE_FACE:
				viewHolder.receiveContentLayout.setVisibility(View.GONE);
				viewHolder.receivePic.setVisibility(View.GONE);
				
				viewHolder.receiveFace.setVisibility(View.VISIBLE);
				viewHolder.receiveFace.setImageUrl(message.expression.url);
				LayoutParams layoutParams3 = viewHolder.receiveFace.getLayoutParams();
				// Stickers use the same half-size-times-density rule as images, applied to the
				// expression's own width and height.
				layoutParams3.height = (int) (message.expression.height / 2 * DensityUtil.density);
				layoutParams3.width = (int) (message.expression.width / 2 * DensityUtil.density);
				viewHolder.receiveFace.setLayoutParams(layoutParams3);
				break;
			// Other types, TYPE_PIC included, leave the picture, sticker and bubble visibility as
			// the recycled row had it.
			default:
				break;
			}
			
		} else {
			// The sent side mirrors the received side, but its picture and sticker share
			// sendPicLayout and it adds the local-upload case TYPE_PIC.
			viewHolder.sendLayout.setVisibility(View.VISIBLE);
			viewHolder.receiveLayout.setVisibility(View.GONE);
			
			viewHolder.sendAvatar.setImageUrl(message.avatar);
			if (!TextUtils.isEmpty(message.content)) {
				viewHolder.sendContent.setVisibility(View.VISIBLE);
				viewHolder.sendContent.setText(NumberFormatUtils.formatContent(message.content));
			} else {
				viewHolder.sendContent.setVisibility(View.GONE);
			}
			
			avatar = viewHolder.sendAvatar;
			content = viewHolder.sendContentLayout;
			more = viewHolder.sendMore;
			style3 = viewHolder.sendStyle3Layout;
			
			switch (message.userType) {
			case 0:
				viewHolder.sendUserBadge.setVisibility(View.GONE);
				break;
			case 1:
				viewHolder.sendUserBadge.setImageResource(R.drawable.ic_ricegroup_2);
				viewHolder.sendUserBadge.setVisibility(View.VISIBLE);
				break;
			case 22:
				viewHolder.sendUserBadge.setImageResource(R.drawable.ic_v_small);
				viewHolder.sendUserBadge.setVisibility(View.VISIBLE);
				break;
			default:
				viewHolder.sendUserBadge.setVisibility(View.GONE);
				break;
			}
			
			viewHolder.sendMore.setVisibility(View.GONE);
			viewHolder.sendStyle3Layout.setVisibility(View.GONE);
			switch (message.type) {
			case ChatMessage.TYPE_NORMAL:
				viewHolder.sendContentLayout.setVisibility(View.VISIBLE);
				viewHolder.sendContent.setText(NumberFormatUtils.formatContent(message.content));
				viewHolder.sendContent.setVisibility(View.VISIBLE);
				
				// Hiding sendPicLayout hides both the picture and the sticker it contains.
				viewHolder.sendPicLayout.setVisibility(View.GONE);
				break;
			case ChatMessage.TYPE_MORE:
				viewHolder.sendPicLayout.setVisibility(View.GONE);
				
				viewHolder.sendContentLayout.setVisibility(View.VISIBLE);
				viewHolder.sendMore.setVisibility(View.VISIBLE);
				viewHolder.sendMore.setText(Html.fromHtml("<u>" + message.moreTag + "</u>"));
				break;
			case ChatMessage.TYPE_STYLE3:
				viewHolder.sendPicLayout.setVisibility(View.GONE);
				
				viewHolder.sendContentLayout.setVisibility(View.VISIBLE);
				viewHolder.sendStyle3Layout.setVisibility(View.VISIBLE);
				viewHolder.sendStyle3Title.setText("" + message.additionalTitle);
				viewHolder.sendStyle3Image.setImageUrl(message.coverImage);
				break;
			case ChatMessage.TYPE_IMG:
				viewHolder.sendContentLayout.setVisibility(View.GONE);
				// sendPicBackground is hidden for remote images and stickers; only TYPE_PIC shows
				// it.
				viewHolder.sendPicBackground.setVisibility(View.GONE);
				viewHolder.sendPicLayout.setVisibility(View.VISIBLE);
				viewHolder.sendFace.setVisibility(View.GONE);
				viewHolder.sendPic.setVisibility(View.VISIBLE);
				viewHolder.sendPic.setImageUrl(message.image.thumbnail.url);
				
				LayoutParams layoutParams1 = viewHolder.sendPic.getLayoutParams();
				layoutParams1.height = (int) (message.image.thumbnail.height / 2 * DensityUtil.density);
				layoutParams1.width = (int) (message.image.thumbnail.width / 2 * DensityUtil.density);
				viewHolder.sendPic.setLayoutParams(layoutParams1);
				
				LayoutParams layoutParams2 = viewHolder.sendPicSide.getLayoutParams();
				layoutParams2.height = layoutParams1.height;
				layoutParams2.width = layoutParams1.width;
				viewHolder.sendPicSide.setLayoutParams(layoutParams2);
				break;
			case ChatMessage.TYPE_FACE:
				viewHolder.sendContentLayout.setVisibility(View.GONE);
				viewHolder.sendPicBackground.setVisibility(View.GONE);
				
				viewHolder.sendPicLayout.setVisibility(View.VISIBLE);
				viewHolder.sendPic.setVisibility(View.GONE);
				viewHolder.sendFace.setVisibility(View.VISIBLE);
				viewHolder.sendFace.setImageUrl(message.expression.url);
				LayoutParams layoutParams3 = viewHolder.sendFace.getLayoutParams();
				layoutParams3.height = (int) (message.expression.height / 2 * DensityUtil.density);
				layoutParams3.width = (int) (message.expression.width / 2 * DensityUtil.density);
				viewHolder.sendFace.setLayoutParams(layoutParams3);
				break;
			// A picture the user is sending from local storage is drawn from imagePath, and the
			// upload state comes from progress.
			case ChatMessage.TYPE_PIC:
				viewHolder.sendContentLayout.setVisibility(View.GONE);
				viewHolder.sendPicLayout.setVisibility(View.VISIBLE);
				viewHolder.sendPicRoundBackground.setVisibility(View.VISIBLE);
				viewHolder.sendPicBackground.setVisibility(View.VISIBLE);
				viewHolder.sendFace.setVisibility(View.GONE);
				viewHolder.sendPic.setVisibility(View.VISIBLE);
				// the progress bar is only shown while the upload is still running
				if (message.progress == UploadResult.FAILURE_CODE || message.progress == UploadResult.SUCCESS_CODE) {
					viewHolder.sendPicProgressBar.setVisibility(View.GONE);
				} else {
					viewHolder.sendPicProgressBar.setVisibility(View.VISIBLE);
					// Any value other than the two UploadResult codes is passed straight to the
					// bar as its current progress.
					viewHolder.sendPicProgressBar.setProgress(message.progress);
				}
				
				// The bitmap is decoded from disk on every bind. The view takes the bitmap's raw
				// pixel size with no density scaling, unlike TYPE_IMG, so a 200x150 bitmap gives a
				// 200x150 px picture.
				Bitmap bitmap = BitmapUtil.loadBitmapFromPath(message.imagePath);
				LayoutParams layoutParams4 = viewHolder.sendPic.getLayoutParams();
				layoutParams4.height = bitmap.getHeight();
				layoutParams4.width = bitmap.getWidth();
				viewHolder.sendPic.setLayoutParams(layoutParams4);
				viewHolder.sendPic.setBitmap(bitmap);
				
				// The rounded background takes the same pixel size so it frames the picture
				// exactly.
				LayoutParams layoutParams5 = viewHolder.sendPicRoundBackground.getLayoutParams();
				layoutParams5.height = bitmap.getHeight();
				layoutParams5.width = bitmap.getWidth();
				viewHolder.sendPicRoundBackground.setLayoutParams(layoutParams5);
				
				bitmap.recycle();
				break;
			default:
				break;
			}
		}
		
		// All three indicators are cleared first so that a recycled row never keeps a resend
		// button or spinner from an earlier message.
		viewHolder.materialView.setVisibility(View.GONE);
		viewHolder.resendButton.setVisibility(View.GONE);
		viewHolder.resendPicButton.setVisibility(View.GONE);
		// picture messages use their own resend button
		if(message.type == ChatMessage.TYPE_PIC){
			if (message.resend) {
				viewHolder.resendPicButton.setVisibility(View.VISIBLE);
			}
		}else if (message.resend) {
			viewHolder.resendButton.setVisibility(View.VISIBLE);
		}else if (message.hasMaterial) {
			viewHolder.materialView.setVisibility(View.VISIBLE);
			// A new gray5 drawable, using the single-argument constructor, is created and started
			// on each bind of such a row.
			ProgressConfig circleProgress = new ProgressConfig(context);
			circleProgress.setColor(context.getResources().getColor(R.color.gray5));
			RoundProgressDrawable drawable = new RoundProgressDrawable(circleProgress);
			viewHolder.materialView.setImageDrawable(drawable);
			drawable.start();
		}
		
		if (avatar != null) {
			// Posts what=100004 with the row position; a fresh listener is set on every bind so
			// that it captures the current position.
			avatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (handler != null) {
						Message msg = handler.obtainMessage(100004);
						msg.arg1 = position;
						msg.sendToTarget();
					}
				}
			});
		}
		
		// The received picture and sticker listeners are set whether or not the views are visible.
		// arg2 carries message.type, so the handler can tell an image tap (4) from a sticker tap
		// (5) at the same position.
		viewHolder.receivePic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(100008);
					msg.arg1 = position;
					msg.arg2 = message.type;
					msg.sendToTarget();
				}
			}
		});
		
		viewHolder.receiveFace.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(100008);
					msg.arg1 = position;
					msg.arg2 = message.type;
					msg.sendToTarget();
				}
			}
		});
		viewHolder.sendPic.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (handler != null) {
					// Posts only when imagePath is empty. fromJson never sets imagePath, so server
					// messages post what=100008, while a locally picked picture does not.
					if(TextUtils.isEmpty(message.imagePath)){
						Message msg = handler.obtainMessage(100008);
						msg.arg1 = position;
						msg.arg2 = message.type;
						msg.sendToTarget();
					}
				}
			}
		});
		
		viewHolder.sendFace.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (handler != null) {
					
					if(TextUtils.isEmpty(message.imagePath)){
						Message msg = handler.obtainMessage(100008);
						msg.arg1 = position;
						msg.arg2 = message.type;
						msg.sendToTarget();
					}
				}
			}
		});
		
		if (content != null) {
			// Posts what=100007 with the position. Returning false leaves the long press
			// unconsumed, so other handling on the view still runs.
			content.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage(100007);
						msg.arg1 = position;
						msg.sendToTarget();
					}
					return false;
				}
			});
		}
		if (viewHolder.resendButton != null) {
			// The general resend button posts what=100005 and the picture resend button posts
			// what=100006, both with the position in arg1.
			viewHolder.resendButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage(100005);
						msg.arg1 = position;
						msg.sendToTarget();
					}
				}
			});
		}
		if (viewHolder.resendPicButton != null) {
			viewHolder.resendPicButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage(100006);
						msg.arg1 = position;
						msg.sendToTarget();
					}
				}
			});
		}
		
		if (more != null) {
			// Tapping the underlined link text posts what=100003 with the position.
			more.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage(100003);
						msg.arg1 = position;
						msg.sendToTarget();
					}
				}
			});
		}
		
		if (style3 != null) {
			// Tapping the card posts what=100002 with the position.
			style3.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (handler != null) {
						Message msg = handler.obtainMessage(100002);
						msg.arg1 = position;
						msg.sendToTarget();
					}
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * One holder per inflated row, holding both the received and the sent views. The receive* and
	 * send* groups mirror each other, and the send side adds the upload background and progress
	 * bar.
	 */
	private class ViewHolder {
		View receiveLayout;
		View sendLayout;
		AsyncImageView receiveAvatar;
		AsyncImageView sendAvatar;
		TextView receiveContent;
		TextView sendContent;
		View receiveContentLayout;
		View sendContentLayout;
		TextView timeText;
		ImageView receiveUserBadge;
		ImageView sendUserBadge;
		View resendButton;
		View resendPicButton;
		ImageView materialView;
		
		TextView receiveMore;
		TextView sendMore;
		View receiveStyle3Layout;
		TextView receiveStyle3Title;
		RoundImageView receiveStyle3Image;
		View sendStyle3Layout;
		TextView sendStyle3Title;
		RoundImageView sendStyle3Image;
		
		RoundImageView receivePic;
		RoundImageView receiveFace;
		/**
		 * These hold the spinners created in getView; they are not found in the layout.
		 */
		ImageView receivePicProgress;
		ImageView receiveFaceProgress;
		View receivePicSide;
		
		RelativeLayout sendPicLayout;
		RoundImageView sendPic;
		RoundImageView sendFace;
		View sendPicSide;
		RelativeLayout sendPicBackground;
		ImageView sendPicProgress;
		ImageView sendFaceProgress;
		RoundRelativeLayout sendPicRoundBackground;
		RoundProgressBar sendPicProgressBar;
	}
}
