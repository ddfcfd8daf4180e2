/*
 * Callbacks invoked with the pulled PullToRefreshBase when a pull gesture starts and when it ends.
 */
package com.dalmetia.ricedonate.framework.widgets.pulltofresh;

import android.view.View;

public interface OnPullListener<V extends View> {

    void onPullStart(final PullToRefreshBase<V> refreshView);

    void onPullEnd(final PullToRefreshBase<V> refreshView);
}
