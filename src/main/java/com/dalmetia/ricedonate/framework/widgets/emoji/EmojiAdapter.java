/*
 * Binds a list of emoji strings into a RecyclerView, one TextView per item, and reports each tap
 * by sending a Message with what 9 and the tapped string to a Handler supplied from outside. The
 * list and the handler are set through setters after construction, and both must be in place
 * before items are bound and tapped.
 */
package com.dalmetia.ricedonate.framework.widgets.emoji;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

import java.util.List;

public class EmojiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Handler handler;
    private List<String> emojis;
    private LayoutInflater inflater;

    public EmojiAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setEmojis(List<String> emojis) {
        this.emojis = emojis;
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty, so no items are bound.
        return emojis == null ? 0 : emojis.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof EmojiViewHolder) {
            ((EmojiViewHolder) holder).textView.setText(emojis.get(position));
            ((EmojiViewHolder) holder).textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the string for the position captured when this view was bound; what 9
                    // is the code the receiving handler matches on.
                    Message msg = Message.obtain();
                    msg.what = 9;
                    msg.obj = emojis.get(position);
                    handler.sendMessage(msg);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent without attaching gives the item the parent's layout params, and
        // RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.rvitem_emoji, parent, false);
        return new EmojiViewHolder(view);
    }

    static class EmojiViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public EmojiViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.etv_emoji);
        }
    }
}
