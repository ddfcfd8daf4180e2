/*
 * Binds topic recommendation items in a header- and footer-aware RecyclerView list through one
 * delegate, which accepts every item and uses the layout id given to the constructor. Items with
 * an empty uid show a placeholder block; other items show an optional image plus content with an
 * optional tag. Both kinds send message 179, carrying the item's position counted without headers,
 * to the handler inherited from the base adapter.
 */
package com.dalmetia.ricedonate.main.adapter;

import android.content.Context;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.recyclerview.headerfooter.HeaderFooterAdapter;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.ItemViewDelegate;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.RecyclerViewHolder;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.main.model.fetchrice.TreeHoleRecommend;

import java.util.List;

/**
 * One delegate serves every position. Each item is cast to TreeHoleRecommend, so T must be
 * TreeHoleRecommend in practice.
 */
public class TopicListAdapter<T> extends HeaderFooterAdapter<T> {

	public TopicListAdapter(final Context context, final int layoutId, List<T> datas) {
		super(context, datas);

		addItemViewDelegate(new ItemViewDelegate<T>() {

			@Override
			public int getItemLayoutId() {
				return layoutId;
			}

			@SuppressWarnings("deprecation")
			@Override
			public void convert(RecyclerViewHolder holder, final T t, final int position) {
				final TreeHoleRecommend item = (TreeHoleRecommend) t;

				// Adapter positions include header rows, so those are subtracted to get the data
				// index; with 2 headers, for example, position 5 sends 3.
				final int relativePosition = position - TopicListAdapter.this.getHeaderCount();
				View rlNone = holder.getView(R.id.rl_none);
				View rlNormal = holder.getView(R.id.rl_normal);

				RoundImageView headerView = (RoundImageView) holder.getView(R.id.av_image);
				TextView content = (TextView) holder.getView(R.id.tv_content);
				ImageView iv_multi = (ImageView) holder.getView(R.id.iv_multi);

				if(item.uid.equals("")){
					rlNone.setVisibility(View.VISIBLE);
					rlNormal.setVisibility(View.GONE);

					rlNone.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (TopicListAdapter.this.handler != null) {
								Message msg = TopicListAdapter.this.handler.obtainMessage(179);
								msg.arg1 = relativePosition;
								msg.sendToTarget();
							}
						}
					});
				}else{
					rlNone.setVisibility(View.GONE);
					rlNormal.setVisibility(View.VISIBLE);

					// The image and its multi-picture badge are hidden when pic is null, empty or
					// the literal text null.
					if(item.pic==null || "".equals(item.pic) || "null".equals(item.pic)){
						headerView.setVisibility(View.GONE);
						iv_multi.setVisibility(View.GONE);
					}else{
						headerView.setVisibility(View.VISIBLE);
						headerView.setImageUrl(item.pic);
						if (item.multiPic == 1) {
							iv_multi.setVisibility(View.VISIBLE);
						} else {
							iv_multi.setVisibility(View.GONE);
						}
					}

					// A tag is added as a #tag# prefix followed by a space, and only that prefix
					// is coloured; tag abc, for example, gives the 6-character prefix "#abc# " and
					// a span from 0 to 6.
					if(!TextUtils.isEmpty(item.tagTitle)){
						String title = "#" + item.tagTitle + "# ";
						SpannableString sp = new SpannableString(title + item.content);
						int color = TopicListAdapter.this.context.getResources().getColor(R.color.blue2);
						int len = title.length();
						sp.setSpan(new ForegroundColorSpan(color), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						content.setText(sp);
					}else{
						content.setText(item.content);
					}

					// The listener is set again on each bind so that a recycled holder reports its
					// current position; nothing is sent while no handler is set.
					rlNormal.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (TopicListAdapter.this.handler != null) {
								Message msg = TopicListAdapter.this.handler.obtainMessage(179);
								msg.arg1 = relativePosition;
								msg.sendToTarget();
							}
						}
					});
				}
			}

			// Always returns true, so this delegate handles every position and every item uses the
			// same layout.
			@Override
			public boolean isForViewType(T item, int position) {
				return true;
			}
		});
	}

}
