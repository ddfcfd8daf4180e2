/*
 * Click listener for a tab label that moves the ViewPager to the fixed page index it was built
 * with.
 */
package com.dalmetia.ricedonate.im;

import android.view.View;

public class FavProjectTabActivity$TabOnClickListener implements View.OnClickListener
{
    private FavProjectTabActivity activity;
    
    private int index = 0;
    
    public FavProjectTabActivity$TabOnClickListener(final FavProjectTabActivity activity, final int index)
    {
        this.activity = activity;
        this.index = index;
    }
    
    @Override
    public void onClick(final View v)
    {
        // Reads viewPager at click time, so it needs the activity's onCreate to have set it.
        activity.viewPager.setCurrentItem(index);
    }
}
