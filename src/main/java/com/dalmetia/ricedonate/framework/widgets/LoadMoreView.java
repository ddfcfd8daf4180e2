/*
 * Drives a load-more footer built from an existing view. showNormal and showError switch which of
 * three child layouts is visible and record the matching ViewState, while showLoading attaches a
 * round spinner to the footer's image view and starts it. The constructor begins in the normal
 * layout, and the no-argument showLoading needs setContext to have been called first.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.material.ProgressConfig;
import com.dalmetia.ricedonate.framework.widgets.material.RoundProgressDrawable;

public class LoadMoreView {

	/**
	 * Set only by showNormal and showError; showLoading leaves it unchanged.
	 */
	private ViewState state;
	private View rootView;
	private RoundProgressDrawable spinner;
	private ImageView materialView;
	private Context context;
	
	public LoadMoreView(View view) {
		rootView = view;
		showNormal();
	}
	
	public void showNormal() {
		state = ViewState.NORMAL;
		rootView.findViewById(R.id.ll_normal).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.ll_error).setVisibility(View.GONE);
		rootView.findViewById(R.id.ll_finish).setVisibility(View.GONE);
	}
	
	/**
	 * Builds a new gray spinner drawable on every call and starts it; the three layouts'
	 * visibility is not touched, so this does not switch layouts.
	 */
	public void showLoading(Context context) {
		materialView = (ImageView) rootView.findViewById(R.id.material_view);
		ProgressConfig config = new ProgressConfig(context);
		config.setColor(context.getResources().getColor(R.color.gray5));
		spinner = new RoundProgressDrawable(config);
		materialView.setImageDrawable(spinner);
		spinner.start();
	}
	
	/**
	 * Besides switching to the error layout, fills its title with text and its image with the
	 * drawable resource id.
	 */
	public void showError(String text, int resId) {
		state = ViewState.ERROR;
		rootView.findViewById(R.id.ll_normal).setVisibility(View.GONE);
		rootView.findViewById(R.id.ll_error).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.ll_finish).setVisibility(View.GONE);
		
		((TextView)rootView.findViewById(R.id.tv_error_title)).setText(text);
		((ImageView)rootView.findViewById(R.id.iv_error_image)).setImageResource(resId);
	}
	
	/** The context the no-argument showLoading() draws its spinner with. */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Uses the context stored by setContext; if none was set, the field is still null and the
	 * overload receives null.
	 */
	public void showLoading() {
		showLoading(context);
	}

	/** The empty state uses the error layout: a title and an image. */
	public void showEmpty(String text, int resId) {
		showError(text, resId);
	}

	public enum ViewState {
		NORMAL, FINISH, ERROR
   }
}
