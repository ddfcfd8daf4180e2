/*
 * Records screen size and density in preferences, resets navigation and program state, starts
 * analytics, the session upload and the startup initializer, and then opens the next screen. A
 * missing guide_already value leads to GuideNewPage with its default NORMAL type. A logged-in
 * account with an empty uid MD5 or level 0 leads to GuideNewPage in COMPLETE_ACCOUNT. Any other
 * logged-in account goes to MainActivity, and a logged-out user goes to AutoRegisterPage. The
 * activity finishes at the end of onCreate and again in onResume.
 */
package com.dalmetia.ricedonate.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.AutoRegisterPage;
import com.dalmetia.ricedonate.framework.storage.support.AnalyticsInitializer;
import com.dalmetia.ricedonate.framework.storage.PrefsStore;
import com.dalmetia.ricedonate.framework.stats.SessionManager;
import com.dalmetia.ricedonate.main.page.MainActivity;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.startup.StartupInitializer;

public class WelcomeActivity extends MBaseActivity {
	private PrefsStore prefs;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 被带到前台的启动直接结束
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		PrefsUtil.putInt2("base", "width", dm.widthPixels);
		PrefsUtil.putInt2("base", "height", dm.heightPixels);
		// Density is cast to int, so a factor of 2.75 is stored as 2 and 1.5 as 1.
		PrefsUtil.putInt2("base", "density", (int) getResources().getDisplayMetrics().density);
		
		MainNavigator.homeExitPending = false; // 重置
		ProgramState.clearAll(); // 清除状态数据

		this.prefs = new PrefsStore(this);

		com.baidu.mobstat.StatService.setDebugOn(false);
		
		setContentView(R.layout.welcome);

		AnalyticsInitializer.init();	
		
		StartupInitializer initializer = new StartupInitializer();
		initializer.initialize(this);
		
		SessionManager.getInstance().resumeUpload();
		
		// 进入下一界面
		if(TextUtils.isEmpty(prefs.getString("guide_already")))
		{
			// No extra is passed, so GuideNewPage keeps its NORMAL launch type.
			startActivity(new Intent(this,GuideNewPage.class));
	
	}else if (AccountManager.getInstance().isLoggedIn()) {
			if (TextUtils.isEmpty(AccountManager.getInstance().getUidMd5()) || AccountManager.getInstance().getLevel() == 0) {
				// 账户信息不完整时进入引导页补全
				Intent intent = new Intent(this, GuideNewPage.class);
				// The ordinal, 1, is turned back into COMPLETE_ACCOUNT in GuideNewPage.onCreate
				// through LaunchType.values().
				intent.putExtra("intent_key_launch_type", GuideNewPage.LaunchType.COMPLETE_ACCOUNT.ordinal());
				startActivity(intent);
			} else {
				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("is_show_loading", true);
				startActivity(intent);
			}
		} else {       // 未登录则进入注册页
			startActivity(new Intent(this, AutoRegisterPage.class));
		}
		// Every branch has started its next activity by this point, so this one is removed rather
		// than left beneath it.
		finish();
	}
		
	

	@Override
	protected void onResume() {
		super.onResume();

		// Resuming this activity closes it instead of showing the welcome layout again.
		finish();
	}

}
