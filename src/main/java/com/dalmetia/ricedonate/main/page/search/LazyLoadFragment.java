package com.dalmetia.ricedonate.main.page.search;

import com.dalmetia.ricedonate.app.MBaseFragment;

/**
 * a lazyLoad fragment
 */
public abstract class LazyLoadFragment extends MBaseFragment {

    /**
     * Mirrors the last user-visible hint so subclasses can check it in loadData.
     */
    protected boolean visible;

    protected abstract void loadData();

    /**
     * Called when the fragment becomes visible to the user.
     */
    protected void onVisible() {
        loadData();
    }

    /**
     * Called when the fragment becomes hidden from the user.
     */
    protected void onInvisible() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every time the fragment becomes visible loadData runs, so it must be safe to call
        // repeatedly.
        if (getUserVisibleHint()) {
            visible = true;
            onVisible();
        } else {
            visible = false;
            onInvisible();
        }
    }
}
