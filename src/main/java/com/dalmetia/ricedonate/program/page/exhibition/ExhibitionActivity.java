/*
 * Shows a paged list of funding exhibitions. loadExhibitions asks the API for a page, and the
 * response callback posts either the parsed list or a failure to MessageHandler. The handler
 * appends the rows to items, which ExhibitionAdapter displays, and redraws the footer from
 * loadState. Scrolling to the footer calls loadMore for the next page, offset by the rows already
 * held, until a short page marks the list finished. requestTime is shared between calls so that
 * only the newest request's response is applied, and row clicks from the adapter come back to the
 * same handler.
 */
package com.dalmetia.ricedonate.program.page.exhibition;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.program.list.ExhibitionList;
import com.dalmetia.ricedonate.program.model.ProgramBanner;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.model.StateViewController.State;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class ExhibitionActivity extends MBaseActivity implements View.OnClickListener {

	private ExhibitionAdapter adapter;
	private ListView listView;
	private View footerView;
	private StateViewController footerController;
	/**
	 * Time of the latest request; each response callback compares its own start time with this
	 * value and ignores responses to requests that a newer one has superseded.
	 */
	private long requestTime;

	private int projectId;

	/**
	 * Every message is handled only after checking that the weakly referenced activity is still
	 * there; if it has been collected, the message is ignored.
	 */
	private class MessageHandler extends Handler {
		private WeakReference<ExhibitionActivity> activityRef;

		MessageHandler(ExhibitionActivity activity) {
			activityRef = new WeakReference<ExhibitionActivity>(activity);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			ExhibitionActivity activity = activityRef.get();
			if (activity != null)
				switch (msg.what) {
				// A page arrived. A page shorter than programPageCount marks the list finished:
				// for example, 7 rows with a page size of 20 sets FINISH, so loadMore stops
				// requesting.
				case 3:
					LoadingDialog.dismissLoading();
					List<ExhibitionList.Exhibition> retList = (List<ExhibitionList.Exhibition>) msg.obj;
					if (retList.size() < programPageCount)
						loadState = State.FINISH;
					// Rows are appended rather than replaced, and the adapter is handed this same
					// list.
					items.addAll(retList);
					adapter.setItems(items);
					adapter.notifyDataSetChanged();
					updateFooter();
					break;
				// Every failure path of the request ends here in ERROR, and updateFooter decides
				// how that is shown.
				case 4:
					LoadingDialog.dismissLoading();
					loadState = State.ERROR;
					updateFooter();
					break;
				case 15:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("用户数据获取错误");
					break;
				// The user's main page opens only when the payload is a UserProfile; the profile
				// is stored in DataCache and only its cache id goes into the intent.
				case 14:
					LoadingDialog.dismissLoading();
					if (null == msg.obj || !(msg.obj instanceof UserProfile))
						return;
					Intent intent = new Intent(activity, UserMainActivity.class);
					intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
					startActivity(intent);
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					break;
				// Row click from the adapter: arg1 holds the row position, which is used to find
				// the exhibition. Nothing opens when its banner has no click URL.
				case 100003: // 点击专场
					int index = msg.arg1;
					ProgramBanner b = items.get(index).toItem();
					if (!TextUtils.isEmpty(b.clickUrl)) {
						intent = new Intent(activity, BannerWebViewActivity.class);
						intent.putExtra("web_url", b.clickUrl);
						intent.putExtra("share_title", b.shareTitle);
						intent.putExtra("share_summary", b.shareSummary);
						intent.putExtra("share_img_url", b.shareImageUrl);
						intent.putExtra("share_url", b.shareUrl);
						intent.putExtra("share_weibo_summary", b.weiboSummary);
						intent.putExtra("share_weibo_img_url", b.weiboImageUrl);
						intent.putExtra("jump_back_name", b.title);
                        intent.putExtra("has_comment", true);
						intent.putExtra("has_close", true);
						activity.startActivity(intent);
					}
					break;
				default:
					break;
				}
		}
	}

	/**
	 * Every row fetched so far, in arrival order; its size is the start offset of the next page.
	 */
	private List<ExhibitionList.Exhibition> items = new ArrayList<ExhibitionList.Exhibition>();

	/**
	 * A state of 0 asks for rows from the first one, and any other value asks from items.size();
	 * for example, after two full pages of 20 the start is 40, with a limit of 20.
	 */
	private void loadExhibitions(final int state){
		LoadingDialog.showLoading(this);
        // 做一个标记
		requestTime = System.currentTimeMillis();
		// Captured so the callbacks can tell whether a newer request was sent in the meantime; if
		// one was, they post nothing.
		final long startTime = requestTime;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		if (state == 0) {
			params.put("start", "0");
		} else {
			params.put("start", items.size() +"");
		}
        params.put("proto_ver", "2");
		params.put("limit", programPageCount + "");

		ApiClient.getInstance().sendRequest(1005, params, new JsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (startTime == requestTime) {
					if(handler != null) handler.obtainMessage(4).sendToTarget();
                    Log.i("tracklog", "Track 333333 Fail");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// 过滤非最新
				if (startTime == requestTime) {
					try {
						// Only an error field of 0 counts as success; any other value, a missing
						// key or bad JSON caught below posts failure message 4.
						int serverResp = response.getInt("error");
						if (serverResp == 0) {
							Message msg = handler.obtainMessage(3);
							msg.obj = ExhibitionList.fromJsonArray(response.getJSONObject("data").getJSONArray("exhibits_list"));
                            // The share data used by the apply dialog is replaced on each
                            // successful page.
                            shareInfo = ShareInfo.parse(response.getJSONObject("data").getJSONObject("intro_share"));

							if(handler != null) msg.sendToTarget();
						} else {
							if(handler != null) handler.obtainMessage(4).sendToTarget();
                            Log.i("tracklog", "Track 11111 Fail");
						}
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
                        if (handler != null) {
                            handler.obtainMessage(4).sendToTarget();
                        }
                        Log.i("tracklog", "Track 22222 Fail");
					}
				}
			}
		});
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.special_show_page);
		projectId = getIntent().getIntExtra("project_id", 0);
		initViews();
		// Replaces the handler built at field initialisation and gives it to the adapter so row
		// clicks reach it; initViews has to run first because it creates the adapter.
		handler = new MessageHandler(this);
		adapter.setHandler(handler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        LoadingDialog.dismissLoading();
		// Pending messages are dropped and the handler is set to null, so callbacks that arrive
		// later skip posting and the adapter stops sending clicks.
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		adapter.clearHandler();
	}

	/* 初始化方法 */
	private void initViews() {
        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText("资助专场");
        findViewById(R.id.btn_back).setOnClickListener(this);
        ImageButton rightButton = (ImageButton) findViewById(R.id.btn_right);
        rightButton.setImageResource(R.drawable.ic_exhibition_more);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lv_list);

		// The footer shows the loading, error and no-data states through footerController, and its
		// retry view reloads from the first row.
		footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
		footerController = new StateViewController(footerView);
		footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
		listView.addFooterView(footerView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Fires when scrolling stops with the last position visible; ListView counts the
			// footer, so the footer row coming into view is what triggers loadMore.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == (view.getCount() - 1)) {
					loadMore();
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		adapter = new ExhibitionAdapter(this);
	}

	/**
	 * NORMAL while more pages may follow, FINISH after a short page, and ERROR after a failed
	 * request.
	 */
	private State loadState = State.NORMAL;
	/**
	 * Page size; it is sent as the limit and compared with the length of each returned page.
	 */
	private static final int programPageCount = 20;

	@Override
	protected void onResume() {
		super.onResume();

		// Only the first resume starts the initial load; later resumes just reattach the adapter
		// and refresh the footer.
		if (isFirstLoad) {
			footerController.showDefaultLoading(activity);
			isFirstLoad = false;
			loadExhibitions(0);
		}
		listView.setAdapter(adapter);
		updateFooter();
		adapter.notifyDataSetChanged();
	}

	private void updateFooter() {
        if (loadState == State.NODATA) {
            footerController.showNoDataWithTitle("");
        } else if (loadState == State.FINISH) {
            footerController.hideFinish();
        } else if (loadState == State.NORMAL) {
            footerController.showDefaultLoading(activity);
        } else if (loadState == State.ERROR) {
            // With no rows the footer shows its error view; with rows, the footer is detached and
            // reattached 500 ms later through the handler, and no error view is shown.
            if (items.size() == 0) {
                footerController.showDefaultError();
            } else {
                listView.removeFooterView(footerView);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                listView.addFooterView(footerView);
                            }
                        });
                    }
                }, 500);
            }
        }
	}

	private boolean isFirstLoad = true;

	/**
	 * Does nothing once the list is finished; otherwise the state returns to NORMAL, so an ERROR
	 * is cleared by the next scroll to the end.
	 */
	public void loadMore() {
		if (loadState == State.NODATA || loadState == State.FINISH) {
			return;
		} else {
			loadState = State.NORMAL;
			updateFooter();
			loadExhibitions(1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Retry from the footer's error view, which updateFooter shows only while items is
			// empty; the request starts at the first row.
			case R.id.tv_click_try_again_error:
				footerController.showDefaultLoading(activity);
				loadExhibitions(0);
				break;
			// Resets the state to NORMAL before reloading from the first row.
			case R.id.ll_error:
				loadState = State.NORMAL;
				updateFooter();
				loadExhibitions(0);
				break;
            case R.id.btn_back:
                finish();
                break;
            // Offers a single action that opens the apply page in a web view, with its URL read
            // from preferences and the share data from the latest response; until a page has
            // loaded, shareInfo is a freshly built ShareInfo.
            case R.id.btn_right:
				SelectDialog dialog = new SelectDialog(ExhibitionActivity.this);
				dialog.addButton(0, "发起资助专场", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ExhibitionActivity.this, BannerWebViewActivity.class);
                        intent.putExtra("share_title", shareInfo.title);
                        intent.putExtra("share_summary", shareInfo.summary);
                        intent.putExtra("share_img_url", shareInfo.imgUrl);
                        intent.putExtra("share_url", shareInfo.url);
                        intent.putExtra("jump_back_name", "申请专场");
                        intent.putExtra("has_share", true);
						intent.putExtra("web_url", PrefsUtil.getString3("rice_donate_pref", "exhibition_apply_url"));
						startActivity(intent);
					}
				}).buildContent().show();
				break;
		}
	}
	/**
	 * Replaced by every successful response in loadExhibitions.
	 */
	private ShareInfo shareInfo = new ShareInfo();

	private Handler handler = new MessageHandler(this);
}
