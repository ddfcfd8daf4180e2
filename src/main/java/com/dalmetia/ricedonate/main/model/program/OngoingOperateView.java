/*
 * Shows a paged grid of program fields inside a ViewPager, eight cells per page, with a row of
 * dots under it when there is more than one page. The constructor parses the JSON array into items
 * and adds one extra entry flagged checked, which the grid draws as a "more to come" cell with no
 * click action. refresh() does the drawing. showItems splits items into pages through buildPages
 * and createGridView and hands them to a LoopPagerAdapter. setupGuidePoints and adjustHeight then
 * size the container, and resetToFirstPage goes back to item 0. Tapping an ordinary cell opens
 * FieldProjectActivity for that field.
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
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.institution.page2.FieldProjectActivity;
import com.dalmetia.ricedonate.main.adapter.LoopPagerAdapter;
import com.dalmetia.ricedonate.program.model.ProgramBanner;
import com.dalmetia.ricedonate.program.model.ProgramField;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OngoingOperateView {

	private ImageView[] guidePoints;

	private static float heightRatio = 0.56f;

	private List<ProgramField> items = new ArrayList<ProgramField>();

	private View rootView;

	private RelativeLayout container;

	private ViewPager pager;
	private LinearLayout pageGuide;

	private OngoingPageListener pageListener;

	private Activity activity;

	private int currentPage = 0; // 当前的page

	private Handler handler;

	/**
	 * Cell view ids, parallel across the three arrays: index i of each names the container, title
	 * and image of cell i in the inflated page. createGridView reads indices 0 to 7, so each array
	 * must keep at least eight entries.
	 */
	int[] rlIds = {
			R.id.rl_operate_1, R.id.rl_operate_2, R.id.rl_operate_3, R.id.rl_operate_4,
			R.id.rl_operate_5, R.id.rl_operate_6, R.id.rl_operate_7, R.id.rl_operate_8
	};
	int[] tvIds = {
			R.id.tv_operate_1, R.id.tv_operate_2, R.id.tv_operate_3, R.id.tv_operate_4,
			R.id.tv_operate_5, R.id.tv_operate_6, R.id.tv_operate_7, R.id.tv_operate_8
	};
	int[] avIds = {
			R.id.av_operate_1, R.id.av_operate_2, R.id.av_operate_3, R.id.av_operate_4,
			R.id.av_operate_5, R.id.av_operate_6, R.id.av_operate_7, R.id.av_operate_8
	};

	public OngoingOperateView(Activity activity, View parent, JSONArray arrays) {

		this.activity = activity;
		this.rootView = parent;

		try {
			items = ProgramField.listFromJson(arrays);
			// The placeholder has checked set and is added after the parsed fields, so it fills
			// the cell after the last field. If parsing throws, the error is only logged, and
			// items keeps its earlier empty list without the placeholder.
			ProgramField more = new ProgramField();
			more.checked = true;
			items.add(more);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}

		handler = new OngoingHandler();
		initViews();
	}

	/**
	 * Message 93 opens BannerWebViewActivity with the banner's click URL and share fields. A
	 * banner whose click URL is empty is ignored.
	 */
	private class OngoingHandler extends Handler {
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

			default:
				break;
			}
		}
	}

	/**
	 * Holds the three views of one grid cell while createGridView fills it. A new holder is made
	 * for each cell and not kept.
	 */
	private class OperateHolder {
		View itemRoot;
		TextView titleView;
		AsyncImageView imageView;
	}

	/**
	 * Rebuilds the dot row for size pages, with a 3 dp margin on each side of each dot and the
	 * first dot marked active. Zero or one page hides the row and picks the shorter container
	 * height. More pages show the row and pick the taller height, so the height follows whether
	 * dots are shown.
	 */
	private void setupGuidePoints(int size) {
		guidePoints = new ImageView[size];
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.setMargins(DensityUtil.dpToPx(3.0f), 0, DensityUtil.dpToPx(3.0f), 0);
		pageGuide.removeAllViews();
		if (size == 0 || size == 1) {
			pageGuide.setVisibility(View.GONE);
			adjustHeight(false);
		} else {
			pageGuide.setVisibility(View.VISIBLE);
			adjustHeight(true);
			for (int i = 0; i < size; ++i) {
				ImageView iv = new ImageView(activity);
				if (i == 0) {
					iv.setBackgroundResource(R.drawable.banner_ongoing_guide_point_act);
				} else {
					iv.setBackgroundResource(R.drawable.banner_ongoing_guide_point_empty);
				}
				guidePoints[i] = iv;
				iv.setLayoutParams(lp);
				pageGuide.addView(iv);
			}
		}
	}

	/**
	 * showItems and adjustHeight rely on these lookups, so the parent view must contain
	 * rl_operate, vp_operate and ll_pageguide.
	 */
	private void initViews() {
		container = (RelativeLayout) rootView.findViewById(R.id.rl_operate);
		emptyHook();
		pager = (ViewPager) rootView.findViewById(R.id.vp_operate);
		pageGuide = (LinearLayout) rootView.findViewById(R.id.ll_pageguide);
	}

	private void showItems(List<ProgramField> operates) {
		// While the pager is INVISIBLE the whole rebuild is skipped, and the current pages and
		// visibility stay as they are.
		if (pager.getVisibility() != View.INVISIBLE) {
			List<View> itemViews = buildPages(operates);
			if (itemViews.size() > 0) {
				if (pageListener == null) {
					pageListener = new OngoingPageListener();
				}
				pager.setAdapter(new LoopPagerAdapter(itemViews));
				pager.setOnPageChangeListener(pageListener);
				container.setVisibility(View.VISIBLE);
				rootView.setVisibility(View.VISIBLE);
				pager.getAdapter().notifyDataSetChanged();
				// Dots are only created when there is more than one page. With a single page,
				// guidePoints is not rebuilt.
				if (itemViews.size() > 1) {
					setupGuidePoints(itemViews.size());
					currentPage = 1;
					pager.setCurrentItem(0);
					handler.sendEmptyMessageDelayed(94, 3000);
					pageGuide.setVisibility(View.VISIBLE);
				} else {
					pageGuide.setVisibility(View.GONE);
				}
			} else {
				// No pages means there were no items, so the container, the root view and the dots
				// are all hidden.
				container.setVisibility(View.GONE);
				rootView.setVisibility(View.GONE);
				pageGuide.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets a fixed container height, converted to pixels by DensityUtil: 202 dp when dots are
	 * shown, 194 dp when they are not.
	 */
	private void adjustHeight(boolean paging) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams lp = container.getLayoutParams();
		if (paging) {
			lp.height = DensityUtil.dpToPx(202.0f);
		} else {
			lp.height = DensityUtil.dpToPx(194.0f);
		}
		container.setLayoutParams(lp);
	}

	/**
	 * Inflates one page and fills its eight cells from fields in order. Cells past the end of
	 * fields are set INVISIBLE rather than GONE, so they keep their space and a short last page
	 * keeps the grid shape. For example, 3 fields fill cells 0 to 2 and hide cells 3 to 7.
	 */
	private View createGridView(List<ProgramField> fields) {
		View view = activity.getLayoutInflater().inflate(R.layout.operate_ongoing_view, container, false);
		for (int i = 0; i < 8; ++i) {
			OperateHolder holder = new OperateHolder();
			holder.itemRoot = view.findViewById(rlIds[i]);
			holder.titleView = (TextView) view.findViewById(tvIds[i]);
			holder.imageView = (AsyncImageView) view.findViewById(avIds[i]);
			if (fields.size() <= i) {
				holder.itemRoot.setVisibility(View.INVISIBLE);
			} else {
				final ProgramField field = fields.get(i);
				// The checked placeholder gets gray "期待更多" text and a 40 dp icon centred
				// horizontally in its cell. It gets no click listener.
				if (field.checked) {
					holder.itemRoot.setVisibility(View.VISIBLE);
					holder.titleView.setText("期待更多");
					holder.titleView.setTextColor(activity.getResources().getColor(R.color.gray9));
					ImageView iv = new ImageView(activity);
					RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
							holder.itemRoot.getLayoutParams());
					llp.height = DensityUtil.dpToPx(40.0f);
					llp.width = DensityUtil.dpToPx(40.0f);
					llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					iv.setImageResource(R.drawable.program_ongoing_operate_more);
					((RelativeLayout)holder.itemRoot).addView(iv, llp);
				} else {
					holder.itemRoot.setVisibility(View.VISIBLE);
					holder.titleView.setText(field.title);
					holder.imageView.setImageUrl(field.imageUrl);
					holder.itemRoot.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(activity, FieldProjectActivity.class);
							// The field id is passed as a string, made by joining it to an empty
							// string.
							intent.putExtra("field_process_uid", "" + field.fieldId);
							intent.putExtra("title", "" + field.title);
							activity.startActivity(intent);
						}
					});
				}
			}
		}
		return view;
	}

	/**
	 * Cuts items into runs of eight in order, one grid page per run, plus one page for any shorter
	 * remainder. For example, 10 fields plus the placeholder make 11 items: a full page of 8, then
	 * a page of 3.
	 */
	private List<View> buildPages(List<ProgramField> items) {
		List<View> pages = new ArrayList<View>();
		List<ProgramField> temps = new ArrayList<ProgramField>();
		for (int i = 0; i < items.size(); ++i) {
			temps.add(items.get(i));
			if (temps.size() == 8) {
				View view = createGridView(temps);
				if (view != null) {
					pages.add(view);
				}
				temps = new ArrayList<ProgramField>();
			}
		}
		if (temps.size() > 0) {
			View view = createGridView(temps);
			if (view != null) {
				pages.add(view);
			}
			temps = new ArrayList<ProgramField>();
		}
		return pages;
	}

	/**
	 * With more than one page, jumps back to item 0 without animation and refreshes the adapter.
	 * With one page or no adapter it does nothing.
	 */
	private void resetToFirstPage() {
		if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 1) {
			currentPage = 1;
			pager.setCurrentItem(0, false);
			pager.getAdapter().notifyDataSetChanged();
		}
	}

	private void emptyHook() {

	}

	/**
	 * Must be called to show anything: the constructor only parses the data and finds the views.
	 */
	public void refresh() {
		showItems(items);
		resetToFirstPage();
	}

	/**
	 * 翻页时更新页面指示点
	 */
	private class OngoingPageListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			// 松手后延迟三秒发送翻页消息，拖动时取消
			if (state == ViewPager.SCROLL_STATE_SETTLING) {
				handler.sendEmptyMessageDelayed(94, 3000);
			} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
				handler.removeMessages(94);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// ignore
		}

		@Override
		public void onPageSelected(int index) {
			// The pager index maps straight to the dot index, so the dot at index becomes active
			// and every other dot empty.
			int firstShow = index;
			for (int i = 0; i < guidePoints.length; ++i) {
				if (firstShow == i) {
					guidePoints[i].setBackgroundResource(R.drawable.banner_ongoing_guide_point_act);
				} else {
					guidePoints[i].setBackgroundResource(R.drawable.banner_ongoing_guide_point_empty);
				}
			}
		}
	}

}
