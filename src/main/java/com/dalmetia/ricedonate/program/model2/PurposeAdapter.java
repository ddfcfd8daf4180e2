/*
 * Shows a project's purposes in a RecyclerView, one row per purpose with its name and, when
 * present, its amount. setProject supplies the data, and getItemCount reads it, so the list is
 * empty until a project is set.
 */
package com.dalmetia.ricedonate.program.model2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.program.model.ProjectDetail;

public class PurposeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private LayoutInflater inflater;
	private ProjectDetail project;
	
	public PurposeAdapter(Context context){
		inflater = LayoutInflater.from(context);
	}
	
	public void setProject(ProjectDetail project){
		this.project = project;
	}
	
	@Override
	public int getItemCount() {
		// Once a project is set, its purposes list must be non-null, because it is read here
		// without a check.
		return project == null ? 0 : project.purposes.size();
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof PurposeViewHolder){
			((PurposeViewHolder)holder).nameView.setText(project.purposes.get(position).name);
			// An empty amount hides its view. The other branch sets it back to VISIBLE because
			// RecyclerView reuses holders, and a holder hidden for an earlier row would otherwise
			// stay hidden.
			if (project.purposes.get(position).amount.equals("")) {
				((PurposeViewHolder)holder).amountView.setVisibility(View.GONE);
			} else {
				((PurposeViewHolder)holder).amountView.setVisibility(View.VISIBLE);
				((PurposeViewHolder)holder).amountView.setText(project.purposes.get(position).amount);
			}
		}
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Passing parent with false gives the row the parent's layout params without attaching it;
		// RecyclerView attaches it itself.
		View view = inflater.inflate(R.layout.program_detail_page_head_purpose_item2, parent, false);
		return new PurposeViewHolder(view);
	}
	
	static class PurposeViewHolder extends RecyclerView.ViewHolder {

		public PurposeViewHolder(View itemView) {
			super(itemView);
			nameView = (TextView)itemView.findViewById(R.id.tv_purpose_name);
			amountView = (TextView)itemView.findViewById(R.id.tv_purpose_amount);
		}
		
		TextView nameView;
		TextView amountView;
	}
}
