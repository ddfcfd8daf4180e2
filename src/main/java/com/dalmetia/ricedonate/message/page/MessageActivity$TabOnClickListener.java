package com.dalmetia.ricedonate.message.page;

import android.view.View;

/**
 * Switches the pager to a fixed tab; the page-change listener updates the selection.
 */
public class MessageActivity$TabOnClickListener implements View.OnClickListener {
   private MessageActivity activity;
   private int tabIndex = 0;

   public MessageActivity$TabOnClickListener(MessageActivity activity, int index) {
      this.activity = activity;
      this.tabIndex = index;
   }

   @Override
   public void onClick(View view) {
      this.activity.viewPager.setCurrentItem(this.tabIndex);
   }
}
