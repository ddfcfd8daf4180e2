/*
 * Feeds a list with a flat sequence of RiceHistoryItem rows that mix month headers and
 * answered-question entries, picking one of two layouts per row from the item's type field.
 * getView inflates a row or reuses one, caches its child views in a holder stored as the view's
 * tag, then hands off to bindDateItem or bindItem. Question rows open and close an answer area:
 * tapping the content shows it at once, while the pack-up area runs ExpandAnimation and hides it
 * when the animation ends. The expanded flag lives on the item, so a recycled row is redrawn in
 * the state its item last had, and share taps go to the handler set by setHandler as message 152
 * carrying the row position.
 */
package com.dalmetia.ricedonate.fetchrice.riceknow2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    /**
     * Starts as an empty list so getCount works before setItems is called; getCount also reports
     * zero rows if setItems passes null.
     */
    private List<RiceHistoryItem> items = new ArrayList<RiceHistoryItem>();
    private LayoutInflater inflater = null;
    private Context context = null;

    /**
     * Receives share clicks; while it is null, share taps do nothing.
     */
    private Handler handler = null;

    public HistoryAdapter(Context ctx) {
        super();
        inflater = LayoutInflater.from(ctx);
        context = ctx;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Stores the caller's list reference itself, so later changes the caller makes to that list
     * show up in the rows.
     */
    public void setItems(List<RiceHistoryItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must be greater than every value getItemViewType returns; with types 1 and 2, a count of
        // 3 keeps both in range.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the item's type code directly as the recycle bucket, so a convertView handed back
        // for this position came from a row of the same type, and the holder cast in getView
        // matches it.
        return items.get(position).type;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so the list gives no row selection or row click; the
        // only input comes through the listeners bindItem puts on child views.
        return false;
    }

    /**
     * Child views of a month header row, looked up once and kept as the row view's tag.
     */
    private class DateHolder {
        public View root = null;
        public TextView dateText = null;
        public TextView rightText = null;
        public TextView noAnswerText = null;
    }

    /**
     * Child views of a question row, looked up once and kept as the row view's tag so rebinding
     * skips findViewById.
     */
    private class ItemHolder {
        public View root = null;
        public TextView dayText = null;
        public TextView titleText = null;
        public TextView contentText = null;
        public View contentClickArea = null;
        public View arrowDown = null;
        public View answerLayout = null;
        public TextView answerText = null;
        public View shareArea = null;
        public View packUpArea = null;
        public View bottomLine = null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DateHolder dateHolder = null;
        ItemHolder itemHolder = null;

        final RiceHistoryItem item = items.get(position);

        // A null convertView means there is nothing to recycle, so the layout for this item's type
        // is inflated with attachToRoot false and its children are looked up once.
        if (convertView == null) {
            if (item.type == RiceHistoryItem.ViewType.TYPE_ITEM) {
                itemHolder = new ItemHolder();

                convertView = inflater.inflate(R.layout.riceknow_history_item,
                        parent, false);

                itemHolder.root = convertView.findViewById(R.id.root);

                itemHolder.dayText = (TextView) convertView
                        .findViewById(R.id.tv_day);
                itemHolder.titleText = (TextView) convertView
                        .findViewById(R.id.tv_title);
                itemHolder.contentText = (TextView) convertView
                        .findViewById(R.id.tv_content);

                itemHolder.contentClickArea = convertView
                        .findViewById(R.id.rl_content);
                itemHolder.arrowDown = convertView
                        .findViewById(R.id.iv_arrow_down);
                itemHolder.answerLayout = convertView
                        .findViewById(R.id.rl_answar);

                itemHolder.answerText = (TextView) convertView
                        .findViewById(R.id.tv_answar);

                itemHolder.shareArea = convertView
                        .findViewById(R.id.rl_history_share);

                itemHolder.packUpArea = convertView
                        .findViewById(R.id.rl_pack_up);

                itemHolder.bottomLine = convertView
                        .findViewById(R.id.tv_bottom_line);

                convertView.setTag(itemHolder);
            } else if (item.type == RiceHistoryItem.ViewType.TYPE_DATE) {
                dateHolder = new DateHolder();

                convertView = inflater.inflate(R.layout.riceknow_history_date,
                        parent, false);

                dateHolder.root = convertView.findViewById(R.id.root);
                dateHolder.dateText = (TextView) convertView
                        .findViewById(R.id.tv_date);
                dateHolder.rightText = (TextView) convertView
                        .findViewById(R.id.tv_right);
                dateHolder.noAnswerText = (TextView) convertView
                        .findViewById(R.id.tv_no_answar);

                convertView.setTag(dateHolder);
            }
        } else {
            // A reused view is cast back to the holder for this type; this depends on
            // getItemViewType keeping the two row types in separate buckets.
            if (item.type == RiceHistoryItem.ViewType.TYPE_ITEM) {
                itemHolder = (ItemHolder) convertView.getTag();
            } else if (item.type == RiceHistoryItem.ViewType.TYPE_DATE) {
                dateHolder = (DateHolder) convertView.getTag();
            }
        }

        if (item.type == RiceHistoryItem.ViewType.TYPE_ITEM) {
            bindItem(convertView, item, itemHolder, position);
        } else if (item.type == RiceHistoryItem.ViewType.TYPE_DATE) {
            bindDateItem(convertView, item, dateHolder, position);
        }

        return convertView;
    }

    private void bindDateItem(View convertView, final RiceHistoryItem item,
                              final DateHolder holder, int position) {
        holder.rightText.setText("共 " + item.monthHeader.count + " 题");
        holder.dateText.setText(item.monthHeader.year + " 年 "
                + item.monthHeader.month + " 月");
        // Visibility is set in both branches because a recycled header may still show the state of
        // the month it displayed before.
        if (item.monthHeader.count == 0) {
            holder.noAnswerText.setVisibility(View.VISIBLE);
        } else {
            holder.noAnswerText.setVisibility(View.GONE);
        }
    }

    private void bindItem(View convertView, final RiceHistoryItem item,
                          final ItemHolder holder, final int position) {
        // Every branch sets all three views, since a recycled row keeps whatever state its
        // previous item left behind.
        if (item.expanded) {
            holder.answerLayout.setVisibility(View.VISIBLE);
            holder.arrowDown.setVisibility(View.GONE);
            holder.contentText.setSingleLine(false);
        } else {
            holder.answerLayout.setVisibility(View.GONE);
            holder.arrowDown.setVisibility(View.VISIBLE);
            holder.contentText.setSingleLine(true);
        }

        holder.titleText.setText(item.title);
        holder.contentText.setText(item.answer);
        holder.answerText.setText(item.content);
        // Prepending an empty string turns the int into text; passing the bare int to setText
        // would be read as a string resource id.
        holder.dayText.setText("" + item.day);

        // Listeners are attached again on every bind so that the captured position, item and
        // holder belong to the row now shown, not to the one the recycled view held before.
        holder.shareArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    Message msg = handler.obtainMessage(152);
                    msg.arg1 = position;
                    handler.sendMessage(msg);
                }
            }
        });


        // Opens without animation and records the state on the item, so the row is still open
        // after it scrolls away and back.
        holder.contentClickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.answerLayout.setVisibility(View.VISIBLE);
                holder.arrowDown.setVisibility(View.GONE);
                holder.contentText.setSingleLine(false);
                item.expanded = true;
            }
        });

        holder.packUpArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Animates the answer area from its current pixel height toward 300 pixels over
                // 300 ms; fill-after keeps the last frame until onAnimationEnd hides the area and
                // stores expanded as false.
                Animation expandAnimation = new ExpandAnimation(holder.answerLayout, holder.answerLayout.getHeight(), 300, 300);
                expandAnimation.setFillAfter(true);
                expandAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        holder.answerLayout.setVisibility(View.GONE);
                        holder.arrowDown.setVisibility(View.VISIBLE);
                        holder.contentText.setSingleLine(true);
                        item.expanded = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                holder.answerLayout.startAnimation(expandAnimation);
            }
        });

        // Reset to visible first because a recycled row may have had it hidden; it is then hidden
        // only when the next row is a month header. The bounds check leaves the line showing on
        // the last row of the list.
        holder.bottomLine.setVisibility(View.VISIBLE);

        if ((position + 1 < items.size())) {
            RiceHistoryItem next = items.get(position + 1);
            if (next.type == RiceHistoryItem.ViewType.TYPE_DATE) {
                holder.bottomLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Changes a view's height linearly from startHeight to endHeight by rewriting its layout
     * params on each frame and requesting a layout; willChangeBounds returns true because the
     * view's size changes.
     */
    class ExpandAnimation extends Animation {
        private final View view;
        private final int startHeight;
        private final int endHeight;
        private float lastInterpolation = 0.0f;

        public ExpandAnimation(View view, int startHeight, int endHeight, int duration) {
            this.view = view;
            this.startHeight = startHeight;
            this.endHeight = endHeight;
            setDuration(duration);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // Linear step between the two heights; for example start 500, end 300 and time 0.5
            // give 500 + (-200 * 0.5) = 400.
            int newHeight = (int)(startHeight + (endHeight - startHeight) * interpolatedTime);
            view.getLayoutParams().height = newHeight;

            // back to wrap_content at the end or when the frame repeats
            if (interpolatedTime == lastInterpolation || interpolatedTime == 1) {
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // Remembered so that a frame repeating the previous interpolated time is caught by the
            // check above.
            lastInterpolation = interpolatedTime;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
