/*
 * Shows the result of a demon fight from intent extras: the demon image, the player's avatar and
 * nickname with a win or lose line, the rice score and a tip. Button labels depend on the demon
 * type: type 3 gets labels chosen by whether rice is above zero, and other types show the play
 * count. When a demon that is not type 3 has a hit count of exactly five, the tip says it is tamed
 * and box_new_follow is set in shared preferences. Sharing captures one area as a bitmap and
 * passes it to ShareUtil. The share helper also receives activity results and is released in
 * onDestroy, where the EventBus registration is removed.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.demon.FollowDemonFactory;
import com.dalmetia.ricedonate.fetchrice.demon.CoefficientManager;
import com.dalmetia.ricedonate.fetchrice.model.ProjectItem;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.widgets.SelfPhotoImageView;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.torletor.demo.frame.SocialShareHelper;
import com.dalmetia.ricedonate.util.ToastUtil;
import de.greenrobot.event.EventBus;

public class DemonFinishActivity extends MBaseActivity implements View.OnClickListener{
	private Button backButton;
	private View shareCacheView;
	private Button playButton;
	private ProjectItem demon;
	private ImageView demonImage;
	private TextView tipView;
	private LinearLayout tipLayout;
	private Button shareButton;
	private int playCount = 0;
	private int rice = 0;
	private String shareInfo = "";
	private boolean firstShare = false;
	private SocialShareHelper shareHelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.demonfinishpage);
		if(getIntent() != null) {
			// A missing demon_id falls back to 0x20001.
			demon = FollowDemonFactory.createDemon(this, getIntent().getIntExtra("demon_id", 0x20001));
			rice = getIntent().getIntExtra("rice", 0);
			shareInfo = getIntent().getStringExtra("share_info");
			playCount = getIntent().getIntExtra("play_count", 0);
			firstShare = getIntent().getBooleanExtra("first_share", false);
			shareHelper = new SocialShareHelper();
			shareHelper.attachActivity(this);
			backButton = (Button) findViewById(R.id.btn_back);
			backButton.setOnClickListener(this);
			backButton.setText(R.string.receive_reices);
			demonImage = (ImageView) findViewById(R.id.iv_demon);
			demonImage.setImageResource(demon.getImageRes());
			SelfPhotoImageView headIcon = (SelfPhotoImageView) findViewById(R.id.iv_head);
			headIcon.setImageUrl(AccountManager.getInstance().getAvatarUrl());

			// rice above zero picks the success phrase, and zero or less picks the fail phrase;
			// both are formatted with the demon name.
			String secondText = rice > 0 ? String.format(getResources().getString(R.string.box_share_bit), demon.getName())
					: String.format(getResources().getString(R.string.box_share_bit_fail), demon.getName());
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			String nickname = AccountManager.getInstance().getNickname();

			ssb.append(nickname);
			// sn and en bracket only the appended phrase, so the nickname keeps its default colour
			// and only the phrase turns gray. A 4-character nickname followed by a 10-character
			// phrase gives a span from 4 to 14.
			int sn = ssb.length();
			ssb.append(secondText);
			int en = ssb.length();
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray_46)), sn, en, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			((TextView) findViewById(R.id.tv_demonname)).setText(ssb);
			tipLayout = (LinearLayout) findViewById(R.id.ll_tip);
			tipView = (TextView) findViewById(R.id.tv_tip);
			// Tip priority: the first-share message, else share_info when it is non-empty, else
			// the tip area is hidden.
			if (firstShare) {
				tipView.setText(String.format(getResources().getString(R.string.box_first_share), demon.getName()));
			} else {
				if (!TextUtils.isEmpty(shareInfo)) {
					tipView.setText(shareInfo);
				} else {
					tipLayout.setVisibility(View.GONE);
				}
			}
			shareButton = (Button) findViewById(R.id.btn_share);
			shareButton.setOnClickListener(this);
			playButton = (Button) findViewById(R.id.btn_play);
			playButton.setOnClickListener(this);
			// For type 3 demons, a win relabels the play button only; a loss relabels both the
			// play and share buttons.
			if (demon.getType() == 3) {
				if (rice > 0) {
					playButton.setText("完成挑战");
				} else {
					playButton.setText("下次再来");
					shareButton.setText("自取其辱");
				}
			} else {
				String playLable = String.format(getResources().getString(R.string.demon_play_count),
						playCount);
				playButton.setText(playLable);
			}
			((TextView) findViewById(R.id.tv_score)).setText(String.valueOf(rice));
			shareCacheView = findViewById(R.id.ll_sharecache);
		} else {
			finish();
		}
		// This runs only at exactly five hits. The tamed text replaces any tip set above and shows
		// the tip area even if it was hidden. The follow skill name stays empty unless the type is
		// 1 or 2.
		if (demon.getType() != 3 && 
				CoefficientManager.getInstance().getHitCount(demon.getId()) == 5) {
			String followBitName = "";
			if (demon.getType() == 1) {
				followBitName = FollowDemonFactory.getType1FollowSkill(DonateApplication.getInstance(), demon.getId());
			} else if (demon.getType() == 2) {
				followBitName = FollowDemonFactory.getType2FollowSkill(DonateApplication.getInstance(), demon.getId());
			}
			tipView.setText("你已经伤害了我五次，我已经被你驯服了！！！可以去图鉴页面带着我飞哦！！！" +
					"\n跟随技能：" + followBitName);
			tipLayout.setVisibility(View.VISIBLE);
			// DemonFamilyActivity clears this flag when it opens.
			DonateApplication.getInstance().getSharedPreferences("rice_donate", MODE_PRIVATE).edit().
					putBoolean("box_new_follow", true).commit();
		}
		EventBus.getDefault().register(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_play:
			// Play starts RiceBoxActivity and closes this result screen.
			startActivity(new Intent(this, RiceBoxActivity.class));
			this.finish();
			break;
		case R.id.btn_share:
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

			String text = "又打败了一只米怪，赚取大米的感觉真好咧！快来看看这里的公益项目，和我一起打怪锻炼，快乐做《米公益》吧！";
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		shareHelper.release();
		// This removes the registration made at the end of onCreate.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus calls this on the main thread for each ProgramEvent posted while the activity is
	 * registered; prefixing an empty string turns a null message into the text "null".
	 */
	public void onEventMainThread(ProgramEvent event) {
		ToastUtil.showToast(this, ""+event.message );
	}
}
