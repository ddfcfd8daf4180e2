/*
 * Base pull-to-refresh header: it inflates a given layout into a vertically centred LinearLayout
 * and picks pull, refreshing and release labels by pull direction. It then swaps the label and the
 * progress bar as the owner calls the show methods, and reset returns it to the pull state. Pull
 * and release text are written only when the instance is a FlipLoadingLayout; the refreshing label
 * is written for any instance.
 */
package com.dalmetia.ricedonate.framework.widgets.pulltofresh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

@SuppressLint("ViewConstructor")
public class LoadingLayout extends LinearLayout {

    protected final ProgressBar progressBar;

    protected final TextView textView;

    protected CharSequence pullLabel;

    protected CharSequence refreshingLabel;

    protected CharSequence releaseLabel;

    private int curPage = 1;

    private int pageCount = 0;

    public LoadingLayout(Context context, final PullToRefreshTypes.PullMode mode, final TypedArray attrs, final int layoutId) {
        super(context);

        setGravity(Gravity.CENTER_VERTICAL);
        // Inflates into this view, so the layout must supply pull_to_refresh_text and
        // pull_to_refresh_progress views for the lookups below.
        LayoutInflater.from(context).inflate(layoutId, this);

        textView = (TextView) findViewById(R.id.pull_to_refresh_text);
        progressBar = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);


        // PULL_UP_TO_REFRESH gets the bottom-edge labels; every other mode, including BOTH and
        // DISABLED, falls to default and gets the top-edge ones. Both branches use the same
        // loading text.
        switch (mode) {
            case PULL_UP_TO_REFRESH:
                pullLabel = context.getString(R.string.ptr_from_bottom_pull_label);
                refreshingLabel = context.getString(R.string.loading);
                releaseLabel = context
                        .getString(R.string.ptr_from_bottom_release_label);
                break;
            case PULL_DOWN_TO_REFRESH:
            default:
                pullLabel = context.getString(R.string.ptr_pull_label);
                refreshingLabel = context.getString(R.string.loading);
                releaseLabel = context.getString(R.string.ptr_release_label);
                break;
        }

    }

    /**
     * Hides the progress bar but keeps its space, then restores the pull label.
     */
    public void reset() {
        progressBar.setVisibility(View.INVISIBLE);
        showPullLabel();
    }

    /**
     * Empty hooks for subclasses; FlipLoadingLayout overrides setSubHeaderText.
     */
    public void setSubHeaderText(CharSequence subHeaderText) {
    }

    public void onPull(float scaleOfLayout) {
    }

    public void showPullLabel() {
        if (this instanceof FlipLoadingLayout) {
            // pageCount is the previous page, raised to 1 when curPage is 1: curPage 1 gives 1,
            // and curPage 3 gives 2.
            pageCount = (curPage - 1);
            if (pageCount == 0) {
                pageCount = 1;
            }
            textView.setText(pullLabel);
        }
    }

    public void showRefreshingLabel() {
        textView.setText(refreshingLabel);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showReleaseLabel() {
        if (this instanceof FlipLoadingLayout) {
            textView.setText(releaseLabel);
        }
    }

    /**
     * Stores the page and re-runs showPullLabel, which rewrites the label with the pull text.
     */
    public void setCurpage(int curPage) {
        this.curPage = curPage;
        showPullLabel();
    }

    /**
     * The label setters only store the text; it appears on the next matching show call.
     */
    public void setPullLabel(CharSequence pullLabel) {
        this.pullLabel = pullLabel;
    }

    public void setRefreshingLabel(CharSequence refreshingLabel) {

        this.refreshingLabel = refreshingLabel;
    }

    public void setReleaseLabel(CharSequence releaseLabel) {

        this.releaseLabel = releaseLabel;
    }
}
