/*
 * Renders one list row per RicePartnerItem: nickname, avatar, a badge, four reward categories, and
 * a header whose layout depends on what was collected today. The hosting screen supplies data
 * through setItems and gives a Handler in the constructor; tapping an avatar sends message 18 to
 * that handler with the row position in arg1. Per-category point values are read from ConfigStore
 * on every bind, so labels and totals follow whatever ConfigStore currently returns.
 */
package com.dalmetia.ricedonate.fetchrice.ricepartner;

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
import com.dalmetia.ricedonate.config.ConfigStore;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class RicePartnerAdapter extends BaseAdapter {
	/**
	 * Starts empty, but setItems may replace it with null; getCount then reports 0.
	 */
	private List<RicePartnerItem> items = new ArrayList<RicePartnerItem>();

	private Context context;
	private LayoutInflater inflater;
	private Handler handler;

	public RicePartnerAdapter(Context context, Handler handler) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
	}

	/**
	 * Keeps the caller's list reference as given. Nothing here notifies observers, so the list
	 * redraws only when the caller triggers it.
	 */
	public void setItems(List<RicePartnerItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items == null ? 0 : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids are not stable across a setItems call.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final RicePartnerItem item = items.get(position);
		ViewHolder holder = null;
		// Holder pattern: a row's children are looked up once and cached in the view's tag.
		// Because recycled views carry another row's state, every view touched below must be set
		// on every path.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listitem_ricepartner, parent, false);
			holder.ivMove = (ImageView) convertView.findViewById(R.id.iv_move);
			holder.ivCard = (ImageView) convertView.findViewById(R.id.iv_card);
			holder.ivKnow = (ImageView) convertView.findViewById(R.id.iv_know);
			holder.ivChat = (ImageView) convertView.findViewById(R.id.iv_chat);
			holder.tvMove = (TextView) convertView.findViewById(R.id.tv_move);
			holder.tvCard = (TextView) convertView.findViewById(R.id.tv_card);
			holder.tvKnow = (TextView) convertView.findViewById(R.id.tv_know);
			holder.tvChat = (TextView) convertView.findViewById(R.id.tv_chat);
			holder.tvNickname =(TextView) convertView.findViewById(R.id.tv_nickname);
			holder.ivHead =(SelfPhotoImageView) convertView.findViewById(R.id.iv_head);
			holder.ivVip = (ImageView) convertView.findViewById(R.id.iv_v);
			holder.addRiceLayout = convertView.findViewById(R.id.rl_add_rice);
			holder.addRiceOkLayout = convertView.findViewById(R.id.rl_add_rice_ok);
			holder.tvAddRiceOk=(TextView) convertView.findViewById(R.id.tv_add_rice_ok);
			holder.tvTodayRice = (TextView) convertView.findViewById(R.id.tv_today_rice);
			holder.tvLine = (TextView) convertView.findViewById(R.id.tv_line);
			holder.bodyLayout = convertView.findViewById(R.id.ll_body);
			holder.topLayout = convertView.findViewById(R.id.rl_top);
			holder.rootLayout = convertView.findViewById(R.id.rl_root);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvNickname.setText(item.nickname);
		holder.ivHead.setImageUrl(item.avatar);
		// A new listener is attached on each bind; it captures this call's position, so the
		// message names the row currently shown.
		holder.ivHead.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (handler != null) {
					Message msg = handler.obtainMessage(18);
					msg.arg1 = position;
					msg.sendToTarget();
				}
			}
		});
		// Example: walk 1, getup 0, daily 2, chat 0, with config values 5, 3, 2, 4, gives 1*5 + 0
		// + 2*2 + 0 = 9.
		int totalRiceCount = item.walkSteps * ConfigStore.getPartnerWalk()
				+ item.getupSteps * ConfigStore.getPartnerGetup()
				+ item.dailySteps * ConfigStore.getPartnerDaily()
				+ item.chatSteps * ConfigStore.getPartnerChat();
		// Restores the expanded state first, since a recycled view may come from a collapsed row.
		holder.tvLine.setVisibility(View.VISIBLE);
		holder.bodyLayout.setVisibility(View.VISIBLE);
		int rootHeight = 159;
		int topHeight = 68;
		// The first matching state wins. With restSteps 3 and a total of 9, only the rest panel is
		// shown and the total is not. With both at zero, the row collapses to a 72 dp header with
		// the body hidden.
		if (item.restSteps > 0) {
			holder.addRiceLayout.setVisibility(View.GONE);
			holder.addRiceOkLayout.setVisibility(View.VISIBLE);
			holder.tvAddRiceOk.setText(item.restSteps+"");
			holder.tvTodayRice.setVisibility(View.GONE);
		} else if (totalRiceCount > 0) {
			holder.addRiceLayout.setVisibility(View.GONE);
			holder.addRiceOkLayout.setVisibility(View.GONE);
			holder.tvTodayRice.setVisibility(View.VISIBLE);
			holder.tvTodayRice.setText("今天已领 " + totalRiceCount + " 米");
		} else {
			holder.addRiceLayout.setVisibility(View.VISIBLE);
			holder.addRiceOkLayout.setVisibility(View.GONE);
			holder.tvTodayRice.setVisibility(View.GONE);
			holder.tvLine.setVisibility(View.GONE);
			holder.bodyLayout.setVisibility(View.GONE);
			rootHeight = 72;
			topHeight = 72;
		}
		// Heights are given in dp and converted to pixels: 159 for the root and 68 for the top
		// when expanded, 72 for both when collapsed.
		ViewGroup.LayoutParams lp = holder.rootLayout.getLayoutParams();
		lp.height = DensityUtil.dpToPx(rootHeight);
		holder.rootLayout.setLayoutParams(lp);
		lp = holder.topLayout.getLayoutParams();
		lp.height = DensityUtil.dpToPx(topHeight);
		holder.topLayout.setLayoutParams(lp);
		
		// Each category label shows its configured value. The icon and text colour switch only on
		// whether that category's count is zero.
		holder.tvMove.setText("米有氧+" + ConfigStore.getPartnerWalk());
		if (item.walkSteps == 0) {
			holder.ivMove.setImageResource(R.drawable.rice_partner_get_rice);
			holder.tvMove.setTextColor(context.getResources().getColor(R.color.gray3));
		} else {
			holder.ivMove.setImageResource(R.drawable.rice_partner_get_rice_ok);
			holder.tvMove.setTextColor(context.getResources().getColor(R.color.yellow1));
		}
		holder.tvCard.setText("米早起+" + ConfigStore.getPartnerGetup());
		if (item.getupSteps == 0) {
			holder.ivCard.setImageResource(R.drawable.rice_partner_get_rice);
			holder.tvCard.setTextColor(context.getResources().getColor(R.color.gray3));
		} else {
			holder.ivCard.setImageResource(R.drawable.rice_partner_get_rice_ok);
			holder.tvCard.setTextColor(context.getResources().getColor(R.color.yellow1));
		}
		holder.tvKnow.setText("米知+" + ConfigStore.getPartnerDaily());
		if (item.dailySteps == 0) {
			holder.ivKnow.setImageResource(R.drawable.rice_partner_get_rice);
			holder.tvKnow.setTextColor(context.getResources().getColor(R.color.gray3));
		} else {
			holder.ivKnow.setImageResource(R.drawable.rice_partner_get_rice_ok);
			holder.tvKnow.setTextColor(context.getResources().getColor(R.color.yellow1));
		}
		holder.tvChat.setText("米聊聊+" + ConfigStore.getPartnerChat());
		if (item.chatSteps == 0) {
			holder.ivChat.setImageResource(R.drawable.rice_partner_get_rice);
			holder.tvChat.setTextColor(context.getResources().getColor(R.color.gray3));
		} else {
			holder.ivChat.setImageResource(R.drawable.rice_partner_get_rice_ok);
			holder.tvChat.setTextColor(context.getResources().getColor(R.color.yellow1));
		}
		
		// Values 1 and 22 show their own badge icons; 0 and any other value hide the badge.
		switch (item.userType){
		case 0:
			holder.ivVip.setVisibility(View.GONE);
			break;
		case 1:
			holder.ivVip.setImageResource(R.drawable.ic_ricegroup_2);
			holder.ivVip.setVisibility(View.VISIBLE);
			break;
		case 22:
			holder.ivVip.setImageResource(R.drawable.ic_v_small2);
			holder.ivVip.setVisibility(View.VISIBLE);
			break;
			default:
				holder.ivVip.setVisibility(View.GONE);
				break;
		}
		return convertView;
	}

	/**
	 * Child views of one inflated row, stored as that row view's tag.
	 */
	private class ViewHolder {
		ImageView ivMove;
		ImageView ivCard;
		ImageView ivKnow;
		ImageView ivChat;

		TextView tvMove;
		TextView tvCard;
		TextView tvKnow;
		TextView tvChat;
		TextView tvNickname;
		SelfPhotoImageView ivHead;
		ImageView ivVip;
		public View addRiceOkLayout;
		public View addRiceLayout;
		public TextView tvAddRiceOk;
		public TextView tvTodayRice;
		public TextView tvLine;
		public View bodyLayout;
		public View topLayout;
		public View rootLayout;

	}

}
