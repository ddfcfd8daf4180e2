/*
 * Binds ProjectItem rows into program_ongoing_item views, keeping a ViewHolder in each row's tag.
 * Each bind sizes the right block from the screen width, then shows either a progress bar sized by
 * item.progress (status 1) or a site tag and status label (any other status), then a deadline in
 * hours or days, a badge from operationTag, and a click that opens the project detail by
 * projectId. setItems and setDimmed change state that is read on the next bind, so callers notify
 * the adapter afterwards.
 */
package com.dalmetia.ricedonate.self.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.self.model.ProjectItem;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class OngoingProgramAdapter extends BaseAdapter {
	/**
	 * 86400 seconds; the boundary between the hour and the day display of the deadline.
	 */
	private final int ONE_DAY_SECONDS = 24*60*60;
	/**
	 * Starts as an empty list so getCount and getItem never see null.
	 */
	private List<ProjectItem> items = new ArrayList<ProjectItem>();
	private LayoutInflater inflater;
	private Context context;
	private Handler handler;
	private boolean progressVisible = true;
	private int mode = 0;
	private boolean dimmed = false;
	
	public OngoingProgramAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * A non-null list is stored by reference; null empties the list currently held instead of
	 * storing null, so that if the held list was passed in by an earlier caller, that caller's
	 * list is emptied too.
	 */
	public void setItems(List<ProjectItem> items) {
		if (items != null) {
			this.items = items;
		} else {
			this.items.clear();
		}
	}

	public void setDimmed(boolean dimmed) {
		this.dimmed = dimmed;
	}
	
	public void setShowProgress(boolean show) {
		this.progressVisible = show;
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
		return position;
	}

	private class ViewHolder {
		View rlRoot;
		View rlRight;
		AsyncImageView photo;
		TextView title;
		TextView totalRice;
		View donateIcon;
		TextView donateRice;
		TextView progressFg;
		TextView progressBg;
		TextView deadline;
		ImageView typeIcon;
	}
	
	/**
	 * Values above 1000 are shown in whole thousands, truncated: 1500 gives "1k", 999 gives "999"
	 * and exactly 1000 gives "1000".
	 */
	private String formatRice(int riceTotal) {
		if (riceTotal > 1000) {
			return (riceTotal / 1000) + "k";
		} else {
			return riceTotal + "";
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final ProjectItem item = items.get(position);
		
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.program_ongoing_item, null);
			viewHolder = new ViewHolder();
			viewHolder.rlRoot = convertView.findViewById(R.id.rl_root);
			viewHolder.rlRight = convertView.findViewById(R.id.rl_right);
			viewHolder.title = (TextView)convertView.findViewById(R.id.tv_title);
			viewHolder.photo = (AsyncImageView) convertView.findViewById(R.id.av_photo);
			viewHolder.donateIcon = convertView.findViewById(R.id.iv_donate_rice);
			viewHolder.donateRice = (TextView)convertView.findViewById(R.id.tv_donate_rice);
			viewHolder.progressFg = (TextView)convertView.findViewById(R.id.tv_progress_fg_bar);
			viewHolder.progressBg = (TextView)convertView.findViewById(R.id.tv_progress_bg_bar);
			viewHolder.totalRice = (TextView)convertView.findViewById(R.id.tv_total_rice);
			viewHolder.deadline = (TextView) convertView.findViewById(R.id.tv_deadline_time);
			viewHolder.typeIcon = (ImageView) convertView.findViewById(R.id.iv_ongoing_type);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		viewHolder.photo.setImageUrl(item.coverImg);
		viewHolder.title.setText(item.title);
		
		// Screen metrics are read on every bind; they feed both the photo block height and the
		// progress bar width.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);

		// Half of the screen width less 56dp, scaled by 0.75: on a 1080px screen where dpToPx(56)
		// is 168, (1080 - 168) / 2 * 0.75 = 342px.
		int height = (int)((metrics.widthPixels - DensityUtil.dpToPx(56.0F))/2 * 0.75);
		// The cast requires rl_right to sit directly inside a LinearLayout in the row layout.
		LinearLayout.LayoutParams lpPhoto = (LinearLayout.LayoutParams)viewHolder.rlRight.getLayoutParams();
		lpPhoto.height = height;
		viewHolder.rlRight.setLayoutParams(lpPhoto);

		
		// Zero hides both the icon and the count; the else branch sets VISIBLE again for recycled
		// rows.
		if (item.myDonateRiceRequired == 0) {
			viewHolder.donateIcon.setVisibility(View.GONE);
			viewHolder.donateRice.setVisibility(View.GONE);
		} else {
			viewHolder.donateIcon.setVisibility(View.VISIBLE);
			viewHolder.donateRice.setVisibility(View.VISIBLE);
			viewHolder.donateRice.setText("已捐米粒 " + item.myDonateRiceRequired);
		}
		
		if (item.status == 1) {
			// 正在捐米
			viewHolder.totalRice.setText(formatRice(item.riceTotal) + " 粒米");
			
			// Bar width is the progress percentage of half the screen less 16dp: at width 1080,
			// density 3 and progress 40, (540 - 48) * 40 / 100 = 196.8, cast to 196px.
			int progressFgWidth = (int)((metrics.widthPixels/2 - metrics.density*16F) * item.progress/100.0F);
			// A 4dp floor keeps a small nonzero progress visible; progress 0 hides the bar further
			// down instead.
			if(progressFgWidth < (int)(metrics.density*4F))
				progressFgWidth = (int)(metrics.density*4F);
			
			ViewGroup.LayoutParams lp = viewHolder.progressFg.getLayoutParams();
			lp.width = progressFgWidth;
			viewHolder.progressFg.setLayoutParams(lp);
			viewHolder.progressBg.setVisibility(View.VISIBLE);
			if(item.progress == 0) {
				viewHolder.progressFg.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.progressFg.setVisibility(View.VISIBLE);
			}
		} else {
			// progressBg is hidden here and set back to visible in the status 1 branch.
			viewHolder.progressFg.setVisibility(View.INVISIBLE);
			viewHolder.progressBg.setVisibility(View.INVISIBLE);
			
			// Statuses outside 0 to 4 leave the label empty, so the text ends with the separator
			// after the site tag.
			String status = "";
			
			switch (item.status) {
			case 0:
				status = "筹米成功";
				break;
			case 1:
				status = "正在捐米";
				break;
			case 2:
				status = "有新进展";
				break;
			case 3:
				status = "执行完成";
				break;
			case 4:
				status = "筹米失败";
				break;
			default:
				break;
			}
			
			viewHolder.totalRice.setText(item.siteTagName + " · " + status);
		}
		
		// Zero hides the deadline; under a day it shows whole hours plus one in orange, otherwise
		// whole days plus one in gray. For example 3599 s gives 0 + 1 = 1 hour, and 90000 s gives
		// 1 + 1 = 2 days; a negative value also takes the hours branch.
		if (item.deadlineSecond == 0) {
			viewHolder.deadline.setVisibility(View.GONE);
		} else if (item.deadlineSecond < ONE_DAY_SECONDS) {
			viewHolder.deadline.setVisibility(View.VISIBLE);
			viewHolder.deadline.setText(item.deadlineSecond / 60 / 60 + 1 + " 小时");
			viewHolder.deadline.setTextColor(context.getResources().getColor(R.color.orange1));
		} else {
			viewHolder.deadline.setVisibility(View.VISIBLE);
			viewHolder.deadline.setText(item.deadlineSecond / (ONE_DAY_SECONDS) + 1 + " 天");
			viewHolder.deadline.setTextColor(context.getResources().getColor(R.color.gray4));
		}

		// Applies the gray background to rows bound while dimmed is true.
		if (dimmed) {
			viewHolder.rlRoot.setBackgroundResource(R.color.gray8);
		}
		
		// Clicked item go to project detail.
		viewHolder.rlRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// item is final, so each listener opens the project of the row it was last bound
				// for.
				ProgramDetailLoader.getInstance().openDetail(context, item.projectId);
			}
		});

		// operationTag 3 and 1 show different badges; any other value, including the -1 default of
		// an unparsed ProjectItem, hides it.
		switch (item.operationTag) {
		case 3:
			//活动项目
			viewHolder.typeIcon.setVisibility(View.VISIBLE);
			viewHolder.typeIcon.setImageResource(R.drawable.ic_ongoing_activity);
			break;
		case 1:
			//热门项目
			viewHolder.typeIcon.setVisibility(View.VISIBLE);
			viewHolder.typeIcon.setImageResource(R.drawable.ic_ongoing_hot);
			break;
		default: 
			viewHolder.typeIcon.setVisibility(View.GONE);
			break;
		}
		
		return convertView;
	}

	/**
	 * Every row counts as enabled, so taps reach the rlRoot listener.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
