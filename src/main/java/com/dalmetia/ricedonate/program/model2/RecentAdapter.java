/*
 * Builds rows for a list of recent project summaries, each with a round cover image, a title and
 * its show date split into a month/day line and a year line. Tapping a row's click area sends
 * message code 132 with the row position to the handler. Every call to getView inflates a new row.
 */
package com.dalmetia.ricedonate.program.model2;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.program.model.ProjectSummary;

import java.util.Calendar;
import java.util.List;

public class RecentAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ProjectSummary> recents;
	private Handler handler;
	
	@Override
	public int getCount() {
		return recents == null ? 0 : recents.size();
	}

	@Override
	public Object getItem(int position) {
		return recents == null ? 0 : recents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		convertView = inflater.inflate(
				R.layout.program_detail_page_head_recentsituation_item, null);
		((RoundImageView) convertView.findViewById(R.id.av_recent))
				.setImageUrl(recents.get(position).coverImg);
		((TextView) convertView.findViewById(R.id.tv_recent))
				.setText(recents.get(position).title);
		// Uses the device's default time zone. The 1000L factor makes the multiplication long, so
		// large second counts don't overflow int. Calendar.MONTH counts from zero, hence the +1,
		// so 5 March is shown as "3/5". Appending "" to the year makes it a String, so setText
		// does not treat the number as a resource id.
		Calendar c = Calendar.getInstance();
		// time is stored in seconds
		c.setTimeInMillis(recents.get(position).showTime * 1000L);
		((TextView) convertView.findViewById(R.id.tv_month)).setText((c
				.get(Calendar.MONTH) + 1)
				+ "/" + c.get(Calendar.DATE));
		((TextView) convertView.findViewById(R.id.tv_year)).setText(c
				.get(Calendar.YEAR)
				+ "");
		
		convertView.findViewById(R.id.tv_recent_click)
			.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Message msg = handler.obtainMessage(132);
					msg.arg1 = position;
					msg.sendToTarget();
				}
			});
		return convertView;
	}

}
