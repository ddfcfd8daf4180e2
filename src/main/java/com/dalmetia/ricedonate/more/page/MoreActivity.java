/*
 * Shows the app's "more" menu and acts on its rows in onClick: settings, feedback, group and web
 * help pages, the store rating page, an update check, sharing and logout. Sharing starts with a
 * network request and the social share helper. Its outcome comes back as EventBus events handled
 * on the main thread, which send a share statistic and, on the first share, request the award. The
 * awarded flag is state shared across the class: onCreate loads it from persistent storage,
 * markAwarded sets it, and refreshShareAwardText shows it in the hint text. onCreate registers
 * with EventBus and onDestroy unregisters, so events arrive only while the page exists.
 */
package com.dalmetia.ricedonate.more.page;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.cache.CacheCleaner;
import com.dalmetia.ricedonate.common.DateUtils;
import com.dalmetia.ricedonate.feedback2.FeedbackActivity2;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.AutoRegisterPage;
import com.dalmetia.ricedonate.framework.network.RequestManager;
import com.dalmetia.ricedonate.framework.storage.PersistentStore;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ShareChannel;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareLauncher;
import com.dalmetia.ricedonate.program.model.ShareResultEvent;
import com.dalmetia.ricedonate.recommend.page.RecommendActivity;
import com.dalmetia.ricedonate.report.ToastUtil;
import com.torletor.demo.frame.ShareResult;
import com.torletor.demo.frame.SocialShareHelper;
import com.torletor.demo.frame.social.share.ImageShareContent;
import com.torletor.demo.frame.social.share.MomentsShareResponse;
import com.torletor.demo.frame.social.share.ShareFileContent;

import java.util.HashMap;
import java.util.List;

import de.greenrobot.event.EventBus;

public class MoreActivity extends MBaseActivity implements OnClickListener {
	private TextView tvUpdate;
	private UpdateChecker updateManager;
	private TextView shareAwardText;
	SocialShareHelper shareHelper;
	Handler handler;
	
	/**
	 * Whether the first-share award has been granted. onCreate loads it from the persistent
	 * "award_persistent_k" value and markAwarded sets it. While it is false, share events request
	 * the award and the award hint is shown.
	 */
	boolean awarded = false;

	/**
	 * Asks the server for the share award by sending request 46 with module 72 and the user id.
	 * AwardCallback, which holds this activity, handles the reply.
	 */
	private void reportAward() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("from_module", String.valueOf(72));
		params.put("uid", AccountManager.getInstance().getUid());
		RequestManager.getInstance().sendRequest(46,
				params, new AwardCallback(this));
	}

	/**
	 * Records the award both on disk, as "1" under "award_persistent_k", and in the field, so it
	 * holds for this page and for the next onCreate. The hint text is not refreshed here;
	 * refreshShareAwardText does that.
	 */
	static void markAwarded(MoreActivity activity) {
		PersistentStore.getInstance().putString("award_persistent_k", "1");
		activity.awarded = true;
	}

	/**
	 * Starts sharing through this activity's share helper, which must already exist; onCreate
	 * creates it.
	 */
	static void showShare(MoreActivity activity, ShareInfo info) {
		ShareLauncher.share(activity.shareHelper, info, activity);
	}

	/**
	 * Writes one string to the private "rice_move_mi" preferences. commit writes synchronously, so
	 * the value is stored by the time the call returns.
	 */
	private void savePref(String key, String value) {
		SharedPreferences pref = getSharedPreferences("rice_move_mi",
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Shows an empty hint once awarded. Otherwise it builds the hint from the "share_to_friend"
	 * value in "rice_donate_pref": a stored "10" gives "首次分享 +10 米", and a missing value gives
	 * "首次分享 + 米".
	 */
	final void refreshShareAwardText() {
		if (awarded) {
			shareAwardText.setText("");
		} else {
			shareAwardText.setText("首次分享 +"
					+ DonateApplication
							.getInstance()
							.getSharedPreferences("rice_donate_pref",
									Context.MODE_PRIVATE)
							.getString("share_to_friend", "") + " 米");
		}
	}

	/**
	 * Called on the main thread for each ProgramEvent posted to the default EventBus while this
	 * page is registered. It always sends the share statistic (request 301) with the channel as
	 * text. For channels other than weibo and moments it also counts the share at once, and
	 * requests the award only if not yet awarded. Weibo and moments are counted later, when their
	 * ShareResultEvent arrives.
	 */
	public void onEventMainThread(ProgramEvent event) {
		String channel = "" + event.channel;
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("module", "share_to_friend");
		params.put("s_sc", channel);
		params.put("uid", AccountManager.getInstance().getUid());
		RequestManager.getInstance().sendRequest(301,
				params, new ShareStatCallback());
		if (event.channel != ShareChannel.weibo
				&& event.channel != ShareChannel.moments) {
			if (!awarded) {
				reportAward();
			}
			ToastUtil.reportShare(this, "" + event.channel);
		}
	}

	/**
	 * Counts weibo and moments shares once the share SDK reports RES_OK. File content maps to
	 * weibo, and a moments response or image content maps to moments. Any other content type or
	 * result is ignored.
	 */
	public void onEventMainThread(ShareResultEvent event) {
		if ((event.content instanceof ShareFileContent)
				&& event.result == ShareResult.RES_OK) {
			reportAward();
			ToastUtil.reportShare(this, "" + ShareChannel.weibo);
		} else if (((event.content instanceof MomentsShareResponse) || (event.content instanceof ImageShareContent))
				&& event.result == ShareResult.RES_OK) {
			reportAward();
			ToastUtil.reportShare(this, "" + ShareChannel.moments);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Passes every activity result on to the share helper whenever one exists.
		if(shareHelper != null) {
			shareHelper.handleActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_score:
			// Rating opens the store page for this package through a market: URI.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			// Checks that some installed app can handle the market URI. With none, the click does
			// nothing rather than letting startActivity throw.
			List<ResolveInfo> activities = getPackageManager()
					.queryIntentActivities(intent,
							PackageManager.GET_INTENT_FILTERS);
			boolean isIntentSafe = activities != null && activities.size() > 0;

			if (isIntentSafe) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			break;
		case R.id.rl_pushmsg:
			startActivity(new Intent(this, PushSettingActivity.class));
			break;
		case R.id.rl_feedback:
			startActivity(new Intent(this, FeedbackActivity2.class)); 
			break;
		case R.id.rl_rice_group: {
			Intent intent2 = new Intent(this, RiceGroupActivity.class);
			intent2.putExtra("is_no_commint", true);
			startActivity(intent2);
			break;
		}
		case R.id.rl_share_friend:{
			// Sharing starts with request 88, sent with the uid and module 72. ShareFriendCallback
			// handles the reply.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("uid", AccountManager.getInstance().getUid());
			params.put("module", "72");
			RequestManager.getInstance().sendRequest(88, 
					params, new ShareFriendCallback(MoreActivity.this));
			break;
		}
		case R.id.rl_project_aply: {
			Intent intent2 = new Intent(this, FaqWebViewActivity.class);
			intent2.putExtra("url_name", "applyfor_project_url");
			intent2.putExtra("is_no_commit", true);
			startActivity(intent2);
			break;
		}
		case R.id.rl_question: {
			Intent intent2 = new Intent(this, FaqWebViewActivity.class);
			intent2.putExtra("url_name", "faq_url");
			intent2.putExtra("is_no_commit", true);
			startActivity(intent2);
			break;
		}
		case R.id.rl_aboutus: {
			Intent intent2 = new Intent(this, FaqWebViewActivity.class);
			intent2.putExtra("url_name", "about_url");
			intent2.putExtra("is_no_commit", true);
			startActivity(intent2);
			break;
		}
		case R.id.rl_update:
			com.baidu.mobstat.StatService.onEvent(this, "moreactivity_click_update", "");
			// The checker is created on first use and reused for later clicks.
			if(updateManager == null) {
				updateManager = new UpdateChecker(this);
			}
			updateManager.checkUpdate(false);
			break;
		case R.id.rl_logout:
			// Logout clears the account, both saved tokens in "rice_move_mi" and the token in
			// ToastHelper. It then opens the registration page with loading hidden and forced
			// registration flagged.
			AccountManager.getInstance().logout();
			savePref("access_token", "");
			savePref("mac_key", "");
			ToastHelper.setUserToken("");
			Intent intent3 = new Intent(this, AutoRegisterPage.class);
			intent3.putExtra("is_show_loading", false);
			intent3.putExtra("force_register_mark", true);
			startActivity(intent3);
			
			// Resets the static donation caches, setting lastPosition back to -1, and clears the
			// other caches, so nothing loaded for the old account stays in memory. finish then
			// closes this page.
			DonateCache.cachedList = null;
			DonateCache.cachedDetail = null;
			DonateCache.cachedSummary = null;
			DonateCache.cachedRecord = null;
			DonateCache.lastPosition = -1;
			
			CacheCleaner.clearCache();
			FetchRiceCache.clear();
			
			finish();
			break;

        case R.id.rl_recommend:
            startActivity(new Intent(MoreActivity.this, RecommendActivity.class));
            break;

		default:
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.morepage);

		handler = new MoreHandler(this, this);

		Button back = (Button) findViewById(R.id.btn_back);
		back.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.more);

		TextView tvScore = (TextView)findViewById(R.id.tv_ver);
		tvScore.setText("当前版本 " + DateUtils.getVersionName());
		
		shareAwardText = (TextView) findViewById(R.id.tv_share_award_word);

		findViewById(R.id.rl_feedback).setOnClickListener(this);
		findViewById(R.id.rl_pushmsg).setOnClickListener(this);
		findViewById(R.id.rl_question).setOnClickListener(this);
		findViewById(R.id.rl_aboutus).setOnClickListener(this);
		findViewById(R.id.rl_update).setOnClickListener(this);
		findViewById(R.id.rl_share_friend).setOnClickListener(this);
		findViewById(R.id.rl_rice_group).setOnClickListener(this);
		findViewById(R.id.rl_project_aply).setOnClickListener(this);

		tvUpdate = (TextView) findViewById(R.id.tv_update);
		// The update marker reflects UpdateChecker only at creation time; nothing here changes it
		// while the page is open.
		if (UpdateChecker.hasUpdate()) {
			tvUpdate.setVisibility(View.VISIBLE);
		} else {
			tvUpdate.setVisibility(View.GONE);
		}

		// Logged-out users see no logout row; only logged-in users get a click listener on it.
		if (AccountManager.getInstance().isLoggedOut()) {
			findViewById(R.id.rl_logout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.rl_logout).setOnClickListener(this);
		}
		
		// Only the exact string "1" counts as awarded; a null or any other stored value sets the
		// flag to false.
		String awardFlag = PersistentStore.getInstance().getString("award_persistent_k");
		if(awardFlag != null && awardFlag.equals("1")) {
			awarded = true;
		} else {
			awarded = false;
		}
		
		// Must follow both the flag read and the shareAwardText lookup, since it uses both.
		refreshShareAwardText();
		
		shareHelper = new SocialShareHelper();
		shareHelper.attachActivity(this);

		// Registration comes last, so events arrive only once the views and the share helper
		// exist.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drops pending handler messages 1 to 4 so none runs against the destroyed activity, then
		// releases the share helper.
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(3);
		handler.removeMessages(4);
		
		shareHelper.release();
		
		EventBus.getDefault().unregister(this);
	}

}
