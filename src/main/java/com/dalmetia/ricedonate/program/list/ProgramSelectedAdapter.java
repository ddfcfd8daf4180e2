/*
 * Shows donation projects as list rows, turning each ProgramItem's fields into text, colors,
 * visibility and a progress bar width. setItems hands in the list, and getView either inflates a
 * row or reuses a recycled one through a ViewHolder kept in the view's tag. bindView then rewrites
 * the row for the current item. A tap on a row sends message code 18, with the project id in arg1,
 * to the handler from setHandler if one is set at the time of the tap.
 */
package com.dalmetia.ricedonate.program.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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

import java.util.List;

public class ProgramSelectedAdapter extends BaseAdapter {

	/**
	 * The caller's list itself is held, not a copy; until setItems is called it is null and
	 * getCount reports 0.
	 */
	private List<ProgramItem> items;
	private Context context;
	/**
	 * Read at click time, not at bind time, so clearHandler also silences clicks on rows that are
	 * already bound.
	 */
	private Handler handler;
	private LayoutInflater inflater;

	public ProgramSelectedAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void clearHandler() {
		handler = null;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setItems(List<ProgramItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// With no list set, this returns the Integer 0 instead of an item.
		return items == null ? Integer.valueOf(0) : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Assumes items is set; the list view only asks for positions below getCount, which is 0
		// while items is null.
		ProgramItem item = items.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// Views are looked up once per new row and kept in the holder stored as the tag;
			// recycled rows take the else branch and skip the lookups.
			convertView = inflater.inflate(R.layout.program_selected_item, null);
			holder = new ViewHolder();
			holder.root = convertView.findViewById(R.id.tv_root);
			holder.title = (TextView) convertView.findViewById(R.id.tv_title);
			holder.image = (AsyncImageView) convertView.findViewById(R.id.av_image);
			holder.address = (TextView) convertView.findViewById(R.id.tv_address);
			holder.progressFg = (TextView) convertView.findViewById(R.id.tv_progress_fg_bar);
			holder.progressBg = (TextView) convertView.findViewById(R.id.tv_progress_bg_bar);
			holder.riceNum = (TextView) convertView.findViewById(R.id.tv_rice_num1);
			holder.peopleNum = (TextView) convertView.findViewById(R.id.tv_people_num);
			holder.deadlineTime = (TextView) convertView.findViewById(R.id.tv_deadline_time);
			holder.fav = (ImageView) convertView.findViewById(R.id.iv_fav);
			holder.operationLayout = (RelativeLayout) convertView.findViewById(R.id.rl_operation);
			holder.myDonateLayout = (RelativeLayout) convertView.findViewById(R.id.rl_my_donate_rice);
			holder.myDonateRice = (TextView) convertView.findViewById(R.id.tv_my_donate_rice);
			holder.myDonateRiceLayout = convertView.findViewById(R.id.ll_my_donate_rice);
			holder.myDonateFriendLayout = convertView.findViewById(R.id.ll_my_donate_friend);
			holder.myDonateFriend = (TextView) convertView.findViewById(R.id.tv_my_donate_friend);
			holder.siteName = (TextView) convertView.findViewById(R.id.tv_site_name);
			holder.deadlineLabel = (TextView) convertView.findViewById(R.id.tv_shengyushijian);

			holder.okView = convertView.findViewById(R.id.tv_program_ok);
			holder.failView = convertView.findViewById(R.id.tv_program_fail);
			holder.selectedTypeIcon = (ImageView) convertView.findViewById(R.id.iv_selected_type);
			holder.selectedType = (TextView) convertView.findViewById(R.id.tv_selected_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		bindView(holder, item, position);
		return convertView;
	}

	/**
	 * Rows are recycled, so each call sets the state of the views it touches for this item. The
	 * click listener is replaced each time so that it captures the current item's project id.
	 */
	private void bindView(ViewHolder holder, final ProgramItem item, int position) {
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(18);
					msg.arg1 = item.projectId;
					msg.sendToTarget();
				}
			}
		});

		// The outer block shows if either the user's own donated rice or the friend text is
		// present; the two inner blocks below are then toggled one by one.
		if (item.myDonateRice == 0 && item.friendAlso.equals("")) {
			holder.myDonateLayout.setVisibility(View.GONE);
		} else {
			holder.myDonateLayout.setVisibility(View.VISIBLE);
		}

		if (item.myDonateRice == 0) {
			holder.myDonateRiceLayout.setVisibility(View.GONE);
		} else {
			holder.myDonateRiceLayout.setVisibility(View.VISIBLE);
			holder.myDonateRice.setText("已捐米粒 " + item.myDonateRice);
		}

		if (!item.friendAlso.equals("")) {
			holder.myDonateFriendLayout.setVisibility(View.VISIBLE);
			holder.myDonateFriend.setText(item.friendAlso + "");
		} else {
			holder.myDonateFriendLayout.setVisibility(View.GONE);
		}

		holder.siteName.setText(item.siteTagName);
		holder.address.setText(item.summary);

		// progress
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// The bar spans the screen width minus 32dp, scaled by progress out of 100. With a width
		// of 1080 px and density 3, progress 50 gives (1080 - 96) * 50 / 100 = 492 px.
		int progressFgWidthPx = (int) ((dm.widthPixels - dm.density * 32) * item.progress / 100);
		// With density 3 the floor is 18 px, so progress 1 (9.84 px, cut to 9) is drawn 18 px
		// wide.
		if (progressFgWidthPx < (int) (dm.density * 6)) { // 进度条最小显示6dp的长度
			progressFgWidthPx = (int) (dm.density * 6);
		}
		ViewGroup.LayoutParams params = holder.progressFg.getLayoutParams();
		params.width = progressFgWidthPx;
		holder.progressFg.setLayoutParams(params);
		// INVISIBLE rather than GONE keeps the bar's space in the layout when progress is 0.
		if (item.progress == 0) {
			holder.progressFg.setVisibility(View.INVISIBLE);
		} else {
			holder.progressFg.setVisibility(View.VISIBLE);
		}
		if (item.fav == 0) {
			holder.fav.setImageResource(R.drawable.ic_program_heat_gray);
		} else {
			holder.fav.setImageResource(R.drawable.ic_program_heat_red);
		}

		if (item.status == 1) {
			int color = context.getResources().getColor(R.color.gray2);
			holder.riceNum.setTextColor(color);
			holder.peopleNum.setTextColor(color);
			holder.deadlineTime.setTextColor(color);
			holder.operationLayout.setVisibility(View.GONE);
		} else {
			holder.operationLayout.setVisibility(View.GONE);
		}

		// These defaults are set on every bind before the status switch, so the fail colors and
		// bars from status 4 do not carry over to a reused row.
		holder.address.setTextColor(context.getResources().getColor(R.color.gray3));
		holder.progressBg.setBackgroundResource(R.drawable.program_pgbar_bg_ok);
		holder.progressFg.setBackgroundResource(R.drawable.program_pgbar_fg_ok);

		// Statuses 0, 2 and 3 hide the deadline and show the ok view. Status 1 shows the deadline
		// and its label. Status 4 shows the fail view with fail bars and gray4 text. Any other
		// value changes none of these views.
		switch (item.status) {
		case 0:
			holder.deadlineTime.setText("0");
			holder.deadlineTime.setVisibility(View.INVISIBLE);
			holder.deadlineLabel.setVisibility(View.GONE);
			holder.failView.setVisibility(View.GONE);
			holder.okView.setVisibility(View.VISIBLE);
			break;
		case 1:
			holder.deadlineTime.setVisibility(View.VISIBLE);
			holder.deadlineLabel.setVisibility(View.VISIBLE);
			holder.failView.setVisibility(View.GONE);
			holder.okView.setVisibility(View.GONE);
			break;
		case 2:
			holder.deadlineTime.setText("0");
			holder.deadlineTime.setVisibility(View.INVISIBLE);
			holder.deadlineLabel.setVisibility(View.GONE);
			holder.failView.setVisibility(View.GONE);
			holder.okView.setVisibility(View.VISIBLE);
			break;
		case 3:
			holder.deadlineTime.setText("0");
			holder.deadlineTime.setVisibility(View.INVISIBLE);
			holder.deadlineLabel.setVisibility(View.GONE);
			holder.failView.setVisibility(View.GONE);
			holder.okView.setVisibility(View.VISIBLE);
			break;
		case 4:
			holder.address.setTextColor(context.getResources().getColor(R.color.gray4));
			holder.deadlineTime.setText("0");
			holder.deadlineTime.setVisibility(View.INVISIBLE);
			holder.deadlineLabel.setVisibility(View.GONE);
			holder.failView.setVisibility(View.VISIBLE);
			holder.okView.setVisibility(View.GONE);
			holder.progressBg.setBackgroundResource(R.drawable.program_pgbar_bg_fail);
			holder.progressFg.setBackgroundResource(R.drawable.program_pgbar_fg_fail);
			int color = context.getResources().getColor(R.color.gray4);
			holder.riceNum.setTextColor(color);
			holder.peopleNum.setTextColor(color);
			holder.deadlineTime.setTextColor(color);

			break;

		default:
			break;
		}

		holder.image.setImageUrl(item.coverImageUrl);
		// Set after the switch, so this color replaces the gray set for the deadline in status 1
		// and in status 4.
		if (item.timeProgressDone) {
			holder.deadlineTime.setTextColor(context.getResources().getColor(R.color.orange1));
		} else {
			holder.deadlineTime.setTextColor(context.getResources().getColor(R.color.gray2));
		}
		holder.title.setText(item.title + "");
		holder.riceNum.setText(formatCount(item.riceTotal));
		holder.peopleNum.setText("" + item.joinMemberNum);
		// Hours and days are whole divisions plus one: 5400 s shows 2h, 0 s shows 1h, and 90000 s
		// shows 2. This text also replaces the 0 set in the switch.
		if (item.deadlineSecond < 86400) {
			holder.deadlineTime.setText((item.deadlineSecond / 3600 + 1) + "h");
			holder.deadlineLabel.setText("剩余时间");
		} else {
			holder.deadlineTime.setText("" + (item.deadlineSecond / 86400 + 1));
			holder.deadlineLabel.setText("剩余天数");
		}
		// Only tags 1 and 3 show a badge, each with its own text and icon; every other value hides
		// both badge views.
		switch (item.operationTag) {
		case 0:
			holder.selectedTypeIcon.setVisibility(View.GONE);
			holder.selectedType.setVisibility(View.GONE);
			break;
		case 1:
			holder.selectedTypeIcon.setVisibility(View.VISIBLE);
			holder.selectedType.setVisibility(View.VISIBLE);
			holder.selectedType.setText("热门");
			holder.selectedTypeIcon.setImageResource(R.drawable.ic_selected_hot);
			break;
		case 2:
			holder.selectedTypeIcon.setVisibility(View.GONE);
			holder.selectedType.setVisibility(View.GONE);
			break;
		case 3:
			holder.selectedTypeIcon.setVisibility(View.VISIBLE);
			holder.selectedType.setVisibility(View.VISIBLE);
			holder.selectedType.setText("活动");
			holder.selectedTypeIcon.setImageResource(R.drawable.ic_selected_activity);
			break;
		default:
			holder.selectedTypeIcon.setVisibility(View.GONE);
			holder.selectedType.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Counts above 1000 are cut down to whole thousands: 2500 becomes 2k, while 1000 stays 1000.
	 */
	private String formatCount(int count) {
		return count > 1000 ? (count / 1000 + "k") : ("" + count);
	}

	/**
	 * Caches the row's child views, so rebinding a recycled row needs no lookups by id.
	 */
	private class ViewHolder {
		View root;
		TextView title;
		AsyncImageView image;
		TextView address;
		TextView progressFg;
		TextView progressBg;
		TextView riceNum;
		TextView peopleNum;
		TextView deadlineTime;
		TextView deadlineLabel;
		ImageView fav;
		RelativeLayout operationLayout;
		TextView siteName;
		RelativeLayout myDonateLayout;
		TextView myDonateRice;
		View myDonateRiceLayout;
		View myDonateFriendLayout;
		TextView myDonateFriend;
		View okView;
		View failView;
		TextView selectedType;
		ImageView selectedTypeIcon;

	}
}
