/*
 * Binds the list of contact slots to a RecyclerView using a single item layout, and draws each
 * card in one of two modes chosen by editMode. In normal mode a card shows weekly call text and a
 * call button, and the empty-number slot becomes an add-contact card. In edit mode each card shows
 * a delete icon and a change-avatar button, and the empty slot is hidden. Taps are not acted on
 * here: each is forwarded as a Message to the inherited handler, carrying the item's index within
 * the data list, and the handler's owner performs the change.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat2;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.ItemViewDelegate;
import com.dalmetia.ricedonate.framework.recyclerview.adapter.RecyclerViewHolder;
import com.dalmetia.ricedonate.framework.recyclerview.headerfooter.HeaderFooterAdapter;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;
import com.dalmetia.ricedonate.framework.widgets.roundbackground.RoundRelativeLayout;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.util.List;

public class ContactAdapter<T> extends HeaderFooterAdapter<T> {

    /**
     * editMode is read at bind time and again when the call button is clicked, so after toggling
     * it the list must be rebound for the cards to match.
     */
    public boolean editMode = false;

    public ContactAdapter(Context ctx, final int layoutId, List<T> items) {
        super(ctx, items);

        // Contact
        addItemViewDelegate(new ItemViewDelegate<T>() {

            @Override
            public int getItemLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                // Every item uses this one delegate, so filled and empty slots share a layout and
                // differ only in visibility and text.
                return true;
            }

            @Override
            public void convert(RecyclerViewHolder holder, T teItem, int position) {

                // Assumes the data list holds Contact objects despite the generic type; any other
                // element throws ClassCastException here.
                final Contact contact = (Contact) teItem;
                // Messages carry this index into the data list rather than the adapter position;
                // for example, adapter position 3 with one header gives 2.
                final int contactIndex = position - getHeaderCount();

                RoundRelativeLayout rlBg = (RoundRelativeLayout) holder.getView(R.id.rl_bg);
                SelfPhotoImageView avHead = (SelfPhotoImageView) holder.getView(R.id.av_user_head);
                View rlHeadStroke = holder.getView(R.id.rl_user_head_stroke);
                TextView tvUserName = (TextView) holder.getView(R.id.tv_user_name);
                TextView tvWeekTimes = (TextView) holder.getView(R.id.tv_week_times);
                RoundRelativeLayout rlCallBtn = (RoundRelativeLayout) holder.getView(R.id.rl_call_btn);
                TextView tvCallWord = (TextView) holder.getView(R.id.tv_call_word);
                View ivDel = holder.getView(R.id.iv_del);

                // This is reset on every bind because holders are recycled: a card hidden for the
                // empty slot in edit mode would otherwise stay hidden when reused for a filled
                // contact.
                rlBg.setVisibility(View.VISIBLE);

                if (editMode) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlBg.getLayoutParams();
                    // Edit mode uses equal 4.5dp side margins on every card.
                    lp.setMargins(DensityUtil.dpToPx(4.5f), lp.topMargin, DensityUtil.dpToPx(4.5f), lp.bottomMargin);
                    rlBg.setLayoutParams(lp);

                    tvUserName.setText(contact.name);

                    // show delete All the Time
                    ivDel.setVisibility(View.VISIBLE);

                    // hide WeekTimes
                    tvWeekTimes.setVisibility(View.INVISIBLE);

                    // show ChangeHead
                    rlCallBtn.setRoundColor(context.getResources().getColor(R.color.white1));
                    // The label reads "change avatar"; in this mode the button sends the
                    // change-head message instead of starting a call.
                    tvCallWord.setText("换头像");
                    tvCallWord.setTextColor(context.getResources().getColor(R.color.orange1));
                    rlCallBtn.setVisibility(View.VISIBLE);

                    if (contact.hasNoPhone()) {
                        // the empty slot is hidden while editing
                        rlBg.setVisibility(View.GONE);
                    }
                } else {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlBg.getLayoutParams();
                    // Outside edit mode the wider 16dp margin alternates sides: index 0 gets 16
                    // left and 4.5 right, and index 1 gets 4.5 left and 16 right.
                    if (contactIndex % 2 == 0) {
                        lp.setMargins(DensityUtil.dpToPx(16), lp.topMargin, DensityUtil.dpToPx(4.5f), lp.bottomMargin);
                    } else {
                        lp.setMargins(DensityUtil.dpToPx(4.5f), lp.topMargin, DensityUtil.dpToPx(16), lp.bottomMargin);
                    }
                    rlBg.setLayoutParams(lp);

                    // do not show delete
                    ivDel.setVisibility(View.INVISIBLE);

                    // show WeekTimes
                    tvWeekTimes.setVisibility(View.VISIBLE);

                    // show Call
                    rlCallBtn.setRoundColor(context.getResources().getColor(R.color.orange1));
                    // The label reads "make a call".
                    tvCallWord.setText("打电话");
                    tvCallWord.setTextColor(context.getResources().getColor(R.color.white1));

                    if (contact.hasNoPhone()) {
                        rlBg.setStrokeColor(context.getResources().getColor(R.color.gray7));
                        avHead.setImage(context.getResources().getDrawable(R.drawable.rice_chat_add));
                        rlHeadStroke.setVisibility(View.INVISIBLE);
                        // The empty slot becomes the add card, with the add icon, the "new
                        // contact" text and no call button.
                        tvUserName.setText("新联系人");
                        // The count includes this slot. A list holding only the empty slot reads
                        // "up to 6 can be added"; otherwise the text shows 7 minus the list size,
                        // so three items give "4 more can be added".
                        if (data.size() == 1) {
                            tvWeekTimes.setText("最多可添加 " + 6 + " 人");
                        } else {
                            tvWeekTimes.setText("还可添加 " + (7 - data.size()) + " 人");
                        }
                        rlCallBtn.setVisibility(View.INVISIBLE);
                    } else {
                        rlBg.setStrokeColor(context.getResources().getColor(R.color.gray6));
                        rlHeadStroke.setVisibility(View.VISIBLE);
                        tvUserName.setText(contact.name);
                        // A positive weekly count shows "contacted N times this week". Otherwise a
                        // last call time of 0 shows "not contacted this week", and any other time
                        // shows the number of days since that call followed by "days not
                        // contacted".
                        if (contact.weekCallCount > 0) {
                            tvWeekTimes.setText("本周已联系 " + contact.weekCallCount + " 次");
                        } else {
                            if (contact.lastCallTime == 0) {
                                tvWeekTimes.setText("本周未联系");
                            } else {
                                tvWeekTimes.setText(AppUtils.daysBetween(contact.lastCallTime, System.currentTimeMillis()) + " 天未联系");
                            }
                        }
                        rlCallBtn.setVisibility(View.VISIBLE);
                    }
                }

                // Filled contacts show the cached avatar, or the decoded fallback head drawable
                // when none is cached; the empty slot keeps the add icon set above.
                if (!contact.hasNoPhone()) {
                    if (contact.avatar == null) {
                        avHead.setBitmap(BitmapFactory.decodeResource(context.getResources(), contact.getBaseHeadResId()));
                    } else {
                        avHead.setBitmap(contact.avatar);
                    }
                }

                rlBg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the empty slot reacts to a card tap, and with no handler set the
                        // tap is dropped.
                        if (contact.hasNoPhone() && handler != null) {
                            Message message;
                            // add contact
                            message = handler.obtainMessage(159);
                            message.arg1 = contactIndex;
                            handler.sendMessage(message);
                        }
                    }
                });

                ivDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            Message message;
                            // delete contact
                            message = handler.obtainMessage(163);
                            message.arg1 = contactIndex;
                            handler.sendMessage(message);
                        }
                    }
                });

                // Sends the change-head message in edit mode; otherwise it sends the start-call
                // message, which also carries the Contact itself in obj.
                rlCallBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handler != null) {
                            Message message;
                            if (editMode) {
                                // change head
                                message = handler.obtainMessage(160);
                                message.arg1 = contactIndex;
                                handler.sendMessage(message);
                            } else {
                                // start call
                                message = handler.obtainMessage(161);
                                message.obj = contact;
                                message.arg1 = contactIndex;
                                handler.sendMessage(message);
                            }
                        }
                    }
                });

            }

        });

    }
}
