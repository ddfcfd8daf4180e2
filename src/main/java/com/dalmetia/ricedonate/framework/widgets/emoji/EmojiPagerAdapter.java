/*
 * Serves a fixed list of page fragments to a ViewPager, with the count and each page taken
 * straight from the list object the caller passed in.
 */
package com.dalmetia.ricedonate.framework.widgets.emoji;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class EmojiPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public EmojiPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);

        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
