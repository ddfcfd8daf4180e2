/*
 * Callback invoked on refresh with the view, its RefreshState and the PullMode direction that
 * started it.
 */
package com.dalmetia.ricedonate.framework.widgets.pulltofresh;

import android.view.View;

public interface OnRefreshListener<V extends View> {

	/**
	 * 刷新方式。PULL_DOWN_TO_REFRESH和 PULL_UP_TO_REFRESH
	 * 当前刷新的状态。PULL_TO_REFRESH（即将开始）以及REFRESHING（正在刷新） 刷新的类型。MANUAL_REFRESHING和
	 * 主动发起下拉刷新，并不是拖动PullToRefresh触发下拉刷新
	 */
	void onRefresh(final PullToRefreshBase<V> refreshView,
			final PullToRefreshTypes.RefreshState state, final PullToRefreshTypes.PullMode direction);

}
