/*
 * Click handler that hides the holder's expand view, notifies StoryOneHolder through its static
 * onCollapsed, then disables the expand button.
 */
package com.dalmetia.ricedonate.fetchrice.stroyview;

import android.view.View;

class StoryOneView$1
  implements View.OnClickListener
{
  private StoryOneHolder holder;

  StoryOneView$1(StoryOneHolder holder)
  {
    this.holder = holder;
  }

  @Override
  public void onClick(View view)
  {
    this.holder.expandView.setVisibility(8);
    StoryOneHolder.onCollapsed();
    this.holder.expandButton.setClickable(false);
  }
}
