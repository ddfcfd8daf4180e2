/*
 * Shows the logged-in account's rice records as a paged list, fetching 20 at a time from an offset
 * equal to the number already loaded. The first resume sends the initial request. loadMore asks
 * for the next page unless the state is no data or finished, and tapping the footer's error area
 * retries. groupByDay buckets records into per-day groups appended to dateGroups. updateFooter
 * maps the load state to the footer and the page background.
 */
package com.dalmetia.ricedonate.im;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.self.adapter.RiceAdapter;
import com.dalmetia.ricedonate.self.common.DateGroup;
import com.dalmetia.ricedonate.self.common.FooterStatusView;
import com.dalmetia.ricedonate.self.common.LoadState;
import com.dalmetia.ricedonate.self.common.RiceRecord;
import com.dalmetia.ricedonate.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RiceFragActivity extends  MBaseActivity implements View.OnClickListener {
	
	private Button backButton;
	private Context context;
	private ListView listView;
	private View footerView;
	private FooterStatusView footerHolder;
	List dateGroups = new ArrayList();
	List riceList = new ArrayList();
	LoadState state = LoadState.NORMAL;
	long requestTime;
	RiceAdapter adapter;
	Handler handler = new RiceHandler(this);
	private View rootView;
	private boolean firstLoad = true;
	
	/** 按天将记录分组，追加到dateGroups */
	static void groupByDay(RiceFragActivity activity, List list) {
		// An empty list adds nothing. Consecutive records on the same day share one group: days A,
		// A, B give groups [A, A] and [B], and day A appearing again after B starts another group.
		if (list.size() != 0) {
			// Record times are multiplied by 1000 before every day comparison and before being
			// stored as a group time.
			long time = ((RiceRecord) list.get(0)).getTime() * 1000L;
			DateGroup group = new DateGroup();
			for (int i = 0; i < list.size(); i++) {
				RiceRecord record = (RiceRecord) list.get(i);
				if (DateUtil.compareDay(record.getTime() * 1000L, time) == 0) {
					// The first record always matches its own time, so the first group's time is
					// set here.
					group.time = time;
					group.records.add(record);
				} else {
					activity.dateGroups.add(group);
					group = new DateGroup();
					time = group.time = record.getTime() * 1000L;
					group.records.add(record);
				}
			}
			// The last open group is added after the loop.
			activity.dateGroups.add(group);
		}
	}
	
	final void updateFooter() {
		// NODATA shows an empty-state message; every other state goes to the footer, and
		// FINISH_END also switches the page to a different background colour.
		if(state == LoadState.NODATA){
			footerHolder.showMessage(R.drawable.self_rice_nodata, "你木有大米啦，赶紧去赚取大米吧");
		}else{
			footerHolder.setState(state);
			if(state.equals(LoadState.FINISH_END)){
				rootView.setBackgroundColor(getResources().getColor(R.color.eaebeb));
			}else{
				rootView.setBackgroundColor(getResources().getColor(R.color.white));
			}
		}
	}
	
	private void requestRice() {
		requestTime = System.currentTimeMillis();
		long t = requestTime;
		HashMap params = new HashMap();
		params.put("uid", AccountManager.getInstance().getUid());
		// The offset is the number of records already loaded, so after one full page the next
		// request starts at 20.
		params.put("start", String.valueOf(riceList.size()));
		params.put("limit", String.valueOf(20));
		RequestManager requestManager = RequestManager.getInstance();
		requestManager.request(27,params,new RiceListCallback(this, t));
	}
	
	public final void loadMore() {
		// No request once the list is empty or fully loaded; otherwise the footer shows the normal
		// state before requesting.
		if ((state == LoadState.NODATA) || state == LoadState.FINISH_END) {
			return;
		}
		state = LoadState.NORMAL;
		footerHolder.setState(state);
		requestRice();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		setContentView(R.layout.rice_frag_page);
		this.rootView = this.findViewById(R.id.root);
		this.backButton = ((Button)this.findViewById(R.id.btn_back));
		this.backButton.setOnClickListener(this);
		((TextView)this.findViewById(R.id.title)).setText("米粒流水");
		this.listView = ((ListView)this.findViewById(R.id.lv_list));
		this.footerView = this.getLayoutInflater().inflate(R.layout.self_list_footer, null);
		this.footerHolder = new FooterStatusView(this.footerView);
		this.footerView.findViewById(R.id.ll_error).setOnClickListener(this);
		this.listView.addFooterView(this.footerView);
		this.listView.setOnScrollListener(new RiceScrollListener(this));
		this.adapter = new RiceAdapter(context);
		this.dateGroups.clear();
		firstLoad = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only the first resume sends the initial request; later resumes just rebind the adapter
		// and refresh the footer.
		if (firstLoad) {
			firstLoad = false;
			requestRice();
		}
		this.listView.setAdapter(this.adapter);
		updateFooter();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending handler messages for codes 0 to 4 are removed so none is handled after
		// destruction.
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(4);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
			return;
		case R.id.ll_error:
			// A tap on the error footer resets the state and requests again from the current
			// offset.
			this.state = LoadState.NORMAL;
			this.updateFooter();
			this.requestRice();
			return;
		}
	}

}
