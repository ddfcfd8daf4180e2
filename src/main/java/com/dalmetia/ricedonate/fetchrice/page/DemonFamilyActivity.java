/*
 * Shows six demon families as pages of a view pager and opens on the family of the demon id passed
 * in the intent. currentIndex is the shared state: onCreate sets it from the intent, the page
 * listener updates it on each page change, and both updateArrows and the arrow clicks read it to
 * hide arrows or move between pages. On first use a one-time dialog is shown. Opening the screen
 * also clears the box_new_follow flag in shared preferences.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.fetchrice.demon.FollowDemonFactory;
import com.dalmetia.ricedonate.main.adapter.TabPagerAdapter;

import java.util.ArrayList;

public class DemonFamilyActivity extends MBaseFragmentActivity implements View.OnClickListener{
	/**
	 * Holds the title for each page; its order and length must match the six fragments added in
	 * onCreate, since both are indexed by currentIndex.
	 */
	final static int[] familyNames = {R.string.family_liumang, R.string.family_food, R.string.family_shanzei, R.string.family_sushi, R.string.family_dupings, R.string.family_fannao};
	int currentIndex = 0;
	private ViewPager pager;
	TextView clanNameView;
	private Button backButton;
	private ImageView prevImage;
	private ImageView nextImage;
	ArrayList fragments;
	private boolean firstUse;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demonclan);
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		backButton.setText(R.string.demon_clan);
		
		clanNameView = (TextView) findViewById(R.id.tv_clan);
		prevImage = (ImageView) findViewById(R.id.iv_priv);
		prevImage.setOnClickListener(this);
		nextImage = (ImageView) findViewById(R.id.iv_next);
		nextImage.setOnClickListener(this);
		
		SharedPreferences shp = DonateApplication.getInstance().getSharedPreferences(
				"rice_donate", Context.MODE_PRIVATE);
		firstUse = shp.getBoolean("box_family_frist_use", true);
        if (firstUse) {
        	SharedPreferences.Editor editor = shp.edit();
			// The flag is written false before the dialog shows, so later launches skip the dialog
			// even if this one is left at once.
			editor.putBoolean("box_family_frist_use", false);
			editor.commit();
        	new CancelableDialog(this).show();
        }
		
		Intent intent = getIntent();
		if (intent != null) {
			// A missing extra falls back to 0x10001. getFamily's result 1..6 maps to page 0..5
			// (family 3 gives index 2), and any other value leaves currentIndex at 0.
			int id = intent.getIntExtra("demon_id", 0x10001);
			id = FollowDemonFactory.getFamily(id);
			switch (id) {
			case 1:
				currentIndex = 0;
				break;
			case 2:
				currentIndex = 1;
				break;
			case 3:
				currentIndex = 2;
				break;
			case 4:
				currentIndex = 3;
				break;
			case 5:
				currentIndex = 4;
				break;
			case 6:
				currentIndex = 5;
				break;
			default:
				break;
			}
		}
		final int index = currentIndex;
		pager = (ViewPager)findViewById(R.id.viewpager);
		fragments = new ArrayList();
		// Fragments are added in family order, so page i holds family i+1, matching
		// familyNames[i].
		fragments.add(new DemonFragment(1));
		fragments.add(new DemonFragment(2));
		fragments.add(new DemonFragment(3));
		fragments.add(new DemonFragment(4));
		fragments.add(new DemonFragment(5));
		fragments.add(new DemonFragment(6));
		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(adapter);
		pager.setOnPageChangeListener(new PageChangeListener());
		pager.setCurrentItem(currentIndex);
		// The title and arrows are set explicitly here for the starting page.
		clanNameView.setText(familyNames[index]);
		updateArrows();
		DonateApplication.getInstance().getSharedPreferences("rice_donate", Context.MODE_PRIVATE).edit().
				putBoolean("box_new_follow", false).commit();
	}
	/**
	 * Shows both arrows, then hides prev on the first page and next on the last; with six
	 * families, index 5 hides next and index 0 hides prev.
	 */
	final void updateArrows() {
    	prevImage.setVisibility(View.VISIBLE);
    	nextImage.setVisibility(View.VISIBLE);
    	if (currentIndex == 0) {
    		prevImage.setVisibility(View.INVISIBLE);
    	}
    	if (currentIndex == familyNames.length - 1) {
    		nextImage.setVisibility(View.INVISIBLE);
    	}
    }
	
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps currentIndex in step with swipes, so arrow clicks move relative to the visible
			// page.
			currentIndex = position;
			((BaseFragment) fragments.get(position)).onPageShown();
			clanNameView.setText(familyNames[currentIndex]);
			updateArrows();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.iv_priv:
			// The bounds checks keep arrow clicks from moving past the first or last page; the
			// page listener then updates the title and arrows.
			if (currentIndex > 0) {
				pager.setCurrentItem(currentIndex - 1);
			}
			break;
		case R.id.iv_next:
			if (currentIndex < familyNames.length - 1) {
				pager.setCurrentItem(currentIndex + 1);
			}
			break;
		}
	}
}
