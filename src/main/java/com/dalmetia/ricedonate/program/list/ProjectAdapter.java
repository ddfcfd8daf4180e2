/*
 * Fills a list of projects, one program_finished_item row per Project, showing the cover, title,
 * the user's donated rice and a site-and-status line. getView inflates a row once and stores a
 * ProjectViewHolder in its tag, so recycled rows skip the view lookups and go straight to
 * bindItem. Row height is recomputed from the screen width on every bind. Tapping a row opens the
 * project detail via ProgramDetailLoader. The list comes from setProjects and is not copied.
 */
package com.dalmetia.ricedonate.program.list;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.List;

public class ProjectAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Handler handler;
	/**
	 * Null until setProjects is called; getCount treats null as an empty list.
	 */
	private List<Project> projects;

	public ProjectAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setProjects(List<Project> projects) {
		this.projects = projects;
	}
	
	@Override
	public int getCount() {
		return (projects == null ? 0 : projects.size());
	}

	@Override
	public Object getItem(int position) {
		// With no list the count is zero, so this placeholder is not normally requested.
		return (projects == null ? Integer.valueOf(0) : projects.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Only called for positions below getCount, so projects is non-null here.
		final Project project = projects.get(position);
		
		ProjectViewHolder viewHolder = null;
		if(view == null) {
			// Inflated without a parent, so the row's layout params come from its own root.
			view = inflater.inflate(R.layout.program_finished_item, null);
			viewHolder = new ProjectViewHolder();
			viewHolder.rootView = view.findViewById(R.id.rl_root);
			viewHolder.rightView = view.findViewById(R.id.rl_right);
			viewHolder.titleView = (TextView) view.findViewById(R.id.tv_title);
			viewHolder.photoView = (AsyncImageView) view.findViewById(R.id.av_photo);
			viewHolder.donateIconView = view.findViewById(R.id.iv_donate_rice);
			viewHolder.donateRiceView = (TextView) view.findViewById(R.id.tv_donate_rice);
			viewHolder.siteView = (TextView) view.findViewById(R.id.tv_site);
			view.setTag(viewHolder);
		} else {
			// Recycled rows carry the holder stored by setTag above.
			viewHolder = (ProjectViewHolder) view.getTag();
		}
		bindItem(viewHolder, project, position);
		return view;
	}
	
	private void bindItem(ProjectViewHolder holder, final Project project, int position) {
		holder.photoView.setImageUrl(project.coverImg);
		holder.titleView.setText(project.title);
		// Zero donated rice hides both the icon and the text; otherwise the count is shown after
		// the label.
		if(project.myDonateRice == 0) {
			holder.donateIconView.setVisibility(View.GONE);
			holder.donateRiceView.setVisibility(View.GONE);
		} else {
			holder.donateIconView.setVisibility(View.VISIBLE);
			holder.donateRiceView.setVisibility(View.VISIBLE);
			holder.donateRiceView.setText("已捐米粒 " + project.myDonateRice);
		}
		
		// 根据屏幕宽度重置图片高度
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// Two columns across the width minus 56 dp of margins, at a 4:3 ratio. For example, if
		// dp2px(56) gives 168 on a 1080-pixel screen, w is 456 and h is 342.
		int w = (dm.widthPixels - DensityUtil.dp2px(56.0F)) / 2;
		int h = (int) (w * 0.75);
		// The cast requires rightView's parent to be a LinearLayout.
		LinearLayout.LayoutParams lParam = (LinearLayout.LayoutParams) holder.rightView.getLayoutParams();
		lParam.height = h;
		holder.rightView.setLayoutParams(lParam);
		
		String status = "";
		// Codes 0 to 4 map to the labels listed on Project.status. Any other code leaves the label
		// empty, so the line ends with the separator.
		switch(project.status) {
		case 0 : 
			status = "筹米成功";
			break;
		case 1 : 
			status = "正在捐米";
			break;
		case 2 : 
			status = "有新进展";
			break;
		case 3 : 
			status = "执行完成";
			break;
		case 4 : 
			status = "筹米失败";
			break;
		default : 
			break;
		}
		holder.siteView.setText(project.siteTagName + " · " + status);
		
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Because project is final, the listener opens the project bound at this time.
				ProgramDetailLoader.getInstance().openDetail(context, project.id);
			}
		});
	}
	
	private class ProjectViewHolder {
		View rootView;
		View rightView;
		TextView titleView;
		AsyncImageView photoView;
		View donateIconView;
		TextView donateRiceView;
		TextView siteView;
	}
}
