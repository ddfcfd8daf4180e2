/*
 * Shows the end screen of a story stage: the rice score, a share view chosen by story id and two
 * share buttons. A handler is created first and passed to the chosen share view. Both share
 * buttons capture the same area as a bitmap for ShareUtil, and the back key is consumed. EventBus
 * is registered in onCreate and unregistered in onPause, so ProgramEvent toasts arrive only until
 * the screen first pauses.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StoryEightShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StoryElevenShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StoryFiveShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StoryFourShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StoryNineShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StoryOneShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StorySevenShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StoryShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StorySixShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StoryTenShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StoryThreeShareView;
import com.dalmetia.ricedonate.fetchrice.storyshareview.StoryTwoShareView;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.torletor.demo.frame.SocialShareHelper;
import de.greenrobot.event.EventBus;

public class MoveFinishActivity extends MBaseActivity implements View.OnClickListener{
	private View rootView;
	private Button horizontalShareButton;
	private Button verticalShareButton;
	private View shareCacheView;
	
	private int storyId = 0;
	private int stage = 1;
	private int rice = 0;
	private StoryShareView storyView;
	private Handler handler;
	private SocialShareHelper shareHelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The handler is created before anything else so it exists when the share view is built.
		handler = new MoveFinishHandler(this);
		super.onCreate(savedInstanceState);
		// The root is inflated by hand because the story share view binds to this same root view
		// below.
		rootView = getLayoutInflater().inflate(R.layout.movestage_finishpage, null);
		setContentView(rootView);
		if (getIntent() != null) {
			// Missing extras default to story 0, stage 1 and 0 rice.
			storyId = getIntent().getIntExtra("story_id", 0);
			rice = getIntent().getIntExtra("rice", 0);
			stage = getIntent().getIntExtra("stage", 1);
			shareHelper = new SocialShareHelper();
			shareHelper.attachActivity(this);
			((TextView) findViewById(R.id.tv_score)).setText(String.valueOf(rice));
			
			horizontalShareButton = (Button) findViewById(R.id.btn_horizontal_share);
			verticalShareButton = (Button) findViewById(R.id.btn_vertical_share);
			horizontalShareButton.setOnClickListener(this);
			verticalShareButton.setOnClickListener(this);
			shareCacheView = findViewById(R.id.ll_sharecache);
			// Story ids 1 to 11 each pick their own share view, and all of them get the same
			// handler.
			switch (storyId) {
			case 1:
				storyView = new StoryOneShareView(handler);
				break;
			case 2:
				storyView = new StoryTwoShareView(handler);
				break;
			case 3:
				storyView = new StoryThreeShareView(handler);
				break;
			case 4:
				storyView = new StoryFourShareView(handler);
				break;
			case 5:
				storyView = new StoryFiveShareView(handler);
				break;
			case 6:
				storyView = new StorySixShareView(handler);
				break;
			case 7:
				storyView = new StorySevenShareView(handler);
				break;
			case 8:
				storyView = new StoryEightShareView(handler);
				break;
			case 9:
				storyView = new StoryNineShareView(handler);
				break;
			case 10:
				storyView = new StoryTenShareView(handler);
				break;
			case 11:
				storyView = new StoryElevenShareView(handler);
				break;
			}
			storyView.bindView(rootView);
			storyView.setStage(stage);
		} else {
			finish();
		}
		EventBus.getDefault().register(this);
	}
	
	final void finishWithResult(int resultCode) {
		// The result is set before finish so the caller receives this code.
		setResult(resultCode);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shareHelper exists only when the activity was started with an intent, hence the null
		// check.
		if (shareHelper != null) {
			shareHelper.release();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_vertical_share:
		// Both share buttons fall through to the same capture and share steps.
		case R.id.btn_horizontal_share:
			// The drawing cache is enabled before it is built. An exception or a null bitmap shows
			// a toast and skips the share.
			shareCacheView.setDrawingCacheEnabled(true);
			Bitmap bitmap = null;
			try{
				shareCacheView.buildDrawingCache();
				bitmap = shareCacheView.getDrawingCache();
			} catch(Exception e) {
			}
			if (null == bitmap) {
				Toast.makeText(this, "截图数据错误，分享失败", Toast.LENGTH_SHORT).show();
				break;
			}
			String text = "终于解锁了这个剧情，又带着虎大郎前进了不少！快来看看这里的公益活动，和我一起走路锻炼，健康快乐地做《米公益》吧！";
			ShareUtil.share(text, bitmap, shareHelper, this);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is passed on to the share helper when one exists.
		if (shareHelper != null) {
			shareHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * EventBus calls this on the main thread for each ProgramEvent while the activity is
	 * registered; a null message shows as "null".
	 */
	public void onEventMainThread(ProgramEvent event) {
		ToastUtil.showToast(this, ""+event.message );
	}
	
	@Override
    protected void onPause() {
    	super.onPause();
    	// Unregistering here, not in onDestroy, stops events once the screen pauses.
    	EventBus.getDefault().unregister(this);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    	// The back key is consumed so it does not close this screen; other keys go to the default
    	// handling.
    	case KeyEvent.KEYCODE_BACK:
    	   return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
