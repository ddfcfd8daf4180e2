/*
 * Searches other users by keyword and opens a chosen user's profile. Each text change calls
 * search, which resets or keeps the result list and then calls requestSearch. The network callback
 * parses the users and posts message 68 or 69, tagged with a serial, to SearchHandler.
 * SearchHandler drops replies from superseded searches and passes the rest to showSearchResults,
 * which appends a 20-item page or marks the end. Scrolling to the footer pages onward, and tapping
 * a result runs loadUserProfile, whose reply arrives as message 14 or 15. onDestroy clears queued
 * messages and nulls the handler so late callbacks post nothing.
 */
package com.dalmetia.ricedonate.im.info.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.recyclerview.BaseRecyclerAdapter;
import com.dalmetia.ricedonate.framework.recyclerview.headerfooter.HeaderFooterAdapter;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.main.page.search.adapter.UserSearchAdapter;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFriendActivity extends MBaseActivity implements View.OnClickListener {

    private EditText searchInput;
    private ImageView clearButton;
    private TextView cancelButton;
    private RecyclerView resultList;
    private RelativeLayout noResultLayout;
    private LinearLayout retryLayout;
    private TextView retryButton;

    private HeaderFooterAdapter resultAdapter = null;
    private LinearLayoutManager layoutManager;

    /**
     * True when the next request should start at offset 0 and replace the list; search sets it on
     * a new keyword and the scroll listener clears it to page further.
     */
    private boolean freshSearch = true;
    /**
     * Set when a page returns fewer than 20 users, which stops scroll-triggered paging until
     * requestSearch clears it.
     */
    private boolean noMoreData = false;
    private String lastKeyword = "";
    private int searchRequestCode = 1902;
    private StateViewController loadMoreHelper;
    
    private List<UserAccount> users = new ArrayList<>();
    private SearchHandler messageHandler;
    /**
     * Marks the newest profile request; replies carrying an older value are ignored, and
     * cancelling the loading dialog sets it to 0 so the pending reply is dropped.
     */
    private long lastRequestTime;
    /**
     * Incremented for each search request and when the keyword is cleared. Typing "ab" then "abc"
     * sends serials 1 and 2, so a late reply tagged 1 is discarded.
     */
    private int searchSerial = 0;
    /**
     * True while the latest search is in flight, which keeps the scroll listener from starting
     * another page.
     */
    private boolean searchPending = false;
    
    /**
     * Built in onCreate, so it runs on the main thread and applies network results to the views
     * there.
     */
    private class SearchHandler extends Handler {
    	private WeakReference<SearchFriendActivity> activityRef;
    	
    	SearchHandler(SearchFriendActivity activity) {
    		activityRef = new WeakReference<>(activity);
    	}
    	
		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() != null) {
				switch (msg.what) {
				case 68:
					// A reply from a superseded search, or from one issued before the keyword was
					// cleared, is dropped here.
					if (msg.arg1 != searchSerial) {
						break;
					}
					searchPending = false;
					@SuppressWarnings("unchecked")
					List<UserAccount> users = (List<UserAccount>) msg.obj;
					showSearchResults(users);
					break;
					
				case 69:
					if (msg.arg1 != searchSerial) {
						break;
					}
					searchPending = false;
					// Only the retry layout stays visible; tapping it reruns search with the last
					// keyword.
					ToastUtil.showMessage("网络连接失败，请检查网络");
					retryLayout.setVisibility(View.VISIBLE);
					resultList.setVisibility(View.GONE);
					noResultLayout.setVisibility(View.GONE);
					break;
					
				case 14:
					LoadingDialog.dismissLoading();
					// Anything other than a parsed UserProfile only closes the dialog and does not
					// navigate.
					if (msg.obj == null || !(msg.obj instanceof UserProfile)) {
						return;
					}
					Intent intent = new Intent(activity, UserMainActivity.class);
					// The profile object is parked in DataCache, and only the returned key travels
					// in the intent extra.
					intent.putExtra("intent_key_datacache_id", DataCache.getInstance().put(msg.obj));
					startActivity(intent);
					activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					break;
				
				case 15:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("网络连接失败，请检查网络");
					break;
					
				default:
					break;
				}
			}
		}
    }
    
    /**
     * Returns true when the focused view is an EditText and the touch falls outside its on-screen
     * bounds, also hiding its cursor. A touch inside shows the cursor and returns false. Bounds
     * come from getLocationInWindow and are exclusive, so a touch exactly on an edge counts as
     * outside.
     */
    private boolean shouldHideKeyboard(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			int[] loc = { 0, 0 };
			v.getLocationInWindow(loc);
			int left = loc[0];
			int top = loc[1];
			int bottom = top + v.getHeight();
			int right = left + v.getWidth();
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				// click on this editText
				((EditText) v).setCursorVisible(true);
				return false;
			} else {
				((EditText) v).setCursorVisible(false);
				return true;
			}
		}
		return false;
	}

    /**
     * Appends one UserAccount per array element, in order; a non-object element throws
     * JSONException, which requestSearch turns into message 69.
     */
    private void parseUsers(JSONArray alist, List<UserAccount> list) throws JSONException {
    	for (int i = 0; i < alist.length(); i++) {
    		JSONObject item = alist.getJSONObject(i);
    		UserAccount user = parseUser(item);
    		list.add(user);
    	}
    }
    
    /**
     * The opt getters return an empty string or 0 for missing keys instead of throwing, so partial
     * user objects still parse.
     */
    private UserAccount parseUser(JSONObject object) {
    	UserAccount user = new UserAccount();
    	user.uid = object.optString("uid");
    	user.nickname = object.optString("nickname");
    	user.avatar = object.optString("avatar");
    	user.userType = object.optInt("user_type");
    	user.introduction = object.optString("introduction");
    	return user;
    }
    
    private void hideKeyboard(IBinder token) {
		if (token != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
    
    /**
     * A new keyword forces a fresh search, while a repeated keyword keeps the freshSearch value
     * the caller set, which is how the scroll listener pages. An empty keyword bumps searchSerial
     * to invalidate in-flight replies, then clears the list and hides every state view.
     */
    private void search(String keyword) {
		if (!keyword.equals(lastKeyword)) {
			freshSearch = true;
		}
		if (!TextUtils.isEmpty(keyword)) {
			if (freshSearch) {
				// Fresh searches wipe old results before the request, so results for different
				// keywords never mix.
				resultList.scrollTo(0, 0);
				users.clear();
				resultAdapter.notifyDataSetChanged();
			}
			resultList.setVisibility(View.VISIBLE);
			retryLayout.setVisibility(View.GONE);
			noResultLayout.setVisibility(View.GONE);

			// The footer shows its loading state while the request runs.
			loadMoreHelper.showDefaultLoading(activity);
			requestSearch(keyword);
		} else {
			searchSerial++;
			searchPending = false;
			loadMoreHelper.hideFinish();
			users.clear();
			resultAdapter.notifyDataSetChanged();
			resultList.setVisibility(View.GONE);
			retryLayout.setVisibility(View.GONE);
			noResultLayout.setVisibility(View.GONE);
		}
		// Recorded last so the comparison at the top sees the previous keyword.
		lastKeyword = keyword;
	}

    /**
     * Page size is 20, matching the limit in requestSearch. Exactly 20 means another page may
     * exist, so the footer keeps loading; fewer ends paging, so 45 matches arrive as 20, 20 and 5.
     * An empty first page shows the no-result layout, while an empty later page only marks the
     * footer finished.
     */
    private void showSearchResults(List<UserAccount> list) {
    	retryLayout.setVisibility(View.GONE);
		if (list.size() == 20) {
			// may have more search results
			resultList.setVisibility(View.VISIBLE);
			noResultLayout.setVisibility(View.GONE);
			users.addAll(list);
			resultAdapter.notifyDataSetChanged();
			loadMoreHelper.showDefaultLoading(activity);
		} else if (list.size() < 20) {
			// this is the end of search results
			noMoreData = true;
			if (list.size() == 0 && freshSearch) {
				users.clear();
				resultAdapter.notifyDataSetChanged();
				noResultLayout.setVisibility(View.VISIBLE);
				resultList.setVisibility(View.GONE);
			} else {
				loadMoreHelper.showFinish(true);
				noResultLayout.setVisibility(View.GONE);
				resultList.setVisibility(View.VISIBLE);
				users.addAll(list);
				resultAdapter.notifyDataSetChanged();
			}
		}
    }
    
	private void initViews() {
		searchInput = (EditText) findViewById(R.id.et_search_friend);

		clearButton = (ImageView) findViewById(R.id.iv_cancel);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);

		resultList = (RecyclerView) findViewById(R.id.rv_search_friend);

		noResultLayout = (RelativeLayout) findViewById(R.id.rl_cannot_search_anything);
		retryLayout = (LinearLayout) findViewById(R.id.ll_try_again);
		retryButton = (TextView) findViewById(R.id.tv_click_try_again);

		cancelButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		retryButton.setOnClickListener(this);

		// The search key only hides the keyboard, since search already runs on every text change;
		// returning false lets default handling continue.
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					dismissKeyboard();
				}
				return false;
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// Each edit, including the clear button's, runs search on the trimmed text, so
				// text made only of spaces counts as empty.
				search(s.toString().trim());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
    
    /**
     * Offset is 0 for a fresh search, or the number of users already shown for a next page; after
     * two full pages, start is 40.
     */
    private void requestSearch(String keyword) {
    	noMoreData = false;
    	
		HashMap<String, String> params = new HashMap<>();
		if (freshSearch) {
			params.put("start", String.valueOf(0));
		} else {
			params.put("start", "" + users.size());
		}
		params.put("limit", "20");
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("keyword", keyword);
		// The serial is sent back with the reply as arg1 so SearchHandler can drop it if a newer
		// search started.
		final int serial = ++searchSerial;
		searchPending = true;

		ApiClient.getInstance().sendRequest(searchRequestCode, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						JSONObject data = response.getJSONObject("data");
						// messageHandler is null after onDestroy, so replies arriving after that
						// are discarded.
						if (messageHandler != null) {
							Message msg = messageHandler.obtainMessage(68, serial, 0);
							JSONArray alist = data.getJSONArray("user_list");
							List<UserAccount> list = new ArrayList<>();
							parseUsers(alist, list);
							msg.obj = list;
							msg.sendToTarget();
						}
					} else {
						// A nonzero error code is handled the same way as a network failure.
						if (messageHandler != null) {
							messageHandler.obtainMessage(69, serial, 0).sendToTarget();
						}
					}
				} catch (Exception e) {
					// Missing error, data or user_list keys also end up here and are reported as
					// message 69.
					DebugLog.logError(e.getMessage());
					if (messageHandler != null) {
						messageHandler.obtainMessage(69, serial, 0).sendToTarget();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (messageHandler != null) {
					messageHandler.obtainMessage(69, serial, 0).sendToTarget();
				}
			}
		});
	}

	private void initList() {
		layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
		resultList.setLayoutManager(layoutManager);

		// The adapter wraps the users list itself, so changing users and calling
		// notifyDataSetChanged is how results reach the screen.
		resultAdapter = new UserSearchAdapter<>(activity, R.layout.search_list_user_institution_item, users);
		resultAdapter.setOnItemClickListener(new BaseRecyclerAdapter.ItemClickListener() {
			@Override
			public void onItemClick(View v, RecyclerView.ViewHolder holder, int position) {
				loadUserProfile(users.get(position).uid);
			}

			@Override
			public boolean onItemLongClick(View v, RecyclerView.ViewHolder holder, int position) {
				return false;
			}
		});

		// The footer is the adapter's last item, and StateViewController switches it between
		// hidden, loading and finished.
		View footer = getLayoutInflater().inflate(R.layout.common_footer, null);
		loadMoreHelper = new StateViewController(footer);
		loadMoreHelper.hideFinish();
		resultAdapter.addFooterView(footer);

		resultList.setAdapter(resultAdapter);
		resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				if (newState == RecyclerView.SCROLL_STATE_IDLE && !noMoreData && !searchPending) {
					// The adapter count includes the footer, so this fires when the list comes to
					// rest with the footer as the last visible item.
					if (layoutManager.findLastVisibleItemPosition() == resultAdapter.getItemCount() - 1) {
						freshSearch = false;
						search(lastKeyword);
					}
				}
			}
		});
	}
    
    private void loadUserProfile(String uid) {
		// Cancelling the dialog zeroes lastRequestTime, so the outstanding reply no longer matches
		// and is ignored.
		LoadingDialog.showLoading(activity, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				lastRequestTime = 0;
			}
		});
		// Each request captures its own timestamp, and a reply is handled only if that value is
		// still current.
		lastRequestTime = System.currentTimeMillis();
		final long requestTime = lastRequestTime;
		
		HashMap<String, String> params = new HashMap<>();
		params.put("uid", uid);
		params.put("my_uid", AccountManager.getInstance().getUid());
		
		ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (requestTime != lastRequestTime) {
					return;
				}
				try {
					int error = response.getInt("error");
					if (error == 0) {
						JSONObject data = response.getJSONObject("data");
						Message msg = messageHandler.obtainMessage(14);
						UserProfile profile = UserProfile.parse(data);
						msg.obj = profile;
						if (messageHandler != null) {
							msg.sendToTarget();
						}
					} else {
						if (messageHandler != null) {
							messageHandler.obtainMessage(15).sendToTarget();
						}
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (messageHandler != null) {
						messageHandler.obtainMessage(15).sendToTarget();
					}
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (requestTime != lastRequestTime) {
					return;
				}
				if (messageHandler != null) {
					messageHandler.obtainMessage(15).sendToTarget();
				}
			}
		});
    }

	/**
	 * Hides the soft keyboard using the window token of the currently focused view.
	 */
	private void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Checked on each ACTION_DOWN before normal dispatch, so a tap outside the input hides the
		// keyboard and still reaches its target.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (shouldHideKeyboard(v, ev)) {
				// dismiss keyboard after the user click outside a text box
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_cancel:
				finish();
				break;
	
			case R.id.iv_cancel:
				// Clearing the text fires the text watcher, which runs search with an empty
				// keyword and resets the results.
				searchInput.setText("");
				break;

			case R.id.tv_click_try_again:
				// freshSearch is left unchanged, so a failed fresh search retries from offset 0
				// and a failed page load retries that page's offset.
				search(lastKeyword);
				break;
				
			default:
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_friend);
		initViews();
		initList();
		// Created after the views and list exist, since network callbacks post through it.
		messageHandler = new SearchHandler(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// With queued messages removed and the handler nulled, in-flight network replies neither
		// post nor touch the destroyed views.
		messageHandler.removeCallbacksAndMessages(null);
		messageHandler = null;
	}
}
