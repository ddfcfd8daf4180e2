package com.dalmetia.ricedonate.message.page;

import android.view.View;

class InnerMessagePage$2 implements View.OnClickListener {
   private InnerMessagePage page;

   InnerMessagePage$2(InnerMessagePage page) {
      this.page = page;
   }

   @Override
   public void onClick(View view) {
      // Ignores taps while a load is running or after a failure, so only one load-more runs at a
      // time.
      if(!this.page.loading && !this.page.loadFailed) {
         InnerMessagePage.loadMore(this.page);
      }
   }
}
