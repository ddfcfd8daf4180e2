/*
 * Fragment that lists a user's projects in a ListView sized to sit fully inside a
 * UserMainChildrenScrollView. onViewCreated reads the values given to setUserId, setSortMode,
 * markOtherUser, setShowRiceGroup and setScrollListener, so these must be called before the view
 * is created. The first load waits until the page is both created and shown. Whichever of
 * onViewCreated and onPageShown sees both conditions second calls loadData, once. loadData pages
 * by the current item count and passes the request time to FavProjectCallback, while resizeList
 * and updateEmptyView keep the list height and the empty footer in step with the results.
 */
package com.dalmetia.ricedonate.im.mainpage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.framework.network.NetworkManager;
import com.dalmetia.ricedonate.framework.widgets.DialogUtil;
import com.dalmetia.ricedonate.program.model.EmptyStateView;
import com.dalmetia.ricedonate.program.model.ProjectStatus;
import com.dalmetia.ricedonate.self.adapter.ProjectAdapter;
import com.dalmetia.ricedonate.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavProjectUserMainPage extends BaseFragment implements View.OnClickListener {
	List items = new ArrayList();
	private String userId;

	ListView listView;
	ProjectAdapter adapter;
	Handler handler = new FavProjectHandler(this);
	/**
	 * Load state of the list; updateEmptyView acts only on NODATA and FINISH.
	 */
	ProjectStatus status = ProjectStatus.NORMAL;
	/**
	 * Time of the latest loadData call; each request's callback keeps the value from when it was
	 * sent, while this field moves on with later calls.
	 */
	long requestTime;
	/**
	 * Cleared by whichever of onPageShown and onViewCreated starts the first load, so that load
	 * happens only once.
	 */
	private boolean firstLoad = true;
	private View footerView;
	private EmptyStateView emptyView;

	private boolean visible = false;

	private boolean created = false;

	private View rootView;

	private UserMainChildrenScrollView scrollView;
	private ScrollListener scrollListener;

	private boolean statusFilterOff = false;

	private boolean ownPage = true;

	private int sortMode = 0;

	View headerView;

	private boolean showRiceGroup = false;

	/**
	 * 按条目数重新计算列表高度，使其在外层滚动视图中完整展开
	 */
	static void resizeList(FavProjectUserMainPage page) {
		// Row height is half the screen width minus 16dp, times 0.7, plus 24dp, truncated, plus 2
		// px; the dividers between rows, the header height and emptyOffset are then added. With
		// width 1080 and 16dp and 24dp at 48 and 72 px, (540-48)*0.7+72 = 416.4, giving 418 per
		// row; 3 rows, a 1 px divider, a 100 px header and offset 0 give 1254+2+100 = 1356.
		int count = page.adapter.getCount();
		WindowManager windowManager = (WindowManager) page.context.getSystemService("window");
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		page.screenHeight = metrics.heightPixels;
		page.listHeight = ((int) ((metrics.widthPixels / 2 - ToastUtil.dipToPx(page.getActivity(), 16.0F)) * 0.7
				+ ToastUtil.dipToPx(page.getActivity(), 24.0F)) + 1 + 1) * count
				+ page.listView.getDividerHeight() * (page.adapter.getCount() - 1) + page.headerView.getHeight()
				+ page.emptyOffset;
		ViewGroup.LayoutParams layoutParams = page.listView.getLayoutParams();
		layoutParams.height = page.listHeight;
		page.listView.setLayoutParams(layoutParams);
	}

	/**
	 * Uses the page's context, which is assigned only in onViewCreated.
	 */
	static void openDialog(FavProjectUserMainPage page) {
		Context context = page.context;
		new FavProjectDialogListener(page);
		DialogUtil.showDialog(context);
	}

	static void ignoreEvent() {
	}

	public final void setUserId(String userId) {
		this.userId = userId;
	}

	public final void setShowRiceGroup(boolean showRiceGroup) {
		this.showRiceGroup = showRiceGroup;
	}

	public final void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	/**
	 * 记录是否为当前显示
	 */
	@Override
	public final void onPageShown() {
		super.onPageShown();
		visible = true;
		if (created) {
			scrollView.smoothScrollTo(0, 0);
			// When the view is already at the top, the listener is told offset 0 directly instead
			// of waiting for a scroll.
			if (scrollView.getScrollY() == 0) {
				scrollListener.onScroll(0);
			}
		}
		if (firstLoad && created) {
			firstLoad = false;
			loadData();
		}
	}

	@Override
	public final void onPageHidden() {
		super.onPageHidden();
		if (created) {
			// Jumps to the top without animation, so the page reopens at the top.
			scrollView.scrollTo(0, 0);
		}
	}

	public final void reload() {
		loadData();
	}

	public final void setDonatedMode() {
		// Any mode other than 0, including the default -1 and this 1, requests donated projects in
		// loadData and picks the own-page or other-user empty text.
		mode = 1;
	}
	
	public final void disableStatusFilter() {
		statusFilterOff = true;
	}
	
	public final void markOtherUser() {
		ownPage = false;
	}

	int listHeight = 0;
	int screenHeight;
	int emptyOffset = 0;

	private int mode = -1;

	final void updateEmptyView() {
		if (status == ProjectStatus.NODATA) {

			// Mode 0 gets the browse prompt; every other mode picks its text by whether this is
			// the user's own page.
			if (mode == 0) {
				emptyView.showEmpty("赶紧去公益项目页看看吧", R.drawable.no_msg);
			} else {
				if (ownPage) {
					emptyView.showEmpty("你还没有完成项目呢，加油！", R.drawable.no_msg);
				} else {
					emptyView.showEmpty("TA 什么也没捐", R.drawable.no_msg);
				}
			}
			// resizeList adds this 223dp footer height to the list height; FINISH resets it to 0,
			// and other statuses leave it unchanged.
			emptyOffset = ToastUtil.dipToPx(getActivity(), 223.0F);
		}
		if (status == ProjectStatus.FINISH) {
			emptyView.hide();

			emptyOffset = 0;
		}

	}

	private void loadData() {
		requestTime = System.currentTimeMillis();
		long mTime = requestTime;
		HashMap paramsMap = new HashMap();
		paramsMap.put("uid", userId);
		// The paging offset is the number of items already held, e.g. with 40 items loaded the
		// request asks for start 40 and limit 20.
		int start = items.size();
		paramsMap.put("start", String.valueOf(start));
		paramsMap.put("limit", String.valueOf(20));
		// With the filter off, no project_status is sent at all.
		if (!statusFilterOff) {
			if (mode == 0) {
				paramsMap.put("project_status", "ongoing");
			} else {
				paramsMap.put("project_status", "donated");
			}
		}
		
		NetworkManager.getInstance().request(34, paramsMap, new FavProjectCallback(this, mTime));
	}


	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ll_error:
			// Retry from the error footer resets the status to NORMAL, which updateEmptyView
			// leaves untouched, and loads again from the current offset.
			status = ProjectStatus.NORMAL;
			updateEmptyView();
			loadData();
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fav_project_user_main_page,
				container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (ListView) rootView.findViewById(R.id.lv_list);
		footerView = getActivity().getLayoutInflater().inflate(
				R.layout.program_list_footer_friend, null);
		emptyView = new EmptyStateView(footerView);
		footerView.findViewById(R.id.ll_error).setOnClickListener(this);
		// The footer and header are added before setAdapter, which older Android versions require.
		listView.addFooterView(footerView);
		headerView = getActivity().getLayoutInflater().inflate(R.layout.user_main_children_head, null);
		listView.addHeaderView(headerView);
		adapter = new ProjectAdapter(getActivity());
		adapter.setHandler(handler);
		if (ownPage) {
			adapter.setOwnPage(true);
		} else {
			adapter.setOwnPage(false);
		}
		adapter.setSortMode(sortMode);
		listView.setAdapter(adapter);
		scrollView = (UserMainChildrenScrollView) rootView
				.findViewById(R.id.sv);
		// scrollListener must already be set at this point; onPageShown also calls it once the
		// page is created.
		scrollView.setCscListener(scrollListener);
		scrollView.setSListener(new PageScrollListener(this));

		if(showRiceGroup){
			headerView.findViewById(R.id.tv_ricegroup_head).setVisibility(View.VISIBLE);
		}else{
			headerView.findViewById(R.id.tv_ricegroup_head).setVisibility(View.GONE);
		}
		
		adapter.setHandler(handler);

		// Covers the case where the page was shown before its view existed.
		if (visible && firstLoad) {
			firstLoad = false;
			loadData();
		}
		
		// context is assigned only here, so resizeList and openDialog need the view to have been
		// created first.
		context =  getActivity();

		// Set last, so onPageShown scrolls or loads only after every view above exists.
		created = true;
		
	}

	Context context;
	

	public final void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
}
