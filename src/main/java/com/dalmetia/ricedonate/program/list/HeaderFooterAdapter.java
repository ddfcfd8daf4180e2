/*
 * Wraps an ExhibitionAdapter so a header view can sit before its items and a footer view after
 * them, mapping outer positions to inner ones. View type 0 marks the header, 2 the footer and 1 an
 * inner item, which the wrapped adapter creates and binds. Taps on the footer post message 156 to
 * the handler.
 */
package com.dalmetia.ricedonate.program.list;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Handler handler;
	private View headerView;
	private View footerView;
	private ExhibitionAdapter innerAdapter;
	
	public HeaderFooterAdapter(Handler handler, ExhibitionAdapter adapter) {
		this.handler = handler;
		innerAdapter = adapter;
	}
	
	public void setFooterView(View view) {
		footerView = view;
	}

	@Override
	public int getItemCount() {
		// Example: five inner items with a footer and no header give a count of 6.
		int count = 0;
		if(headerView != null) {
			++count;
		}
		if(footerView != null) {
			++count;
		}
		count += innerAdapter.getItemCount();
		
		return count;
	}
	
	@Override
	public int getItemViewType(int position) {
		// With five items and both views, position 0 is the header and position 6 the footer. With
		// only a footer, position 5 is the footer.
		if((position == 0) && (headerView != null)) {
			return 0;
		} else if(((position == innerAdapter.getItemCount() + 1) && (footerView != null) && (headerView != null)) ||
				((position == innerAdapter.getItemCount()) && (footerView != null) && (headerView == null))) {
			return 2;
		} else {
			return 1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if(footerView != null) {
			// The listener is reattached on every bind; it needs only the handler, not the
			// position.
			footerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(handler != null) {
						handler.obtainMessage(156).sendToTarget();
					}
				}
			});
		}
		
		// True only for inner-item positions, mirroring the header and footer tests in
		// getItemViewType.
		if(((position != 0) || (headerView == null))
				&& ((position != innerAdapter.getItemCount() + 1) || (footerView == null) || (headerView == null))
				&& ((position != innerAdapter.getItemCount()) || (headerView != null) || (footerView == null))) {
			// A header occupies position 0, so inner indexes are shifted down by one.
			if((headerView != null) && (position != 0)) {
				innerAdapter.onBindViewHolder((ExhibitionAdapter.ExhibitionViewHolder)holder, position - 1);
			} else {
				innerAdapter.onBindViewHolder((ExhibitionAdapter.ExhibitionViewHolder)holder, position);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		if(viewType == 0) {
			// Header and footer views are wrapped in plain holders, and the same view object is
			// reused each time.
			return new RecyclerView.ViewHolder(headerView) {};
		} else if(viewType == 2) {
			return new RecyclerView.ViewHolder(footerView) {};
		} else {
			return innerAdapter.onCreateViewHolder(parent, viewType);
		}
	}

}
