package com.dalmetia.ricedonate.message.page;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.main.adapter.TabPagerAdapter;
import com.dalmetia.ricedonate.message.model.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen image viewer that shows a paged list of images.
 */
public class ShowImageActivity extends MBaseFragmentActivity{
	List<ImageItem> images = new ArrayList<ImageItem>();
	TextView numberText;
	private int position;
	private ViewPager viewPager;
	private ArrayList fragments = new ArrayList();
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image_activity);
		Intent intent = getIntent();
		// This cast throws if the extra is missing, because images.size() is called right after.
		images = (List<ImageItem>)intent.getSerializableExtra("bean");
		position = intent.getIntExtra("pos", 0);
		// finish() does not return, so the rest of onCreate still runs for an empty list.
		if(images.size()==0) finish();
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Screen size in pixels is passed to each page for sizing.
		int screenwidth = metric.widthPixels;
		int screenhight = metric.heightPixels;
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		for(int i=0;i<images.size();i++){
			ImagePager pager = new ImagePager();
			pager.setScreenSize(screenwidth, screenhight);
			pager.setImage(images.get(i).info.url,images.get(i).info.thumbUrl,images.get(i).info.largeUrl);
			pager.setClickListener(new ImageClickListener(this));
			fragments.add(pager);
		}
		if(fragments.size()!=0){
			viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), fragments));
			viewPager.setCurrentItem(position);
		}
		numberText = ((TextView)findViewById(R.id.tv_number));
		// The counter is shown one-based: pos 0 of 5 images displays "1/5".
		numberText.setText(new StringBuilder(String.valueOf(1+position)).append("/").append(images.size()).toString());
		viewPager.setOnPageChangeListener(new ImagePageChangeListener(this));
	}

	
}
