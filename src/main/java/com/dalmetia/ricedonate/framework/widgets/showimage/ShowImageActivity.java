/*
 * Pages through a list of pictures full screen, starting from an index. The list and the start
 * index come from the launching Intent. Each picture gets one ShowImageFragment with the screen
 * size, the thumbnail and original URLs, the original's dimensions, a listener that sets pager
 * swiping and a listener that closes the activity. A counter shows the current page over the total
 * and follows each page change.
 */
package com.dalmetia.ricedonate.framework.widgets.showimage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;
import com.dalmetia.ricedonate.message.callback.ImageActionListener;
import com.dalmetia.ricedonate.message.entity.DynamicMessage;

import java.util.ArrayList;
import java.util.List;

public class ShowImageActivity extends MBaseFragmentActivity {
    private int startPosition;
    private ImageViewPager viewPager;
    private ArrayList<MBaseFragment> fragments = new ArrayList<MBaseFragment>();
    private TextView pageNumberView;
    private List<DynamicMessage.Pictures> images = new ArrayList<DynamicMessage.Pictures>();

    /**
     * Must run after setContentView and after images and startPosition are set, since it looks up
     * views and reads both fields.
     */
    private void setupPager(){
        DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        int screenWidth = dm.widthPixels; 
        int screenHeight = dm.heightPixels;
        viewPager = (ImageViewPager)findViewById(R.id.viewpager);
        ShowImageFragment fragment;
        for (int i = 0; i < images.size(); i++) {
            fragment = new ShowImageFragment();
            fragment.setScrollListener(new ScrollListener() {
                
                @Override
                public void onScrollableChanged(boolean scrollble) {
                    // Every fragment shares the one pager, so whichever zoom view reported last
                    // decides whether the pager may scroll.
                    viewPager.setScrollble(scrollble);
                }
            });
            fragment.setScreenSize(screenWidth, screenHeight);
            fragment.setImageData(images.get(i).thumbnail.url, images.get(i).original.url, images.get(i).original.width, images.get(i).original.height);
            fragment.onMessageReceived(new ImageActionListener() {
                
                @Override
                public void onImageClick() {
                    // The fragment calls onImageClick both on a tap and after a failed load, so
                    // either one closes the viewer; passing 0, 0 suppresses the exit animation.
                    finish();
                    overridePendingTransition(0, 0);
                }

                @Override
                public void onImageLoaded() {
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    finish();
                    overridePendingTransition(0, 0);
                }
            });
            fragments.add(fragment);
        }
        
        // With an empty list no adapter is set, so setCurrentItem is skipped as well.
        if(fragments.size() != 0){
            MainPagerAdapter viewPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
            viewPager.setAdapter(viewPagerAdapter);
            viewPager.setCurrentItem(startPosition);
        }
        
        pageNumberView = (TextView)findViewById(R.id.tv_number);
        // Page numbers are 1-based: starting at index 2 of 5 pictures shows 3/5.
        pageNumberView.setText((startPosition + 1) + "/" + images.size());
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                pageNumberView.setText((position + 1) + "/" + images.size());
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_image_activity);
        Intent intent = getIntent();
        images = (List<DynamicMessage.Pictures>)intent.getSerializableExtra("bean");
        startPosition = intent.getIntExtra("pos", 0);
        // finish does not return, so setupPager still runs with the empty list and only skips the
        // adapter.
        if(images.size() == 0){
            finish();
        }
        setupPager();
    }
}
