/*
 * Feeds a ListView from a list of RiceRecord items and picks a row layout from each record's type.
 * TYPE_RECORD gets a text row with a description and a signed rice amount, and TYPE_MONTHLY gets a
 * dated card with earned and donated totals. getView inflates a layout, caches its child views in
 * a holder stored as the view's tag, and reuses that holder when the list recycles the row. Reuse
 * depends on getItemViewType, so a recycled view matches the record's type. Records arrive through
 * setRecords, and rows are display-only.
 */
package com.dalmetia.ricedonate.im.info.page;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.self.model.RiceRecord;
import com.dalmetia.ricedonate.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RiceRecordAdapter extends BaseAdapter {

    /**
     * setRecords replaces this reference instead of copying, so the caller's list is the one
     * shown; getCount treats a null list as zero rows.
     */
    private List<RiceRecord> records = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private Handler updateHandler;

    public void setUpdateHandler(Handler updateHandler) {
        this.updateHandler = updateHandler;
    }

    public void setRecords(List<RiceRecord> records) {
        this.records = records;
    }

    public RiceRecordAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }    

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns record.type directly as the view-type index, so each type value
        // must lie in 0..2 for ListView's recycling to work.
        return 3;
    }

    // 拿到这个item的实际类型，会根据这个来确定getView的convertView是否为空
    @Override
    public int getItemViewType(int position) {
        return records.get(position).type;
    }

    @Override
    public int getCount() {
        return records != null ? records.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false makes every row non-clickable and non-selectable.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RiceCardHolder cardHolder = null;
        TextCardHolder textCardHolder = null;

        RiceRecord record = records.get(position);
        if (convertView == null) {
            if (record.type == RiceRecord.TYPE_RECORD) {
                textCardHolder = new TextCardHolder();
                // Passing the parent with attachToRoot false gives the row the parent's layout
                // params without adding it; the ListView attaches it itself.
                convertView = inflater.inflate(R.layout.rice_frag_card_item, parent, false);
                textCardHolder.contentText = (TextView) convertView.findViewById(R.id.tv_content);
                textCardHolder.riceText = (TextView) convertView.findViewById(R.id.tv_rice);
                convertView.setTag(textCardHolder);
            } else if (record.type == RiceRecord.TYPE_MONTHLY) {
                cardHolder = new RiceCardHolder();
                convertView = inflater.inflate(R.layout.rice_frag_card, parent, false);
                cardHolder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
                cardHolder.innerList = (ListView) convertView.findViewById(R.id.lv_list);
                cardHolder.earnedText = (TextView) convertView.findViewById(R.id.tv_frag_rice);
                cardHolder.donatedText = (TextView) convertView.findViewById(R.id.tv_donate_rice);
                convertView.setTag(cardHolder);
            }        	
        } else {
            if (record.type == RiceRecord.TYPE_RECORD) {
                // The cast holds because ListView only hands back a convertView of the same view
                // type, which carries the holder set when it was inflated.
                textCardHolder = (TextCardHolder) convertView.getTag();
            } else if (record.type == RiceRecord.TYPE_MONTHLY) {
                cardHolder = (RiceCardHolder) convertView.getTag();
            }        	
        }

        if (record.type == RiceRecord.TYPE_RECORD) {
            bindTextView(convertView, record, textCardHolder, position);
        } else if (record.type == RiceRecord.TYPE_MONTHLY) {
            bindCardView(convertView, record, cardHolder, position);
        }
        return convertView;
    }

    private void bindCardView(View convertView, RiceRecord record, final RiceCardHolder cardHolder, final int position) {
        // record.time is in seconds and is scaled to milliseconds, so a time of 86400 becomes
        // 86400000 ms.
        if (AppUtils.isToday(record.time * 1000L)) {
            cardHolder.dateText.setText("今天");
        } else {
            // Other days show month and day without zero padding, so month 3 day 5 reads "3 月 5
            // 日".
            SimpleDateFormat fmt = new SimpleDateFormat("M 月 d 日", Locale.getDefault());
            cardHolder.dateText.setText(fmt.format(new Date(record.time * 1000L)));        	
        }
        // The inc and dec values are shown raw after their fixed labels.
        cardHolder.earnedText.setText("赚米 " + record.inc);
        cardHolder.donatedText.setText("捐米 " + record.dec);
    }

    private void bindTextView(View convertView, RiceRecord record, TextCardHolder holder, int position) {
    	// Text rows show the record's description and signedRice exactly as stored, with no
    	// formatting here.
    	holder.contentText.setText(record.description);
    	holder.riceText.setText(record.signedRice);
    };

    /**
     * Caches the card layout's views so a recycled row skips findViewById.
     */
    private class RiceCardHolder {
        TextView dateText;
        TextView earnedText;
        TextView donatedText;
        ListView innerList;
    }

    private class TextCardHolder {
        TextView contentText;
        TextView riceText;
    }
}
