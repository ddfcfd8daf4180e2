/*
 * Shows UserProfile entries as rows with an avatar and nickname, and reports row taps through a
 * Handler. The owner sets the list and the handler. Each bind attaches a listener that, if a
 * handler is still set when the row is tapped, sends code 100003 with the row position in arg1.
 */
package com.dalmetia.ricedonate.im.info.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.im.info.model.UserProfile;

import java.util.ArrayList;
import java.util.List;

public class PartnerListAdapter extends BaseAdapter {

    private List<UserProfile> items;

    private Handler handler;

    private LayoutInflater inflater;

    public PartnerListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void clearHandler() {
        handler = null;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setItems(List<UserProfile> items) {
        this.items = items;
    }

    /**
     * When no list is set this returns a new empty list that is not stored, so adding to it does
     * not change the adapter.
     */
    public List<UserProfile> getItems() {
        if (items == null) {
            return new ArrayList<UserProfile>();
        }
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // With no list set this returns Integer 0.
        return items == null ? 0 : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PartnerItemHolder holder;
        View curView = convertView;
        // Rows are inflated only when no recycled view is given; the holder in the tag keeps their
        // child views for reuse.
        if (curView == null) {
            curView = inflater.inflate(R.layout.listitem_donate_parnter, null);
            holder = new PartnerItemHolder();
            holder.avatarView = (AsyncImageView) curView
                    .findViewById(R.id.iv_user_image);
            holder.nameView = (TextView) curView.findViewById(R.id.tv_name);
            holder.rootView = curView.findViewById(R.id.root);
            curView.setTag(holder);
        } else {
            holder = (PartnerItemHolder) curView.getTag();
        }
        final UserProfile item = items.get(position);
        holder.avatarView.setImageUrl(item.avatarUrl);
        // Concatenating with "" turns a null nickname into the text "null" instead of passing null
        // to setText.
        holder.nameView.setText("" + item.nickname);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    // Only the position is sent, so the receiver must look up the profile itself,
                    // for example through getItems.
                    Message msg = handler.obtainMessage(100003);
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            }
        });
        return curView;
    }

    private class PartnerItemHolder {
        AsyncImageView avatarView;

        TextView nameView;

        View rootView;
    }
}
