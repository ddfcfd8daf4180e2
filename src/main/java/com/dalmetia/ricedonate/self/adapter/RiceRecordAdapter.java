/*
 * Renders RiceRecord rows, each a description and its signed rice amount, as rice_frag_card_item
 * views that ignore taps. RiceSummaryAdapter creates one per summary card and also calls getView
 * directly with a null convertView to measure the rows.
 */
package com.dalmetia.ricedonate.self.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.self.model.RiceRecord;

import java.util.ArrayList;
import java.util.List;

public class RiceRecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
    /**
     * Held by reference; setRecords may store null, which getCount maps to 0.
     */
    private List<RiceRecord> records = new ArrayList<RiceRecord>();
	
    private class ViewHolder
	{
		TextView content;
		TextView rice;
	}
    
	public RiceRecordAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setRecords(List<RiceRecord> records) {
		this.records = records;
	}
	
	@Override
	public int getCount() {
		return records != null ? records.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are disabled, so they take no taps or selection highlight.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RiceRecord record = records.get(position);
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflating against parent without attaching gives the row layout params suited to
			// that parent.
			convertView = inflater.inflate(R.layout.rice_frag_card_item, parent, false);
			
			holder.content = (TextView)convertView.findViewById(R.id.tv_content);
			holder.rice = (TextView)convertView.findViewById(R.id.tv_rice);

			// The top separator is hidden for a view first built at position 0.
			if (position == 0) {
				convertView.findViewById(R.id.tv_line).setVisibility(View.GONE);
			}

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.content.setText(record.description);
		// signedRice is a String such as "+5", so setText shows it as text rather than looking it
		// up as a resource id.
		holder.rice.setText(record.signedRice);
		
		return convertView;
	}
}
