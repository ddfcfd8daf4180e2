/*
 * Shows a user's activity counts, a joined-days line and a list of medals inside a scroll view.
 * The setters only store values, and bindViews, run from onViewCreated, copies them into the
 * views, so they must be called before the view is created to show up. Tapping a medal reaches the
 * handler as message 0 and opens a MedalDialog for that entry of shownItems. refresh and release
 * move the scroll view back to the top once the views have been bound.
 */
package com.dalmetia.ricedonate.im.mainpage.page;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.im.mainpage.MedalDialog;
import com.dalmetia.ricedonate.im.mainpage.ScrollListener;
import com.dalmetia.ricedonate.im.mainpage.UserMainChildrenScrollView;
import com.dalmetia.ricedonate.im.mainpage.adapter.MedalAdapter;
import com.dalmetia.ricedonate.im.mainpage.model.MedalInfo;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BetterSelfPage extends MBaseFragment {
	private View rootView;
	private TextView moveNumText;
	private TextView cardNumText;
	private TextView knowNumText;
	private TextView chatNumText;
	private TextView joinNumText;

	private ListView listView;
	private MedalAdapter adapter;
	private UserMainChildrenScrollView scrollView;
	private ScrollListener callback;
	/**
	 * Guards refresh and release, which use scrollView; it turns true only after bindViews has
	 * looked the scroll view up.
	 */
	private boolean contentReady = false;

	private boolean showAddItem = true;

	private boolean riceGroupHeadVisible = false;
	
	private int moveNum = 0;
	private int cardNum = 0;
	private int knowNum = 0;
	private int chatNum = 0;
	/**
	 * A value of -1 hides the joined row; any other value, 0 included, is shown as a day count.
	 */
	private int joinDays = 0;

	private List<MedalInfo> items = new ArrayList<MedalInfo>();
	/**
	 * The list that the adapter and the click handler both index into: items, plus one trailing
	 * blank entry when showAddItem is set.
	 */
	private List<MedalInfo> shownItems = new ArrayList<MedalInfo>();
	private int listHeight = 0;

	/**
	 * Holds the fragment through a WeakReference so queued messages do not keep it alive; a
	 * message that arrives after the fragment is collected is ignored.
	 */
	private class ItemClickHandler extends Handler {
		private WeakReference<BetterSelfPage> activityRef;

		ItemClickHandler(BetterSelfPage f) {
			activityRef = new WeakReference<BetterSelfPage>(f);
		}

		@Override
		public void handleMessage(Message msg) {
			BetterSelfPage fragment = activityRef.get();
			if (fragment != null) {
				switch (msg.what) {
				// arg1 is the tapped medal's index into shownItems.
				case 0: {
					MedalDialog dialog = new MedalDialog(
							fragment.getActivity(),
							BetterSelfPage.this.shownItems.get(msg.arg1));
					dialog.show();

					break;
				}
				}
			}
		}
	}

	private Handler handler = new ItemClickHandler(this);

	private void bindViews() {
		moveNumText = (TextView) rootView.findViewById(R.id.tv_move_num);
		cardNumText = (TextView) rootView.findViewById(R.id.tv_card_num);
		knowNumText = (TextView) rootView.findViewById(R.id.tv_know_num);
		chatNumText = (TextView) rootView.findViewById(R.id.tv_chat_num);
		joinNumText = (TextView) rootView.findViewById(R.id.tv_join_num);

		// Appending an empty string turns the count into text; passing the int itself to setText
		// would be read as a string resource id.
		moveNumText.setText(moveNum + "");
		cardNumText.setText(cardNum + "");
		knowNumText.setText(knowNum + "");
		chatNumText.setText(chatNum + "");

		if (joinDays != -1) {
			// For joinDays 12 the row reads "已加入 12 天".
			joinNumText.setText("已加入 " + joinDays + " 天");
			rootView.findViewById(R.id.ll_join).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.ll_join).setVisibility(View.GONE);
		}
		
		// When enabled, a blank MedalInfo is appended as the add item. It is added to a fresh copy
		// of items on each bind, so binding again does not add it twice.
		shownItems = new ArrayList<MedalInfo>(items);
		if (showAddItem) {
			shownItems.add(new MedalInfo());
		}
		listView = (ListView) rootView.findViewById(R.id.lv_list);
		adapter = new MedalAdapter(getActivity(), handler);
		adapter.setData(shownItems);
		adapter.setShowMore(showAddItem);
		listView.setAdapter(adapter);
		updateListHeight();

		scrollView = (UserMainChildrenScrollView) rootView.findViewById(R.id.sv);
		scrollView.setCscListener(callback);

		contentReady = true;
		
		updateRiceGroupHead();
	}
	
	private void updateRiceGroupHead() {
		if (riceGroupHeadVisible) {
			rootView.findViewById(R.id.tv_ricegroup_head).setVisibility(View.VISIBLE);
		} else {
			rootView.findViewById(R.id.tv_ricegroup_head).setVisibility(View.GONE);
		}
	}

	// the list sits inside a scroll view, so its height is set to fit all items
	private void updateListHeight() {
		// Every row is assumed to be the same height, so if the adapter reports 4 rows, the list
		// is set to 4 × dpToPx(120.6) pixels.
		listHeight = adapter.getCount() * getItemHeight();
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = listHeight;
		listView.setLayoutParams(params);
	}

	private int getItemHeight() {
		// The row height is fixed in dp and converted with the device density, so it must match
		// the medal row layout for the list to fit.
		return DensityUtil.dpToPx(120.6f);
	}

	@Override
	public void refresh() {
		super.refresh();
		if (contentReady) {
			scrollView.smoothScrollTo(0, 0);
			// smoothScrollTo animates, so the offset reads 0 straight away only when the view was
			// already at the top; in that case the callback is told 0 directly.
			if (scrollView.getScrollY() == 0) {
				callback.onScrolled(0);
			}
		}
	}

	public void setJoinDays(int joinDays) {
		this.joinDays = joinDays;
	}

	public void setCounts(int moveNum, int cardNum, int konwNum, int chatNum) {
		this.moveNum = moveNum;
		this.cardNum = cardNum;
		this.knowNum = konwNum;
		this.chatNum = chatNum;
	}

	public void setCallback(ScrollListener callback) {
		this.callback = callback;
	}

	public void setItems(List<MedalInfo> items) {
		this.items = items;
	}
	
	public void setShowAddItem(boolean showAddItem) {
		this.showAddItem = showAddItem;
	}

	
	@Override
	public void release() {
		super.release();
		if (contentReady) {
			// On release the view jumps to the top without animation.
			scrollView.scrollTo(0, 0);
		}
	}

	public void setRiceGroupHeadVisible(boolean riceGroupHeadVisible) {
		this.riceGroupHeadVisible = riceGroupHeadVisible;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery attaches the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.better_self_page, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindViews();		
		contentReady = true;
	}
}
