/*
 * Shows a paged list of the projects a user has favourited, with a header that shows the count and
 * a footer that shows the load state. onCreate wires the views and picks the user, onResume sends
 * the first page request once, and loadMore then asks for 20 more starting at the current list
 * size until finishLoading clears the busy flag. Static helpers fetch a project's detail, news,
 * experts, donations and comments as five separate requests. onDetailPartLoaded records each
 * result in static flags and opens the detail page once all five are in. Any failure closes the
 * dialog and clears the flags.
 */
package com.dalmetia.ricedonate.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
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
public class FavProjectActivity extends MBaseActivity implements View.OnClickListener {
	private Button backButton;
	
	private ListView listView;

	Context context;
	ProjectListAdapter adapter;

	private View footerView;
	private FooterStatusView footerStatus;

	LoadingDialog loadingDialog;
	
	private View headerView;
	private TextView countText;

	/**
	 * Raw list whose size is the paging offset sent by loadMore; in this class it is only read for
	 * its size and cleared in onCreate.
	 */
	List projects = new ArrayList<>();

	/**
	 * Drives the footer text; refresh refuses to load while this is NODATA or FINISH.
	 */
	LoadState loadState = LoadState.NORMAL;
	
	/**
	 * Set by loadMore and cleared only by finishLoading, so refresh cannot start a second page
	 * request while one is in flight.
	 */
	boolean loading = false;

	Handler handler = new ActivityHandler(this);
	String userId;

	/**
	 * Each request stores the send time here and hands the same value to its callback; a newer
	 * request overwrites the field, so only the newest stamp matches it.
	 */
	long listRequestTime;
	long detailRequestTime;

	/**
	 * Comments start from last_comment_time "0", and uid is added only when someone is logged in,
	 * unlike the other detail requests, which always send it.
	 */
	static void requestComments(FavProjectActivity activity, int projectId) {
		// Only the comments request stamps detailRequestTime, so it is the only detail part that
		// carries a time to its callback.
		activity.detailRequestTime = System.currentTimeMillis();
		long expectRequestTime = activity.detailRequestTime;
		HashMap params = new HashMap<>();
		params.put("project_id", String.valueOf(projectId));
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}
		params.put("last_comment_time", "0");
		RequestManager.getInstance().sendRequest(2, params, new ActivityCommentsCallback(activity, expectRequestTime));
	}
	
	/**
	 * Shrinks prefix and suffix to half size so the count stands out, e.g. "你已收藏 " + "12" + " 个项目"
	 * gives end=5, count_end=7, suffix_end=11, and spans over [0,5) and [7,11) leave the digits at
	 * full size.
	 */
	final void setHighlightedCount(String prefix, String count, String suffix) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(prefix);
		int end = builder.length();
		builder.append(count);
		int count_end = builder.length();
		builder.append(suffix);
		int suffix_end = builder.length();
		builder.setSpan(new RelativeSizeSpan(0.5f), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new RelativeSizeSpan(0.5f), count_end, suffix_end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		countText.setText(builder);
	}
	
	/**
	 * NODATA gets a fixed hint text instead of a state; every other state is passed to the footer
	 * view as is.
	 */
	final void showFooterState() {
		if (loadState == LoadState.NODATA) {
			footerStatus.setText("赶紧去看看新的项目吧");
		} else {
			footerStatus.setState(loadState);
		}
	}

	/**
	 * Asks for the first 20 news entries only (start 0), with proto_ver "3".
	 */
	static void requestNews(FavProjectActivity activity, int projectId) {
		HashMap params = new HashMap<>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("start", String.valueOf(0));
		params.put("limit", String.valueOf(20));
		params.put("project_id", String.valueOf(projectId));
		params.put("proto_ver", "3");
		RequestManager.getInstance().sendRequest(3, params, new ActivityNewsCallback(activity));
	}
	
	/**
	 * Clearing the field makes the next showLoading build a new dialog, and makes a second call do
	 * nothing.
	 */
	final void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	static void requestExperts(FavProjectActivity activity, int projectId) {
		HashMap params = new HashMap<>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("start", String.valueOf(0));
		params.put("limit", String.valueOf(20));
		params.put("project_id", String.valueOf(projectId));
		RequestManager.getInstance().sendRequest(116, params, new ActivityExpertsCallback(activity));
	}
	
	/**
	 * Lets onResume send the first page request only once, however often the activity resumes.
	 */
	private boolean firstLoad = true;

	/**
	 * Taken from the "count" extra in onCreate and shown in the title and header; list loads do
	 * not change it.
	 */
	int favCount = 0;
	
	/**
	 * Offset paging: start is the number of projects already held, so with 40 loaded it asks for
	 * items 40 to 59.
	 */
	private void loadMore() {
		loading = true;
		listRequestTime = System.currentTimeMillis();
		long expectRequestTime = listRequestTime;
		
		HashMap params = new HashMap<>();
		params.put("uid", userId);
		params.put("start", String.valueOf(projects.size()));
		params.put("limit", String.valueOf(20));
		
		RequestManager.getInstance().sendRequest(28, params, new ProjectListCallback(this, expectRequestTime));
	}

	static void requestDetail(FavProjectActivity activity, int projectId) {
		HashMap params = new HashMap<>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("project_id", String.valueOf(projectId));
		RequestManager.getInstance().sendRequest(1017, params, new ActivityDetailCallback(activity));
	}

	/**
	 * Ends a list load and redraws the footer for whatever loadState now holds.
	 */
	static void finishLoading(FavProjectActivity activity) {
		activity.loading = false;
		activity.showFooterState();
	}

	static void requestDonations(FavProjectActivity activity, int projectId) {
		HashMap params = new HashMap<>();
		params.put("start", String.valueOf(0));
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("limit", String.valueOf(20));
		params.put("project_id", String.valueOf(projectId));
		RequestManager.getInstance().sendRequest(7, params, new ActivityDonationsCallback(activity));
	}

	// Marks one part of the project detail as loaded; opens the detail page once every part is in.
	static void onDetailPartLoaded(FavProjectActivity activity, int part) {
		// Part codes are 0 detail, 1 news, 2 experts, 3 donations and 4 comments; any other value
		// sets no flag but still runs the completion check.
		switch (part) {
		case 0:
			ActivityDetailLoadFlags.detailLoaded = true;
			break;
		case 1:
			ActivityDetailLoadFlags.newsLoaded = true;
			break;
		case 2:
			ActivityDetailLoadFlags.expertsLoaded = true;
			break;
		case 3:
			ActivityDetailLoadFlags.donationsLoaded = true;
			break;
		case 4:
			ActivityDetailLoadFlags.commentsLoaded = true;
			break;
		default:
			break;
		}
		if (ActivityDetailLoadFlags.allLoaded()) {
			// Flags are static and so shared by every instance; they are cleared before leaving so
			// the next project starts with none set.
			ActivityDetailLoadFlags.reset();
			activity.dismissLoading();
			activity.startActivity(new Intent(activity, ProgramDetailPage2.class));
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	/**
	 * One failed part aborts the whole detail load: the dialog closes, a toast names the failed
	 * part, and all flags are cleared so parts that already arrived do not count toward the next
	 * attempt.
	 */
	static void onDetailPartFailed(FavProjectActivity activity, int part) {
		activity.dismissLoading();
		switch (part) {
		case 0:
			ToastHelper.showToast(activity, "详细数据请求异常", false);
			break;
		case 1:
			ToastHelper.showToast(activity, "动态数据请求异常", false);
			break;
		case 2:
			ToastHelper.showToast(activity, "专家数据请求异常", false);
			break;
		case 3:
			ToastHelper.showToast(activity, "捐赠数据请求异常", false);
			break;
		case 4:
			ToastHelper.showToast(activity, "评论数据请求异常", false);
			break;
		default:
			break;
		}
		ActivityDetailLoadFlags.reset();
	}

	/**
	 * Reuses an existing dialog and creates one only when none is held; it needs context, which
	 * onCreate sets. The cancel listener is replaced on every call.
	 */
	static void showLoading(FavProjectActivity activity) {
		ActivityLoadingCancelListener cancelListener = new ActivityLoadingCancelListener(activity);
		if (activity.loadingDialog == null) {
			activity.loadingDialog = LoadingDialog.create(activity.context);
		}
		activity.loadingDialog.setOnCancelListener(cancelListener);
		activity.loadingDialog.show();
	}

	/**
	 * No currentTimeMillis value is 0, so clearing the field makes any stamp still held by a
	 * comments callback stop matching.
	 */
	static void resetDetailRequestTime(FavProjectActivity activity) {
		activity.detailRequestTime = 0L;
	}
	
	public final void refresh() {
		// Ignores the call when the list has ended, is empty, or is already loading, so repeated
		// calls add no duplicate requests.
		if (loadState == LoadState.NODATA || loadState == LoadState.FINISH || loading) return;
		loadState = LoadState.NORMAL;
		footerStatus.setState(loadState);
		loadMore();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		
		// The footer's error row retries at once; unlike refresh, it does not check loading or
		// loadState first.
		case R.id.ll_error:
			loadState = LoadState.NORMAL;
			showFooterState();
			loadMore();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
	    super.onCreate(bundle);
	    context = this;
	    
	    setContentView(R.layout.selfpage);
	    Intent intent = getIntent();
	    favCount = intent.getIntExtra("count", 0);
	    // Shows another user's favourites when a "uid" extra is given; otherwise it falls back to
	    // the logged-in account.
	    if (intent.hasExtra("uid")) {
	    	userId = intent.getStringExtra("uid");
	    } else {
	    	userId = AccountManager.getInstance().getUid();
	    }
	    
	    backButton = (Button) findViewById(R.id.btn_back);
	    backButton.setOnClickListener(this);
	    
	    TextView titleText = (TextView) findViewById(R.id.title);
	    titleText.setText(""+favCount + " 个"+"收藏项目");
		
		listView = (ListView) findViewById(R.id.lv_list);
		footerView = getLayoutInflater().inflate(R.layout.self_list_footer, null);
		footerStatus = new FooterStatusView(footerView);
		footerView.findViewById(R.id.ll_error).setOnClickListener(this);

		// Header and footer are added here, before onResume calls setAdapter, because older
		// ListView versions accept header and footer views only before an adapter is set.
		listView.addFooterView(footerView);
		
		headerView = getLayoutInflater().inflate(R.layout.fav_project_activity_list_head, null);

		countText = (TextView) headerView.findViewById(R.id.tv_count);
		listView.addHeaderView(headerView);
		
		listView.setOnScrollListener(new ActivityScrollListener(this));
		
		adapter = new ProjectListAdapter(context);
		adapter.setHandler(handler);
		// Starts from an empty list so the first loadMore asks from offset 0.
		projects.clear();
		firstLoad = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending messages 0 to 4 so the handler does not act for an activity that is
		// gone.
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(4);
		// Closes the dialog so it does not outlive the activity's window.
		dismissLoading();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    if (firstLoad) {
	    	firstLoad = false;
	    	loadMore();
	    }
	    // Uses the "你已收藏" wording when the list is the logged-in user's own, and "已收藏" for someone
	    // else's.
	    if (userId.equals(AccountManager.getInstance().getUid())) {
	    	setHighlightedCount("你已收藏 ", String.valueOf(favCount), " 个项目");
	    } else {
	    	setHighlightedCount("已收藏 ", String.valueOf(favCount), " 个项目");
	    }
		// The adapter is attached and refreshed on every resume, so data that changed while paused
		// shows on return.
		listView.setAdapter(adapter);
		showFooterState();
		adapter.notifyDataSetChanged();
	}
}
