/*
 * Shows a looping, auto-advancing banner carousel built from ProgramBanner entries, either parsed
 * from a JSON array or handed in as a list. The constructor and the setters store the items, share
 * them through ProgramState.extraActivities and look up the container, pager and dot row in
 * rootView. showItems then builds the pages and starts the timer. With two or more banners, the
 * pager holds a copy of the last banner at the front and a copy of the first at the end, and the
 * page listener jumps off those copies so swiping never reaches an end. Clicks and auto-scroll
 * both travel through one Handler as messages 93 and 94.
 */
package com.dalmetia.ricedonate.main.model.program;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.main.adapter.LoopPagerAdapter;
import com.dalmetia.ricedonate.program.model.ProgramBanner;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BannerController {

	private RelativeLayout container;
	private ViewPager viewPager;
	/**
	 * One dot per banner; dot i belongs to pager page i+1.
	 */
	private ImageView[] guideDots;
	private LinearLayout guideLayout;

	private Activity activity;
	private View rootView;

	/**
	 * Page 1 is the first real banner, because page 0 is the copy of the last one.
	 */
	private int currentPage = 0;
	private Handler handler;
	private List<ProgramBanner> items = new ArrayList<ProgramBanner>();

	/**
	 * Banner height as a fraction of width, used by adjustHeight and by each image's auto sizing;
	 * a 1080 px wide screen gives a container (int)(1080 * 0.56) = 604 px tall.
	 */
	private static float aspectRatio = 0.56f;

	public BannerController(Activity activity, View rootView, JSONArray bannerItems) {
		this.activity = activity;
		this.rootView = rootView;
		this.items = parseItems(bannerItems);
		// The same list object is stored in the static ProgramState.extraActivities, so it is
		// reachable outside this controller.
		ProgramState.extraActivities = items;

		// Created before the first showItems because click listeners and the autoplay timer post
		// to it; a Handler built with no arguments binds to the Looper of the constructing thread.
		handler = new BannerMessageHandler();
		initViews();
	}

	/**
	 * Returns null when the banner has no cover image, and every caller skips null, so such a
	 * banner gets no page at all.
	 */
	private View createItemView(final ProgramBanner banner) {
		View bannerView = null;

		LayoutInflater inflater = activity.getLayoutInflater();
		bannerView = inflater.inflate(R.layout.operate_view, container,	false);
		final AsyncImageView bannerImg = (AsyncImageView)(bannerView.findViewById(R.id.av_operate));

		View labelContainer = bannerView.findViewById(R.id.rl_tip);
		TextView labelText = (TextView)bannerView.findViewById(R.id.tv_tip);

		if (!TextUtils.isEmpty(banner.coverImageUrl)) {
			bannerImg.setAutoLengthWidthRatio(aspectRatio);
			bannerImg.setImageUrl(banner.coverImageUrl);

			bannerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is posted as message 93 carrying the banner; the handler opens the
					// web page only when the banner has a click URL.
					handler.obtainMessage(93, 0, 0, banner).sendToTarget();
				}
			});

			if (!"".equals(banner.label)) {
				labelContainer.setVisibility(View.VISIBLE);
				labelText.setText(banner.label);
			} else {
				labelContainer.setVisibility(View.GONE);
			}

		} else {
			bannerView = null;
		}

		return bannerView;
	}

	/**
	 * Any exception, including a null array, ends the loop but keeps what was already parsed, so a
	 * bad third entry leaves a list of two.
	 */
	private List<ProgramBanner> parseItems(JSONArray bannerItems) {
		List<ProgramBanner> activities = new ArrayList<ProgramBanner>();
		try {
			for (int i = 0; i < bannerItems.length(); ++i) {
				ProgramBanner activity = new ProgramBanner();
				activity.parse(bannerItems.getJSONObject(i));
				activities.add(activity);
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}

		return activities;
	}

	/**
	 * Rebuilds the dot row with the first dot active; zero or one page hides the row, though
	 * guideDots is still sized to pageSize.
	 */
	private void buildGuideDots(int pageSize) {
		guideDots = new ImageView[pageSize];

		LinearLayout.LayoutParams params = new	LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,	LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(DensityUtil.dp2px(3.0f), 0, DensityUtil.dp2px(3.0f), 0);

		guideLayout.removeAllViews();
		if (pageSize ==	0 || pageSize == 1){
			guideLayout.setVisibility(View.GONE);
		} else {
			guideLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < pageSize; i++) {
				ImageView imageView = new ImageView(activity);
				if (i == 0) {
					imageView.setBackgroundResource(R.drawable.banner_selected_guide_point_act);
				} else {
					imageView.setBackgroundResource(R.drawable.banner_selected_guide_point_empty);
				}
				guideDots[i] = imageView;
				imageView.setLayoutParams(params);
				guideLayout.addView(imageView);
			}
		}
	}

	private BannerController.BannerPageListener pageListener;
	private void showItems(List<ProgramBanner> banners) {

		// While the pager is invisible nothing is rebuilt and the carousel keeps its current
		// pages.
		if (viewPager.getVisibility() == View.INVISIBLE) {
			return;
		}

		List<View> pageViews = buildViews(banners);

		if (pageViews.size() > 0) {
			if (pageListener == null) {
				pageListener = new BannerController.BannerPageListener();
			}
			viewPager.setAdapter(new LoopPagerAdapter(pageViews));
			viewPager.setOnPageChangeListener(pageListener);
			container.setVisibility(View.VISIBLE);
			rootView.setVisibility(View.VISIBLE);
			viewPager.getAdapter().notifyDataSetChanged();

			// With several pages, the pager starts on page 1 and the first auto-scroll is queued 3
			// s later; a single page gets no dots and no timer.
			if (pageViews.size() > 1) {
				buildGuideDots(banners.size());
				currentPage = 1;
				viewPager.setCurrentItem(currentPage,true);
				handler.sendEmptyMessageDelayed(94, 3000);
			} else {
				guideLayout.setVisibility(View.GONE);
			}


		} else {
			container.setVisibility(View.GONE);
			rootView.setVisibility(View.GONE);
			guideLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * For n > 1 the result is [last, b0 … b(n-1), first], so banners A, B, C give five pages: C,
	 * A, B, C, A. One banner gives a single page with no copies.
	 */
	private List<View> buildViews(List<ProgramBanner> banners) {
		List<View> pageViews = new ArrayList<View>();
		if (banners.size() == 1) {
			View itemView = createItemView(banners.get(0));
			if (itemView != null) {
				pageViews.add(itemView);
			}
		} else if (banners.size() > 0) {
			View itemView = createItemView(banners.get(banners.size() - 1));
			if (itemView != null) {
				pageViews.add(itemView);
			}
			for (int i = 0; i < banners.size(); i++) {
				itemView = createItemView(banners.get(i));
				if (itemView != null) {
					pageViews.add(itemView);
				}
			}
			itemView = createItemView(banners.get(0));
			if (itemView != null) {
				pageViews.add(itemView);
			}
		}

		return pageViews;
	}

	private void initViews() {
		container = (RelativeLayout) rootView.findViewById(R.id.rl_operate);
		// Runs right after container is found, because adjustHeight reads container.
		adjustHeight();

		viewPager = (ViewPager) rootView.findViewById(R.id.vp_operate);
		guideLayout = (LinearLayout) rootView.findViewById(R.id.ll_pageguide);
	}

	// 自动滚动下一页
	private void scrollToNext() {
		// Moves forward one page and re-posts message 94, which forms the 3 s autoplay loop; once
		// the container is hidden or the activity is finishing, nothing is re-posted and the loop
		// ends.
		if (handler != null && viewPager != null && container.getVisibility() == View.VISIBLE && !activity.isFinishing()) {
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
			handler.sendEmptyMessageDelayed(94, 3000);
		}
	}

	private void resetToFirst() {
		// With one page or no adapter there is nothing to snap back to.
		if (viewPager == null || viewPager.getAdapter() == null || viewPager.getAdapter().getCount() <= 1) {
			return;
		}
		currentPage = 1;
		viewPager.setCurrentItem(currentPage, false);
		viewPager.getAdapter().notifyDataSetChanged();
	}

	private void adjustHeight() {
		int screenWidth = 0;

		DisplayMetrics screenMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(screenMetrics);
		screenWidth = screenMetrics.widthPixels;

		ViewGroup.LayoutParams params = container.getLayoutParams();
		params.height = (int)(screenWidth * aspectRatio);
		container.setLayoutParams(params);
	}

	// ---------------------------------------------------- public

	public void start() {
		// Builds the pages, advances one page at once, then jumps back to page 1 without
		// animation.
		showItems(items);
		scrollToNext();
		resetToFirst();
	}

	/**
	 * Rebinds to a new activity and root view and reruns the view lookups; the given list is
	 * stored and shared as is.
	 */
	public void setItems(Activity activity, View rootView, List<ProgramBanner> items) {
		this.activity = activity;
		this.rootView = rootView;
		this.items = items;
		ProgramState.extraActivities = this.items;
		initViews();
		showItems(this.items);
	}

	public void setItemsFromJson(Activity activity, View rootView, JSONArray bannerItems) {
		this.activity = activity;
		this.rootView = rootView;
		this.items = parseItems(bannerItems);
		ProgramState.extraActivities = items;
		initViews();
		showItems(items);
	}

	/**
	 *  广告页面切换监听
	 */
	int currentIndex = -1;
	/**
	 * currentIndex starts at -1, so the first scroll callback always counts as a new position.
	 */
	private class BannerPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

			// Settling means a page change is under way, so the next auto-scroll is queued 3 s
			// out; a drag removes the pending one so the timer does not move the page under the
			// finger.
			if (state == ViewPager.SCROLL_STATE_SETTLING) {
				handler.sendEmptyMessageDelayed(94, 3000);
			} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				handler.removeMessages(94);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// Acts once per new position, and when moving backwards only after the offset is 5 px
			// or less. With C, A, B, C, A (count 5), landing on 4 jumps to 1 and landing on 0
			// jumps to 3.
			if (currentIndex != position && (currentIndex <= position || positionOffsetPixels <= 5)) {
				currentIndex = position;
				int idx = viewPager.getAdapter().getCount();
				if (idx > 2) {
					if (position >= idx - 1) {
						viewPager.setCurrentItem(1,false);
					} else if (position < 1) {
						viewPager.setCurrentItem(idx - 2,false);
					}
				}
			}
		}

		@Override
		public void onPageSelected(int position) {
			int size = viewPager.getAdapter().getCount();
			if (size > 2) {
				int realPosition = position;

				// Pages 1..n light dots 0..n-1, page 0 lights the last dot and page n+1 lights dot
				// 0; with three banners, page 4 lights dot 0.
				if (position > 0 && position <= guideDots.length) {
					realPosition = position - 1;
				} else if (position ==0) {
					realPosition = guideDots.length - 1;
				} else {
					realPosition = 0;
				}

				for (int i = 0; i < guideDots.length; i++) {
					if (realPosition == i) {
						guideDots[i].setBackgroundResource(R.drawable.banner_selected_guide_point_act);
					} else {
						guideDots[i].setBackgroundResource(R.drawable.banner_selected_guide_point_empty);
					}
				}
			}
		}
	}

	private class BannerMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 93:
				{
					ProgramBanner banner = (ProgramBanner)msg.obj;

					// Passes the share fields, the title as the back label and the banner id; a
					// banner with an empty click URL does nothing.
					if (!TextUtils.isEmpty(banner.clickUrl)) {
						Intent i = new Intent(activity, BannerWebViewActivity.class);
						i.putExtra("web_url", banner.clickUrl);
						i.putExtra("share_title", banner.shareTitle);
						i.putExtra("share_summary", banner.shareSummary);
						i.putExtra("share_img_url", banner.shareImageUrl);
						i.putExtra("share_url", banner.shareUrl);
						i.putExtra("share_weibo_summary", banner.weiboSummary);
						i.putExtra("share_weibo_img_url", banner.weiboImageUrl);
						i.putExtra("jump_back_name", banner.title);
						i.putExtra("has_comment", true);
						i.putExtra("has_close", true);
						i.putExtra("banner_id", banner.id);
						activity.startActivity(i);
					}
				}
				break;
				case 94:
				{
					// Any other queued 94 is dropped first, so this path leaves a single
					// auto-scroll pending.
					handler.removeMessages(94);
					scrollToNext();
				}
				break;


			}
		}
	}
}
