/*
 * Switches the owning activity's view pager to the tab index fixed at construction when a tab view
 * is clicked. The pager's page-change listener then restyles the tabs.
 */
package com.dalmetia.ricedonate.im;

import android.view.View;

public class UserMainActivity$TabOnClickListener
  implements View.OnClickListener
{
  private UserMainActivity activity;
  private int tabIndex = 0;

  public UserMainActivity$TabOnClickListener(UserMainActivity activity, int index)
  {
    this.activity = activity;
    this.tabIndex = index;
  }

  @Override
  public void onClick(View paramView)
  {
    this.activity.viewPager.setCurrentItem(this.tabIndex);
  }
}
