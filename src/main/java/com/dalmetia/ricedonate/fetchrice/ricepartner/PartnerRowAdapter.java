/*
 * Lays out a flat list of RicePartnerItem as list rows of four avatar cells, so there is one row
 * for every four partners, rounded up. getView maps cell i of row p to partner p*4+i, loads that
 * partner's avatar URL, and sets cells past the end of the list to GONE. Each cell gets a click
 * listener that posts message 18 to the supplied Handler, with the row in arg1 and the cell in
 * arg2. setPartners swaps the backing list, and the ListView only redraws after
 * notifyDataSetChanged.
 */
package com.dalmetia.ricedonate.fetchrice.ricepartner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;

import java.util.ArrayList;
import java.util.List;

public class PartnerRowAdapter extends BaseAdapter{
    /**
     * Holds the four cell containers and their avatar images, indexed by column 0 to 3 to match
     * the rl_head1..4 and iv_head1..4 ids.
     */
    private class ViewHolder {
        View[] rowViews;
        AsyncImageView[] avatarViews;

        ViewHolder() {
            rowViews = new View[4];
            avatarViews = new AsyncImageView[4];
        }
    }

    /**
     * Starts as an empty list; setPartners may store null, which getCount reports as zero rows.
     */
    private List<RicePartnerItem> partners;

    private LayoutInflater inflater;

    /**
     * May be null, in which case cell taps do nothing.
     */
    private Handler messageHandler;

    public PartnerRowAdapter(Context context, Handler messageHandler){
        partners = new ArrayList<RicePartnerItem>();
        inflater = LayoutInflater.from(context);
        this.messageHandler = messageHandler;
    }

    public void setPartners(List<RicePartnerItem> partners){
        this.partners = partners;
    }

    @Override
    public int getCount() {
        // Adding 3 before the integer division rounds up: 9 partners give (9+3)/4 = 3 rows, the
        // last showing one cell; 8 partners give exactly 2 rows.
        return partners == null ? 0 : (partners.size() +3) /4;
    }

    @Override
    public Object getItem(int position) {
        return partners == null ? 0 : partners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so the incoming convertView is replaced and no
        // holder is stored as a tag.
        ViewHolder holder = new ViewHolder();
        convertView = inflater.inflate(R.layout.listitem_invitepartner, parent, false);
        holder.rowViews[0] = convertView.findViewById(R.id.rl_head1);
        holder.rowViews[1] = convertView.findViewById(R.id.rl_head2);
        holder.rowViews[2] = convertView.findViewById(R.id.rl_head3);
        holder.rowViews[3] = convertView.findViewById(R.id.rl_head4);

        holder.avatarViews[0] = (AsyncImageView) convertView.findViewById(R.id.iv_head1);
        holder.avatarViews[1] = (AsyncImageView) convertView.findViewById(R.id.iv_head2);
        holder.avatarViews[2] = (AsyncImageView) convertView.findViewById(R.id.iv_head3);
        holder.avatarViews[3] = (AsyncImageView) convertView.findViewById(R.id.iv_head4);

        for(int i = 0; i < 4; i++) {
            // Example with 9 partners: row 2 cell 0 maps to index 8 and shows; row 2 cell 1 maps
            // to index 9, which is out of range, so that cell is set GONE.
            if (position * 4 + i < partners.size()) {
                holder.avatarViews[i].setImageUrl(partners.get(position * 4 + i).avatar);
            } else {
                holder.rowViews[i].setVisibility(View.GONE);
            }
        }

        // Listeners are attached to hidden cells too, but a GONE view receives no taps.
        for (int i = 0; i < 4; i++) {
            // Copied into a final local so the anonymous listener can capture it; the flat partner
            // index is arg1*4+arg2.
            final int index = i;
            holder.rowViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (messageHandler != null) {
                        // obtainMessage binds the message to messageHandler, so sendToTarget
                        // delivers it on that handler's thread.
                        Message msg = messageHandler.obtainMessage(18);
                        msg.arg1 = position;
                        msg.arg2 = index;
                        msg.sendToTarget();
                    }
                }
            });
        }
        return convertView;
    }

}
