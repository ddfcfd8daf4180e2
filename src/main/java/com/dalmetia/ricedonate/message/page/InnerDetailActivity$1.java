package com.dalmetia.ricedonate.message.page;

import android.view.View;

/**
 * Click handler for the load-failure panel; it retries loading the page.
 */
class InnerDetailActivity$1 implements View.OnClickListener {
   private InnerDetailActivity activity;

   InnerDetailActivity$1(InnerDetailActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(View view) {
      InnerDetailActivity.reloadPage(this.activity);
   }
}
