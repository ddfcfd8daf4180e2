/*
 * Feeds a list view with score rows, each showing a title and a five-star rating drawn from a
 * ScoreItem's value. The caller supplies the list through setItems, and the list view then pulls
 * the count, items and row views through the BaseAdapter methods. getView reuses recycled rows
 * through a ViewHolder kept in each row's tag.
 */
package com.dalmetia.ricedonate.self.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.institution.page.InstitutionActivity;

import java.util.ArrayList;
import java.util.List;

public class InstitutionScoreAdapter extends BaseAdapter {
	private LayoutInflater inflater; 
	/**
	 * Holds the caller's list itself, not a copy; it starts empty, so getCount returns 0 until
	 * setItems is called.
	 */
	private List<InstitutionActivity.ScoreItem> items = new ArrayList<InstitutionActivity.ScoreItem>();
	
	public InstitutionScoreAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}
	
	public void setItems(List<InstitutionActivity.ScoreItem> items){
		// A null argument clears the list currently held, in place, so the adapter then reports
		// zero rows.
		if(items!=null){
			this.items = items;
		}else{
			this.items.clear();
		}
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
		// Ids are just positions, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InstitutionActivity.ScoreItem item = items.get(position);
		
		ViewHolder holder = null;
		// Only a new row is inflated and has its six views looked up into a ViewHolder tag; a
		// recycled row reads that holder back instead.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.institution_score_item, parent, false);
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
			holder.starViews[0] = (ImageView) convertView.findViewById(R.id.iv_star1);
			holder.starViews[1] = (ImageView) convertView.findViewById(R.id.iv_star2);
			holder.starViews[2] = (ImageView) convertView.findViewById(R.id.iv_star3);
			holder.starViews[3] = (ImageView) convertView.findViewById(R.id.iv_star4);
			holder.starViews[4] = (ImageView) convertView.findViewById(R.id.iv_star5);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.nameView.setText(item.title);
		
		// filled stars up to the score, outlined stars for the rest
		for(int i=0; i<5; i++){
			// With a value of 3, indexes 0 to 2 get the filled star and 3 and 4 the outline; 5 or
			// more fills all five, 0 or less fills none.
			if(i<item.value){
				holder.starViews[i].setImageResource(R.drawable.star_middle_yellow);
			}else{
				holder.starViews[i].setImageResource(R.drawable.star_middle_yellow_frame);
			}
		}
		return convertView;
	}
	
	private class ViewHolder{
		TextView nameView;
		ImageView[] starViews = new ImageView[5];
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
