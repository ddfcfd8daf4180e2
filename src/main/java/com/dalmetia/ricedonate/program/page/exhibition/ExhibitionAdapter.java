/*
 * Binds the exhibition list to ListView rows and reuses each row's views through a ViewHolder
 * stored in the view's tag. The list is supplied by setItems and read on every getView call. Row
 * clicks become messages carrying the row position and are sent to the handler given by
 * setHandler; clearHandler turns them off.
 */
package com.dalmetia.ricedonate.program.page.exhibition;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;
import com.dalmetia.ricedonate.program.list.ExhibitionList;

import java.util.List;

public class ExhibitionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Held by reference, so rows added to the caller's list appear after notifyDataSetChanged; it
	 * is null until setItems is called, and the count is 0 until then.
	 */
	private List<ExhibitionList.Exhibition> items;

	/**
	 * Receiver for row clicks; after clearHandler it is null and clicks do nothing.
	 */
	private Handler handler;

	public ExhibitionAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 消除与之关联的Handler, 用于消除Activity的引用
	 */
	public void clearHandler() {
		handler = null;
	}

	/**
	 * 设置处理消息的Handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 设置ListView的数据源
	 */
	public void setItems(List<ExhibitionList.Exhibition> list) {
		this.items = list;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A fresh row is inflated and its child views are looked up once; recycled rows get them
		// back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_exhibition, null);
			holder = new ViewHolder();
			holder.image = (SelfPhotoImageView) convertView.findViewById(R.id.iv_special_image);
			holder.stateText = (TextView) convertView.findViewById(R.id.tv_special_state);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_title);
			holder.moneyText = (TextView) convertView.findViewById(R.id.tv_money);
			holder.fieldText = (TextView) convertView.findViewById(R.id.tv_field);
			holder.districtText = (TextView) convertView.findViewById(R.id.tv_district);
			holder.root = convertView.findViewById(R.id.root);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ExhibitionList.Exhibition project = items.get(position);
		holder.image.setImageUrl(project.img);
		holder.titleText.setText(project.title+"");

		holder.moneyText.setText("资金：" + project.money);
		holder.fieldText.setText("领域：" + project.field);
		holder.districtText.setText("地区：" + project.district);

		// Statuses 1 and 2 both show the in-progress label in orange, and status 3 shows the ended
		// label in gray; any other value leaves the label unchanged.
		switch (project.status) {
			case 1:
				holder.stateText.setText("进行中");
				holder.stateText.setBackgroundResource(R.drawable.round_button_orange1_bottom);
				break;
			case 2:
				holder.stateText.setText("进行中");
				holder.stateText.setBackgroundResource(R.drawable.round_button_orange1_bottom);
				break;
			case 3:
				holder.stateText.setText("已结束");
				holder.stateText.setBackgroundResource(R.drawable.round_button_gray9_bottom);
				break;
			default:
				break;
		}

		// A new listener is set on every bind, so the captured position is always the row's
		// current one; the receiving handler decides what message 100003 does.
		holder.root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (handler != null) {
					Message msg = handler.obtainMessage(100003);
					msg.arg1 = position;
					msg.sendToTarget();
				}
			}
		});
		return convertView;
	}

	private class ViewHolder {
		SelfPhotoImageView image;
		TextView stateText;
		TextView titleText;
		TextView moneyText;
		TextView fieldText;
		TextView districtText;
		View root;
	}
}
