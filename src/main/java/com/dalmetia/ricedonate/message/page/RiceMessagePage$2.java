package com.dalmetia.ricedonate.message.page;

import android.view.View;

class RiceMessagePage$2 implements View.OnClickListener {
   private RiceMessagePage page;

   RiceMessagePage$2(RiceMessagePage page) {
      this.page = page;
   }

   @Override
   public void onClick(View view) {
      // Load-more is ignored while busy or after a failure, which keeps it from stacking requests.
      if(!this.page.loading && !this.page.loadFailed) {
         RiceMessagePage.loadMore(this.page);
      }
   }
}
