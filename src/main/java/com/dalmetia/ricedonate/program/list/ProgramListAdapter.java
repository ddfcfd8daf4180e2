/*
 * Renders a mixed list of projects, article banners and exhibition strips in a ListView, deciding
 * each row's type with instanceof on the element. getView inflates a layout and stores a holder in
 * the view's tag the first time, reuses the tag on recycled views, then binds the row. Projects go
 * to bindSelected, banners go to bindBanner, and exhibitions are bound inline. Project and banner
 * taps are posted as message 18 to the handler field when it is non-null, while the exhibition
 * title row starts ExhibitionActivity directly.
 */
package com.dalmetia.ricedonate.program.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.main.model.program.OperateBannerView;
import com.dalmetia.ricedonate.program.page.exhibition.ExhibitionActivity;

import java.util.List;

/**
 * Adapter for a mixed list: each entry of items is a ProgramItem, ProgramListItem.BannerData or ExhibitionList,
 * and getView picks the layout and holder by its runtime type.
 */
public class ProgramListAdapter extends BaseAdapter {
	
	private Context context;
	private LayoutInflater inflater;
	private List<Object> items;
	private Handler handler;
	
	/**
	 * Counts above 1000 show truncated thousands, so 1999 becomes "1k", while 1000 itself stays
	 * "1000".
	 */
	private String formatCount(int count) {
		if (count > 1000) {
			return (count / 1000) + "k";
		} else {
			return "" + count;
		}
	}
	
	private class BannerViewHolder { 
		TextView titleText;
		AsyncImageView coverImage;
	}
	
	/**
	 * Holds every child view of a program_selected_item row; it is kept in the row's tag so
	 * recycled project rows skip the lookups.
	 */
	private class SelectedViewHolder {
		
		View rootView;
		TextView titleText;
		
		AsyncImageView coverImage;
		TextView addressText;
		
		TextView progressFgBar;
		TextView progressBgBar;
		
		TextView riceNumText;
		TextView peopleNumText;
		
		TextView deadlineText;
		TextView remainingTimeText;
		
		ImageView favIcon;
		
		RelativeLayout operationLayout;
		TextView operationNameText;
		
		TextView siteNameText;
		RelativeLayout siteNameLayout;
		
		RelativeLayout myDonateRiceContainer;	//装载 朋友捐助 和 我捐出的米粒。
		TextView myDonateRiceText;				//我捐出的米粒
		View myDonateRiceRow;					//我捐出的米粒的一行。
		View myDonateFriendRow;					//朋友捐助的一行。
		TextView myDonateFriendText;			//朋友捐助

		View okStatusView;
		View failStatusView;
		
	}
	
	/**
	 * Sets the title and cover, then makes a cover tap send message 18 with the banner in obj and
	 * arg1 set to -1.
	 */
	private void bindBanner(final BannerViewHolder holder, final ProgramListItem.BannerData info, final int position) {
		holder.titleText.setText(info.title);
		holder.coverImage.setImageUrl(info.coverUrl);
		
		holder.coverImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(18);
					msg.obj = info;
					msg.arg1 = -1;
					msg.sendToTarget();

				}
			}
			
		});
		
	}
	
	/**
	 * Binds one project card: tap handling, the personal and friend donation rows, site and
	 * summary text, a progress bar scaled to the screen, the favorite heart, status styling and
	 * the countdown. Each visibility and color is set on every call because the row view may be
	 * recycled from another project.
	 */
	private void bindSelected(SelectedViewHolder holder, final ProgramItem item, int position) {
		holder.rootView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same message 18 as a banner tap, but obj is left unset and arg1 carries the
				// project id instead of -1.
				if (handler != null) {
					Message msg = handler.obtainMessage(18);
					msg.arg1 = item.projectId;
					msg.sendToTarget();
				}
			}
			
		});
		
		//米粒和好友body是否显示
		if (item.myDonateRice == 0 && item.friendAlso.equals("")) {
			// The container hides only when both rows below would be hidden. friendAlso must be
			// non-null, because equals is called on it.
			holder.myDonateRiceContainer.setVisibility(View.GONE);
		} else {
			holder.myDonateRiceContainer.setVisibility(View.VISIBLE);
		}
		//米粒row是否显示
		if (item.myDonateRice == 0) {
			holder.myDonateRiceRow.setVisibility(View.GONE);
		} else {
			holder.myDonateRiceRow.setVisibility(View.VISIBLE);
			holder.myDonateRiceText.setText("已捐米粒 "+item.myDonateRice);
		}
		//好友row是否显示
		if (item.friendAlso.equals("")) {
			holder.myDonateFriendRow.setVisibility(View.GONE);
		} else {
			holder.myDonateFriendRow.setVisibility(View.VISIBLE);
			holder.myDonateFriendText.setText(""+item.friendAlso);
		}
		
		//使用单位名称
		holder.siteNameText.setText(item.siteTagName);
		
		//地址
		holder.addressText.setText(item.summary);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		
		// The bar spans the screen width less 32dp. At 1080 px and density 3, progress 25 gives
		// (1080 - 96) * 25 / 100 = 246 px, and anything under 6dp is raised to 6dp.
		int width = (int)((dm.widthPixels - dm.density * 32) * item.progress / 100);
		if (width < (int)(dm.density * 6)) {
			width = (int)(dm.density * 6);
		}
		ViewGroup.LayoutParams lp = holder.progressFgBar.getLayoutParams();
		lp.width = width;
		holder.progressFgBar.setLayoutParams(lp);
		
		// Progress 0 keeps the 6dp minimum width, but INVISIBLE hides the bar while still
		// reserving its space.
		if (item.progress == 0) {
			holder.progressFgBar.setVisibility(View.INVISIBLE);
		} else {
			holder.progressFgBar.setVisibility(View.VISIBLE);
		}
		
		// Any non-zero fav shows the red heart.
		if (item.fav == 0) {
			holder.favIcon.setImageResource(R.drawable.ic_program_heat_gray);
		} else {
			holder.favIcon.setImageResource(R.drawable.ic_program_heat_red);
		}
		
		// 下面说的项目状态指的是，正在筹款、完成、失败
		if (item.status == 1) {
			//对于正在进行中的项目，才显示地址后面的活动名称
			int textColor = context.getResources().getColor(R.color.gray2);
			holder.riceNumText.setTextColor(textColor);
			holder.peopleNumText.setTextColor(textColor);
			holder.deadlineText.setTextColor(textColor);
			
			// isEmpty treats null and "" alike, so either one hides the operation label.
			if (TextUtils.isEmpty(item.operationTagName)) {
				holder.operationNameText.setText("");
				holder.operationLayout.setVisibility(View.GONE);
			} else {
				holder.operationNameText.setText(item.operationTagName);
				holder.operationLayout.setVisibility(View.VISIBLE);
			}
			
			
		} else {
			// Rows in any other status never show the operation label, even when a name is set.
			holder.operationLayout.setVisibility(View.GONE);
		}
		
		// Resets the normal address color and ok bar drawables before the switch, since only
		// status 4 changes them. Without this, a row recycled from a failed project would keep
		// gray4 text and fail bars.
		holder.addressText.setTextColor(context.getResources().getColor(R.color.gray3));
		holder.progressBgBar.setBackgroundResource(R.drawable.program_pgbar_bg_ok);
		holder.progressFgBar.setBackgroundResource(R.drawable.program_pgbar_fg_ok);
		// Statuses 0, 2 and 3 show the ok marker and hide the countdown, 1 shows the countdown,
		// and 4 shows the fail marker with fail bars and gray4 text. Other values change none of
		// these views.
		switch(item.status) {
			case 0:
			case 2:	 //完成筹款
				// The countdown text set further down replaces this 0, but the view stays
				// INVISIBLE for these statuses.
				holder.deadlineText.setText("0");
				holder.deadlineText.setVisibility(View.INVISIBLE);
				holder.remainingTimeText.setVisibility(View.GONE);
				holder.failStatusView.setVisibility(View.GONE);
				holder.okStatusView.setVisibility(View.VISIBLE);
				break;
			case 1:	 //正在筹款，倒计时
				holder.deadlineText.setVisibility(View.VISIBLE);
				holder.remainingTimeText.setVisibility(View.VISIBLE);
				holder.failStatusView.setVisibility(View.GONE);
				holder.okStatusView.setVisibility(View.GONE);
				break;
			case 4: {  //失败
				holder.addressText.setTextColor(context.getResources().getColor(R.color.gray4));
				holder.deadlineText.setText("0");
				holder.deadlineText.setVisibility(View.INVISIBLE);
				holder.remainingTimeText.setVisibility(View.GONE);
				holder.failStatusView.setVisibility(View.VISIBLE);
				holder.okStatusView.setVisibility(View.GONE);
				
				holder.progressBgBar.setBackgroundResource(R.drawable.program_pgbar_bg_fail);
				holder.progressFgBar.setBackgroundResource(R.drawable.program_pgbar_fg_fail);
				
				int textColor = context.getResources().getColor(R.color.gray4);
				holder.riceNumText.setTextColor(textColor);
				holder.peopleNumText.setTextColor(textColor);
				holder.deadlineText.setTextColor(textColor);
				
				break;
			}
			case 3: //按筹款完成显示
				holder.deadlineText.setText("0");
				holder.deadlineText.setVisibility(View.INVISIBLE);
				holder.remainingTimeText.setVisibility(View.GONE);
				holder.failStatusView.setVisibility(View.GONE);
				holder.okStatusView.setVisibility(View.VISIBLE);
				break;
		}
		
		holder.coverImage.setImageUrl(item.coverImageUrl);
		
		// This runs after the status switch, so it decides the deadline color for every status.
		if (item.timeProgressDone) {
			holder.deadlineText.setTextColor(context.getResources().getColor(R.color.orange1));
		} else {
			holder.deadlineText.setTextColor(context.getResources().getColor(R.color.gray2));
		}
		
		holder.titleText.setText("" + item.title);
		holder.riceNumText.setText(formatCount(item.riceTotal));
		holder.peopleNumText.setText("" + item.joinMemberNum);
		// Under one day, hours are rounded up by truncating and adding one: 7000 s gives
		// 7000/3600+1 = "2h". Otherwise days are shown, so 200000 s gives 200000/86400+1 = "3"
		// with the 剩余天数 label.
		if (item.deadlineSecond < 86400) {
			holder.deadlineText.setText(item.deadlineSecond / 3600 + 1 + "h");
			holder.remainingTimeText.setText("剩余时间");
		} else {
			holder.deadlineText.setText("" + (item.deadlineSecond / 86400 + 1));
			holder.remainingTimeText.setText("剩余天数");
		}
		
		
	}

	@Override
	public int getCount() {
		return (items == null) ? 0 : items.size();
	}

	@Override
	public Object getItem(int pos) {
		return (items == null) ? 0 : items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Maps the element's class to type 1, 2 or 3. Anything else, including the Integer 0 that
	 * getItem returns when items is null, maps to 0, which getViewTypeCount of 4 still covers.
	 */
	@Override
	public int getItemViewType(int position) {
		Object obj = getItem(position);
		
		if (obj instanceof ProgramItem) {
			return 1;
		} else if (obj instanceof ProgramListItem.BannerData) {
			return 2;
		} else if (obj instanceof ExhibitionList) {
			return 3;
		} else {
			return 0;
		}
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		SelectedViewHolder holder = null;
		BannerViewHolder bannerHolder = null;
		ExhibitionViewHolder exhibitionHolder = null;

		// items is non-null here, because getCount reports 0 when it is null and ListView then
		// asks for no rows.
		Object obj = items.get(position);
		if (view == null) {
			if (obj instanceof ProgramItem) {
				view = inflater.inflate(R.layout.program_selected_item, null);
				holder = new SelectedViewHolder();
				holder.rootView = view.findViewById(R.id.tv_root);
				holder.titleText = (TextView) view.findViewById(R.id.tv_title);
				holder.coverImage = (AsyncImageView) view.findViewById(R.id.av_image);
				holder.addressText = (TextView) view.findViewById(R.id.tv_address);
				
				holder.progressFgBar = (TextView) view.findViewById(R.id.tv_progress_fg_bar);
				holder.progressBgBar = (TextView) view.findViewById(R.id.tv_progress_bg_bar);
				
				holder.riceNumText = (TextView) view.findViewById(R.id.tv_rice_num1);
				holder.peopleNumText = (TextView) view.findViewById(R.id.tv_people_num);
				holder.deadlineText = (TextView) view.findViewById(R.id.tv_deadline_time);
				
				holder.favIcon = (ImageView) view.findViewById(R.id.iv_fav);
				
				holder.operationLayout = (RelativeLayout) view.findViewById(R.id.rl_operation);
				holder.operationNameText = (TextView) view.findViewById(R.id.tv_operation_name);
				
				holder.myDonateRiceContainer = (RelativeLayout) view.findViewById(R.id.rl_my_donate_rice);
				holder.myDonateRiceText = (TextView) view.findViewById(R.id.tv_my_donate_rice);
				holder.myDonateRiceRow = view.findViewById(R.id.ll_my_donate_rice);
				holder.myDonateFriendRow = view.findViewById(R.id.ll_my_donate_friend);
				holder.myDonateFriendText = (TextView) view.findViewById(R.id.tv_my_donate_friend);
				
				holder.siteNameText = (TextView) view.findViewById(R.id.tv_site_name);
				holder.siteNameLayout = (RelativeLayout) view.findViewById(R.id.rl_site_name);
				
				holder.remainingTimeText = (TextView) view.findViewById(R.id.tv_shengyushijian);
				
				holder.okStatusView = view.findViewById(R.id.tv_program_ok);
				holder.failStatusView = view.findViewById(R.id.tv_program_fail);
				
				view.setTag(holder);
			} else if (obj instanceof ProgramListItem.BannerData) {
				view = inflater.inflate(R.layout.listitem_program_banner, null);
				bannerHolder = new BannerViewHolder();
				bannerHolder.titleText = (TextView) view.findViewById(R.id.tv_title);
				bannerHolder.coverImage = (AsyncImageView) view.findViewById(R.id.av_image);
				view.setTag(bannerHolder);
			} else if (obj instanceof ExhibitionList) {
				view = inflater.inflate(R.layout.listitem_program_exhibition, null);
				final ExhibitionList exhibition = (ExhibitionList) obj;
				exhibitionHolder = new ExhibitionViewHolder();
				exhibitionHolder.titleText = (TextView) view.findViewById(R.id.tv_title);
				exhibitionHolder.titleRow = view.findViewById(R.id.rl_title);
				// The cast requires context to be an Activity. The banner starts with the items
				// from toItems and is refreshed at once.
				exhibitionHolder.bannerView = new OperateBannerView((Activity)context, view.findViewById(R.id.banner), exhibition.toItems());
				exhibitionHolder.bannerView.refresh();
				

				view.setTag(exhibitionHolder);
			}
		} else {
			// Recycled views come from positions of the same view type, so the tag holds the
			// holder class that matches this element.
			if (obj instanceof ProgramItem) {
				holder = (SelectedViewHolder) view.getTag();
			} else if (obj instanceof ProgramListItem.BannerData) {
				bannerHolder = (BannerViewHolder) view.getTag();
			} else if (obj instanceof ExhibitionList) {
				exhibitionHolder = (ExhibitionViewHolder) view.getTag();
			}
		}
		
		if (obj instanceof ProgramItem) {
			ProgramItem item = (ProgramItem) obj;
			bindSelected(holder, item, position);
		} else if (obj instanceof ProgramListItem.BannerData) {
			ProgramListItem.BannerData info = (ProgramListItem.BannerData) obj;
			bindBanner(bannerHolder, info, position);
		} else if (obj instanceof ExhibitionList) {
			final ExhibitionList exhibition = (ExhibitionList) obj;
			exhibitionHolder.titleText.setText("" + exhibition.title);
			// The listener is replaced on every bind, and the intent carries no extras, so every
			// exhibition row opens ExhibitionActivity the same way.
			exhibitionHolder.titleRow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, ExhibitionActivity.class);
					((Activity)context).startActivity(i);
				}
			});
			// Pushes this element's items into the banner on each bind, so a recycled strip shows
			// them rather than the items it was created with.
			exhibitionHolder.bannerView.setOperates(exhibition.toItems());
		}
		
		return view;
	}
	
	/**
	 * Caches the exhibition row's title, its title row and the OperateBannerView built when the
	 * row is first inflated.
	 */
	private class ExhibitionViewHolder {
		TextView titleText;
		View titleRow;
		OperateBannerView bannerView;
	}
}
