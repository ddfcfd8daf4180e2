/*
 * Click handler that hides the holder's expand view (visibility 8 is View.GONE) and then stops its
 * expand button from taking clicks.
 */
package com.dalmetia.ricedonate.fetchrice.stroyview;

import android.view.View;

class BMoveStoryView$1
  implements View.OnClickListener
{
  private BMoveStoryHolder holder;

  BMoveStoryView$1(BMoveStoryHolder holder)
  {
    this.holder = holder;
  }

  @Override
  public void onClick(View view)
  {
    this.holder.expandView.setVisibility(8);
    this.holder.expandButton.setClickable(false);
  }
}
