/*
 * Shows ReportReason entries in a RecyclerView through a single item delegate that matches every
 * item and inflates the layout id passed in. Each bound row is outlined and colored orange when
 * its reason is selected and gray otherwise. A tap posts message 18 with the data index (header
 * rows subtracted) to the handler inherited from HeaderFooterAdapter, if one is set. The delegate
 * casts each item to ReportReason, so T must be ReportReason at run time.
 */
package com.dalmetia.ricedonate.self.adapter;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.ItemViewDelegate;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.RecyclerViewHolder;
import com.dalmetia.ricedonate.framework.recyclerview.headerfooter.HeaderFooterAdapter;
import com.dalmetia.ricedonate.framework.widgets.roundbackground.RoundRelativeLayout;
import com.dalmetia.ricedonate.self.model.ReportReason;

import java.util.List;

public class ReportReasonAdapter<T>  extends HeaderFooterAdapter<T>{
	
	public ReportReasonAdapter(final Context context, final int layoutId,List<T> list) {
		super(context, list);

		addItemViewDelegate(new ItemViewDelegate<T>(){
		
			@Override
			public int getItemLayoutId() {
				return layoutId;
			}

			@Override
			public boolean isForViewType(T item, int position) {
				return true;
			}

			@Override
			public void convert(final RecyclerViewHolder holder, T t, int position) {
				
				final ReportReason item = (ReportReason) t;
				// Adapter positions count header rows; subtracting them gives the index into list,
				// so with one header, adapter position 3 is list item 2.
				final int realPosition = position - getHeaderCount();
				RoundRelativeLayout rlReportReason = (RoundRelativeLayout) holder.getView(R.id.rl_bg);
				TextView tvReportText = (TextView) holder.getView(R.id.tv_report_text);
				// Gray is set first on every bind so a recycled row that was selected loses its
				// orange.
				rlReportReason.setStrokeColor(context.getResources().getColor(R.color.gray6));
				tvReportText.setTextColor(context.getResources().getColor(R.color.gray2));
				if (item.selected) {
					rlReportReason.setStrokeColor(context.getResources().getColor(R.color.orange1));
					tvReportText.setTextColor(context.getResources().getColor(R.color.orange1));
				} 
				
				// Concatenating with "" turns a null title into the text "null" instead of passing
				// null to setText.
				tvReportText.setText("" + item.title);
				
				rlReportReason.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						// The tap does not change selected itself, so the receiver must update the
						// flag and refresh the rows.
						if (handler != null) {
							Message msg = handler.obtainMessage(18);
							msg.arg1 = realPosition;
							msg.sendToTarget();
						}
					}
				});
				
			}
				
			});
		
	}

}
