/*
 * Builds one row per scored expert comment, showing name, title, avatar, a star score and the
 * comment body. The body is cut to five lines with a "more" link until the item's selected flag is
 * set. Tapping "more" sends message code 136 with the row position to the handler passed to
 * setHandler, so setHandler must be called before any tap. setExperts replaces the list that
 * getCount and getView read.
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
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.program.model.ScoredComment;

import java.util.List;

public class ExpertAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ScoredComment> experts;

	private Handler handler;

	public ExpertAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setExperts(List<ScoredComment> experts) {
		this.experts = experts;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows before setExperts is called.
		return experts == null ? 0 : experts.size();
	}

	@Override
	public Object getItem(int position) {
		return experts == null ? 0 : experts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void updateStars(View convertView, double score) {
		int[] id = new int[] { R.id.iv_star1, R.id.iv_star2, R.id.iv_star3,
				R.id.iv_star4, R.id.iv_star5 };
		// Fills floor(score) stars from the left: a score of 3.7 runs i = 0, 1, 2 and stops at 3,
		// leaving the other two stars at the layout's default image.
		for (int i = 0; i <= score - 1; i++) {
			ImageView img = (ImageView) convertView.findViewById(id[i]);
			img.setImageResource(R.drawable.program_star);
		}
	}

	/**
	 * Shared by all rows and overwritten on each getView call, so they refer to the row built most
	 * recently.
	 */
	private TextView contentView;
	private TextView moreView;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so nothing left over
		// from another row needs resetting.
		convertView = inflater.inflate(
				R.layout.program_detail_page_head_expert_item, null);

		((TextView) convertView.findViewById(R.id.tv_expert_name))
				.setText(experts.get(position).nickname);
		((TextView) convertView.findViewById(R.id.tv_expert_title))
				.setText(experts.get(position).title);
		((AsyncImageView) convertView.findViewById(R.id.iv_expert_head))
				.setImageUrl(experts.get(position).avatar);
		updateStars(convertView, experts.get(position).score);
		contentView = (TextView) convertView.findViewById(R.id.tv_content);

		contentView.setText(experts.get(position).content);
		moreView = (TextView) convertView.findViewById(R.id.tv_more);
		if (experts.get(position).selected) {
			moreView.setVisibility(View.GONE);
			contentView.setMaxLines(100);
		} else {
			moreView.setVisibility(View.VISIBLE);
			contentView.setMaxLines(5);
		}

		moreView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = handler
						.obtainMessage(136);
				msg.arg1 = position;
				msg.sendToTarget();
			}
		});
		// Only the last row hides its divider; other rows keep the layout's default because each
		// row is newly inflated.
		if (position == experts.size() - 1) {
			convertView.findViewById(R.id.bottom_line).setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

}
