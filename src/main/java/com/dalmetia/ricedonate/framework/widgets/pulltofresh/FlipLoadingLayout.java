/*
 * Shows the pull-to-refresh header with an arrow image that flips between the pull and release
 * states, hides the arrow during refresh, and shows an optional sub-line. The base LoadingLayout
 * calls showPullLabel, showReleaseLabel and showRefreshingLabel to set the label text and the
 * progress bar, and these overrides add the arrow's rotation on top. The two animations work as a
 * pair: release plays the up flip, and pull plays the down flip only after an up flip, so the
 * arrow returns to rest.
 */
package com.dalmetia.ricedonate.framework.widgets.pulltofresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

public class FlipLoadingLayout extends LoadingLayout {

    static final Interpolator interpolator = new LinearInterpolator();

    private final Animation rotateUpAnimation;

    private final Animation rotateDownAnimation;

    protected final ImageView headerImage;
    protected final TextView subTextView;

    public FlipLoadingLayout(Context context, final PullToRefreshTypes.PullMode mode, final TypedArray attrs) {
        super(context, mode, attrs, R.layout.ptr_header_loadingview);
        headerImage = (ImageView) findViewById(R.id.pull_to_refresh_image);
        subTextView = (TextView) findViewById(R.id.pull_to_refresh_sub_text);

        // Pull-down headers turn the arrow clockwise by 180 degrees and pull-up headers
        // counterclockwise, so the two headers flip in mirrored directions.
        final int rotateAngle = mode == PullToRefreshTypes.PullMode.PULL_DOWN_TO_REFRESH ? 180 : -180;

        // Both animations pivot on the image centre and last 150 ms. setFillAfter keeps the end
        // angle, so the arrow stays flipped until the opposite animation or clearAnimation runs.
        rotateUpAnimation = new RotateAnimation(0, rotateAngle, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateUpAnimation.setInterpolator(interpolator);
        rotateUpAnimation.setDuration(150);
        rotateUpAnimation.setFillAfter(true);

        rotateDownAnimation = new RotateAnimation(rotateAngle, 0, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateDownAnimation.setInterpolator(interpolator);
        rotateDownAnimation.setDuration(150);
        rotateDownAnimation.setFillAfter(true);

        // Runs only after the image, text and animations are assigned, because reset reaches the
        // overridden showPullLabel, which reads them.
        reset();

    }


    /**
     * Resets the View to it's initial state
     */
    @Override
    public void reset() {
        // super.reset calls showPullLabel first, which may start the down flip; clearAnimation
        // then drops it, so the arrow rests at zero degrees without animating.
        super.reset();
        headerImage.setVisibility(View.VISIBLE);
        headerImage.clearAnimation();

        headerImage.setVisibility(View.VISIBLE);
        // The sub-line is shown only when it already holds text.
        if (TextUtils.isEmpty(subTextView.getText())) {
            subTextView.setVisibility(View.GONE);
        } else {
            subTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the size of image
     *
     * @param imageDrawable - Drawable to display
     */
    protected void updateImageSize(Drawable imageDrawable) {

        if (null != imageDrawable) {
            ViewGroup.LayoutParams params = headerImage.getLayoutParams();

            // Makes the image square on the larger intrinsic side, e.g. a 24 x 48 drawable gives a
            // 48 x 48 view.
            params.width = params.height = Math.max(imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight());

            headerImage.requestLayout();
        }
    }

    @Override
    public void showPullLabel() {
        super.showPullLabel();
        // Flips back only when the up flip is the current animation, so a repeated pull state or a
        // fresh header does not rotate the arrow.
        if (rotateUpAnimation == headerImage.getAnimation()) {
            headerImage.startAnimation(rotateDownAnimation);
        }
    }

    @Override
    public void showRefreshingLabel() {
        super.showRefreshingLabel();
        headerImage.clearAnimation();
        // INVISIBLE rather than GONE keeps the arrow's space in the layout while the progress bar
        // shows.
        headerImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showReleaseLabel() {
        super.showReleaseLabel();
        // Starts the up flip on each call; fillAfter holds the arrow at its end angle.
        headerImage.startAnimation(rotateUpAnimation);
    }

    public void setLoadingDrawable(Drawable imageDrawable) {
        headerImage.setImageDrawable(imageDrawable);
        updateImageSize(imageDrawable);
    }

    @Override
    public void setSubHeaderText(CharSequence subHeaderText) {
        // Null or empty text hides the line.
        if (TextUtils.isEmpty(subHeaderText)) {
            subTextView.setVisibility(View.GONE);
        } else {
            subTextView.setText(subHeaderText);
            subTextView.setVisibility(View.VISIBLE);
        }
    }
}
