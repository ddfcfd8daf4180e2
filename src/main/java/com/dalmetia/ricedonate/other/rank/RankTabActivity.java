/*
 * Hosts two RankPage fragments in a ViewPager under two tabs; both load ranks for one uid, taken
 * from the intent's uid extra or else from the logged-in account. Tab clicks only move the pager.
 * The page-change listener then recolours the tabs, slides the underline and calls switchPage,
 * which releases the other page and refreshes the selected one so it loads the first time it is
 * shown. Tab geometry comes from initMetrics, which must run before highlightTab places the
 * underline.
 */
package com.dalmetia.ricedonate.other.rank;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;

import java.util.ArrayList;

public class RankTabActivity extends FragmentActivity implements View.OnClickListener {

    private TextView friendTab;
    private TextView monthTab;
    private ImageView tabLine;

    /**
     * Index matches the pager position: 0 is the friend tab showing rank type 0, and 1 is the
     * month tab showing rank type 1.
     */
    private TextView[] tabs = new TextView[2];

    private ViewPager viewPager;
    private ArrayList<MBaseFragment> pages;

    private int tabWidth;
    private int tabMargin;
    private int tabSpacing;

    /**
     * Last selected position; the slide animation starts from it, so switchPage updates it only
     * after the animation has been started.
     */
    private int currentTab = 0;

    private String uid;

    private void initTabs() {
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("月排名");

        friendTab     = (TextView) findViewById(R.id.tv_friend);
        monthTab      = (TextView) findViewById(R.id.tv_month);
        monthTab.setOnClickListener(new TabOnClickListener(1));
        friendTab.setOnClickListener(new TabOnClickListener(0));

        tabs[0] = friendTab;
        tabs[1] = monthTab;
    }

    private void highlightTab(int tab) {
        // Colours the tab, sizes and places the underline, then switches page; used once for the
        // initial tab.
        if (tab < tabs.length) {
            tabs[tab].setTextColor(this.getResources().getColor(R.color.orange1));

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLine.getLayoutParams();

            params.width = tabWidth;

            // place the indicator centred under the selected tab
            int left = tabSpacing * (tab + 1) + tabMargin * tab + (tabMargin - tabWidth) / 2;
            // Example: if dipToPx gives tabWidth 90 and tabMargin 240 on a 1080-pixel-wide screen,
            // tabSpacing is 200, so tab 0 gets left 200 + 75 = 275 and tab 1 gets 400 + 240 + 75 =
            // 715.
            params.setMargins(
                    left, 0,
                    left + tabWidth, 0);

            tabLine.setLayoutParams(params);

            switchPage(tab);
        }
    }

    private void initViewPager() {

        findViewById(R.id.btn_back).setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        pages = new ArrayList<MBaseFragment>();


        RankPage friendPage = new RankPage();
        RankPage monthPage = new RankPage();

        friendPage.setRankType(0);
        friendPage.setUid(uid);
        pages.add(friendPage);

        monthPage.setRankType(1);
        monthPage.setUid(uid);
        pages.add(monthPage);

        viewPager.setAdapter(new MainPagerAdapter(this.getSupportFragmentManager(), pages));
        viewPager.setOnPageChangeListener(new TabPageChangeListener());

        // Selecting tab 0 here refreshes the first page, because the pager starts at position 0
        // and reports no selection for it.
        highlightTab(0);
    }

    private void switchPage(int curIndex) {
        currentTab = curIndex;
        // Fixed at two pages; every page except the selected one is released before the selected
        // one refreshes.
        for (int index = 0; index < 2; ++index) {
            if (index != curIndex) {
                pages.get(index).release();
            }
        }

        pages.get(curIndex).refresh();
    }

    private void initMetrics() {
        tabLine = (ImageView) findViewById(R.id.tab_line);

        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        tabWidth = DensityUtil.dipToPx(30);
        tabMargin = DensityUtil.dipToPx(80);
        // Screen width minus two tab slots of tabMargin each, split into three equal gaps: before,
        // between and after the tabs.
        tabSpacing = (dm.widthPixels - tabMargin * 2) / 3;


    }

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Positions beyond the two tabs are ignored.
            if (position < 2) {
                monthTab.setTextColor(getResources().getColor(R.color.gray3));
                friendTab.setTextColor(getResources().getColor(R.color.gray3));
                tabs[position].setTextColor(getResources().getColor(R.color.orange1));

                // Slides from the previous tab's offset to the new one, each tab lying tabSpacing
                // + tabMargin further right, e.g. 0 to 440 pixels with the sizes above; fillAfter
                // keeps the line at its end position.
                Animation animation = new TranslateAnimation((tabSpacing + tabMargin) * currentTab, (tabSpacing + tabMargin) * position, 0, 0);
                animation.setFillAfter(true);
                animation.setDuration(200);
                tabLine.startAnimation(animation);

                switchPage(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public class TabOnClickListener implements View.OnClickListener {

        private int tabIndex = 0;

        public TabOnClickListener(int tabIndex) {
            this.tabIndex = tabIndex;
        }

        public void onClick(View v) {
            // Only moves the pager; the page-change listener then does the highlighting and the
            // page switch.
            viewPager.setCurrentItem(tabIndex);
        }

    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rank_tab_page);

        Intent intent = this.getIntent();
        // An explicit uid extra takes precedence over the logged-in account's uid.
        if (intent.hasExtra("uid")) {
            uid = intent.getStringExtra("uid");
        } else {
            uid = AccountManager.getInstance().getUid();
        }

        // Order matters: highlightTab, called from initViewPager, needs tabLine and the sizes from
        // initMetrics and colours tabs[0] from initTabs.
        initMetrics();
        initTabs();
        initViewPager();
    }
}
