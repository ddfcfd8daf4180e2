/*
 * Binds exhibition records to cards in a RecyclerView, filling status, cover, title, subtitle and
 * a money-and-field line from each ExhibitionList.Exhibition. The list given to the constructor is
 * read on every count and bind, so callers change the contents by changing that list and notifying
 * the adapter. A tap converts the item to a ProgramBanner via toItem and posts it as message 155
 * to the Handler set through setHandler. HeaderFooterAdapter wraps this adapter and calls its
 * create and bind methods directly.
 */
package com.dalmetia.ricedonate.program.list;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.program.model.ProgramBanner;

import java.util.List;

public class ExhibitionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	/**
	 * Shared with the caller and not copied, so outside changes show up in getItemCount and
	 * binding.
	 */
	private List<ExhibitionList.Exhibition> exhibitions;
	/**
	 * Null until setHandler is called; taps are ignored while it stays null.
	 */
	private Handler handler;
	
	public ExhibitionAdapter(Context context, List<ExhibitionList.Exhibition> exhibitions) {
		this.context = context;
		this.exhibitions = exhibitions;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	@Override
	public int getItemCount() {
		return exhibitions.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// The guard keeps holders of other types, such as a wrapper's header or footer, from being
		// cast.
		if(holder instanceof ExhibitionViewHolder) {
			ExhibitionList.Exhibition item = exhibitions.get(position);
			// Statuses 1 and 2 both show the in-progress label and background, and only 1 also
			// shows the new badge. Status 3 shows the finished label and background with the badge
			// hidden.
			if(item.status == 1) {
				((ExhibitionViewHolder)holder).statusView.setText("进行中");
				((ExhibitionViewHolder)holder).statusView.setBackgroundResource(R.drawable.bg_status_doing_exhibition);
				((ExhibitionViewHolder)holder).newBadge.setVisibility(View.VISIBLE);
			} else if(item.status == 2) {
				((ExhibitionViewHolder)holder).statusView.setText("进行中");
				((ExhibitionViewHolder)holder).statusView.setBackgroundResource(R.drawable.bg_status_doing_exhibition);
				((ExhibitionViewHolder)holder).newBadge.setVisibility(View.GONE);
			} else if(item.status == 3) {
				((ExhibitionViewHolder)holder).statusView.setText("已结束");
				((ExhibitionViewHolder)holder).statusView.setBackgroundResource(R.drawable.bg_status_finished_exhibition);
				((ExhibitionViewHolder)holder).newBadge.setVisibility(View.GONE);
			}
			((ExhibitionViewHolder)holder).coverView.setImageUrl(item.img);
			((ExhibitionViewHolder)holder).titleView.setText(item.title);
			((ExhibitionViewHolder)holder).subtitleView.setText(item.subtitle);
			((ExhibitionViewHolder)holder).fieldView.setText(item.money + " · 关注" + item.field);
			
			// The listener reads the list again at click time, so the banner reflects whatever
			// item sits at this index when tapped.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ProgramBanner item = exhibitions.get(position).toItem();
					// Items with an empty click URL are not forwarded, since there is no page to
					// open.
					if(handler != null && !TextUtils.isEmpty(item.clickUrl)) {
						Message msg = handler.obtainMessage(155);
						msg.obj = item;
						msg.sendToTarget();
					}
				}
			});
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// Inflating with attachToRoot false leaves attaching the view to the RecyclerView.
		View view = LayoutInflater.from(context).inflate(R.layout.item_exhibition_recyclerview, parent, false);
		RecyclerView.ViewHolder viewHolder = new ExhibitionViewHolder(view);
		return viewHolder;
	}

	/**
	 * Caches each card's child views once per inflated layout, so binding avoids repeated lookups.
	 */
	static class ExhibitionViewHolder extends RecyclerView.ViewHolder {
		TextView statusView;
		ImageView newBadge;
		RoundImageView coverView;
		TextView titleView;
		TextView subtitleView;
		TextView fieldView;
		
		public ExhibitionViewHolder(View itemView) {
			super(itemView);
			statusView = (TextView) itemView.findViewById(R.id.tv_status_item_exhibition);
			newBadge = (ImageView) itemView.findViewById(R.id.iv_status_new_item_exhibition);
			coverView = (RoundImageView) itemView.findViewById(R.id.iv_img_item_exhibition);
			titleView = (TextView) itemView.findViewById(R.id.tv_title_item_exhibition);
			subtitleView = (TextView) itemView.findViewById(R.id.tv_subtitle_item_exhibition);
			fieldView = (TextView) itemView.findViewById(R.id.tv_field_item_exhibition);
		}
	}
}
