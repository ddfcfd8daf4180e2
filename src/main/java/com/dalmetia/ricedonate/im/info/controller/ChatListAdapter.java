/*
 * Binds a list of PersonalMessage objects to chat list rows and turns taps on each row into
 * Handler messages. The owner supplies the list with setItems and a Handler with setHandler.
 * getView fills a new or recycled row through a ChatItemHolder and attaches listeners that post a
 * message code with the message object and, for some codes, the row position. Each listener reads
 * the handler field when it fires, so after clearHandler taps are silently ignored.
 */
package com.dalmetia.ricedonate.im.info.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.NumberFormatUtils;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.main.model.message.PersonalMessage;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * 聊天消息列表的适配器
 */
public class ChatListAdapter extends BaseAdapter {

    /**
     * Held by reference; setItems does not notify the list view, so the owner must refresh it
     * after a change.
     */
    private List<PersonalMessage> items;

    private Handler handler;

    private LayoutInflater inflater;

    private Context context;

    public ChatListAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void clearHandler() {
        handler = null;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setItems(List<PersonalMessage> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // With no list set this returns Integer 0 rather than a message.
        return items == null ? 0 : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatItemHolder holder = null;
        View view = convertView;
        // A new row is inflated only when no recycled view is offered. Its child views are cached
        // in the holder stored as the tag, and recycled rows reuse that holder.
        if (view == null) {
            holder = new ChatItemHolder();
            view = inflater.inflate(R.layout.chat_msg_list_item,null);
            holder.rootView = view.findViewById(R.id.ll_root);
            holder.nicknameView = (TextView) view.findViewById(R.id.tv_nickname);
            holder.dateView = (TextView) view.findViewById(R.id.tv_date);
            holder.contentView = (TextView) view.findViewById(R.id.tv_content);
            holder.unreadView = (ImageView) view.findViewById(R.id.iv_unread);
            holder.avatarView = (AsyncImageView) view.findViewById(R.id.iv_photo);
            holder.deleteView = (TextView) view.findViewById(R.id.tv_delete);
            holder.deleteLayout = (RelativeLayout) view.findViewById(R.id.rl_delete);
            holder.vipView = (ImageView) view.findViewById(R.id.iv_v);
            view.setTag(holder);
        } else {
            holder = (ChatItemHolder) view.getTag();
        }

        // Assumes setItems has been called with a list holding this position, since getCount
        // reported its size.
        final PersonalMessage item = items.get(position);
        try {
            // An exception while reading the read state is only logged, and the unread dot keeps
            // whatever state the recycled row had.
            if (item.isRead()) {
                holder.unreadView.setVisibility(View.INVISIBLE);
            } else {
                holder.unreadView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }
        holder.nicknameView.setText(item.nickname);
        // admin equal to 1 colors the name orange. Any other value uses gray, which also resets a
        // recycled row.
        if (item.admin == 1) {
            holder.nicknameView.setTextColor(context.getResources().getColor(R.color.orange2));
        } else {
            holder.nicknameView.setTextColor(context.getResources().getColor(R.color.gray2));
        }

        // time is held in seconds, and multiplying by 1000L gives milliseconds in long arithmetic.
        // Today's messages show "今天" with HH:mm; older ones show only MM-dd in the default locale.
        if (AppUtils.isToday(item.time * 1000L)) {
            holder.dateView.setText("今天 " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(item.time * 1000L));
        } else {
            holder.dateView.setText(new SimpleDateFormat("MM-dd", Locale.getDefault()).format(item.time * 1000L));
        }
        holder.contentView.setText(NumberFormatUtils.formatContent(item.content));
        holder.avatarView.setImageUrl(item.avatar);
        // Listeners are re-created on every bind because rows are recycled and each listener must
        // capture its row's current item and position.
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    // Avatar taps send code 53 with the message and no position.
                    Message msg = handler.obtainMessage(53);
                    msg.obj = item;
                    msg.sendToTarget();
                }
            }
        });
        // flagged decides whether this row shows the delete layout.
        if (item.flagged) {
            holder.deleteLayout.setVisibility(View.VISIBLE);
        } else {
            holder.deleteLayout.setVisibility(View.GONE);
        }

        // userType 1 and 22 show different badge images; 0 and any other value hide the badge.
        switch (item.userType) {
            case 0:
                holder.vipView.setVisibility(View.GONE);
                break;
            case 1:
                holder.vipView.setImageResource(R.drawable.ic_ricegroup_2);
                holder.vipView.setVisibility(View.VISIBLE);
                break;
            case 22:
                holder.vipView.setImageResource(R.drawable.ic_v_small2);
                holder.vipView.setVisibility(View.VISIBLE);
                break;
            default:
                holder.vipView.setVisibility(View.GONE);
                break;
        }

        // 【消息Item】
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    // Row taps send code 18 with the message only.
                    Message msg = handler.obtainMessage();
                    msg.what = 18;
                    msg.obj = item;
                    msg.sendToTarget();
                }
            }
        });

        // 长按
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (handler != null) {
                    // Long presses send code 19 with the message and its position in arg1.
                    Message msg = handler.obtainMessage();
                    msg.what = 19;
                    msg.obj = item;
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
                // A handled long press is consumed, so the row's click does not follow it.
                return handler != null;
            }
        });

        // 【删除】
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    // Code 48 carries the message and position, as does code 49 from the
                    // surrounding delete layout below.
                    Message msg = handler.obtainMessage();
                    msg.what = 48;
                    msg.obj = item;
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            }
        });

        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.what = 49;
                    msg.obj = item;
                    msg.arg1 = position;
                    msg.sendToTarget();
                }
            }
        });

        return view;
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    private class ChatItemHolder {
        View rootView;
        TextView nicknameView;
        TextView dateView;
        TextView contentView;
        ImageView unreadView;
        AsyncImageView avatarView;
        TextView deleteView;
        RelativeLayout deleteLayout;
        ImageView vipView;
    }
}
