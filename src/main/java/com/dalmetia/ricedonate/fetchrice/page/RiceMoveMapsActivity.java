/*
 * Shows the maps the user has reached as swipeable pages, plus one page for the next map, with
 * arrows and a title for the selected map. onCreate reads the current story, stage and free-map
 * flag from the intent. It then drops maps 6 and 8 when the cached story list lacks them and
 * builds one MapPage per remaining map. currentIndex is shared by the page listener, the arrow
 * clicks and showCurrentPage, which redraws the arrows and name from it. A one-time tip dialog is
 * shown on the first launch, tracked in shared preferences.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.app.SelectablePage;
import com.dalmetia.ricedonate.fetchrice.model.StoryInfo;
import com.dalmetia.ricedonate.fetchrice.story.StoryOrder;
import com.dalmetia.ricedonate.help.LocalCache;
import com.dalmetia.ricedonate.main.adapter.FragmentListAdapter;

import java.util.ArrayList;
import java.util.List;

public class RiceMoveMapsActivity extends MBaseFragmentActivity implements View.OnClickListener {

    private Button backButton;
    private TextView nameText;
    private ImageView prevImage;
    private ImageView nextImage;
    private ViewPager viewPager;
    ArrayList pages;
    /**
     * Starts at the number of map ids and is lowered by one for each map 6 or 8 that is skipped;
     * the next arrow's click check uses it as the page total.
     */
    int pageCount = StoryOrder.ids.length;; // 页数，列表中缺少的地图不计
    /**
     * Counts every id the build loop visits, including the skipped ones, and stops counting where
     * the loop breaks.
     */
    private int slotCount = 0;
    int currentIndex = 0;
    /**
     * -1 means no map is being offered for free; otherwise it holds the id of the map that gets
     * mode 2.
     */
    private int readyFreeStory = -1;
    private int stage = 0, storyId = 0;
    private MoveMapFirstDialog firstDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.movemapspage);

        if (getIntent() != null) {
            // Both values default to 1 when the extras are absent.
            storyId = getIntent().getIntExtra("story_id", 1);
            stage = getIntent().getIntExtra("stage", 1);
            if (getIntent().getBooleanExtra("map_ready_free", false)) {// 地图准备免费送
                // 故事5的下一张地图是7
                readyFreeStory = (storyId == 5) ? 7 : (storyId + 1);
            }
        }

        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        backButton.setText(R.string.rice_move);

        nameText = (TextView) findViewById(R.id.tv_name);

        prevImage = (ImageView) findViewById(R.id.iv_priv);
        prevImage.setOnClickListener(this);
        nextImage = (ImageView) findViewById(R.id.iv_next);
        nextImage.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        pages = new ArrayList();
        int a6 = 0, a8 = 0;
        // Each of a6 and a8 becomes 1 only if the cached story list contains story 6 or 8
        // respectively.
        List<StoryInfo> list = LocalCache.getStoryList(this);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).storyId == 6) {
                a6 = 1;
                break;
            }
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).storyId == 8) {
                a8 = 1;
                break;
            }
        }
        int len = StoryOrder.ids.length;
        // Walks ids in StoryOrder order, not numeric order. Every id up to storyId gets a mode-3
        // page. The first larger id gets one mode-2 or mode-1 page and ends the loop. For ids
        // 1,2,3 with storyId 2, the pages are 1 and 2 in mode 3 and 3 in mode 1, and currentIndex
        // is 1.
        for (int i = slotCount = 0; i < len; i++) {// slotCount统计遍历过的地图数
            slotCount++;
            if (StoryOrder.ids[i] == 6 && a6 == 0) { // 列表中没有地图6时不显示
                pageCount--;
                continue;
            }
            if (StoryOrder.ids[i] == 8 && a8 == 0) { // 列表中没有地图8时不显示
                pageCount--;
                continue;
            }
            if (storyId >= StoryOrder.ids[i]) {
                pages.add(new MapPage(this, StoryOrder.ids[i], stage, 3));
                // 当前地图的位置
                if (storyId == StoryOrder.ids[i]) {
                    // This is the index in pages, so skipped maps 6 and 8 do not shift it.
                    currentIndex = pages.size() - 1;
                }
            } else {
                // The next map is mode 2 only when it is the one marked as ready for free, else
                // mode 1.
                pages.add(new MapPage(this, StoryOrder.ids[i], stage,
                        readyFreeStory == StoryOrder.ids[i] ? 2 : 1));
                break;
            }
        }

        viewPager.setAdapter(new FragmentListAdapter(getSupportFragmentManager(), pages));
        viewPager.setOnPageChangeListener(new PageChangeListener());
        // With a free map on offer, the initial selection moves one page past the current map's
        // page.
        if (this.readyFreeStory > 0) {
            currentIndex++;
        }
        // showCurrentPage is called directly because the page listener does not fire when the
        // chosen item is already selected, as with index 0.
        viewPager.setCurrentItem(currentIndex);
        showCurrentPage();

        SharedPreferences mPrefs = DonateApplication.a().getSharedPreferences(
                "rice_donate", Context.MODE_PRIVATE);
        boolean isFirstUse = mPrefs.getBoolean("move_map_first_use", true);
        if (isFirstUse) {
            firstDialog = new MoveMapFirstDialog(this);
            firstDialog.show();
            // The flag is written as soon as the dialog opens, so later launches skip it even if
            // it was not confirmed.
            mPrefs.edit().putBoolean("move_map_first_use", false).commit();
        }
    }

    /**
     * Keeps currentIndex in step with swipes and arrow taps; every entry in pages must implement
     * SelectablePage for the cast to succeed.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            currentIndex = position;
            ((SelectablePage) pages.get(position)).onSelected();
            showCurrentPage();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    }

    /**
     * Shows both arrows, then hides the previous arrow on the first page and the next arrow when
     * currentIndex equals slotCount - 1; the title cast requires the selected page to be a
     * MapPage.
     */
    final void showCurrentPage() {
        prevImage.setVisibility(View.VISIBLE);
        nextImage.setVisibility(View.VISIBLE);
        if (currentIndex == 0) {
            prevImage.setVisibility(View.INVISIBLE);
        }
        if (currentIndex == slotCount - 1) {
            nextImage.setVisibility(View.INVISIBLE);
        }
        nameText.setText(((MapPage) pages.get(currentIndex)).getMapName());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.iv_priv:
                if (currentIndex > 0) {
                    // Moving the pager fires onPageSelected, which updates currentIndex and the
                    // arrows.
                    viewPager.setCurrentItem(currentIndex - 1);
                }
                break;
            case R.id.iv_next:
                if (currentIndex < pageCount - 1) {
                    viewPager.setCurrentItem(currentIndex + 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A tip dialog whose confirm view closes it, built with the activity as its context.
     */
    class MoveMapFirstDialog extends Dialog {
        public MoveMapFirstDialog(final Context context) {
            super(context, R.style.MBaseDiglog);
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.dialog_move_map_first, null);
            setContentView(view);

            view.findViewById(R.id.tv_sure).setOnClickListener(new RiceMoveMapsActivity$MoveMapFirstDialog$1(this));
        }

        @Override
        protected void onStop() {
            // Dismisses the dialog when it stops, so it is not left showing.
            dismiss();
            super.onStop();
        }

    }
}
