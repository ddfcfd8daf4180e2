/*
 * Binds FriendItem rows to the donate-friend list: avatar, nickname, rice count and a badge chosen
 * by user type. The owning activity supplies the item list and the handler. Tapping a row posts
 * what code 18 with the row position to that handler, and clearHandler stops taps from posting
 * anything.
 */
package com.dalmetia.ricedonate.program.page.donatefriend;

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
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;

import java.util.ArrayList;
import java.util.List;

public class DonateFriendAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private List<FriendItem> items;
    private Handler handler;

    public DonateFriendAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void clearHandler() {
        this.handler = null;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setItems(List<FriendItem> items) {
        this.items = items;
    }

    public List<FriendItem> getItems() {
        // Never returns null. With no items set, it returns a new empty list, so changes made to
        // that list are not kept.
        return items == null ? new ArrayList<FriendItem>() : items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the Integer 0 rather than null when no items are set.
        return items == null ? 0 : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // Holder pattern: views are looked up once per inflated row, and a recycled row reuses
        // them through its tag.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.listitem_donate_friend, null);
            holder = new ViewHolder();

            holder.avatar = (SelfPhotoImageView) contentView.findViewById(R.id.iv_user_image);
            holder.nameView = (TextView) contentView.findViewById(R.id.tv_name);
            holder.riceView = (TextView) contentView.findViewById(R.id.tv_rice_num);
            holder.badge = (ImageView) contentView.findViewById(R.id.iv_v);
            holder.root = contentView.findViewById(R.id.root);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        FriendItem item = items.get(position);
        holder.avatar.setImageUrl(item.avatarUrl);
        holder.nameView.setText("" + item.nickname);
        holder.riceView.setText(item.riceNum + " 粒米");
        // A fresh listener on every bind captures this row's current position, so a recycled view
        // reports the right row. The handler is read at click time, so taps after clearHandler do
        // nothing.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    Message msg = handler.obtainMessage(18);
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            }
        });

        // Badge by user type: 1 shows the group icon, 22 the v icon, and 0 or any other value
        // hides it. Setting GONE explicitly keeps a recycled row from showing an earlier row's
        // badge.
        switch (item.userType) {
            case 0:
                holder.badge.setVisibility(View.GONE);
                break;
            case 1:
                holder.badge.setImageResource(R.drawable.ic_ricegroup_2);
                holder.badge.setVisibility(View.VISIBLE);
                break;
            case 22:
                holder.badge.setImageResource(R.drawable.ic_v_small2);
                holder.badge.setVisibility(View.VISIBLE);
                break;
            default:
                holder.badge.setVisibility(View.GONE);
        }

        return contentView;
    }


    private class ViewHolder {
        SelfPhotoImageView avatar;
        TextView nameView;
        TextView riceView;
        ImageView badge;
        View root;
    }
}
