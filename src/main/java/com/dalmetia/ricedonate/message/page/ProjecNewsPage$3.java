package com.dalmetia.ricedonate.message.page;

import android.view.View;

/**
 * Click handler that reloads the project news page from the start.
 */
class ProjecNewsPage$3 implements View.OnClickListener {
   private ProjecNewsPage page;

   ProjecNewsPage$3(ProjecNewsPage page) {
      this.page = page;
   }

   @Override
   public void onClick(View view) {
      ProjecNewsPage.reload(this.page);
   }
}
