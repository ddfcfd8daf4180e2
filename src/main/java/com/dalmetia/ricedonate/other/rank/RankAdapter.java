/*
 * Binds a list of RankUser rows into recycled list-item views and reports row clicks to whoever
 * owns the handler. The owner supplies the list with setItems and a Handler with setHandler.
 * getView reads the current list on every bind, so callers must call notifyDataSetChanged after
 * swapping it. Each click posts message 18 with the row position in arg1, and clearHandler stops
 * those posts without detaching listeners. The month-label flag only changes the caption shown
 * before the rice count.
 */
package com.dalmetia.ricedonate.other.rank;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class RankAdapter extends BaseAdapter {

    /**
     * Target for row-click messages; null means clicks are ignored, and it is checked when a click
     * happens rather than when the row is bound.
     */
    private Handler handler;

    private LayoutInflater inflater;
    private List<RankUser> items;
    /**
     * Picks between the two rice captions in getView; false unless the owner sets it.
     */
    private boolean showMonthLabel = false;

    public RankAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void clearHandler() {
        handler = null;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setItems(List<RankUser> items) {
        this.items = items;
    }

    public void setShowMonthLabel(boolean show) {
        this.showMonthLabel = show;
    }

    public List<RankUser> getItems() {
        // Returns a new empty list rather than null when nothing was set, so callers such as the
        // page's click handler can check size() without a null test; once a list is set, the
        // adapter's own list is returned, so changes to it change what is shown.
        return this.items == null ? new ArrayList<RankUser>() : this.items;
    }

    @Override
    public int getCount() {
        // Zero rows until setItems is given a non-null list.
        return (this.items == null) ? 0 : this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return (this.items == null) ? 0 : this.items.get(i);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than users.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Inflates and looks up child views only for a fresh row; a recycled row reuses the
        // ViewHolder stored in its tag.
        if (convertView == null) {
            convertView = this.inflater
                    .inflate(R.layout.listitem_rank_user, null);
            holder = new ViewHolder();
            holder.avatar = (AsyncImageView) convertView.findViewById(R.id.iv_user_image);
            holder.riceMarkText = (TextView) convertView.findViewById(R.id.tv_rice_mark);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.riceNumText = (TextView) convertView.findViewById(R.id.tv_rice_num);
            holder.rankText = (TextView) convertView.findViewById(R.id.tv_rank);
            holder.verifiedIcon = (ImageView) convertView.findViewById(R.id.iv_v);
            holder.awardIcon = (ImageView) convertView.findViewById(R.id.iv_icon_extra);
            holder.rootView = convertView.findViewById(R.id.root);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Relies on items being non-null, which holds whenever getCount reported this position.
        RankUser user = items.get(position);

        holder.avatar.setImageUrl(user.avatar);
        // A new listener is attached on every bind because a recycled row now stands for a
        // different position; the handler field is read at click time, so setHandler or
        // clearHandler after binding still take effect.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (handler != null) {
                    // tell the page which row was clicked
                    Message msg = handler.obtainMessage(18);
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            }
        });

        holder.nameText.setText(user.nickname);
        // Concatenating with an empty string turns the number into text, so setText receives a
        // CharSequence instead of an int that would be treated as a resource id.
        holder.riceNumText.setText("" + user.donateRice);
        holder.rankText.setText("" + user.rank);

        if (showMonthLabel) {
            holder.riceMarkText.setText("本月捐米 ");
        } else {
            holder.riceMarkText.setText("捐米 ");
        }

        // The divider above the first row is hidden and shown on every other row; both branches
        // set it because a recycled view keeps its last state.
        if (position == 0) {
            convertView.findViewById(R.id.v_top_line).setVisibility(View.INVISIBLE);
        } else {
            convertView.findViewById(R.id.v_top_line).setVisibility(View.VISIBLE);
        }

        // Ranks 1 to 3 replace the number with a medal, e.g. rank 2 shows rank_icon_award_second
        // and hides rankText; negative ranks and ranks above 3 show the number and hide the medal.
        if (user.rank <= 3 && user.rank >= 0) {
            switch (user.rank) {
                case 1:
                    holder.awardIcon.setImageResource(R.drawable.rank_icon_award_first);
                    holder.awardIcon.setVisibility(View.VISIBLE);
                    holder.rankText.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    holder.awardIcon.setImageResource(R.drawable.rank_icon_award_second);
                    holder.awardIcon.setVisibility(View.VISIBLE);
                    holder.rankText.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    holder.awardIcon.setImageResource(R.drawable.rank_icon_award_third);
                    holder.awardIcon.setVisibility(View.VISIBLE);
                    holder.rankText.setVisibility(View.INVISIBLE);
                    break;
            }
            holder.awardIcon.setVisibility(View.VISIBLE);
        } else {
            holder.awardIcon.setVisibility(View.INVISIBLE);
            holder.rankText.setVisibility(View.VISIBLE);
        }

        // userType 1 and 22 each get their own badge image; 0 and any unlisted value hide the
        // badge with GONE, which also removes the space it took.
        switch (user.userType) {
            case 0:
            default: {
                holder.verifiedIcon.setVisibility(View.GONE);
                break;
            }
            case 1: {
                holder.verifiedIcon.setImageResource(R.drawable.ic_ricegroup_2);
                holder.verifiedIcon.setVisibility(View.VISIBLE);
                break;
            }
            case 22: {
                holder.verifiedIcon.setImageResource(R.drawable.ic_v_small2);
                holder.verifiedIcon.setVisibility(View.VISIBLE);
                break;
            }
        }

        return convertView;
    }

    /**
     * Holds the child views found once per inflated row, so rebinding skips findViewById.
     */
    private class ViewHolder {
        View rootView;
        ImageView verifiedIcon;

        TextView riceMarkText;

        TextView rankText;
        ImageView awardIcon;

        AsyncImageView avatar;
        TextView nameText;
        TextView riceNumText;

    }
}
