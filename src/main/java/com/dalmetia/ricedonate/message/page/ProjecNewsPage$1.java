package com.dalmetia.ricedonate.message.page;

import android.view.View;

class ProjecNewsPage$1 implements View.OnClickListener {
   private ProjecNewsPage page;

   ProjecNewsPage$1(ProjecNewsPage page) {
      this.page = page;
   }

   @Override
   public void onClick(View view) {
      // Does not load more while a load is running or after a failed load.
      if(!this.page.loading && !this.page.loadFailed) {
         ProjecNewsPage.loadMore(this.page);
      }
   }
}
