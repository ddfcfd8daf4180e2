/*
 * Renders one card per RiceSummary: a date heading, earned and donated totals, and a nested
 * ListView of that summary's RiceRecord rows. Each bind builds a fresh RiceRecordAdapter for the
 * inner list, measures every inner row through that adapter's getView and sums the heights, so the
 * inner list gets a fixed height that shows all its rows inside the outer list. The summaries list
 * is held by reference and shown only after the caller notifies the adapter.
 */
package com.dalmetia.ricedonate.self.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.self.model.RiceSummary;
import com.dalmetia.ricedonate.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RiceSummaryAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
    private List<RiceSummary> summaries = new ArrayList<RiceSummary>();
    /**
     * Reassigned on each getView, so after a layout pass it refers to the inner adapter of the
     * card bound last.
     */
    private RiceRecordAdapter recordAdapter;
	
    private class ViewHolder
	{
		TextView date;
		TextView earned;
		TextView donated;
		ListView list;
	}
    
	public RiceSummaryAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public void setSummaries(List<RiceSummary> summaries) {
		this.summaries = summaries;
	}
	
	@Override
	public int getCount() {
		return summaries != null ? summaries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return summaries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// Cards do not respond to taps as list items.
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RiceSummary summary = summaries.get(position);
		ViewHolder holder = null;
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.rice_frag_card, parent, false);
			
			holder.date = (TextView)convertView.findViewById(R.id.tv_date);
			holder.list = (ListView)convertView.findViewById(R.id.lv_list);
            holder.earned = (TextView)convertView.findViewById(R.id.tv_frag_rice);
            holder.donated = (TextView)convertView.findViewById(R.id.tv_donate_rice);
            
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
        recordAdapter = new RiceRecordAdapter(context);
        
        // summary.date goes to Date as milliseconds, unlike the second-based times in RiceRecord.
        if (AppUtils.isToday(summary.date)) {
        	holder.date.setText("今天");
        } else {
        	// Month and day without leading zeros, for example "3 月 5 日" for the fifth of March.
        	SimpleDateFormat df = new SimpleDateFormat("M 月 d 日", Locale.getDefault());
        	holder.date.setText(df.format(new Date(summary.date)));
        }
        
    	holder.list.setAdapter(recordAdapter);
    	// The adapter is attached before its records are set; notifyDataSetChanged then makes the
    	// inner list pick them up.
    	recordAdapter.setRecords(summary.records);
    	recordAdapter.notifyDataSetChanged();
    	
        holder.earned.setText("赚米 " + summary.earned); 
        holder.donated.setText("捐米 " + summary.donated);
        
        // Size the inner list to fit all its rows
        int totalHeight = 0;  
        // Each row is inflated fresh with a null convertView just to be measured; measure(0, 0)
        // passes UNSPECIFIED for both axes, so each row reports its natural height.
        for (int i = 0; i < recordAdapter.getCount(); i++) { 
            View listItem = recordAdapter.getView(i, null, holder.list);  
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();  
        }   
        
		ViewGroup.LayoutParams params = holder.list.getLayoutParams();
		// Dividers sit between rows, so n rows add n - 1 dividers: three rows of 60px with 2px
		// dividers give 180 + 4 = 184px.
		params.height = totalHeight + (holder.list.getDividerHeight() * (recordAdapter.getCount() - 1));  
		holder.list.setLayoutParams(params);
		
		return convertView;
	}
}
