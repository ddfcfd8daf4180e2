/*
 * Switches a container among four panels (finish, loading, error and no data) by setting the
 * visibility of child views found by id under rootView, and records the current one as a State.
 * Each show method for a panel sets the state, makes that panel visible and hides the other three.
 * hide and show toggle the whole root without touching the state. The layout must contain every id
 * used here, since findViewById results are used without null checks.
 */
package com.dalmetia.ricedonate.program.model;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.widgets.material.ProgressConfig;
import com.dalmetia.ricedonate.framework.widgets.material.RoundProgressDrawable;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;

public class StateViewController {
    private View rootView;
    /**
     * Starts as FINISH, although no view is changed until a show method runs.
     */
    private State state = State.FINISH;
    private RoundProgressDrawable loadingDrawable;
    private ImageView loadingCircle;

    public StateViewController(View rootView) {
        this.rootView = rootView;
    }

    public State getState() {
        return state;
    }

    public void showErrorWithIcon(int errorImageRes) {
        state = State.ERROR;
        rootView.findViewById(R.id.v_finish_common).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_normal_common).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_error_common).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.ll_nodata_common).setVisibility(View.GONE);
        // A resource id of 0 keeps whatever image the error view already shows.
        if (errorImageRes != 0) {
            ((ImageView) rootView.findViewById(R.id.iv_image_error)).setImageResource(errorImageRes);
        }
    }

    public void showDefaultLoading(Context context) {
        // Passes 2dp as the radius argument and 15.4dp as the stroke width argument, in that
        // order.
        showLoading(context, null, true, DensityUtil.dp2px(2.0f),
                DensityUtil.dp2px(15.4f));
    }

    public void showLoading(Context context, String title, boolean doAnime, float radius, float strokeWidth) {

        // The loading panel is the one recorded as NORMAL.
        state = State.NORMAL;
        if (title != null) {
            ((TextView) rootView.findViewById(R.id.tv_title_normal)).setText(title);
        } else {
            ((TextView) rootView.findViewById(R.id.tv_title_normal)).setText("正在加载");
        }

        // Each animated call builds and starts a new drawable on the loading circle; with doAnime
        // false, the circle's current image is left as it is.
        if (doAnime) {
            ProgressConfig config = new ProgressConfig(
                    DonateApplication.getInstance().getBaseContext());
            config.setColor(ContextCompat.getColor(DonateApplication.getInstance(),
                    R.color.gray5));
            loadingCircle = (ImageView) rootView
                    .findViewById(R.id.iv_loading_circle);
            loadingDrawable = new RoundProgressDrawable(config, radius,
                    strokeWidth);
            loadingCircle.setImageDrawable(loadingDrawable);
            loadingDrawable.start();

        }
        rootView.findViewById(R.id.v_finish_common).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_normal_common)
                .setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.ll_error_common).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_nodata_common).setVisibility(View.GONE);
    }

    public void showLoadingWithOptions(Context context, boolean doAnime, float radius, float strokeWidth) {
        showLoading(context, null, doAnime, radius, strokeWidth);
    }

    /**
     * Every no-data variant ends in showNoData; only showNoDataWithLayout can pass isLand as true,
     * and iconRes 0 keeps the current icon.
     */
    public void showNoDataWithTitle(String title) {
        showNoDataWithIcon(title, 0);
    }

    public void showNoDataWithLayout(String title, boolean isLand) {
        showNoData(title, 0, isLand);
    }

    public void showNoDataWithIcon(String title, int iconRes) {
        showNoData(title, iconRes, false);
    }

    public void showNoData(String title, int iconRes, boolean isLand) {
        state = State.NODATA;
        rootView.findViewById(R.id.v_finish_common).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_normal_common).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_error_common).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_nodata_common)
                .setVisibility(View.VISIBLE);
        // The landscape height of 439dp is set only when the root's context is an Activity. The
        // cast assumes RelativeLayout params, and any exception here is logged, leaving the panel
        // visible at its former height.
        if (isLand) {
            try {
                if (rootView.getContext() instanceof Activity) {
                    rootView.getContext();
                    View v = rootView.findViewById(R.id.ll_nodata_common);
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    param.height = DensityUtil.dp2px(439.0f);
                    v.setLayoutParams(param);
                }
            } catch (Exception ex) {
                DebugLog.logError(ex.getMessage());
            }
        }

        // A null title clears the text rather than keeping the previous one.
        if (title != null) {
            ((TextView) rootView.findViewById(R.id.tv_title_nodata)).setText(title);
        } else {
            ((TextView) rootView.findViewById(R.id.tv_title_nodata)).setText("");
        }

        if (iconRes != 0) {
            ((ImageView) rootView.findViewById(R.id.iv_image_nodata)).setImageResource(iconRes);
        }
    }

    /**
     * animate only decides whether the finish view is shown; the state is FINISH either way.
     * hideFinish is this call with false, which leaves all four panels hidden.
     */
    public void showFinish(boolean animate) {
        state = State.FINISH;
        if (animate) {
            rootView.findViewById(R.id.v_finish_common).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.v_finish_common).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.ll_normal_common).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_error_common).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_nodata_common).setVisibility(View.GONE);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void hideFinish() {
        showFinish(false);
    }

    public void showDefaultError() {
        showErrorWithIcon(0);
    }

    public void showDefaultNoData() {
        showNoDataWithIcon(null, 0);
    }

    public enum State {
        NORMAL, FINISH, ERROR, NODATA
    }
}
