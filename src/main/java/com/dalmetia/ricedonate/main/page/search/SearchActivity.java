/*
 * Hosts a search screen with a text field above four tabbed pages in a ViewPager: an all-results
 * page that receives the recent-search list, and three pages created with a type of 1 to 3. Every
 * text edit is broadcast over EventBus as a KeywordEvent. The keyword is added to the
 * recent-search list only on the keyboard search action, a page change, or a collapse callback
 * from the all-results page. That list holds at most ten entries, newest first, and is stored in
 * ACache under "recent_search". Tab clicks and callbacks move the pager; selecting a page
 * recolours the tabs, animates the underline, refreshes that page and releases the others.
 */
package com.dalmetia.ricedonate.main.page.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.framework.storage.cache.ACache;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;
import com.dalmetia.ricedonate.util.DensityUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SearchActivity extends MBaseFragmentActivity implements
		View.OnClickListener, SearchAllFragment.SearchCallback {
	private ACache cache;
	private EditText searchInput;
	private ImageView clearButton;
	private TextView cancelButton;
	private TextView allTab, userTab, projectTab, organizationTab;
	private ImageView tabLine;
	private ViewPager pager;

	private int lineWidth;
	private int tabWidth;
	private int tabGap;

	/**
	 * Starts empty with room for ten entries; loadRecentSearches replaces it in onCreate, and
	 * saveRecentSearches replaces it with the list from the all-results page.
	 */
	private ArrayList<String> recentSearches = new ArrayList<String>(10);
	private String keyword;

	/**
	 * Indexed by tab position 0 to 3, the same order as the pages built in initPager.
	 */
	private TextView[] tabViews = new TextView[4];
	/**
	 * Index of the page last selected; onPageSelected reads it as the animation start before
	 * selectTab overwrites it.
	 */
	private int currentTab = 0;
	private SearchAllFragment allFragment;

	private ArrayList<MBaseFragment> tabPages;

	private void hideKeyboard(IBinder windowToken) {
		if (windowToken != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(windowToken,
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	private void postKeyword(String keyword) {
		EventBus.getDefault().post(new SearchEvents.KeywordEvent(keyword));
	}

	/**
	 * Returns true when the touch lies outside the given EditText.
	 */
	private boolean isOutsideEditText(View view, MotionEvent ev) {
		// Only an EditText is tested; a null or non-EditText focus returns false, so
		// dispatchTouchEvent never reads a window token from it.
		if (view != null && view instanceof EditText) {
			int[] location = { 0, 0 };
			// 获取输入框当前的location位置
			view.getLocationInWindow(location);
			int left = location[0];
			int top = location[1];
			int bottom = top + view.getHeight();
			int right = left + view.getWidth();
			// Bounds are strict, so a touch exactly on an edge counts as outside; with left 0 and
			// width 100, x of 50 is inside and x of 100 is outside.
			if (ev.getX() > left && ev.getX() < right && ev.getY() > top
					&& ev.getY() < bottom) {
				// 点击的是输入框区域，保留点击EditText的事件
				((EditText) view).setCursorVisible(true);
				return false;
			} else {
				((EditText) view).setCursorVisible(false);
				return true;
			}
		}
		return false;
	}

	public class TabOnClickListener implements View.OnClickListener {
		private int tabIndex = 0;

		public TabOnClickListener(int tabIndex) {
			this.tabIndex = tabIndex;
		}

		public void onClick(View paramView) {
			pager.setCurrentItem(tabIndex);
		}
	}

	private ActivityHandler handler = null;

	private class ActivityHandler extends Handler {
		/**
		 * The handler holds the activity only weakly, so queued messages do not keep it reachable.
		 */
		private WeakReference<SearchActivity> activityRef;

		ActivityHandler(SearchActivity activity) {
			activityRef = new WeakReference<SearchActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Stops once the activity has been garbage collected.
			if (activityRef.get() == null) {
				return;
			}

			int event = msg.what;
		}

	}

	@SuppressWarnings("unused")
	public void onEventMainThread(SearchEvents.PlainEvent plain) {
	}

	/**
	 * Releases every page except the chosen one, then refreshes it; this expects tabPages to hold
	 * exactly four pages, as initPager builds it.
	 */
	private void selectTab(int index) {
		currentTab = index;
		for (int i = 0; i < 4; i++) {
			if (i != index) {
				tabPages.get(i).release();
			}
		}
		tabPages.get(index).refresh();
	}

	private void loadRecentSearches() {
		// A missing cache entry gives null, which is replaced with an empty list so later calls
		// can add to it.
		recentSearches = (ArrayList<String>) cache.getAsObject("recent_search");
		if (recentSearches == null) {
			recentSearches = new ArrayList<String>(10);
		}
	}

	private void highlightTab(int index) {
		if (index < 4) {
			tabViews[index].setTextColor(ContextCompat.getColor(this, R.color.orange1));
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLine
					.getLayoutParams();
			lp.width = lineWidth;
			// Positions the line centred under the tab; for example, a 1080 px screen with 210 px
			// tabs gives a gap of 48, so a 90 px line under tab 1 gets 48*2 + 210 + 60 = 366.
			int margin = tabGap * (1 + index) + tabWidth * index
					+ (tabWidth - lineWidth) / 2;
			lp.setMargins(margin, 0, margin + lineWidth, 0);
			tabLine.setLayoutParams(lp);
			selectTab(index);
		}
	}

	private void initTabLine() {
		tabLine = (ImageView) findViewById(R.id.tab_line);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		lineWidth = DensityUtil.dpToPx(30.0F);
		tabWidth = DensityUtil.dpToPx(70.0F);
		// Splits the width left over after four tabs into five equal gaps: before, between and
		// after the tabs.
		tabGap = (dm.widthPixels - 4 * tabWidth) / 5;
	}

	private void initSearchViews() {
		searchInput = (EditText) findViewById(R.id.et_search);
		clearButton = (ImageView) findViewById(R.id.iv_cancel);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		allTab = (TextView) findViewById(R.id.tv_all);
		userTab = (TextView) findViewById(R.id.tv_user);
		projectTab = (TextView) findViewById(R.id.tv_project);
		organizationTab = (TextView) findViewById(R.id.tv_organization);

		cancelButton.setOnClickListener(this);
		clearButton.setOnClickListener(this);
		allTab.setOnClickListener(new TabOnClickListener(0));
		userTab.setOnClickListener(new TabOnClickListener(1));
		projectTab.setOnClickListener(new TabOnClickListener(2));
		organizationTab.setOnClickListener(new TabOnClickListener(3));

		tabViews[0] = allTab;
		tabViews[1] = userTab;
		tabViews[2] = projectTab;
		tabViews[3] = organizationTab;

		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					saveKeyword();
					hideKeyboardFromFocus();
				}
				// Returning false leaves the editor's own handling of the action in place.
				return false;
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Every edit, including clearing the field, broadcasts the trimmed text. Saving to
			// recent searches happens only on the search action, a page change or collapse.
			public void afterTextChanged(Editable s) {
				postKeyword(s.toString().trim());
			}
		});
	}

	private void initPager() {
		pager = (ViewPager) findViewById(R.id.viewpager);

		tabPages = new ArrayList<MBaseFragment>();
		for (int index = 0; index < 4; index++) {
			if (index == 0) {
				allFragment = new SearchAllFragment();
				Bundle extra = new Bundle();
				// Passes the list as loaded at this point, so loadRecentSearches must run before
				// initPager.
				extra.putStringArrayList("recent_search_list", recentSearches);
				allFragment.setArguments(extra);
				tabPages.add(allFragment);
				continue;
			}

			SearchFragment fragment = new SearchFragment();
			Bundle extra = new Bundle();
			extra.putInt("type", index);
			fragment.setArguments(extra);
			tabPages.add(fragment);
		}

		pager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(),
				tabPages));
		// Keeps the other three pages attached while off screen.
		pager.setOffscreenPageLimit(tabPages.size() - 1);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			private Animation anim;

			public void onPageSelected(int index) {
				saveKeyword();
				if (index < 4) {
					allTab.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.gray3));
					userTab.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.gray3));
					projectTab.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.gray3));
					organizationTab.setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.gray3));
					tabViews[index].setTextColor(ContextCompat.getColor(SearchActivity.this, R.color.orange1));
					// Slides the line from the old tab's offset to the new one, one tab plus gap
					// per step; going from tab 0 to tab 2 moves it from 0 to 2*(tabGap+tabWidth)
					// pixels. This is relative to the position set by highlightTab(0), and
					// fill-after keeps the line at its end point.
					anim = new TranslateAnimation((tabGap + tabWidth) * currentTab,
							(tabGap + tabWidth) * index, 0, 0);
					anim.setFillAfter(true);
					anim.setDuration(200);
					tabLine.startAnimation(anim);
					selectTab(index);
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
		});

		// Sets the starting state: tab 0 coloured, the line placed under it, and page 0 refreshed.
		highlightTab(0);
	}

	private void saveKeyword() {
		keyword = searchInput.getText().toString().trim();
		if (!TextUtils.isEmpty(keyword)) {
			// Does nothing when the keyword already heads the list. Otherwise, any older copy is
			// removed, so the keyword moves to the front instead of appearing twice.
			if (recentSearches == null || recentSearches.size() == 0
					|| !recentSearches.get(0).equals(keyword)) {
				if (recentSearches.contains(keyword)) {
					recentSearches.remove(keyword);
				}
				recentSearches.add(0, keyword);
				// Keeps the list to ten entries; after an eleventh is added at the front, the
				// oldest is dropped.
				if (recentSearches.size() > 10) {
					recentSearches.remove(10);
				}
				
				// Stores the updated list, then broadcasts it so subscribers can show the new
				// order.
				cache.put("recent_search", recentSearches);
				EventBus.getDefault().post(new SearchEvents.StringListEvent(recentSearches));
			}
		}
	}

	/**
	 * Hides the keyboard using the window token of whichever view currently has focus.
	 */
	private void hideKeyboardFromFocus() {
		((InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(context.getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_cancel:

			finish();
			break;

		case R.id.iv_cancel:

			// Clearing the text fires afterTextChanged, which broadcasts an empty keyword.
			searchInput.setText("");
			break;
		}
	}

	@Override
	public void openMore(int index) {
		pager.setCurrentItem(index);
	}

	@Override
	public void saveRecentSearches(ArrayList<String> searchKeys) {
		// Takes the list from the all-results page and puts its newest entry in the field, which
		// the text watcher then broadcasts as the keyword.
		recentSearches = searchKeys;
		if (recentSearches != null && recentSearches.size() != 0) {
			searchInput.setText(recentSearches.get(0));
		}
	}

	@Override
	public void collapse() {
		saveKeyword();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Checks only ACTION_DOWN, and always passes the event on to super, so the touched view
		// still receives it.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();

			if (isOutsideEditText(v, ev)) {
				hideKeyboard(v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so onEventMainThread receives PlainEvents
		// only between the two.
		EventBus.getDefault().register(this);
		// Opens the cache in an "ACache" folder under the app's files directory;
		// loadRecentSearches and saveKeyword both use it.
		cache = ACache.get(new File(getFilesDir(), "ACache"));
        setContentView(R.layout.activity_search);
        
        this.handler = new ActivityHandler(this);
        
        loadRecentSearches();
        initTabLine();
        initSearchViews();
        initPager();
    }

    @Override
    protected void onPause() {
        super.onPause();
	}

    @Override
    protected void onStop() {
    	super.onStop();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
		EventBus.getDefault().unregister(this);
    }
}
