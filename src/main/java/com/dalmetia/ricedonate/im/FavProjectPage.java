/*
 * Fragment form of the favourites list, used once per tab and told before display which status to
 * load and for which user. The first page request waits until the fragment is both shown
 * (onPageShow) and has its views (onViewCreated), whichever comes last. Paging, footer state, the
 * five-part project detail load and the loading dialog work as in the activity version, but the
 * list is filtered by tabType and messages go through the fragment's context. Detail-part results
 * are tracked in static flags shared by all instances of this page.
 */
package com.dalmetia.ricedonate.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.program.page.ProgramDetailPage2;
import com.dalmetia.ricedonate.self.footer.FooterStatusView;
import com.dalmetia.ricedonate.self.footer.LoadState;
import com.dalmetia.ricedonate.self.adapter.ProjectListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unchecked")
public class FavProjectPage extends BaseFragment implements View.OnClickListener {
	private View rootView;
	
	private ListView listView;

	Context context;
	ProjectListAdapter adapter;

	private View footerView;
	private FooterStatusView footerStatus;

	LoadingDialog loadingDialog;
	
	private View headerView;
	TextView countText;

	/**
	 * Its size is the start offset for the next page; in this class it is only read.
	 */
	List projects = new ArrayList<>();

	LoadState loadState = LoadState.NORMAL;
	
	boolean loading = false;

	Handler handler = new PageHandler(this);
	String userId;

	long listRequestTime;
	/**
	 * Stamped only by requestComments; resetDetailRequestTime sets it to 0 so no earlier stamp
	 * matches.
	 */
	long detailRequestTime;

	static void requestComments(FavProjectPage page, int projectId) {
		page.detailRequestTime = System.currentTimeMillis();
		long expectRequestTime = page.detailRequestTime;
		HashMap params = new HashMap<>();
		params.put("project_id", String.valueOf(projectId));
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}
		params.put("last_comment_time", "0");
		RequestManager.getInstance().sendRequest(2, params, new PageCommentsCallback(page, expectRequestTime));
	}

	/**
	 * Same half-size styling as the activity's version, written to the header TextView; countText
	 * is set in onViewCreated, so this must not run before it.
	 */
	static void setHighlightedCount(FavProjectPage page, String prefix, String count, String suffix) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(prefix);
		int end = builder.length();
		builder.append(count);
		int count_end = builder.length();
		builder.append(suffix);
		int suffix_end = builder.length();
		builder.setSpan(new RelativeSizeSpan(0.5f), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new RelativeSizeSpan(0.5f), count_end, suffix_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		page.countText.setText(builder);
	}

	static void requestNews(FavProjectPage page, int projectId) {
		HashMap params = new HashMap<>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("start", String.valueOf(0));
		params.put("limit", String.valueOf(20));
		params.put("project_id", String.valueOf(projectId));
		params.put("proto_ver", "3");
		RequestManager.getInstance().sendRequest(3, params, new PageNewsCallback(page));
	}

	static void requestExperts(FavProjectPage page, int projectId) {
		HashMap params = new HashMap<>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("start", String.valueOf(0));
		params.put("limit", String.valueOf(20));
		params.put("project_id", String.valueOf(projectId));
		RequestManager.getInstance().sendRequest(116, params, new PageExpertsCallback(page));
	}

	/**
	 * tabType 0 gets a hint to browse projects, and any other tab gets an encouraging message for
	 * having none finished.
	 */
	final void showFooterState() {
		if (loadState == LoadState.NODATA) {
			if (tabType == 0) {
				footerStatus.setText("赶紧去公益项目页看看吧");
			} else {
				footerStatus.setText("你还没有完成项目呢，加油！");
			}
		} else {
			footerStatus.setState(loadState);
		}
	}

	static void requestDetail(FavProjectPage page, int projectId) {
		HashMap params = new HashMap<>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("project_id", String.valueOf(projectId));
		RequestManager.getInstance().sendRequest(1017, params, new PageDetailCallback(page));
	}
	
	/**
	 * Nulling the field lets showLoading build a fresh dialog next time.
	 */
	final void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	static void requestDonations(FavProjectPage page, int projectId) {
		HashMap params = new HashMap<>();
		params.put("start", String.valueOf(0));
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("limit", String.valueOf(20));
		params.put("project_id", String.valueOf(projectId));
		RequestManager.getInstance().sendRequest(7, params, new PageDonationsCallback(page));
	}
	
	/**
	 * Cleared by whichever of onPageShow and onViewCreated sends the first page request, so it
	 * goes out only once.
	 */
	private boolean firstLoad = true;

	int favCount = 0;
	
	/**
	 * Requests 20 items from the current list size; tabType 0 asks for "ongoing" projects, and
	 * every other value asks for "donated" ones.
	 */
	private void loadMore() {
		loading = true;
		listRequestTime = System.currentTimeMillis();
		long expectRequestTime = listRequestTime;
		
		HashMap params = new HashMap<>();
		params.put("uid", userId);
		params.put("start", String.valueOf(projects.size()));
		params.put("limit", String.valueOf(20));
		if (tabType == 0) {
			params.put("project_status", "ongoing");
		} else {
			params.put("project_status", "donated");
		}
		
		RequestManager.getInstance().sendRequest(34, params, new FavPageListCallback(this, expectRequestTime));
	}

	static void finishLoading(FavProjectPage page) {
		page.loading = false;
		page.showFooterState();
	}

	// Marks one part of the project detail as loaded; opens the detail page once every part is in.
	static void onDetailPartLoaded(FavProjectPage page, int part) {
		// Part codes: 0 detail, 1 news, 2 experts, 3 donations, 4 comments; other values only
		// rerun the check.
		switch (part) {
		case 0:
			PageDetailLoadFlags.detailLoaded = true;
			break;
		case 1:
			PageDetailLoadFlags.newsLoaded = true;
			break;
		case 2:
			PageDetailLoadFlags.expertsLoaded = true;
			break;
		case 3:
			PageDetailLoadFlags.donationsLoaded = true;
			break;
		case 4:
			PageDetailLoadFlags.commentsLoaded = true;
			break;
		default:
			break;
		}
		if (PageDetailLoadFlags.allLoaded()) {
			// Clears the shared flags before starting the detail page; unlike the activity
			// version, no transition animation is set.
			PageDetailLoadFlags.reset();
			page.dismissLoading();
			Intent intent = new Intent(page.context, ProgramDetailPage2.class);
			page.context.startActivity(intent);
		}
	}

	/**
	 * Any failed part closes the dialog, shows a toast naming that part, and clears every flag so
	 * the next attempt starts from nothing.
	 */
	static void onDetailPartFailed(FavProjectPage page, int part) {
		page.dismissLoading();
		switch (part) {
		case 0:
			ToastHelper.showToast(page.context, "详细数据请求异常", false);
			break;
		case 1:
			ToastHelper.showToast(page.context, "动态数据请求异常", false);
			break;
		case 2:
			ToastHelper.showToast(page.context, "专家数据请求异常", false);
			break;
		case 3:
			ToastHelper.showToast(page.context, "捐赠数据请求异常", false);
			break;
		case 4:
			ToastHelper.showToast(page.context, "评论数据请求异常", false);
			break;
		default:
			break;
		}
		PageDetailLoadFlags.reset();
	}

	/**
	 * Uses page.context, which is set only at the end of onViewCreated, so this must not run
	 * before the view exists.
	 */
	static void showLoading(FavProjectPage page) {
		PageLoadingCancelListener cancelListener = new PageLoadingCancelListener(page);
		if (page.loadingDialog == null) {
			page.loadingDialog = LoadingDialog.create(page.context);
		}
		page.loadingDialog.setOnCancelListener(cancelListener);
		page.loadingDialog.show();
	}

	static void resetDetailRequestTime(FavProjectPage page) {
		page.detailRequestTime = 0L;
	}
	
	public final void refresh() {
		// Returns early for ended or empty lists and while a page is loading.
		if (loadState == LoadState.NODATA || loadState == LoadState.FINISH || loading) return;
		loadState = LoadState.NORMAL;
		footerStatus.setState(loadState);
		loadMore();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Retry from the footer's error row, sent without checking loading.
		case R.id.ll_error:
			loadState = LoadState.NORMAL;
			showFooterState();
			loadMore();
			break;
		}
	}
	
	private boolean resumed = false;
	private boolean viewCreated = false;
	
	/**
	 * Stays -1 unless setTabType is called; with -1, loadMore asks for "donated" projects.
	 */
	int tabType = -1;
	
	/**
	 * Must be called before the page is shown, since loadMore and showFooterState read it.
	 */
	public final void setTabType(int type) {
		tabType = type;
	}
	
	public final void setUserId(String uid) {
		userId = uid;
	}
	
	@Override
	public final void onPageShow() {
		super.onPageShow();
		resumed = true;
		if (firstLoad && viewCreated) {
	    	firstLoad = false;
	    	loadMore();
	    }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

	    rootView = inflater.inflate(R.layout.fav_project_page, container, false);

	    return rootView;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	    listView = (ListView) rootView.findViewById(R.id.lv_list);
		footerView = getActivity().getLayoutInflater().inflate(R.layout.self_list_footer, null);
		footerStatus = new FooterStatusView(footerView);
		footerView.findViewById(R.id.ll_error).setOnClickListener(this);

		listView.addFooterView(footerView);
		
		headerView = getActivity().getLayoutInflater().inflate(R.layout.fav_project_activity_list_head, null);

		countText = (TextView) headerView.findViewById(R.id.tv_count);
		listView.addHeaderView(headerView);
		
		listView.setOnScrollListener(new PageScrollListener(this));
		
		adapter = new ProjectListAdapter(getActivity());
		adapter.setHandler(handler);
		
		// The adapter is attached before the first loadMore, so results added by the callbacks
		// show right away.
		listView.setAdapter(adapter);
		adapter.setHandler(handler);
		// Covers the case where the page was shown before its views existed.
		if (resumed && firstLoad) {
	    	firstLoad = false;
	    	loadMore();
	    }
		// Set after the possible first loadMore; that method does not use context, but showLoading
		// and the detail callbacks do.
		context = getActivity();
		
		viewCreated = true;
	}
}
