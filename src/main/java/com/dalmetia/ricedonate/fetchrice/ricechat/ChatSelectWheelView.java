/*
 * Vertical picker built on ScrollView. setItems pads the list with offset blank entries at each
 * end, builds one centered TextView per entry inside a vertical LinearLayout, and sizes both that
 * container and the view to 2*offset+1 rows of the first row's measured height. Every scroll goes
 * through refreshItemView, which colors the row nearest the middle orange and the other rows gray.
 * On finger lift, the scroll position is recorded and scrollCheckTask is posted after checkDelay
 * ms. setSeletion stores a padded index and posts a SelectionTask, and the background is always
 * replaced by a WheelBackground built around dividerPaint.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.pickerview.DensityUtil;
import com.dalmetia.ricedonate.help.ToastHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatSelectWheelView extends ScrollView {
    /**
     * This is the padded list: the first and last offset entries are empty strings, and the real
     * items sit between them.
     */
    List items;
    private LinearLayout container;
    private int displayItemCount;
    ToastHelper listener;
    private Context context;
    /**
     * This is the number of blank rows above and below the real items. setItems and populateItems
     * read it, so it must be set before setItems.
     */
    int offset = 1;
    /**
     * This is an index into the padded list. getSeletedIndex subtracts offset to get back to the
     * caller's index.
     */
    int selectedIndex = 0;
    /**
     * This is the delay in milliseconds between finger lift and the run of scrollCheckTask.
     */
    int checkDelay = 50;
    /**
     * It stays 0 until populateItems measures the first row. refreshItemView divides by it, so it
     * must be set before any scroll reaches that method.
     */
    int itemHeight = 0;
    Paint dividerPaint;
    int viewWidth;
    Runnable scrollCheckTask;
    int[] selectedAreaBorder;
    /**
     * This is the scroll position recorded at finger lift, just before scrollCheckTask is posted.
     */
    int initialY;

    public ChatSelectWheelView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public ChatSelectWheelView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init(context);
    }

    private void populateItems() {
        // With offset 1 this gives 3 visible rows: one blank row, the selected row and one blank
        // row.
        this.displayItemCount = (this.offset << 1) + 1;
        Iterator it = this.items.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            LinearLayout linearLayout = this.container;
            TextView textView = new TextView(this.context);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row fills the width and wraps
            // its text height. Gravity 17 below is CENTER, and unit 2 is sp.
            textView.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
            textView.setSingleLine(true);
            textView.setTextSize(2, 22.0f);
            textView.setText(str);
            textView.setGravity(17);
            int dipToPx = DensityUtil.dipToPx(this.context, 15.0f);
            textView.setPadding(0, dipToPx, 0, dipToPx);
            // Only the first row is measured, and every row is assumed to have that height. With a
            // 48 px row and offset 1, both the container and this view become 144 px tall.
            if (this.itemHeight == 0) {
                this.itemHeight = ToastHelper.measureHeight(textView);
                this.container.setLayoutParams(new FrameLayout.LayoutParams(-1, this.itemHeight * this.displayItemCount));
                // This cast requires the view's layout params to be RelativeLayout params; any
                // other parent type throws ClassCastException here.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                setLayoutParams(new RelativeLayout.LayoutParams(layoutParams.width, this.itemHeight * this.displayItemCount));
            }
            linearLayout.addView(textView);
        }
        // Scroll position 0 is passed so the rows get their colors before any scroll happens.
        refreshItemView(0);
    }

    /**
     * Maps scrollY to the index of the row in the middle band, rounding to the nearer row. With
     * itemHeight 100 and offset 1, scrollY 240 leaves a remainder of 40, so the row is 1+2=3.
     * ScrollY 260 leaves 60, which is over half a row, so the row is 4.
     */
    private void refreshItemView(int i) {
        int i2 = (i / this.itemHeight) + this.offset;
        int i3 = i % this.itemHeight;
        int i4 = i / this.itemHeight;
        if (i3 == 0) {
            i2 = this.offset + i4;
        } else if (i3 > this.itemHeight / 2) {
            i2 = this.offset + i4 + 1;
        }
        int childCount = this.container.getChildCount();
        for (int i5 = 0; i5 < childCount; i5++) {
            TextView textView = (TextView) this.container.getChildAt(i5);
            // A missing child stops the recoloring early, and the remaining rows keep their old
            // colors.
            if (textView == null) {
                return;
            }
            if (i2 == i5) {
                textView.setTextColor(Color.parseColor("#ffa726"));
                if (this.listener != null) {
                    ToastHelper current = this.listener;
                }
            } else {
                // Unselected rows get their text back from items by the same index, so the
                // children must stay aligned one-to-one with the padded list.
                textView.setText((CharSequence) this.items.get(i5));
                textView.setTextColor(Color.parseColor("#a0a4ac"));
            }
        }
    }

    private void init(Context context) {
        this.context = context;
        setVerticalScrollBarEnabled(false);
        this.container = new LinearLayout(context);
        // Orientation 1 is VERTICAL, so the rows stack top to bottom inside the single ScrollView
        // child.
        this.container.setOrientation(1);
        addView(this.container);
        // One Runnable is created here and reused, so each finger lift posts the same instance.
        this.scrollCheckTask = new ScrollSettleTask(this);
    }

    // The listener is only looked up here; it is not notified.
    static void notifySelected(ChatSelectWheelView view) {
        if (view.listener != null) {
            ToastHelper current = view.listener;
            int index = view.selectedIndex;
            view.items.get(view.selectedIndex);
        }
    }

    // Top and bottom edge of the selected row, computed once.
    static int[] obtainSelectedAreaBorder(ChatSelectWheelView view) {
        if (view.selectedAreaBorder == null) {
            view.selectedAreaBorder = new int[2];
            // With itemHeight 100 and offset 1 this yields [100, 200]. The cached pair is not
            // recomputed if itemHeight or offset change later.
            view.selectedAreaBorder[0] = view.itemHeight * view.offset;
            view.selectedAreaBorder[1] = view.itemHeight * (view.offset + 1);
        }
        return view.selectedAreaBorder;
    }

    @Override // android.widget.ScrollView
    public void fling(int i) {
        // Dividing the velocity by 3 makes a fling travel more slowly and less far than a plain
        // ScrollView fling.
        super.fling(i / 3);
    }

    public int getOffset() {
        return this.offset;
    }

    public ToastHelper getOnWheelViewListener() {
        return this.listener;
    }

    public int getSeletedIndex() {
        // This converts back to the caller's index. With offset 1 and selectedIndex 3 it returns
        // 2.
        return this.selectedIndex - this.offset;
    }

    public String getSeletedItem() {
        // The padded index is used directly here, because items holds the padded list.
        return (String) this.items.get(this.selectedIndex);
    }

    @Override // android.view.View
    protected void onScrollChanged(int i, int i2, int i3, int i4) {
        super.onScrollChanged(i, i2, i3, i4);
        // The new vertical scroll position is passed on so the highlighted row follows the scroll.
        refreshItemView(i2);
    }

    @Override // android.widget.ScrollView, android.view.View
    protected void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        this.viewWidth = i;
        // Passing null is harmless, because setBackgroundDrawable ignores its argument. The call
        // just rebuilds the background now that viewWidth is known.
        setBackgroundDrawable(null);
    }

    @Override // android.view.View
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Action 1 is ACTION_UP. Only finger lift is handled here; every event still goes on
            // to ScrollView.
            case 1:
                this.initialY = getScrollY();
                postDelayed(this.scrollCheckTask, this.checkDelay);
                break;
        }
        return super.onTouchEvent(motionEvent);
    }

    @Override // android.view.View
    public void setBackgroundDrawable(Drawable drawable) {
        if (this.viewWidth == 0) {
            // Before the first size change, the display width is used instead. This cast requires
            // the view to be created with an Activity context.
            this.viewWidth = ((Activity) this.context).getWindowManager().getDefaultDisplay().getWidth();
        }
        if (this.dividerPaint == null) {
            this.dividerPaint = new Paint();
            // The gradient runs from the list background color to yellow1 and back across 160 dp.
            // Beyond that span it is clamped to the end color.
            this.dividerPaint.setShader(new LinearGradient(0.0f, 0.0f, DensityUtil.dipToPx(this.context, 160.0f), 0.0f, new int[]{this.context.getResources().getColor(R.color.program_list_bg_normal), this.context.getResources().getColor(R.color.yellow1), this.context.getResources().getColor(R.color.program_list_bg_normal)}, (float[]) null, Shader.TileMode.CLAMP));
            this.dividerPaint.setStrokeWidth(DensityUtil.dipToPx(this.context, 1.0f));
        }
        // The drawable passed in is never used; a WheelBackground is always installed.
        super.setBackgroundDrawable(new WheelBackground(this));
    }

    public void setItems(List list) {
        if (this.items == null) {
            this.items = new ArrayList();
        }
        // This changes the caller's list in place, so that list must support add. With offset 1,
        // [a, b] becomes ["", a, b, ""].
        for (int i = 0; i < this.offset; i++) {
            list.add(0, "");
            list.add("");
        }
        this.items.clear();
        this.items.addAll(list);
        // Old rows are removed before the rebuild. itemHeight is not reset, so the height measured
        // on the first call is kept.
        this.container.removeAllViews();
        populateItems();
    }

    public void setOffset(int i) {
        this.offset = i;
    }

    public void setOnWheelViewListener(ToastHelper toastHelper) {
        this.listener = toastHelper;
    }

    public void setSeletion(int i) {
        // The argument is an unpadded index, and it is stored in padded form. The SelectionTask is
        // posted, so it runs after this call returns.
        this.selectedIndex = this.offset + i;
        post(new SelectionTask(this, i));
    }
}
