/*
 * Shows a looping banner carousel: each banner with a cover image becomes a page in a ViewPager,
 * with dots below when there are several. For n banners, buildPages pads the list with a copy of
 * the last banner in front and a copy of the first at the end. BannerPageListener jumps silently
 * from a padding page to its real twin, so swiping seems endless. BannerHandler handles both the
 * tap on a banner, which opens BannerWebViewActivity, and message 94, which advances the pager and
 * reposts itself every 3 seconds. The container height is set from the screen width when the views
 * are first found.
 */
package com.dalmetia.ricedonate.main.model.program;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.main.adapter.LoopPagerAdapter;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.program.model.ProgramBanner;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class OperateBannerView {

	private ImageView[] guidePoints;

	/**
	 * Banner height as a fraction of the screen width. On a screen 1080 px wide, adjustHeight
	 * gives 432 px.
	 */
	private static float heightRatio = 0.4f;

	private List<ProgramBanner> operates = new ArrayList<ProgramBanner>();

	private View rootView;

	private RelativeLayout operateContainer;

	private ViewPager pager;
	private LinearLayout pageGuide;

	private BannerPageListener pageListener;

	private Activity activity;

	private int currentPage = 0; // 当前的page

	private Handler handler;

	public OperateBannerView(Activity activity, View parent, List<ProgramBanner> operates) {
		this.activity = activity;
		this.rootView = parent;
		this.operates = operates;

		handler = new BannerHandler();
		initViews();
	}

	/**
	 * Message 93 opens the tapped banner's click URL with its share fields and ignores banners
	 * without one. Message 94 moves one page forward and posts itself again 3 s later. Clearing
	 * pending 94s first merges the chains started by refresh, showOperates and the page listener
	 * into one.
	 */
	private class BannerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 93:
				final ProgramBanner banner = (ProgramBanner) msg.obj;
				if (!TextUtils.isEmpty(banner.clickUrl)) {
					Intent intent = new Intent(activity, BannerWebViewActivity.class);
					intent.putExtra("web_url", banner.clickUrl);
					intent.putExtra("share_title", banner.shareTitle);
					intent.putExtra("share_summary", banner.shareSummary);
					intent.putExtra("share_img_url", banner.shareImageUrl);
					intent.putExtra("share_url", banner.shareUrl);
					intent.putExtra("share_weibo_summary", banner.weiboSummary);
					intent.putExtra("share_weibo_img_url", banner.weiboImageUrl);
					intent.putExtra("jump_back_name", banner.title);
					intent.putExtra("has_comment", true);
					intent.putExtra("has_close", true);
					activity.startActivity(intent);
				}
				break;

			case 94:
				handler.removeMessages(94);
				// The chain stops once the activity is finishing or the carousel is hidden,
				// because no new 94 is posted.
				if (pager != null && !activity.isFinishing() && operateContainer.getVisibility() == View.VISIBLE) {
					pager.setCurrentItem(pager.getCurrentItem() + 1, true);
					handler.sendEmptyMessageDelayed(94, 3000);
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Returns null for a banner without a cover image, so buildPages drops it. Otherwise a tap
	 * posts message 93 with the banner, and the handler opens it.
	 */
	private View createItemView(final ProgramBanner banner) {
		View view = activity.getLayoutInflater().inflate(R.layout.operate_view, operateContainer, false);
		AsyncImageView imageView = (AsyncImageView) view.findViewById(R.id.av_operate);
		if (!TextUtils.isEmpty(banner.coverImageUrl)) {
			imageView.setImageUrl(banner.coverImageUrl);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.obtainMessage(93, 0, 0, banner).sendToTarget();
				}
			});
		} else {
			view = null;
		}
		return view;
	}

	/**
	 * Builds one dot per banner with a 4 dp margin on each side and the first dot active. Zero or
	 * one banner hides the row.
	 */
	private void setupGuidePoints(int size) {
		guidePoints = new ImageView[size];
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(DensityUtil.dpToPx(4.0f), 0, DensityUtil.dpToPx(4.0f), 0);
		pageGuide.removeAllViews();
		if (size == 0 || size == 1) {
			pageGuide.setVisibility(View.GONE);
		} else {
			pageGuide.setVisibility(View.VISIBLE);
			for (int i = 0; i < size; ++i) {
				ImageView iv = new ImageView(activity);
				if (i == 0) {
					iv.setBackgroundResource(R.drawable.banner_selected_guide_point_act);
				} else {
					iv.setBackgroundResource(R.drawable.banner_selected_guide_point_empty);
				}
				guidePoints[i] = iv;
				iv.setLayoutParams(lp);
				pageGuide.addView(iv);
			}
		}
	}

	private void initViews() {
		operateContainer = (RelativeLayout) rootView.findViewById(R.id.rl_operate);
		// The height is set once here, from the screen width, before the pager is looked up.
		adjustHeight();
		pager = (ViewPager) rootView.findViewById(R.id.vp_operate);
		pageGuide = (LinearLayout) rootView.findViewById(R.id.ll_pageguide);
	}

	private void showOperates(List<ProgramBanner> operates) {
		// Nothing happens while the pager is INVISIBLE.
		if (pager.getVisibility() != View.INVISIBLE) {
			List<View> itemViews = buildPages(operates);
			if (itemViews.size() > 0) {
				if (pageListener == null) {
					pageListener = new BannerPageListener();
				}
				pager.setAdapter(new LoopPagerAdapter(itemViews));
				pager.setOnPageChangeListener(pageListener);
				operateContainer.setVisibility(View.VISIBLE);
				rootView.setVisibility(View.VISIBLE);
				pager.getAdapter().notifyDataSetChanged();
				if (itemViews.size() > 1) {
					// Dots are counted from operates, not from itemViews, which holds two extra
					// padding pages. onPageSelected relies on this count.
					setupGuidePoints(operates.size());
					currentPage = 1;
					// Page 1 is the first real banner, since page 0 is the padding copy of the
					// last one.
					pager.setCurrentItem(currentPage, true);
					handler.sendEmptyMessageDelayed(94, 3000);
				} else {
					pageGuide.setVisibility(View.GONE);
				}
			} else {
				operateContainer.setVisibility(View.GONE);
				rootView.setVisibility(View.GONE);
				pageGuide.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One banner gives one page with no padding. For A, B, C it returns C, A, B, C, A: five pages,
	 * where pages 0 and 4 stand in for C and A.
	 */
	private List<View> buildPages(List<ProgramBanner> items) {
		List<View> pages = new ArrayList<View>();
		if (items.size() == 1) {
			View itemView = createItemView(items.get(0));
			if (itemView != null) {
				pages.add(itemView);
			}
		} else if (items.size() > 0) {
			View itemView = createItemView(items.get(items.size() - 1));
			if (itemView != null) {
				pages.add(itemView);
			}
			for (int i = 0; i < items.size(); ++i) {
				itemView = createItemView(items.get(i));
				if (itemView != null) {
					pages.add(itemView);
				}
			}
			itemView = createItemView(items.get(0));
			if (itemView != null) {
				pages.add(itemView);
			}
		}
		return pages;
	}

	/**
	 * When the carousel is visible, moves one page forward with animation and starts a 94 chain.
	 */
	private void advancePage() {
		if (handler != null && pager != null && operateContainer.getVisibility() == View.VISIBLE) {
			pager.setCurrentItem(pager.getCurrentItem() + 1, true);
			handler.sendEmptyMessageDelayed(94, 3000);
		}
	}

	private void resetToFirstPage() {
		if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 1) {
			currentPage = 1;
			pager.setCurrentItem(currentPage, false);
			pager.getAdapter().notifyDataSetChanged();
		}
	}

	private void adjustHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams lp = operateContainer.getLayoutParams();
		float tmpHeight = (float) dm.widthPixels * heightRatio;
		lp.height = (int) tmpHeight;
		operateContainer.setLayoutParams(lp);
	}

	/**
	 * Rebuilds the pages, moves forward once, then jumps to page 1 without animation. The net
	 * result is the first banner shown, with a 94 advance scheduled.
	 */
	public void refresh() {
		showOperates(operates);
		advancePage();
		resetToFirstPage();
	}

	/**
	 * Position last handled by onPageScrolled. It starts at -1, so the first callback is handled.
	 */
	int lastPage = -1; // 上次在onPageScrolled中处理过的位置

	private class BannerPageListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			// 松手后延迟三秒钟滑动到下一页，拖动时取消
			if (state == ViewPager.SCROLL_STATE_SETTLING) {
				handler.sendEmptyMessageDelayed(94, 3000);
			} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				handler.removeMessages(94);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// ignore
			if (lastPage == position) {
				return;
			}

			// 往左边翻页
			if (lastPage > position) {
				// 滑动距离大于5时忽略
				if (positionOffsetPixels > 5) {
					return;
				}
			}

			// Each position is handled once. A move to a lower position is handled only once its
			// offset is at most 5 px.
			lastPage = position;

			// 首尾页跳转，实现循环
			int count = pager.getAdapter().getCount();
			// With A, B, C the count is 5. Reaching position 4, the copy of A, jumps to page 1,
			// the real A. Position 0, the copy of C, jumps to page 3, the real C. Both jumps skip
			// animation.
			if (count > 2) {
				if (position >= count - 1) {
					pager.setCurrentItem(1, false);
				} else if (position < 1) {
					pager.setCurrentItem(count - 2, false);
				}
			}

		}

		@Override
		public void onPageSelected(int index) {
			// Maps the page index to a dot. Pages 1 to n give dot index-1, page 0 (the copy of the
			// last banner) gives the last dot, and page n+1 (the copy of the first) gives dot 0.
			// With 3 banners, page 4 lights dot 0.
			if (pager.getAdapter().getCount() > 2) {
				int showPage;
				if (index > 0 && index <= guidePoints.length) {
					showPage = index - 1;
				} else if (index == 0) {
					showPage = guidePoints.length - 1;
				} else {
					showPage = 0;
				}

				for (int i = 0; i < guidePoints.length; ++i) {
					if (showPage == i) {
						guidePoints[i].setBackgroundResource(R.drawable.banner_selected_guide_point_act);
					} else {
						guidePoints[i].setBackgroundResource(R.drawable.banner_selected_guide_point_empty);
					}
				}
			}
		}
	}

	/**
	 * Replaces the banners and rebuilds the pages at once. Unlike refresh, it calls neither
	 * advancePage nor resetToFirstPage.
	 */
	public void setOperates(List<ProgramBanner> operates) {
		this.operates = operates;
		showOperates(this.operates);
	}
	
}
