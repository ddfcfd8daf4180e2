/*
 * Lists the rice amounts in a RiceInfo as choices, drawing the entry at info.selectedIndex with a
 * red marker and orange text and the others in gray. Tapping a row's root sends message code 138
 * with its position to the handler given to the constructor. The adapter never changes
 * selectedIndex itself, so the highlight moves only when info is updated and the list is redrawn.
 */
package com.dalmetia.ricedonate.program.model2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.program.model.RiceInfo;

public class RiceAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Handler handler = null;
	private RiceInfo info;
	private Context context;
	
	public RiceAdapter(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.inflater = LayoutInflater.from(context);
	}
	
	public void setInfo(RiceInfo info){
		this.info = info;
	}
	
	@Override
	public int getCount() {
		// A null info counts as empty, so no rows show before setInfo is called.
		return info == null ? 0 : info.riceList.size();
	}

	@Override
	public Object getItem(int position) {
		return info == null ? 0 : info.riceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a new row. The number is appended to "" so setText gets a String, not
		// an int it would read as a resource id.
		convertView = inflater.inflate(R.layout.donate_rice_item, null);
		((TextView) convertView.findViewById(R.id.tv_number)).setText(info.riceList.get(
				position).riceNum
				+ "");
		((TextView) convertView.findViewById(R.id.tv_title)).setText(info.riceList
				.get(position).title + "");
		// Exactly one position matches when selectedIndex is in range; a negative or out-of-range
		// index leaves every row gray.
		if (info.selectedIndex == position) {
			((ImageView) convertView.findViewById(R.id.iv_donate_rice_choice))
					.setImageResource(R.drawable.ic_donate_round_red);
			((TextView) convertView.findViewById(R.id.tv_number))
					.setTextColor(context.getResources().getColor(R.color.orange1));
			((TextView) convertView.findViewById(R.id.limi))
					.setTextColor(context.getResources().getColor(R.color.orange1));
		} else {
			((ImageView) convertView.findViewById(R.id.iv_donate_rice_choice))
					.setImageResource(R.drawable.ic_donate_round);
			((TextView) convertView.findViewById(R.id.tv_number))
					.setTextColor(context.getResources().getColor(R.color.gray2));
			((TextView) convertView.findViewById(R.id.limi))
					.setTextColor(context.getResources().getColor(R.color.gray2));
		}
		convertView.findViewById(R.id.root).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no handler, taps are ignored rather than failing.
				if (handler != null){
					Message msg = handler.obtainMessage(138);
					msg.arg1 = position;
					msg.sendToTarget();
				}
			}});
		return convertView;
	}
}
